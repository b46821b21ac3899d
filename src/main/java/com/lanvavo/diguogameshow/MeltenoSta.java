package com.lanvavo.diguogameshow;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixnotia.admediation.common.DGAdJsonObjectRequest;
import com.ixnotia.admediation.common.DGAdNetwork;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stats client: asks the IP service for this device's IP and country, and reports house-ad
 * events to the stats server, both through the DGAdNetwork Volley queue.
 */
public class MeltenoSta {
    public static final String PLATFORM_AMAZON = "amazon";

    private static final String TAG = "MeltenoSta";
    private static final String URL_STA = "https://sta.example/";// the stats server: ip and event
    private static String sUrl = URL_STA;
    private static MeltenoStaListener sListener = null;

    /**
     * The stats server's base URL; null or empty values are ignored.
     */
    public static void setURL(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        sUrl = url;
    }

    public static void setListener(MeltenoStaListener listener) {
        sListener = listener;
    }

    /**
     * The service answers {"ip": ..., "country": ..., "utc": ...}; the listener hears it on the UI
     * thread, or "", "", false when nothing usable answers.
     */
    public static void queryIP() {
        send(new DGAdJsonObjectRequest(Request.Method.GET, sUrl + "ip", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                if (sListener != null) {
                    // optString and optBoolean give "" and false for missing keys, so a partial
                    // answer reaches the listener like a failure.
                    sListener.onIP(json.optString("ip"), json.optString("country"), json.optBoolean("utc"));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley error, a timeout included, ends here; without a listener it is
                // dropped.
                if (sListener != null) {
                    sListener.onIP("", "", false);
                }
            }
        }));
    }

    public static void onAdShow(String data) {
        report("show", data);
    }

    public static void onAdClick(String data) {
        report("click", data);
    }

    private static void report(String event, String data) {
        JSONObject body = new JSONObject();
        try {
            body.put("event", event);
            body.put("data", data);
            body.put("uuid", FGHelper.getUUID());
            body.put("idfa", FGHelper.getIDFA());
            if (FGHelper.getDelegate() != null) {
                // adjust_id is left out without a delegate, and is "" until the delegate has an
                // id.
                body.put("adjust_id", FGHelper.getDelegate().getAdjustId());
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            // A body that fails to build drops the event rather than sending part of it.
            return;
        }
        // No listeners: nothing here hears the answer or a failure, and nothing retries.
        send(new DGAdJsonObjectRequest(Request.Method.POST, sUrl + "event", body, null, null));
    }

    private static void send(DGAdJsonObjectRequest request) {
        DGAdNetwork.getInstance(FGHelper.getContext()).addToRequestQueue(request);
    }
}
