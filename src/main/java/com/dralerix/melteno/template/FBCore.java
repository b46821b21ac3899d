/*
 * A singleton that wraps the Facebook SDK's login, Graph requests, game requests, link sharing,
 * deferred app links and app-event logging, and passes every result to the public callback field.
 * onCreate must run first: it creates the CallbackManager and AppEventsLogger that the dialog,
 * result-forwarding and logging methods use. The host must also pass its activity results to
 * onActivityResult, because login, game-request and share results come back only through that
 * CallbackManager. Token and login queries read the SDK's current AccessToken and need no set-up.
 */
package com.dralerix.melteno.template;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;

import org.json.JSONArray;

import java.util.List;

/**
 * Wrapper of the Facebook SDK for UnityFB. Every result goes to callback, which UnityFB sets before onCreate: a
 * cancelled login, share or game request with a null result and a null error.
 */
public class FBCore {
    /**
     * Package name passed to Utils.isAppInstalled to find out whether Messenger is on the device.
     */
    private static final String MESSENGER_PACKAGE = "com.facebook.orca";

    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static FBCore sInstance;

    public FBCoreCallback callback;

    private CallbackManager mCallbackManager;
    private AppEventsLogger mLogger;

    public static FBCore getInstance() {
        if (sInstance == null) {
            sInstance = new FBCore();
        }
        return sInstance;
    }

    private FBCore() {
    }

    /**
     * The login callback is registered once here, so every later login call reports through it;
     * calling onCreate again replaces the CallbackManager that earlier dialogs were registered on.
     */
    public void onCreate() {
        mCallbackManager = CallbackManager.Factory.create();
        mLogger = AppEventsLogger.newLogger(Utils.getActivity());
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                callback.onLogin(loginResult, null);
            }

            @Override
            public void onCancel() {
                callback.onLogin(null, null);
            }

