/*
 * Keeps a JSON object fetched from a URL and mirrored in a cache file. The first async call loads
 * the cached file into memory when nothing is held yet, then issues a GET through the shared
 * Volley queue. An accepted response replaces the object, stamps the update time and rewrites the
 * cache. isDirty decides whether a refresh is needed, and mReq guards against overlapping
 * requests.
 */
package com.ixnotia.admediation;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixnotia.admediation.common.DGAdFileHelper;
import com.ixnotia.admediation.common.DGAdJsonObjectRequest;
import com.ixnotia.admediation.common.DGAdNetwork;

import org.json.JSONException;
import org.json.JSONObject;

public class DGAdJson {
  /**
   * Turns false only on an AuthFailureError, and nothing in this class sets it back.
   */
  private boolean mIsValid = true;
  private Context mContext;
  private String mURL;
  /**
   * Zero until a network response is accepted; loading the cache file does not set it, so disk
   * data still counts as dirty.
   */
  private Long mUpdateTime = 0L;
  /**
   * Compared directly against System.currentTimeMillis, so it is an absolute timestamp, and 0
   * means no expiry.
   */
  private Long mExpireTime = 0L;
  private JSONObject mJsonObject;
  private DGAdJsonObjectRequest mReq;
  private String mCacheFile;

  public boolean isValid() {
    return mIsValid;
  }

  /**
   * Dirty until a network fetch succeeds; after that, clean forever when no expiry is set,
   * otherwise dirty once the clock reaches the expiry. With expiry 5000, it is clean at time 4000
   * and dirty at 5000.
   */
  public boolean isDirty() {
    if (mUpdateTime > 0) {
      if (mExpireTime > 0) {
        return mExpireTime > System.currentTimeMillis() ? false : true;
      } else {
        return false;
      }
    } else {
      return true;
    }
  }

  public JSONObject getJsonObject() {
    return mJsonObject;
  }

  public void setExpireTime(Long v) {
    mExpireTime = v;
  }

  public DGAdJson(Context context, String url, String file) {
    mContext = context.getApplicationContext();
    mURL = url;
    mCacheFile = file;
  }

  public void async() {
    // Nothing happens while the data is fresh or a request is already in flight.
    if (isDirty() && mReq == null) {
      String cachePath = DGAdFileHelper.getFilePath(mContext, mCacheFile);
      // Disk is read only when no object is held, so repeated refreshes do not reread the file.
      if (mJsonObject == null && DGAdFileHelper.isFileExists(cachePath)) {
        String content = DGAdFileHelper.readFile(cachePath);
        // Content of two characters or fewer, such as "{}", is ignored; unparsable content leaves
        // the object null.
        if (content.length() > 2) {
          try {
            mJsonObject = new JSONObject(content);
          } catch (JSONException e) {
            mJsonObject = null;
          }
        }
      }

      mReq = new DGAdJsonObjectRequest(
        Request.Method.GET,
        mURL,
        null,
        new Response.Listener<JSONObject>() {
          @Override
          public void onResponse(JSONObject response) {
            // The guard is cleared first, so a later async call can retry even when this response
            // is rejected.
            mReq = null;
            // A response carrying "err" keeps the old data and leaves the update time unchanged,
            // so the instance stays dirty.
            if (response.has("err")) {
              return;
            }
            try {
              String content = response.toString();
              if (content.length() > 2) {
                mJsonObject = new JSONObject(content);
                mUpdateTime = System.currentTimeMillis();
                DGAdFileHelper.writeFile(cachePath, response.toString());
              }
            } catch (JSONException e) {
              return;
            }
          }
        },
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            // Any error clears the guard for a retry; only an authentication failure also marks
            // the instance invalid.
            if (error instanceof AuthFailureError) {
              mIsValid = false;
            }
            mReq = null;
          }
        });
      // Volley's response cache is turned off so each refresh reaches the network.
      mReq.setShouldCache(false);
      DGAdNetwork.getInstance(mContext).addToRequestQueue(mReq);
    }
  }
}
