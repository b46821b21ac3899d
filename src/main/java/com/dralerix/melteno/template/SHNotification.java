/*
 * Schedules and posts local notifications. setNotification registers a wake-up alarm whose
 * broadcast returns to this receiver's onReceive with the content, title and id as extras.
 * onReceive drops it when notifications are switched off in the app or the id is missing;
 * otherwise it posts a notification that uses a custom RemoteViews layout. A static field caches
 * which default channel has been created and is read by the system-settings helpers. Text may
 * embed code points as [U+hex] markers, which parseEmojiOfString turns into characters before
 * display; cancelNotification can remove a pending alarm by its request code as well as posted
 * notifications.
 */
package com.dralerix.melteno.template;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import coloring.daily.paint.by.number.R;

import com.ixnotia.android.Res;

import java.util.Calendar;

public class SHNotification extends BroadcastReceiver {

    private static final String kNotificationId = "notificationId";
    private static final String kContent = "content";
    private static final String kDescription = "description";

    /**
     * Stays empty until createNotificationDefaultChannel runs on API 26+; while it is empty, the
     * settings helpers read the channel id from the string resource instead.
     */
    private static String sNotificationDefaultChannelId = "";
    /**
     * In-app switch checked by onReceive; showNotification and showNotificationRemote do not check
     * it.
     */
    private static boolean sNotificationOff = false;

    public static boolean isNotificationOff() {
        return sNotificationOff;
    }
    /**
     * yes=true turns notifications on, so the stored "off" flag is its inverse.
     */
    public static void switchNotification(boolean yes) {
        sNotificationOff = !yes;
    }

