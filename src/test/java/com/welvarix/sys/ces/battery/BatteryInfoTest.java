/*
 * Drives BatteryInfo through sticky battery broadcasts. It checks that the status string is built
 * from the plugged state and the level as a percentage, and that recordStatus keeps a comma-joined
 * history of bounded length.
 */
package com.welvarix.sys.ces.battery;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatteryInfoTest {

    /**
     * A sticky broadcast stays registered, so later reads of the battery state see the last one
     * sent.
     */
    private static void battery(Context context, int plugged, int level, int scale) {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale));
    }

    @Test
    public void statusIsPluggedTimesTenThousandPlusLevelAndHistoryKeepsTheLastTen() {
        Context context = RuntimeEnvironment.getApplication();
        BatteryInfo info = BatteryInfo.getInstance(context);
        // Level 3 of scale 7 is about 42.9 percent, so the expected 20042 is 2 × 10000 + 42, with
        // the fraction dropped.
        battery(context, 2, 3, 7);
        assertEquals("20042", info.getBatteryStatus());

        StringBuilder lastTen = new StringBuilder();
        // Twenty-one recordings, levels 0 to 20; only 11 to 20, the last ten, are expected in the
        // history, oldest first.
        for (int level = 0; level <= 20; level++) {
            battery(context, 0, level, 100);
            info.recordStatus();
            if (level > 10) {
                lastTen.append(lastTen.length() > 0 ? "," : "").append(level);
            }
        }
        assertEquals(lastTen.toString(), info.getRecentHistory());
    }
}
