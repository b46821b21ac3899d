package com.lanvavo.diguogameshow;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ixnotia.admediation.common.DGAdDips;
import com.ixnotia.admediation.common.DGAdNetwork;
import com.ixnotia.admediation.common.DGAdUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers of the house-ads library: the game activity and its delegate, device ids, the
 * UI thread, the bundled JSON assets and the item images.
 */
public class FGHelper {
    private static final String TAG = "FGHelper";
    private static final String PREFS = "gameshow";
    private static final String PRE_UUID = "gameshow_uuid";

    private static FGHelperDelegate sDelegate = null;
    /**
     * Held weakly so that this static field does not keep a finished activity alive.
     */
    private static WeakReference<Activity> sActivity = null;
    private static Context sContext = null;
    private static String sIDFA = null;

    public static FGHelperDelegate getDelegate() {
        return sDelegate;
    }

    public static void setDelegate(FGHelperDelegate delegate) {
        sDelegate = delegate;
    }

    /**
     * The game activity, held weakly; its application context is kept for the loads.
     */
    public static void setContext(Activity activity) {
        sActivity = new WeakReference<>(activity);
        // The application context outlives the activity, so loads and preferences keep working
        // after it ends.
        sContext = activity.getApplicationContext();
    }

    static Activity getActivity() {
        return sActivity != null ? sActivity.get() : null;
    }

    static Context getContext() {
        return sContext;
    }

    static SharedPreferences getSharedPreferences() {
        // Needs setContext first.
        return sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Reads the advertising id off the UI thread and answers on it: null when the device has no
     * advertising id (no Google Play services).
     */
    public static void getGoogleAdId(Context context, final FGOnDeviceIdsRead listener) {
        final Context appContext = context.getApplicationContext();
        // The advertising id lookup blocks and may not run on the main thread, so it runs on its
        // own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String id = null;
                try {
                    id = AdvertisingIdClient.getAdvertisingIdInfo(appContext).getId();
                } catch (Exception e) {
                    Log.w(TAG, "no advertising id: " + e);
                }
                final String answer = id;
                // The listener is called exactly once, always on the UI thread.
                runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onGoogleAdIdRead(answer);
                    }
                });
            }
        }).start();
    }

    /**
     * The SIM's country, else the locale's, upper case.
     */
    public static String getCountryCode() {
        if (sContext != null) {
            TelephonyManager tm = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null && !TextUtils.isEmpty(tm.getSimCountryIso())) {
                // The SIM code is lowercase, for example "fr", which becomes "FR". The locale
                // fallback may be empty.
                return tm.getSimCountryIso().toUpperCase(Locale.US);
            }
        }
        return Locale.getDefault().getCountry();
    }

    /**
     * Runs at once on the UI thread, else posts there.
     */
    public static void runOnUIThread(Runnable runnable) {
        // Runs synchronously on the UI thread, unlike DGAdUtils.runOnUIThread, which always posts.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static void setIDFA(String idfa) {
        sIDFA = idfa;
    }

    public static String getIDFA() {
        return sIDFA;
    }

    /**
     * An id made on first use and kept in the preferences.
     */
    public static String getUUID() {
        SharedPreferences preferences = getSharedPreferences();
        String uuid = preferences.getString(PRE_UUID, null);
        // Cleared preferences make a new id on the next call.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString(PRE_UUID, uuid).apply();
        }
        return uuid;
    }

    public static void removeView(View view) {
        DGAdUtils.removeView(view);
    }

    public static int dipsToIntPixels(int dips, Context context) {
        return DGAdDips.dipsToIntPixels(dips, context);
    }

    //
    // Loads
    //

    /**
     * A bundled JSON asset, or an empty object when it is missing or malformed.
     */
    static JSONObject readJsonAsset(String asset) {
        try {
            // Assets are read as UTF-8.
            return new JSONObject(new String(readAsset(asset), "UTF-8"));
        } catch (IOException e) {
            Log.e(TAG, "assets/" + asset + ": " + e);
            return new JSONObject();
        } catch (JSONException e) {
            Log.e(TAG, "assets/" + asset + ": " + e);
            return new JSONObject();
        }
    }

    /**
     * Copies an item image (an asset path, or an http(s) URL fetched through the Volley queue) to
     * the cache folder; the item shows once localImagePath is set.
     */
    static void cacheImage(final FGAppItem item, String name) {
        // The name picks the file, so two items with the same name overwrite each other's image.
        final File file = new File(sContext.getCacheDir(), "gameshow_" + name);
        // The "http" prefix also matches https. Anything else is an asset path. An empty image
        // fails in readAsset and is logged.
        if (!item.image.startsWith("http")) {
            try {
                saveImage(item, file, readAsset(item.image));
            } catch (IOException e) {
                Log.e(TAG, "image " + item.image + " failed: " + e);
            }
            // Asset images are written on the caller's thread before returning.
            return;
        }
        // There is no error listener, so a failed download leaves the item empty.
        DGAdNetwork.getInstance(sContext).addToRequestQueue(new Request<byte[]>(Request.Method.GET, item.image, null) {
            @Override
            protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                // The raw bytes are kept undecoded. The cache headers let the Volley cache answer
                // repeat requests.
                return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
            }

            @Override
            protected void deliverResponse(byte[] data) {
                // Volley delivers on the main thread, so the file is written there.
                saveImage(item, file, data);
            }
        });
    }

    private static void saveImage(FGAppItem item, File file, byte[] data) {
        try {
            OutputStream out = new FileOutputStream(file);
            out.write(data);
            out.close();
            // Set only after the whole write succeeds, so a failed write leaves the item empty.
            item.localImagePath = file.getPath();
        } catch (IOException e) {
            Log.e(TAG, "image " + item.image + " failed: " + e);
        }
    }

    private static byte[] readAsset(String asset) throws IOException {
        InputStream in = sContext.getAssets().open(asset);
        byte[] data = new byte[in.available()];
        // readFully throws EOFException if fewer bytes arrive than available() reported.
        new DataInputStream(in).readFully(data);
        in.close();
        return data;
    }
}
