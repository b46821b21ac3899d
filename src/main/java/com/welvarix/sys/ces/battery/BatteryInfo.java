/*
 * Reads the sticky battery-changed broadcast to get the charge level and plug state, packs both
 * into one number string, and keeps a short rolling history of those strings. A lazily created
 * singleton holds the Context given on its first call. recordStatus appends to the history, and
 * getRecentHistory joins its newest ten entries with commas.
 */
package com.welvarix.sys.ces.battery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.util.ArrayList;
import java.util.List;

public class BatteryInfo {

    private static BatteryInfo instance;

    private Context context = null;

    private List<String> history = new ArrayList<String>();

    private BatteryInfo(Context context) {
        this.context = context;
    }

    /**
     * Only the Context passed on the first call is kept; contexts passed to later calls are
     * ignored.
     */
    public static BatteryInfo getInstance(Context context) {
        if (instance == null) {
            synchronized (BatteryInfo.class) {
                if (instance == null) {
                    instance = new BatteryInfo(context);
                }
            }
        }
        return instance;
    }

    public int getBatteryLevel() {
        // Registering a null receiver returns the current sticky ACTION_BATTERY_CHANGED intent
        // without subscribing, or null if there is none.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus == null) {
            return -1;
        }
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        float batteryPct = level / (float) scale;
        // Example: level 57 and scale 100 give 0.57 * 1000 = 570 after rounding, and the integer
        // division by 10 gives 57.
        return Math.round(batteryPct * 100.0f * 10.0f) / 10;
    }

    public int getPluggedState() {
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus == null) {
            return -1;
        }
        return batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
    }

    @SuppressLint("DefaultLocale")
    public String getBatteryStatus() {
        int plugged = -1;
        int level = -1;
        try {
            synchronized (this) {
                plugged = getPluggedState();
                level = getBatteryLevel();
            }
        } catch (Exception e) {
            return "" + -10001;
        }
        // Puts the plug state above the level: plugged 2 and level 57 give 20057, while unplugged
        // (0) leaves just the level. -10001 marks an exception.
        return "" + (plugged * 10000 + level);
    }

    public synchronized void recordStatus() {
        String status = getBatteryStatus();
        if (status == null) {
            return;
        }

        this.history.add(status);
        try {
            int size = this.history.size();
            // Once the list passes 20 entries it is cut to the newest 10: at size 21, subList(11,
            // 21) keeps the last ten.
            if (size > 20) {
                List<String> clone = new ArrayList<String>(
                        this.history.subList(size - 10, size)
                );
                this.history.clear();
                this.history = clone;
            }
        } catch (Throwable e) {

        }
    }

    public synchronized String getRecentHistory() {
        int size = this.history.size();
        if (size <= 0) {
            return "";
        }

        if (size == 1) {
            return this.history.get(0);
        }

        String recent = "";
        try {
            // Starts at the greater of 0 and size - 10, so at most the last ten entries are
            // joined.
            List<String> lastEntries = this.history.subList(size - 10 > 0 ? size - 10 : 0, size);
            for (int i = 0; i < lastEntries.size(); i++) {
                recent += lastEntries.get(i) + ",";
            }
            // Drops the trailing comma; size is at least 2 here, so recent is never empty.
            recent = recent.substring(0, recent.length() - 1);
        } catch (Throwable ex) {

        }

        return recent;
    }

}