    /**
     * False when notifications are disabled for the whole app; on API 26+ also false when the
     * default channel exists with importance NONE. A channel not yet created counts as on.
     */
    public static boolean isNotificationSysOn(Context context) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        boolean isOpened = manager.areNotificationsEnabled();
        if (!isOpened) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String notificationChannelId = sNotificationDefaultChannelId.isEmpty() ? Utils.getStringRes(context, R.string.default_notification_channel_id, "default_channel") : sNotificationDefaultChannelId;
            NotificationChannel channel = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(notificationChannelId);
            return (channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
        } else {
            return true;
        }
    }

    /**
     * With API 26+ and notifications enabled, opens the settings page of the default channel;
     * otherwise opens the app-level notification page with the extras each OS range expects, or
     * the app details page below API 21.
     */
    public static void doAuthorize(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            String notificationChannelId = sNotificationDefaultChannelId.isEmpty() ? Utils.getStringRes(context, R.string.default_notification_channel_id, "default_channel") : sNotificationDefaultChannelId;
            Intent intent = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            intent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, notificationChannelId);
            context.startActivity(intent);
        } else {
            Intent localIntent = new Intent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //android 8.0引导
                localIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                localIntent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {  //android 5.0-7.0
                localIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                localIntent.putExtra("app_package", context.getPackageName());
                localIntent.putExtra("app_uid", context.getApplicationInfo().uid);
            } else {  // below android 5.0
                localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.setData(Uri.parse("package:" + context.getPackageName()));
            }
            context.startActivity(localIntent);
        }
    }

    /**
     * Returns early once the cached id equals the resource id. The cache is filled only on API
     * 26+, so on older devices the lookup repeats on every call and no channel is created.
     */
    public static void createNotificationDefaultChannel(Context context) {
        String cachedNotificationChannelId = Utils.getStringRes(context, R.string.default_notification_channel_id, "default_channel");
        if (cachedNotificationChannelId.equals(sNotificationDefaultChannelId)) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            sNotificationDefaultChannelId = cachedNotificationChannelId;
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            CharSequence name = Utils.getStringRes(context, androidx.media2.widget.R.string.default_notification_channel_name, "Notification");
            NotificationChannel channel = new NotificationChannel(sNotificationDefaultChannelId, name, NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Posts a standard big-text notification; returns without posting below API 16 or when no
     * launch PendingIntent can be built.
     */
    public static void showNotification(Context context, String content, String title, int notificationId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            // NotificationCompat.Builder 需要版本>=16
            return;
        }

        final PendingIntent pendingIntent = buildPendingIntent(context);
        if (null == pendingIntent) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String notificationChannelId = Utils.getStringRes(context, R.string.default_notification_channel_id, "default_channel");

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Markers are converted before the text goes into both the collapsed and expanded views;
        // null content becomes an empty string.
        String contentText = parseEmojiOfString(content);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannelId)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setContentText(contentText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setVibrate(new long[] {0, 100, 1000});
        if (title != null && !title.isEmpty()) {
            builder.setContentTitle(title);
        }

        // A color resource selects the dedicated small icon tinted with that color;
        // Color.parseColor throws IllegalArgumentException if the string is not a color.
        String color = Utils.getStringRes(context, R.string.ic_color_notification_small, "");
        if (!color.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_notification_small)
                    .setColor(Color.parseColor(color));
        } else {
            // Binding apk icon as notification small icon
            builder.setSmallIcon(R.mipmap.app_icon);
        }

        Notification notification = builder.build();
        // Channels do not exist below API 26, so the default sound, vibration and lights are set
        // on the notification itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notification.defaults = Notification.DEFAULT_ALL;
        }

        // Creates the channel named in the builder before notify, if it does not exist yet.
        createNotificationDefaultChannel(context);
        // A RuntimeException from notify is swallowed and the notification is simply not shown.
        try {
            notificationManager.notify(notificationId, notification);
        } catch (RuntimeException e) {
        }
    }
    /**
     * Same flow as showNotification, but the text goes into the notification RemoteViews layout
     * instead of BigTextStyle.
     */
    public static void showNotificationRemote(Context context, String content, String title, int notificationId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            // NotificationCompat.Builder 需要版本>=16
            return;
        }

        final PendingIntent pendingIntent = buildPendingIntent(context);
        if (null == pendingIntent) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String packageName = context.getPackageName();
        String notificationChannelId = Utils.getStringRes(context, R.string.default_notification_channel_id, "default_channel");

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String contentText = parseEmojiOfString(content);
        // The layout comes from this app's package, so RemoteViews is built with the app's own
        // package name.
        RemoteViews remoteViews = new RemoteViews(packageName, R.layout.notification);
        remoteViews.setTextViewText(R.id.notification_contentView, contentText);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannelId)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setCustomContentView(remoteViews)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setVibrate(new long[] {0, 100, 1000});
        if (title != null && !title.isEmpty()) {
            builder.setContentTitle(title);
        }

        String color = Utils.getStringRes(context, R.string.ic_color_notification_small, "");
        if (!color.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_notification_small)
                    .setColor(Color.parseColor(color));
        } else {
            // Binding apk icon as notification small icon
            builder.setSmallIcon(R.mipmap.app_icon);
        }

        Notification notification = builder.build();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notification.defaults = Notification.DEFAULT_ALL;
        }

        createNotificationDefaultChannel(context);
        try {
            notificationManager.notify(notificationId, notification);
        } catch (RuntimeException e) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (sNotificationOff) {
            return;
        }
        int notificationId = intent.getIntExtra(kNotificationId, -1);
        if (-1 == notificationId) { // 默认值 !!!!注意本地自定义<0的id
            return;
        }
        String content = intent.getStringExtra(kContent);
        String description = intent.getStringExtra(kDescription);
        // A broadcast is dropped only when both content and description are empty; either one
        // alone is enough, and the description becomes the title.
        if (null == content || content.isEmpty()) {
            if (null == description || description.isEmpty()) {
                Log.e("SHNotification", "empty push! kNotificationId=notificationId");
                return;
            }
        }
        showNotificationRemote(context, content, description, notificationId);
    }

    /**
     * triggerTime counts seconds from now, so 3600 fires one hour later. Utils.getActivity
     * supplies the context, so an activity must be available.
     */
    public static void setNotification(String content, String title, int triggerTime, int notifyID) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis()); // current time
        calendar.add(Calendar.SECOND, triggerTime); // add triggerTime sec

        Activity thisActivity = Utils.getActivity();
        final Intent intent = new Intent(thisActivity, SHNotification.class);
        intent.putExtra(kContent, content);
        intent.putExtra(kDescription, title);
        intent.putExtra(kNotificationId, notifyID);

        // [IMPORTANT !!!!] this uri used to compare with Intent, if objectsEqual, will cancel the old alarm only, as long as the new one registered,
        // so, we have to make sure the new request code. we use notifyID as the request code for now.
        PendingIntent senderThis = PendingIntent.getBroadcast(thisActivity, notifyID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // RTC_WAKEUP wakes the device at the wall-clock time computed above.
        AlarmManager am = (AlarmManager) thisActivity.getSystemService(Context.ALARM_SERVICE);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // version >= 23
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), senderThis);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // version >= 19, < 23
                am.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), senderThis);
            } else {
                // will not exactly invoke
                am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), senderThis);
            }
        } catch (RuntimeException e) {
        }
    }

    /**
     * Clears every posted notification of the app; scheduled alarms stay registered.
     */
    public static void cancelNotification() {
        Activity thisActivity = Utils.getActivity();
        NotificationManager notificationManager = (NotificationManager) thisActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }
    /**
     * Builds an intent with the same component and request code as setNotification. PendingIntent
     * matching ignores extras, so FLAG_NO_CREATE finds the scheduled one or returns null, and then
     * only the posted notification is cancelled.
     */
    public static void cancelNotification(int notificationId) {
        Activity thisActivity = Utils.getActivity();
        Intent intent = new Intent(thisActivity, SHNotification.class);
        intent.putExtra(kNotificationId, notificationId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(thisActivity, notificationId, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (null != pendingIntent) {
            AlarmManager am = (AlarmManager) thisActivity.getSystemService(Context.ALARM_SERVICE);
            try {
            am.cancel(pendingIntent);
            } catch (RuntimeException e) {
            }
        }

        NotificationManager notificationManager = (NotificationManager) thisActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            notificationManager.cancel(notificationId);
        } catch (RuntimeException e) {
        }
    }

    /**
     * Each pass replaces the first remaining [U+hex] marker and searches again from the start. A
     * marker without a closing bracket stops the loop and stays as text. A non-hex body throws
     * NumberFormatException and an invalid code point throws IllegalArgumentException; neither is
     * caught here.
     */
    public static String parseEmojiOfString(String str) {
        if (null == str) {
            return "";
        }
        String s = str;
        int beginPos = 0;
        while (true) {
            // find begin of [U+...]
            String beginLabel = "[U+";
            int emojiBeginPosition = s.indexOf(beginLabel, beginPos);
            if (-1 == emojiBeginPosition) {
                break;
            }
            // find end of [U+...]
            int emojiEndPosition = s.indexOf("]", emojiBeginPosition);
            if (-1 == emojiEndPosition) {
                break;
            }
            // get its unicode, parse hex
            int labelStrIndex = beginLabel.length();
            // For "a[U+41]b": begin 1, end 6, body substring(4, 6) = "41", which parses to 0x41
            // and gives "A", so the result is "aAb".
            String hexStr = s.substring(emojiBeginPosition + labelStrIndex, emojiEndPosition);
            int unicode = Integer.parseInt(hexStr, 16);
            // parse unicode to emojiStr
            char[] chars = Character.toChars(unicode); // unicode to char[]
            String emojiStr = new String(chars);
            // 前一段和后一段
            String beforeEmoji = "";
            if (emojiBeginPosition != 0) {
                beforeEmoji = s.substring(0, emojiBeginPosition);
            }
            String restEmoji = "";
            // When "]" is the last character there is nothing after the marker.
            if (emojiEndPosition != (s.length() - 1)) {
                restEmoji = s.substring(emojiEndPosition + 1);
            }
            s = beforeEmoji + emojiStr + restEmoji; // 替换当前emoji字符串
            // Restarting at 0 cannot loop on the same marker, because the replaced marker no
            // longer exists in s.
            beginPos = 0;
        }
        return s;
    }

    /**
     * Each notification gets a PendingIntent to Res.launchActivityCls with request code 0, so they
     * all share one intent. A NoSuchMethodError yields null, and both show methods then skip
     * posting.
     */
    private static PendingIntent buildPendingIntent(Context context) {
        if (null == context) {
            return null;
        }
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setClass(context, Res.launchActivityCls);
        PendingIntent pendingIntent;
        try {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } catch (java.lang.NoSuchMethodError e) {
            pendingIntent = null;
        }
        return pendingIntent;
    }

}
