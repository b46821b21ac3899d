/*
 * Keeps process-wide static state for the game integration: a weak reference to the current
 * Activity, the application Context, advertising IDs and a paused flag. It also offers helpers for
 * running work on the main thread, local-day time math, string-resource lookup, asset checks and
 * file copies. setActivity must be called before the Activity-based helpers can do anything. Until
 * then getActivity() returns null, and those helpers return false or null, or pass their input
 * back unchanged. setActivity also records the application context and passes the Activity to
 * DGAdUtils and FGHelper.
 */
package com.dralerix.melteno.template;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.StringRes;

import com.lanvavo.diguogameshow.MeltenoSta;
import com.lanvavo.diguogameshow.FGHelper;
import com.ixnotia.admediation.common.DGAdUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.TimeZone;

public final class Utils {
    /**
     * Held weakly so that a destroyed Activity can be garbage-collected. get() may then return
     * null even though the reference object itself is set.
     */
    private static WeakReference<Activity> sActivity = null;
    private static Context sAppContext;

    private static String sPlayAdId;
    private static String sAmazonAdId;

    private static boolean sAppPaused;
    static public boolean isAppPaused() {
        return sAppPaused;
    }

    static public void setAppPaused(boolean paused) {
        sAppPaused = paused;
    }

    public static String getPlayAdId() {
        return sPlayAdId;
    }

    public static void setPlayAdId(String adId) {
        // A null or empty ID is ignored, so any earlier value is kept. A valid one is also passed
        // on to FGHelper.setIDFA.
        if (adId == null || adId.isEmpty()) {
            return;
        }
        sPlayAdId = adId;
        FGHelper.setIDFA(adId);
    }

    public static String getAmazonAdId() {
        return sAmazonAdId;
    }

    public static void setAmazonAdId(String adId) {
        // Like the Play ID, an empty value never overwrites a stored one.
        if (TextUtils.isEmpty(adId)) {
            return;
        }
        sAmazonAdId = adId;
    }

    public static boolean isAppInstalled(final String packageName) {
        if (sActivity == null) {
            return false;
        }

        // Locks on the WeakReference object. getPackageInfo throws when the package is not
        // installed, and that exception, like any other here, gives false.
        synchronized (sActivity) {
            try {
                getActivity().getPackageManager().getPackageInfo(packageName, 0);
            } catch (Exception e) {
                return false;
            }
            return true;
        }
    }

    //-------------------------------------------------Handler------------------------------------------
    static private Handler sHandler;

    static public Handler getHandler() {
        if (sHandler == null) {
            // Created lazily and bound to the main looper, so everything posted through it runs on
            // the main thread.
            sHandler = new Handler(Looper.getMainLooper());
        }
        return sHandler;
    }

