/*
 * Robolectric test of the Utils helpers the game calls: package lookup, string and asset access,
 * asset copying, and day arithmetic around local midnight. The activity is registered with Utils
 * first, as it is for the game.
 */
package com.dralerix.melteno.template;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void helpersTheGameCalls() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.setActivity(game);

        assertFalse(Utils.isAppInstalled("com.example.other"));
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        // Installing the package in the shadow package manager turns the answer from false to
        // true.
        shadowOf(game.getPackageManager()).installPackage(other);
        assertTrue(Utils.isAppInstalled("com.example.other"));

        assertEquals("Coloring", Utils.getString("@string/app_name"));
        // A string that is no resource reference comes back as given; an unknown @string name
        // gives null.
        assertEquals("Coloring", Utils.getString("Coloring"));
        assertNull(Utils.getString("@string/no_such_string"));

        assertTrue(Utils.isAssetsExist("ad_config.json"));
        assertTrue(Utils.isAssetsExist("gameshow/catalogue.json"));
        // Asset paths are taken from the assets root, so a name found at top level is not found
        // under gameshow.
        assertFalse(Utils.isAssetsExist("gameshow/ad_config.json"));
        File target = new File(game.getFilesDir(), "copies/ad_config.json");
        assertTrue(Utils.copyAssetsFile("ad_config.json", target.getPath()));
        try (InputStream asset = game.getAssets().open("ad_config.json")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(target.toPath()));
        }
        // A missing asset makes the copy return false.
        assertFalse(Utils.copyAssetsFile("no_such.json", target.getPath()));

        long midnight = Utils.getStandardZeroTime();
        // Days are whole calendar days: midnight to 86,399,999 ms later is 0, while one
        // millisecond before midnight to midnight crosses a boundary and counts 1.
        assertEquals(0, Utils.getDurationDays(midnight, midnight + 86399999L));
        assertEquals(1, Utils.getDurationDays(midnight - 1, midnight));
    }
}
