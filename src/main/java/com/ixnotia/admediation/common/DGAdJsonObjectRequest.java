/*
 * Extends Volley's JsonObjectRequest with conditional-GET handling: the caller sets the ETag it
 * holds, getHeaders adds it, and parseNetworkResponse records the server's ETag and turns a
 * not-modified response into an error before any JSON is parsed. The caller reads getResponseEtag
 * and isEtagMatch after the answer.
 */
package com.ixnotia.admediation.common;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * A Volley JSON request that revalidates with an ETag. With a request ETag set it is sent as
 * If-None-Match; a "not modified" answer arrives at the error listener with isEtagMatch() true.
 */
public class DGAdJsonObjectRequest extends JsonObjectRequest {
    private String mRequestEtag = null;
    private String mResponseEtag = null;
    private boolean mEtagMatch = false;

    public DGAdJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                 Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    public void setRequestEtag(String etag) {
        mRequestEtag = etag;
    }

    public String getResponseEtag() {
        return mResponseEtag;
    }

    public boolean isEtagMatch() {
        return mEtagMatch;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Copied into a new HashMap because Volley's default headers map may not be modifiable.
        Map<String, String> headers = new HashMap<>(super.getHeaders());
        if (mRequestEtag != null && !mRequestEtag.isEmpty()) {
            headers.put("If-None-Match", mRequestEtag);
        }
        return headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        if (response.headers != null) {
            // Read before the status check, so a not-modified answer records the ETag too; null
            // when the header is absent.
            mResponseEtag = response.headers.get("ETag");
        }
        if (response.notModified || response.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
            mEtagMatch = true;
            // An error response keeps the success listener from getting an empty body.
            return Response.error(new VolleyError(response));
        }
        return super.parseNetworkResponse(response);
    }
}
