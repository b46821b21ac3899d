package com.ixnotia.admediation.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.Toast;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers of the mediation library: its context (the host Activity), the main handler, the
 * ads' parent layout, meta-data, preferences, country code and GDPR consent.
 */
public class DGAdUtils {
    /**
     * Renaming the file or the key loses the consent already stored on devices.
     */
    private static final String PREFS_NAME = "DGAdMediation";
    private static final String PRE_GDPR_CONSENT = "DGAdGDPRConsent";
    /**
     * EU and EEA members plus the United Kingdom and Switzerland, lowercase.
     */
    private static final List<String> GDPR_COUNTRIES = Arrays.asList(
            "at", "be", "bg", "hr", "cy", "cz", "dk", "ee", "fi", "fr", "de", "gr", "hu", "ie",
            "it", "lv", "lt", "lu", "mt", "nl", "pl", "pt", "ro", "sk", "si", "es", "se",
            "is", "li", "no", "gb", "ch");

    private static Context sContext = null;
    private static Handler sHandler = null;
    private static View sContentView = null;
    private static RelativeLayout sAdParentLayout = null;
    private static String sCountryCode = null;

    public static void setContext(Context context) {
        // The cached layout is kept when a content view is set, because that layout belongs to the
        // content view and not to the activity.
        if (context != sContext && sContentView == null) {
            // A parent layout made on the previous activity's window is not reused.
            sAdParentLayout = null;
        }
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }

    public static void setHandler(Handler handler) {
        sHandler = handler;
    }

    /**
     * Synchronized so that two threads cannot each create a handler.
     */
    private static synchronized Handler getHandler() {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        return sHandler;
    }

    /**
     * Always posts, so the runnable runs on a later pass of the main looper even when called on
     * the UI thread.
     */
    public static void runOnUIThread(Runnable runnable) {
        runOnUIThread(runnable, 0);
    }

    public static void runOnUIThread(Runnable runnable, long delayMs) {
        // A negative delay is posted as 0.
        getHandler().postDelayed(runnable, Math.max(0, delayMs));
    }

    public static void cancelRunnable(Runnable runnable) {
        // Removes only posts of this same Runnable object. This is why a timer keeps a single
        // mTick for all its posts.
        getHandler().removeCallbacks(runnable);
    }

    /**
     * The view that hosts the ads. A RelativeLayout is used as the ads' parent directly; into any
     * other ViewGroup a full-size RelativeLayout is added.
     */
    public static void setContentView(View view) {
        sContentView = view;
        // The parent layout is built again from the new view on the next getAdParentLayout.
        sAdParentLayout = null;
    }

