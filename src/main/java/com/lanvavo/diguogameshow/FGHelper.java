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
import android.view.ViewGroup;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Static helpers of the house-ads library: the game activity and its delegate, device ids, the
 * UI thread, and the background loads of the bundled data, the online copies and the item images.
 */
public class FGHelper {
    private static final String TAG = "FGHelper";
    private static final String PREFS = "gameshow";
    private static final String PRE_UUID = "gameshow_uuid";
    private static final int TIMEOUT = 10000;// 10 s to connect, 10 s to read

    private static FGHelperDelegate sDelegate = null;
    private static WeakReference<Activity> sActivity = null;
    private static Context sContext = null;
    private static String sIDFA = null;
    private static final ExecutorService sWorker = Executors.newCachedThreadPool();

    /**
     * The answer of a background JSON load, on the UI thread; null when nothing usable came.
     */
    interface OnJson {
        void onJson(JSONObject json);
    }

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
        sContext = activity.getApplicationContext();
    }

    static Activity getActivity() {
        return sActivity != null ? sActivity.get() : null;
    }

    static Context getContext() {
        return sContext;
    }

    static SharedPreferences getSharedPreferences() {
        return sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Reads the advertising id off the UI thread and answers on it: null when the device has no
     * advertising id (no Google Play services).
     */
    public static void getGoogleAdId(Context context, final FGOnDeviceIdsRead listener) {
        final Context appContext = context.getApplicationContext();
        sWorker.execute(new Runnable() {
            @Override
            public void run() {
                String id = null;
                try {
                    id = AdvertisingIdClient.getAdvertisingIdInfo(appContext).getId();
                } catch (Exception e) {
                    Log.w(TAG, "no advertising id: " + e);
                }
                final String answer = id;
                runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onGoogleAdIdRead(answer);
                    }
                });
            }
        });
    }

    /**
     * The SIM's country, else the locale's, upper case.
     */
    public static String getCountryCode() {
        if (sContext != null) {
            TelephonyManager tm = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null && !TextUtils.isEmpty(tm.getSimCountryIso())) {
                return tm.getSimCountryIso().toUpperCase(Locale.US);
            }
        }
        return Locale.getDefault().getCountry();
    }

    /**
     * Runs at once on the UI thread, else posts there.
     */
    public static void runOnUIThread(Runnable runnable) {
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
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString(PRE_UUID, uuid).apply();
        }
        return uuid;
    }

    public static void removeView(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static int dipsToIntPixels(int dips, Context context) {
        return (int) (dips * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    //
    // Loads
    //

    /**
     * The online copy cached in the files folder when there is one, else the bundled asset.
     */
    static JSONObject readJson(String asset, String cacheName) {
        JSONObject json = null;
        File cache = new File(sContext.getFilesDir(), cacheName);
        try {
            if (cache.exists()) {
                json = parse(readStream(new FileInputStream(cache)));
            }
            if (json == null) {
                json = parse(readStream(sContext.getAssets().open(asset)));
            }
        } catch (IOException e) {
            Log.e(TAG, "read " + asset + " failed: " + e);
        }
        return json != null ? json : new JSONObject();
    }

    /**
     * GETs url in the background and answers the JSON it returns; a JSON answer is kept as the
     * file cacheName when that is not null.
     */
    static void fetchJson(final String url, final String cacheName, final OnJson listener) {
        final File cache = cacheName != null ? new File(sContext.getFilesDir(), cacheName) : null;
        sWorker.execute(new Runnable() {
            @Override
            public void run() {
                final JSONObject json = parse(request(url, null));
                if (json != null && cache != null) {
                    writeFile(cache, json.toString());
                }
                runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onJson(json);
                    }
                });
            }
        });
    }

    /**
     * POSTs body to url in the background; the answer is not read.
     */
    static void post(final String url, final String body) {
        sWorker.execute(new Runnable() {
            @Override
            public void run() {
                request(url, body);
            }
        });
    }

    /**
     * Copies an item image (an asset path or an http(s) URL) to the cache folder in the
     * background and answers its path on the UI thread, or nothing when the copy fails.
     */
    static void cacheImage(final FGAppItem item, final String name) {
        final File file = new File(new File(sContext.getCacheDir(), PREFS), name);
        final Context context = sContext;
        sWorker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    file.getParentFile().mkdirs();
                    InputStream in = item.image.startsWith("http")
                            ? open(item.image).getInputStream() : context.getAssets().open(item.image);
                    OutputStream out = new FileOutputStream(file);
                    copy(in, out);
                    out.close();
                    runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            item.localImagePath = file.getPath();
                        }
                    });
                } catch (IOException e) {
                    Log.e(TAG, "image " + item.image + " failed: " + e);
                }
            }
        });
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        return conn;
    }

    private static String request(String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = open(url);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, url + " answered " + conn.getResponseCode());
                return null;
            }
            return readStream(conn.getInputStream());
        } catch (IOException e) {
            Log.w(TAG, url + " failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static JSONObject parse(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            Log.e(TAG, "not JSON: " + e);
            return null;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
        in.close();
    }

    private static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toString("UTF-8");
    }

    private static void writeFile(File file, String text) {
        try {
            OutputStream out = new FileOutputStream(file);
            out.write(text.getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            Log.e(TAG, "write " + file + " failed: " + e);
        }
    }
}
