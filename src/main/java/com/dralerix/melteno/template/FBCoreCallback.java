package com.dralerix.melteno.template;

import com.facebook.FacebookException;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.widget.GameRequestDialog;

import org.json.JSONArray;

/**
 * Results of the FBCore calls. A cancelled login, share or game request comes with a null result and a null error.
 */
public interface FBCoreCallback {
    /**
     * Success gives (result, null), an error gives (null, error), and a cancel gives (null, null).
     */
    void onLogin(LoginResult loginResult, FacebookException error);

    void onGraphRequest(String graphPath, GraphResponse response);

    void onFetchFriends(JSONArray friends, GraphResponse response);

    void onShare(Sharer.Result result, FacebookException error);

    void onGameRequest(GameRequestDialog.Result result, FacebookException error);

    /**
     * Called only when the deferred app link carries a promotion code, so it may never be called.
     */
    void onPromotionCode(String code);
}