    public static void run(Runnable r) {
        // On the main thread the runnable runs at once, inline. From any other thread it is queued
        // and runs later.
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            r.run();
        } else {
            getHandler().post(r);
        }
    }

    public interface ConditionalRunnable extends Runnable {
        boolean prepared();
    }

    // Runs cr once it is prepared, re-checking every durationMillis until then
    public static void run(final ConditionalRunnable cr, final long durationMillis) {
        // The first prepared() check runs on the calling thread, and every re-check runs on the
        // main thread. With durationMillis 500, it checks now, then every 500 ms until prepared()
        // returns true. If that never happens, polling never stops.
        if (cr.prepared()) {
            run(cr);
        } else {
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Utils.run(cr, durationMillis);
                }
            }, durationMillis);
        }
    }

    /**
     * get context by pure java way
     */
    public static Context getContext() {
        if (sAppContext != null) {
            return sAppContext;
        } else if (sActivity != null) {
            // This branch is reached only while no application context is stored.
            return sActivity.get().getApplicationContext();
        }
        return null;
    }

    public static void setContext(Context context) {
        // Stores the application context rather than the given one, so an Activity passed in is
        // not retained.
        sAppContext = context.getApplicationContext();
    }

    /**
     * get current valid Activity
     */
    public static Activity getActivity() {
        return sActivity != null ? sActivity.get() : null;
    }

    /**
     * set current valid Activity
     */
    public static void setActivity(Activity activity) {
        if (sAppContext == null) {
            // Fills in the application context only when none was set, so a context passed to
            // setContext earlier wins.
            sAppContext = activity.getApplicationContext();
        }
        sActivity = new WeakReference<>(activity);
        DGAdUtils.setContext(activity);
        FGHelper.setContext(activity);
    }

    //-------------------------------------------------Basics functions---------------------------------------------------

    public static <T> int indexOf(T[] array, T ele) {
        for (int i = 0; i < array.length; i++) {
            // Matching uses equals on the array element, so a null element throws. The result is
            // the first matching index, or -1.
            if (array[i].equals(ele)) {
                return i;
            }
        }
        return -1;
    }

    public static long getStandardZeroTime() {
        return Utils.getStandardZeroTime(System.currentTimeMillis());
    }

    public static long getStandardZeroTime(long curTime) {
        // Gives the start of the local day in UTC milliseconds, using the raw offset without
        // daylight saving. With a +8 h offset (28,800,000) and curTime 100,000,000, shifting gives
        // 128,800,000. The residue is 42,400,000, so the result is 57,600,000, which is local
        // midnight.
        TimeZone timeZoneDefault = TimeZone.getDefault();
        long shift = timeZoneDefault.getRawOffset();
        curTime += shift;
        long residue = curTime % 86400000L;
        return curTime - residue - shift;
    }

    public static int getDurationDays(long previousTime, long nextTime) {
        long residueCur = getStandardZeroTime(nextTime);
        long residuePre = getStandardZeroTime(previousTime);
        // Counts calendar-day boundaries, not 24-hour spans. For example, 23:00 on one day to
        // 01:00 on the next gives 1.
        return (int) ((residueCur - residuePre) / 86400000L);
    }

    public static boolean isAmazonPlatform() {
        String platform = Utils.getPlatformString();
        // Compares the platform meta-data value with MeltenoSta.PLATFORM_AMAZON. A missing value
        // gives false.
        return platform != null && platform.equals(MeltenoSta.PLATFORM_AMAZON);
    }

    private final static String kMetaDataPlatform= "com.lanvavo.diguogameshow.platform";
    public static String getPlatformString() {
        return DGAdUtils.getMetaData(Utils.getContext(), kMetaDataPlatform);
    }

    //---------------------------------------------Resource utilities-----------------------------------------------------

    private final static String ResPrefixString = "@string/";
    static public String getString(String value) {
        // Resolves "@string/name" references by stripping the prefix: "@string/app_name" looks up
        // "app_name". Plain values, and any value while no Activity is recorded, are returned
        // unchanged. An unknown name returns null.
        if (sActivity != null && value != null && value.startsWith(ResPrefixString)) {
            int resIndex = value.indexOf(ResPrefixString);
            String resPrefix = value.substring(resIndex + ResPrefixString.length());
            return Utils.getStringResource(resPrefix);
        }
        return value;
    }

    static public String getStringResource(String name) {
        Activity activity = Utils.getActivity();
        if (activity == null) {
            return null;
        }
        String packageName = activity.getPackageName();
        Resources resources = activity.getResources();
        // getIdentifier returns 0 for an unknown name, and that case is logged and returns null.
        int rscId = resources.getIdentifier(name, "string", packageName);
        if (rscId != 0) {
            try {
                return resources.getString(rscId);
            } catch (Resources.NotFoundException e) {
                // do nothing
            }
        }
        Log.e("Utils", "getStringResource=" + name);
        return null;
    }

    static public final String getStringRes(Context context, @StringRes int resId, String defValue) {
        if (context == null) {
            return defValue;
        }

        try {
            // Returns defValue when the context is null or the ID has no string resource.
            return context.getString(resId);
        } catch (Resources.NotFoundException e) {
            return defValue;
        }
    }

    //---------------------------------------------Assets utilities-----------------------------------------------------

    public static boolean isAssetsExist(String path) {
        Activity activity = Utils.getActivity();
        if (activity == null) {
            return false;
        }
        String dir = "";
        String fileName = path;
        // Splits at the last slash, so "ui/icons/a.png" lists "ui/icons" and looks for "a.png". A
        // path with no slash lists the assets root. Only exact names match.
        if (fileName.contains("/")) {
            int end = fileName.lastIndexOf("/");
            dir = fileName.substring(0, end);
            fileName = fileName.substring(end + 1);
        }
        try {
            return Arrays.asList(activity.getAssets().list(dir)).contains(fileName);
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[1024];
                int len;
                // Either returns true or throws. The nested finally blocks close the output first
                // and then the input, even when the copy fails.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return true;
    }

    public static boolean copyAssetsFile(String assets, String target) {
        Activity activity = Utils.getActivity();
        if (activity == null) {
            return false;
        }
        InputStream myInput;
        try {
            myInput = activity.getAssets().open(assets);
            FileOutputStream myOutput = null;
            try {
                File file = new File(target);
                // Creates missing parent folders and the target file before writing. Any existing
                // content is overwritten.
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                if (!file.exists()) {
                    file.createNewFile();
                }
                myOutput = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int length;
                while ((length = myInput.read(buffer)) > 0) {
                    myOutput.write(buffer, 0, length);
                }
                myInput.close();
                myOutput.flush();
                myOutput.close();
                return true;
            } catch (IOException e) {
                // On a write failure both streams are closed and false is returned. A failure to
                // open the asset also gives false.
                myInput.close();
                if (myOutput != null) {
                    myOutput.close();
                }
            }
        } catch (IOException e1) {
        }
        return false;
    }
}