            @Override
            public void onError(FacebookException error) {
                callback.onLogin(null, error);
            }
        });
        // A promotion code comes with the deferred app link the game was installed from.
        AppLinkData.fetchDeferredAppLinkData(Utils.getActivity(), new AppLinkData.CompletionHandler() {
            @Override
            public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                if (appLinkData != null && appLinkData.getPromotionCode() != null) {
                    callback.onPromotionCode(appLinkData.getPromotionCode());
                }
            }
        });
    }

    /**
     * Without this forwarding, the login, game-request and share callbacks registered on
     * mCallbackManager never fire.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public String getToken() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // Null when nobody is logged in, as with getUserId below.
        return token != null ? token.getToken() : null;
    }

    public String getUserId() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null ? token.getUserId() : null;
    }

    public boolean isLoggedIn() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    public boolean isMessengerAppInstalled() {
        return Utils.isAppInstalled(MESSENGER_PACKAGE);
    }

    public void login(List<String> permissions) {
        // Requests read permissions only; the outcome arrives at the login callback registered in
        // onCreate.
        LoginManager.getInstance().logInWithReadPermissions(Utils.getActivity(), permissions);
    }

    public void logout() {
        LoginManager.getInstance().logOut();
    }

    public void graphRequest(final String graphPath, Bundle params) {
        // Uses whatever token is current, possibly none; the result is handed back with graphPath
        // so the caller can tell concurrent requests apart.
        GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), graphPath,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        callback.onGraphRequest(graphPath, response);
                    }
                });
        // The caller's params are set on the request before it is sent asynchronously.
        request.setParameters(params);
        request.executeAsync();
    }

    public void fetchFriends(Bundle params) {
        GraphRequest request = GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONArrayCallback() {
                    @Override
                    public void onCompleted(JSONArray friends, GraphResponse response) {
                        // The friends array and the raw response both go to the callback, so
                        // paging or errors can be read from the response.
                        callback.onFetchFriends(friends, response);
                    }
                });
        request.setParameters(params);
        request.executeAsync();
    }

    /**
     * filter 1 asks friends who play the game, 2 friends who do not, any other value all friends.
     */
    public void sendRequest(String title, String message, int filter) {
        GameRequestContent.Builder builder = new GameRequestContent.Builder().setTitle(title).setMessage(message);
        // For example filter 1 gives APP_USERS and filter 2 APP_NON_USERS, while 0 or 3 set no
        // filter and the dialog offers all friends.
        if (filter == 1) {
            builder.setFilters(GameRequestContent.Filters.APP_USERS);
        } else if (filter == 2) {
            builder.setFilters(GameRequestContent.Filters.APP_NON_USERS);
        }
        showGameRequest(builder.build());
    }

    public void sendRequest(String title, String message, List<String> recipients) {
        // Names the recipients directly instead of choosing them by filter.
        showGameRequest(new GameRequestContent.Builder().setTitle(title).setMessage(message)
                .setRecipients(recipients).build());
    }

    private void showGameRequest(GameRequestContent content) {
        // A fresh dialog per request, registered on the shared CallbackManager so that
        // onActivityResult can deliver its result.
        GameRequestDialog dialog = new GameRequestDialog(Utils.getActivity());
        dialog.registerCallback(mCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                callback.onGameRequest(result, null);
            }

            @Override
            public void onCancel() {
                callback.onGameRequest(null, null);
            }

            @Override
            public void onError(FacebookException error) {
                callback.onGameRequest(null, error);
            }
        });
        dialog.show(content);
    }

    /**
     * A link share shows the page behind url with the quote; Facebook takes the title and description from that page,
     * so title and content are not sent.
     */
    public void share(String title, String content, String url, String quoteStr) {
        ShareDialog dialog = new ShareDialog(Utils.getActivity());
        dialog.registerCallback(mCallbackManager, shareCallback());
        dialog.show(linkContent(url, quoteStr, null));
    }

    public boolean canShare2Messenger() {
        // Availability depends only on the Messenger app being installed.
        return isMessengerAppInstalled();
    }

    public void share2Messenger(String pageId, String title, String content, String url, String quoteStr,
                                String shareToMessenger) {
        MessageDialog dialog = new MessageDialog(Utils.getActivity());
        dialog.registerCallback(mCallbackManager, shareCallback());
        // Unlike share, the page id goes into the content, and the same share callback reports the
        // result.
        dialog.show(linkContent(url, quoteStr, pageId));
    }

    private static ShareLinkContent linkContent(String url, String quoteStr, String pageId) {
        // A null or empty url becomes a null content URL rather than an empty Uri; the quote and
        // page id are passed as given.
        return new ShareLinkContent.Builder().setContentUrl(TextUtils.isEmpty(url) ? null : Uri.parse(url))
                .setQuote(quoteStr).setPageId(pageId).build();
    }

    private FacebookCallback<Sharer.Result> shareCallback() {
        // A new callback per dialog, mapping success, cancel and error the same way the login
        // callback does.
        return new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                callback.onShare(result, null);
            }

            @Override
            public void onCancel() {
                callback.onShare(null, null);
            }

            @Override
            public void onError(FacebookException error) {
                callback.onShare(null, error);
            }
        };
    }

    public void logEvent(String eventId, Bundle params) {
        // Relies on onCreate having created mLogger.
        mLogger.logEvent(eventId, params);
    }

    public void logEventAchievedLevel(String level) {
        Bundle params = new Bundle();
        // The level string is stored under the SDK's standard level parameter, so the event shows
        // up as a standard achieved-level event.
        params.putString(AppEventsConstants.EVENT_PARAM_LEVEL, level);
        logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, params);
    }

    public void logEventCompletedTutorial(boolean success, String key) {
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, key);
        // true becomes the SDK's YES value and false its NO value, next to the tutorial key as
        // content id.
        params.putString(AppEventsConstants.EVENT_PARAM_SUCCESS,
                success ? AppEventsConstants.EVENT_PARAM_VALUE_YES : AppEventsConstants.EVENT_PARAM_VALUE_NO);
        logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL, params);
    }
}
