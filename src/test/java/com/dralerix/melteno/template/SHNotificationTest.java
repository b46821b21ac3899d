/*
 * Robolectric tests for the SHNotification statics: scheduling an alarm that later posts a
 * notification, cancelling pending alarms and posted notifications, and reading or opening the
 * notification settings. Each test starts with a fresh activity registered through Utils and with
 * notifications switched off, the state the game is in while it is in front. Scheduled alarms are
 * fired by hand through the shadow alarm manager and the main looper is then drained, so whatever
 * the fired alarm posts is visible to the assertions right after.
 */
package com.dralerix.melteno.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.ixnotia.android.unity.UnityPlayerActivity;

import coloring.daily.paint.by.number.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class SHNotificationTest {
    private Application mApp;
    private Activity mGame;
    /**
     * Shadow of the application's alarm manager; the tests read the scheduled alarms from it and
     * fire them one at a time.
     */
    private ShadowAlarmManager mAlarms;
    private NotificationManager mManager;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mGame = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.setActivity(mGame);
        // the game is in front: its onResume switches notifications off
        SHNotification.switchNotification(false);
        mAlarms = shadowOf(mApp.getSystemService(AlarmManager.class));
        mManager = mApp.getSystemService(NotificationManager.class);
    }

    /**
     * Fires one alarm and then runs the main looper, so work that the delivered alarm posts to the
     * main thread has finished before the caller asserts.
     */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        mAlarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmPostsTheNotificationThatOpensTheGame() throws Exception {
        long now = System.currentTimeMillis();
        // The delay is given in seconds and the last argument is the id: 3600 s puts the trigger
        // one hour ahead, checked as now + 3,600,000 ms within a 1000 ms tolerance, and 7 is the
        // id the notification is read back under.
        SHNotification.setNotification("Come back [U+1F3A8]", "Coloring", 3600, 7);
        ShadowAlarmManager.ScheduledAlarm alarm = mAlarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.isAllowWhileIdle());
        assertEquals(now + 3600_000L, alarm.getTriggerAtMs(), 1000);

        // in front with notifications switched off, the alarm is dropped
        fire(alarm);
        assertEquals(0, shadowOf(mManager).size());

        // in the background (onPause) it is posted on the channel
        SHNotification.switchNotification(true);
        SHNotification.setNotification("Come back [U+1F3A8]", "Coloring", 3600, 7);
        fire(mAlarms.peekNextScheduledAlarm());
        Notification notification = shadowOf(mManager).getNotification(7);
        // The channel id "default" is the same channel the settings test later blocks.
        assertEquals("default", notification.getChannelId());
        // The text is read by inflating the notification's custom content view and finding its
        // content TextView, so the check covers what the layout actually shows.
        TextView content = notification.contentView.apply(mApp, null).findViewById(R.id.notification_contentView);
        assertEquals("Come back \uD83C\uDFA8", content.getText().toString());

        // Sending the content intent must start UnityPlayerActivity, the screen a tap on the
        // notification opens.
        notification.contentIntent.send();
        Intent opened = shadowOf(mApp).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void cancelDropsTheAlarmOrTheNotifications() {
        SHNotification.switchNotification(true);
        SHNotification.setNotification("one", "", 120, 1);
        SHNotification.setNotification("two", "", 60, 2);
        // peekNextScheduledAlarm picks the earliest trigger, so this fires id 2 (60 s) ahead of id
        // 1 (120 s), and the next fire takes id 3 (30 s). Only id 1's alarm stays pending, which
        // is why two notifications are posted.
        fire(mAlarms.peekNextScheduledAlarm());
        SHNotification.setNotification("three", "", 30, 3);
        fire(mAlarms.peekNextScheduledAlarm());
        assertEquals(2, shadowOf(mManager).size());

        // Cancelling by id covers both cases: the still pending alarm of id 1, then the posted
        // notification of id 2, leaving id 3 in place.
        SHNotification.cancelNotification(1);
        assertTrue(mAlarms.getScheduledAlarms().isEmpty());
        SHNotification.cancelNotification(2);
        assertNull(shadowOf(mManager).getNotification(2));
        assertNotNull(shadowOf(mManager).getNotification(3));
        SHNotification.cancelNotification();
        assertEquals(0, shadowOf(mManager).size());
    }

    @Test
    public void settingsQueriesAndAuthorize() {
        // The game's own switch, turned off in setUp, is read apart from the system setting
        // checked below.
        assertTrue(SHNotification.isNotificationOff());
        SHNotification.switchNotification(true);
        assertFalse(SHNotification.isNotificationOff());

        // With both the app and the channel allowed, the system check passes and doAuthorize opens
        // the settings page of channel "default".
        assertTrue(SHNotification.isNotificationSysOn(mGame));
        SHNotification.doAuthorize(mGame);
        Intent page = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, page.getAction());
        assertEquals("default", page.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        // the user blocked the channel
        mManager.createNotificationChannel(new NotificationChannel("default", "n", NotificationManager.IMPORTANCE_NONE));
        // Re-creating the channel with IMPORTANCE_NONE is enough to fail the system check while
        // the app itself is still allowed.
        assertFalse(SHNotification.isNotificationSysOn(mGame));
        // the user blocked the app: the app's page opens
        ShadowNotificationManager shadow = shadowOf(mManager);
        shadow.setNotificationsEnabled(false);
        assertFalse(SHNotification.isNotificationSysOn(mGame));
        // Once the whole app is blocked, doAuthorize goes to the app-level page instead, keyed by
        // this package; action and extra are compared as raw strings.
        SHNotification.doAuthorize(mGame);
        page = shadowOf(mApp).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", page.getAction());
        assertEquals(mApp.getPackageName(), page.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }
}
