/*
 * Decides whether the current device counts as low-end, using two JSON configs: one bundled in the
 * app assets and one downloaded from a per-package URL and cached on disk together with its etag.
 * updateDevices loads the asset copy, arms a 2 s timer and queues a GET; whichever finishes first,
 * the response or the timer, fills the online config and calls the listener once, after which the
 * listener is cleared. Failed downloads are retried up to twice at 10 s intervals, except on HTTP
 * 403 or an etag match. isLowDevice then reads both configs in a fixed precedence.
 */
package com.ixnotia.admediation.extent;

import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixnotia.admediation.common.DGAdAssert;
import com.ixnotia.admediation.common.DGAdFileHelper;
import com.ixnotia.admediation.common.DGAdJsonObjectRequest;
import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdNetwork;
import com.ixnotia.admediation.common.DGAdUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DGS3Devices {

    private static final String PRE_ETAG = "DGS3Devices_ETAG";// preference key of the cached etag
    private static final String PRE_CONFIG = "DGS3Devices";// name of the cached online config
    private static final String DEF_CONFIG = "devices.json";// default config from assets

    /**
     * How long updateDevices waits for the network before falling back to the cached online copy.
     */
    private static final long CHECK_TIME = 2000;// 2 s
    /**
     * Counts retries over the singleton's whole life, since mRetryTimes is never reset.
     */
    private static final long RETRY_TIMES = 2;// max retries
    private static final long RETRY_TIME_INTERVAL = 10000;// retry time interval 10s

    private static final String URL_CONFIG = "https://config.example/devinfo/%s.json";// the online device config url

    /**
     * Lazily created singleton, so every caller of getInstance shares the state below.
     */
    private static DGS3Devices mInstance;
    /**
     * Stays null until getURL, setURL or setPackageName sets it.
     */
    private static String sUrl;

    private int mRetryTimes = 0;

    private DGAdJsonObjectRequest mReq = null;
    private Runnable mCheckTimeRunnable = null;

    private JSONObject mOnlineJson = null;
    private JSONObject mOfflineJson = null;
    /**
     * Notified at most once per setListener call, because loadOnlineFromLocal clears it.
     */
    private DGS3DevicesListener mListener = null;

    public interface DGS3DevicesListener {
        void onDevicesLoaded(DGS3Devices devices);
    }

    public synchronized static DGS3Devices getInstance() {
        if (mInstance == null) {
            mInstance = new DGS3Devices();
        }
        return mInstance;
    }

    public static String getURL() {
        // Built on first use from the app's package name, unless setURL or setPackageName has
        // already set it.
        if (sUrl == null) {
            sUrl = String.format(URL_CONFIG, DGAdUtils.getPackageName());
        }
        return sUrl;
    }

    public static void setURL(String url) {
        // Null or empty input is ignored, and the current URL is kept.
        if (url == null || url.isEmpty()) {
            return ;
        }
        sUrl = url;
    }

    public static void setPackageName(String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return ;
        }
        // Replaces any URL set earlier, including one from setURL.
        sUrl = String.format(URL_CONFIG, packageName);
    }

    public DGS3DevicesListener getListener() {
        return mListener;
    }

    public void setListener(DGS3DevicesListener listener) {
        mListener = listener;
    }

    /**
     * Precedence: a model in any low_dev list wins, then a model in any high_dev list, then the
     * online high_os threshold, then the offline one. At each step the online config is checked
     * before the offline one. For example, with no matching model and high_os "23", SDK 21 gives
     * true and SDK 28 gives false. With neither config loaded, or no rule matching, the result is
     * true.
     */
    public boolean isLowDevice() {
        String devModel = DGAdUtils.getDeviceModel();
        DGAdLog.d("devModel: %s", devModel);
        if (mOnlineJson != null && mOnlineJson.has("low_dev")) {
            JSONArray devs = mOnlineJson.optJSONArray("low_dev");
            if (devs != null && containsDev(devs, devModel)) {
                return true;
            }
        }

        if (mOfflineJson != null && mOfflineJson.has("low_dev")) {
            JSONArray devs = mOfflineJson.optJSONArray("low_dev");
            if (devs != null && containsDev(devs, devModel)) {
                return true;
            }
        }

        if (mOnlineJson != null && mOnlineJson.has("high_dev")) {
            JSONArray devs = mOnlineJson.optJSONArray("high_dev");
            if (devs != null && containsDev(devs, devModel)) {
                return false;
            }
        }

        if (mOfflineJson != null && mOfflineJson.has("high_dev")) {
            JSONArray devs = mOfflineJson.optJSONArray("high_dev");
            if (devs != null && containsDev(devs, devModel)) {
                return false;
            }
        }

        int sdkVersion = Build.VERSION.SDK_INT;
        DGAdLog.d("sdkVersion:%d", sdkVersion);
        if (mOnlineJson != null && mOnlineJson.has("high_os")) {
            String osVersion = mOnlineJson.optString("high_os");
            // An unparseable value is only logged, and the check falls through to the offline
            // threshold instead of deciding the result.
            if (osVersion != null) {
                try {
                    double os = Double.parseDouble(osVersion);
                    return sdkVersion < os;
                } catch (NumberFormatException e) {
                    DGAdLog.e("parseDouble:%s", osVersion);
                }
            }
        }

        if (mOfflineJson != null && mOfflineJson.has("high_os")) {
            String osVersion = mOfflineJson.optString("high_os");
            if (osVersion != null) {
                try {
                    double os = Double.parseDouble(osVersion);
                    return sdkVersion < os;
                } catch (NumberFormatException e) {
                    DGAdLog.e("parseDouble:%s", osVersion);
                }
            }
        }

        // Nothing decided the result, so the device is treated as low-end by default.
        return true;
    }

    /**
     * The asset config is loaded before anything else so the fallback has data. The timer is armed
     * before the request is queued so that the response or error handler can cancel it.
     */
    public void updateDevices() {
        loadOfflineConfig();
        startCheckTime();
        loadOnlineDevices();
    }

    /**
     * Case-insensitive exact match against each entry, so "pixel 5" matches "Pixel 5".
     */
    private boolean containsDev(JSONArray devs, String devModel) {
        for (int i = 0; i < devs.length(); ++i) {
            if (devModel.equalsIgnoreCase(devs.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private void loadOfflineConfig() {
        // Loaded once; later calls, including retries, reuse the parsed asset copy.
        if (mOfflineJson != null) {
            return ;
        }

        try {
            AssetManager manager = DGAdUtils.getContext().getAssets();
            InputStream is = manager.open(DEF_CONFIG);
            // The whole asset is read in one call sized by available(); a size of 0 is reported
            // through DGAdAssert.checkState.
            int len = is.available();
            if (len > 0) {
                DGAdLog.v("size of %s is %d", DEF_CONFIG, len);
                byte[] src = new byte[len];
                is.read(src);
                String jsonStr = new String(src);
                try {
                    // A parse failure is only logged and leaves mOfflineJson null, so the next
                    // call tries again.
                    mOfflineJson = new JSONObject(jsonStr);
                } catch (JSONException e) {
                    DGAdLog.e("read %s failed!", DEF_CONFIG);
                }
            } else {
                DGAdLog.e("file %s is empty!", DEF_CONFIG);
                DGAdAssert.checkState(false, DEF_CONFIG + "is empty!");
            }
            is.close();
        } catch (IOException e) {
            DGAdLog.e("assets/%s is not exits!", DEF_CONFIG);
            DGAdAssert.checkState(false, DEF_CONFIG + "is not exits!");
        }
    }

    private void loadOnlineConfig() {
        // Skips the disk read when a network response has already filled mOnlineJson.
        if (mOnlineJson != null) {
            return ;
        }

        String json = DGAdFileHelper.readFile(DGAdFileHelper.getFilePath(DGAdUtils.getContext(), PRE_CONFIG));
        setOnlineData(json);
    }

    private boolean setOnlineData(String json) {
        // Returns false for null or malformed JSON and leaves mOnlineJson unchanged.
        if (json != null) {
            try {
                mOnlineJson = new JSONObject(json);
                return true;
            } catch (JSONException e) {
                DGAdLog.e(e.toString());
            }
        }
        return false;
    }

    /**
     * Shared end point of the timer, the success path and the error path; because the listener is
     * nulled after the call, only the first of them to run notifies it.
     */
    private void loadOnlineFromLocal() {
        loadOnlineConfig();
        if (mListener != null) {
            mListener.onDevicesLoaded(DGS3Devices.this);
            mListener = null;
        }
    }

    private void loadOnlineDevices() {
        final String cachePath = DGAdFileHelper.getFilePath(DGAdUtils.getContext(), PRE_CONFIG);
        mReq = new DGAdJsonObjectRequest(Request.Method.GET, getURL(), null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(final JSONObject response) {
                        // Read before stopCheckTime, which sets mReq to null.
                        final String etag = mReq.getResponseEtag();
                        stopCheckTime();
                        // Set before the UI-thread runnable runs, so loadOnlineFromLocal skips the
                        // disk read and only notifies.
                        mOnlineJson = response;
                        final boolean result = DGAdFileHelper.writeFile(cachePath, response.toString());
                        DGAdUtils.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                loadOnlineFromLocal();
                                // The etag is stored only when the file write succeeded, so the
                                // saved etag matches the body on disk.
                                if (result && etag != null) {
                                    SharedPreferences preferences = DGAdUtils.getSharedPreferences();
                                    SharedPreferences.Editor edit = preferences.edit();

                                    //remove old
                                    if (preferences.contains(PRE_CONFIG)) {
                                        edit.remove(PRE_CONFIG);
                                    }
                                    edit.putString(PRE_ETAG, etag).apply();
                                }
                            }
                        });

                        if (!DGAdLog.isProductionEnvironment()) {
                            DGAdLog.i("response=" + response.toString());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Read before stopCheckTime clears mReq. When it is true, the error is
                        // treated as the cached copy being current, and no retry is made.
                        boolean isMatch = mReq.isEtagMatch();
                        stopCheckTime();
                        // If nothing is loaded yet, the disk copy is served and the listener
                        // notified now, because stopCheckTime has just cancelled the timer.
                        if (mOnlineJson == null) {
                            DGAdUtils.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadOnlineFromLocal();
                                }
                            });
                        }
                        if (!isMatch) {
                            if (error.networkResponse != null && 403 == error.networkResponse.statusCode) {
                                // forbidden: no retry
                            } else {
                                retry(); // try more times
                            }

                            DGAdLog.e("onErrorResponse=" + error.getLocalizedMessage());
                        } else {
                            DGAdLog.d("DGS3Devices: is latest! ");
                        }
                    }
                });
        // Volley's own cache is off; freshness is handled by the etag and the cache file.
        mReq.setShouldCache(false);
        // send the cached etag when a local copy exists
        if (DGAdFileHelper.isFileExists(cachePath)) {
            String etag = DGAdUtils.getSharedPreferences().getString(PRE_ETAG, null);
            mReq.setRequestEtag(etag);
        }
        DGAdNetwork.getInstance(null).addToRequestQueue(mReq);
    }

    private void startCheckTime() {
        // Cancels any pending timer first, so repeated updateDevices calls leave only one armed.
        stopCheckTime();
        DGAdLog.d("startCheckTime!");
        mCheckTimeRunnable = new Runnable() {
            @Override
            public void run() {
                onCheckTime();
            }
        };
        // If no response or error arrives within CHECK_TIME, onCheckTime serves the disk copy.
        DGAdUtils.runOnUIThread(mCheckTimeRunnable, CHECK_TIME);
    }

    private void onCheckTime() {
        DGAdLog.d("onCheckTime!");
        mCheckTimeRunnable = null;
        loadOnlineFromLocal();
    }

    private void stopCheckTime() {
        DGAdLog.d("stopCheckTime!");
        // Also drops the request reference, so the callbacks must read from mReq before calling
        // this.
        mReq = null;
        if (mCheckTimeRunnable != null) {
            DGAdUtils.cancelRunnable(mCheckTimeRunnable);
            mCheckTimeRunnable = null;
        }
    }

    private void retry() {
        // With RETRY_TIMES at 2, the first two failures each schedule a retry and later failures
        // do not.
        if (mRetryTimes >= RETRY_TIMES) {
            return;
        }
        ++mRetryTimes;
        DGAdUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Reruns the whole sequence with a fresh timer and request; loadOfflineConfig
                // returns at once if the asset copy is already parsed.
                updateDevices();
            }
        }, RETRY_TIME_INTERVAL);
    }
}
