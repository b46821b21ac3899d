/*
 * Checks UserPrefs, the key-value store reached through the context set with Utils.setContext.
 * Typed values are expected to read back as stored, and a read of another type converts. A missing
 * key gives the default, and the daily variants give their defaults once the clock moves a day on.
 */
package com.zenbevio.melteno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dralerix.melteno.template.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

// The two packages are instrumented so that their clock reads follow Robolectric's clock.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.zenbevio.melteno", "com.dralerix.melteno.template"})
public class UserPrefsTest {
    @Before
    public void setUp() {
        // Each test points UserPrefs at the application context.
        Utils.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void typedValuesRoundTrip() {
        UserPrefs.setBoolForKey("b", true);
        UserPrefs.setIntegerForKey("i", 42);
        UserPrefs.setFloatForKey("f", 1.5f);
        // 0.1 + 0.2 is not exactly 0.3, so the exact comparison below shows that every bit of the
        // double is kept.
        UserPrefs.setDoubleForKey("d", 0.1 + 0.2);
        UserPrefs.setStringForKey("s", "text");

        assertTrue(UserPrefs.getBoolForKey("b", false));
        assertEquals(42, UserPrefs.getIntegerForKey("i", 0));
        assertEquals(1.5f, UserPrefs.getFloatForKey("f", 0), 0);
        assertEquals(0.1 + 0.2, UserPrefs.getDoubleForKey("d", 0), 0);
        assertEquals("text", UserPrefs.getStringForKey("s", null));
        // A value of another type is converted; a missing key gives the default.
        assertEquals(1, UserPrefs.getIntegerForKey("f", 0));
        assertEquals(42f, UserPrefs.getFloatForKey("i", 0), 0);
        assertEquals(7, UserPrefs.getIntegerForKey("missing", 7));
    }

    @Test
    public void dailyValueIsGoneAfterLocalMidnight() {
        UserPrefs.setIntegerForKeyDaily("opens", 2);
        // The add builds on the day's value: 2 + 3 = 5.
        UserPrefs.addIntegerForKeyDaily("opens", 3);
        UserPrefs.setStringForKeyDaily("s", "today");
        assertEquals(5, UserPrefs.getIntegerForKeyDaily("opens", 0));
        assertEquals("today", UserPrefs.getStringForKeyDaily("s", null));

        // A full day later is past the next local midnight, whatever the starting time.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));

        // Both daily values now give their defaults.
        assertEquals(0, UserPrefs.getIntegerForKeyDaily("opens", 0));
        assertEquals("none", UserPrefs.getStringForKeyDaily("s", "none"));
    }
}
