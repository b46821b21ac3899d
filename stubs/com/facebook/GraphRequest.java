// Stand-in for the Facebook SDK's GraphRequest. There is no Graph API server here: every request is logged and
// answers an error on the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;

public class GraphRequest {
    private static final String TAG = "GraphRequest";

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final String mGraphPath;
    private final Callback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
        mAccessToken = accessToken;
        mGraphPath = graphPath;
        mCallback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, callback);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, "me/friends", new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(null, response);
            }
        });
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    /**
     * Unlike the Facebook SDK, whose executeAsync returns the running task, this returns nothing
     * and sends no request.
     */
    public void executeAsync() {
        Log.i(TAG, "executeAsync " + mGraphPath + " " + mParameters + (mAccessToken == null ? " without" : " with")
                + " access token");
        final GraphResponse response = new GraphResponse(null, new FacebookRequestError());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onCompleted(response);
                }
            }
        });
    }
}
