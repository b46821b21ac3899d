package com.zenbevio.melteno;

import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustEvent;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dralerix.melteno.template.Utils;
import com.ixnotia.admediation.common.DGAdNetwork;
import com.ixnotia.admediation.common.DGAdUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Static bridge to Adjust: install attribution, events by token, and the tracking URLs of the
 * house ads.
 */
public class UnityAdjust {

    private static final String TAG = "UnityAdjust";

    // Meta-data holding the token of the A/B group event; the group goes as callback parameter.
    private static final String kABTestEvent = "com.melteno.adjust.event.abtest";

    public static boolean isOrganic(AdjustAttribution attribution) {
        // A null network gives false, not an exception. The attribution itself must not be null.
        return "Organic".equalsIgnoreCase(attribution.network);
    }

    public static void adjustTrackEvent(String eventToken) {
        Adjust.trackEvent(new AdjustEvent(eventToken));
    }

    public static void onEventABTest(int code) {
        String token = DGAdUtils.getMetaData(Utils.getContext(), kABTestEvent);
        if (TextUtils.isEmpty(token)) {
            return;
        }
        AdjustEvent event = new AdjustEvent(token);
        // The code goes as its decimal string, so 3 becomes "3".
        event.addCallbackParameter("ab_code", String.valueOf(code));
        Adjust.trackEvent(event);
    }

    /**
     * Fills the template's macros and sends the tracking request. iOS ids and the Android id stay
     * empty; the campaign is this app's package, the ad group the ad format.
     */
    public static void adjustTrackUrl(String urlTemplate, String tracker, String packageName, String adFormat, String creative) {
        // Values are URL-encoded before each replace, which swaps every occurrence: tracker "a b"
        // becomes "a+b", and a null value gives an empty macro. Any macro not listed stays as
        // written.
        final String url = urlTemplate.replace("{tracker}", encode(tracker))
                .replace("{campaign_macro}", encode(packageName))
                .replace("{adgroup}", encode(adFormat))
                .replace("{creative}", encode(creative))
                .replace("{idfa}", "")
                .replace("{idfv}", "")
                .replace("{gaid}", encode(Utils.getPlayAdId()))
                .replace("{andid}", "")
                .replace("{fireadid}", encode(Utils.getAmazonAdId()));
        // url is final so both listeners can log it.
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "tracked " + url);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.w(TAG, "track failed " + url + " " + error);
            }
        });
        // With caching off, each call reaches the tracking server instead of being answered from
        // Volley's cache.
        request.setShouldCache(false);
        DGAdNetwork.getInstance(Utils.getContext()).addToRequestQueue(request);
    }

    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // The platform always supports UTF-8, so this branch does not occur in practice.
            return "";
        }
    }
}
