/*
 * Sends a sticky battery broadcast through Robolectric, then calls NativeBridge.njss with each
 * battery id of NativeDispatcher and checks the answers that BatteryInfo backs. An id outside that
 * set is expected to give null.
 */
package com.welvarix.sys.ces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {

    @Test
    public void upCallAnswersFromBatteryInfoAndAFailingDispatchAnswersNull() {
        Context context = RuntimeEnvironment.getApplication();
        // Plugged 1, level 57 of scale 100, so the status below reads 10057: 1 × 10000 + 57.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 1)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));

        assertEquals(57, NativeBridge.njss(NativeDispatcher.SID_BATTERY_LEVEL, context));
        assertEquals("10057", NativeBridge.njss(NativeDispatcher.SID_BATTERY_STATUS, context));
        assertNull(NativeBridge.njss(NativeDispatcher.SID_BATTERY_RECORD, context));
        // The history is the process-wide BatteryInfo's, so only its last entry is this test's.
        assertTrue(((String) NativeBridge.njss(NativeDispatcher.SID_BATTERY_HISTORY, context)).endsWith("10057"));

        // 99 is not among the dispatcher ids used above, and the call is expected to answer null
        // rather than throw.
        assertNull(NativeBridge.njss(99, context));
    }
}
