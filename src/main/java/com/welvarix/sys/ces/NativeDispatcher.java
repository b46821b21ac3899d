package com.welvarix.sys.ces;

import android.content.Context;

import com.welvarix.sys.ces.battery.BatteryInfo;

/**
 * Routes the native library's up-calls (NativeBridge.njss) by service id to the Java service
 * beside it. obj is the Context the first call hands to BatteryInfo.getInstance.
 * <ul>
 * <li>SID_BATTERY_LEVEL (1): Integer, battery level in percent</li>
 * <li>SID_BATTERY_PLUGGED (2): Integer, plugged state</li>
 * <li>SID_BATTERY_STATUS (3): String, plugged state times 10000 plus level</li>
 * <li>SID_BATTERY_RECORD (4): records the current status, answers null</li>
 * <li>SID_BATTERY_HISTORY (5): String, the last recorded statuses, comma separated</li>
 * </ul>
 * Any other id throws IllegalArgumentException, which NativeBridge turns into null.
 */
public final class NativeDispatcher {

    public static final int SID_BATTERY_LEVEL = 1;
    public static final int SID_BATTERY_PLUGGED = 2;
    public static final int SID_BATTERY_STATUS = 3;
    public static final int SID_BATTERY_RECORD = 4;
    public static final int SID_BATTERY_HISTORY = 5;

    /**
     * Built eagerly, so getInstance needs no lock.
     */
    private static final NativeDispatcher sInstance = new NativeDispatcher();

    public static NativeDispatcher getInstance() {
        return sInstance;
    }

    public Object dispatch(int sid, Object obj) {
        // The cast runs before the id is checked, so even an unknown id needs obj to be a Context;
        // any other type throws ClassCastException here.
        BatteryInfo battery = BatteryInfo.getInstance((Context) obj);
        switch (sid) {
            case SID_BATTERY_LEVEL:
                return battery.getBatteryLevel();
            case SID_BATTERY_PLUGGED:
                return battery.getPluggedState();
            case SID_BATTERY_STATUS:
                return battery.getBatteryStatus();
            case SID_BATTERY_RECORD:
                battery.recordStatus();
                // This null is the same answer NativeBridge gives for an unknown id, so the native
                // side cannot tell them apart by the result.
                return null;
            case SID_BATTERY_HISTORY:
                return battery.getRecentHistory();
            default:
                throw new IllegalArgumentException("unknown service id " + sid);
        }
    }
}