    /**
     * Without a content view, a full-size RelativeLayout is added over the activity's content.
     * Null when there is neither a content view nor an activity.
     */
    public static RelativeLayout getAdParentLayout() {
        // Built once, then cached until setContentView or a change of context clears it.
        if (sAdParentLayout == null) {
            if (sContentView instanceof RelativeLayout) {
                sAdParentLayout = (RelativeLayout) sContentView;
            } else if (sContentView instanceof ViewGroup) {
                RelativeLayout layout = new RelativeLayout(sContentView.getContext());
                ((ViewGroup) sContentView).addView(layout, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                sAdParentLayout = layout;
            } else if (sContext instanceof Activity) {
                RelativeLayout layout = new RelativeLayout(sContext);
                ((Activity) sContext).addContentView(layout, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                sAdParentLayout = layout;
            }
        }
        return sAdParentLayout;
    }

    /**
     * The measured size of the ads' parent layout, or the screen size until it has been laid out.
     */
    public static Point getAdParentSize() {
        RelativeLayout layout = getAdParentLayout();
        if (layout != null && layout.getWidth() > 0 && layout.getHeight() > 0) {
            return new Point(layout.getWidth(), layout.getHeight());
        }
        // Needs setContext first. This path also runs when the layout exists but has not been
        // measured yet.
        DisplayMetrics dm = sContext.getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    /**
     * The child is detached from any earlier parent first. A child without layout params is
     * centred in a RelativeLayout parent.
     */
    public static void addView(ViewGroup parent, View child) {
        // A view that still has a parent cannot be added to another one, so it is detached first.
        removeView(child);
        if (child.getLayoutParams() == null && parent instanceof RelativeLayout) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            parent.addView(child, lp);
        } else {
            parent.addView(child);
        }
    }

    /**
     * Detaches the view from its parent; a view without a parent is left alone.
     */
    public static void removeView(View view) {
        if (view == null) {
            return;
        }
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    /**
     * Null when there is no context, the package is unknown, or the manifest has no meta-data.
     */
    private static Bundle getMetaDataBundle(Context context) {
        if (context == null) {
            return null;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The application meta-data value as a string, or null when it is absent.
     */
    public static String getMetaData(Context context, String key) {
        Bundle bundle = getMetaDataBundle(context);
        if (bundle == null) {
            return null;
        }
        Object value = bundle.get(key);
        // Values that are not strings come back as text. Example: a boolean true becomes "true".
        return value != null ? String.valueOf(value) : null;
    }

    public static boolean getMetaDataBoolean(Context context, String key) {
        // False when the key is absent, and for any text other than "true" in any case.
        return Boolean.parseBoolean(getMetaData(context, key));
    }

    public static boolean isAdmobAdaptiveBannerOn() {
        return getMetaDataBoolean(sContext, DGAdConstant.META_DATA_ADMOB_ADAPTIVE_ON);
    }

    public static SharedPreferences getSharedPreferences() {
        // Needs setContext first. The application context keeps the preferences independent of the
        // activity.
        return sContext.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getPackageName() {
        return sContext.getPackageName();
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Null or empty codes are ignored, so the code set earlier stays.
     */
    public static void setCountryCode(String countryCode) {
        if (countryCode != null && !countryCode.isEmpty()) {
            sCountryCode = countryCode;
        }
    }

    /**
     * Never null: before setCountryCode it is the country of the default locale.
     */
    public static String getCountryCode() {
        if (sCountryCode != null) {
            return sCountryCode;
        }
        // This can be empty when the default locale has no region. An empty code is not in the
        // GDPR list.
        return Locale.getDefault().getCountry();
    }

    /**
     * 1 granted, -1 revoked, 0 not asked yet.
     */
    public static void setGDPRConsent(int consent) {
        // apply writes in the background, but getInt sees the new value at once.
        getSharedPreferences().edit().putInt(PRE_GDPR_CONSENT, consent).apply();
    }

    private static int getGDPRConsent() {
        return getSharedPreferences().getInt(PRE_GDPR_CONSENT, 0);
    }

    private static boolean isGDPRCountry() {
        // Lowercased with Locale.US so that "GB" becomes "gb" whatever the device language is.
        return GDPR_COUNTRIES.contains(getCountryCode().toLowerCase(Locale.US));
    }

    /**
     * A user in a GDPR country who has not answered yet.
     */
    public static boolean needConsent() {
        // Example: in "fr" with consent 0 this is true. With consent 1 or -1 it is false.
        return isGDPRCountry() && getGDPRConsent() == 0;
    }

    /**
     * True when ads must not be personalised: consent was revoked, or the user is in a GDPR
     * country and has not granted it.
     */
    public static boolean fallUnderGDPR() {
        int consent = getGDPRConsent();
        // Examples: consent -1 in "us" gives true, 0 in "de" gives true, 1 in "de" gives false, 0
        // in "us" gives false.
        return consent == -1 || (isGDPRCountry() && consent != 1);
    }

    public static void toast(final String fmt, final Object... args) {
        // The context is captured now, so the toast uses the context current at the call.
        final Context context = sContext;
        if (context == null) {
            return;
        }
        // Without args the text is shown as given, so a '%' in it does not make String.format
        // throw.
        final String text = (args == null || args.length == 0) ? fmt : String.format(fmt, args);
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A mutable copy of the object's top-level values; JSON null becomes null.
     */
    public static Map<String, Object> jsonToMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        if (json == null) {
            return map;
        }
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.opt(key);
            // Nested objects and arrays stay JSONObject and JSONArray values.
            map.put(key, value == JSONObject.NULL ? null : value);
        }
        return map;
    }

    /**
     * 24-bit RGB, such as 0x1B1B1B, to an opaque ARGB colour.
     */
    public static int colorFromHexRGB(int rgb) {
        // The alpha byte is always 0xFF whatever the high bits of rgb are. Example: 0x1B1B1B gives
        // 0xFF1B1B1B.
        return 0xFF000000 | rgb;
    }
}
