/*
 * Exercises Permissions against a Robolectric activity registered through Utils.setActivity. The
 * tests cover checking a grant, requesting several permissions under a fixed request code, passing
 * the answers to the game as a JSON message, and opening the app's settings page. Each test idles
 * the main looper before reading what the shadow activity or application recorded, so that work
 * posted to it has run.
 */
package com.zenbevio.melteno;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.dralerix.melteno.template.Utils;
import com.fenrezo.SentToGame;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;


@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String NOTIFICATIONS = Manifest.permission.POST_NOTIFICATIONS;

    /**
     * The rule collects the messages sent to the game; sent() joins them into one string, each
     * ending in a newline.
     */
    @Rule
    public final SentToGame mGame = new SentToGame();
    private Application mApp;
    private Activity mActivity;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume, so it can issue permission
        // requests.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.setActivity(mActivity);
    }

    @Test
    public void requestAsksWithTheCodeAndTheResultReachesTheGame() {
        assertFalse(Permissions.hasPermission(STORAGE));
        shadowOf(mApp).grantPermissions(STORAGE);
        assertTrue(Permissions.hasPermission(STORAGE));

        // The permissions go in as one comma-separated string and come out as an array in the same
        // order.
        Permissions.requestPermissions(STORAGE + "," + NOTIFICATIONS);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        assertEquals(201119, request.requestCode);
        assertArrayEquals(new String[]{STORAGE, NOTIFICATIONS}, request.requestedPermissions);

        // the host activity hands the answers to its request on to Permissions, and only those
        Permissions.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{0, -1});
        // The results 0 (granted) and -1 (denied) are keyed in the JSON by permission name, in
        // request order.
        Permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, -1});
        assertEquals("UnityMessenger.onRequestPermissionsResult({\"" + STORAGE + "\":0,\""
                + NOTIFICATIONS + "\":-1})\n", mGame.sent());
    }

    @Test
    public void goSettingsOpensTheAppsSettingsPage() {
        Permissions.goSettings();
        shadowOf(Looper.getMainLooper()).idle();
        // The next started intent is expected to be the app details page, with a package: URI
        // naming this app.
        Intent page = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, page.getAction());
        assertEquals("package:" + mApp.getPackageName(), page.getDataString());
    }
}
