/*
 * Connects callers that pass JSON strings to FBCore and sends the outcomes back through
 * UnityMessenger. Most static entry points post their work onto the PubShareService game handler,
 * turn JSON into lists or Bundles, and call FBCore. Results come back through the FBCoreCallback
 * that onCreate installs, which packs them as JSON and forwards them. One lazily created instance
 * holds the mInited flag and the promotion codes. onCreate must run first; until it has, queued
 * calls report a null result or do nothing, and queries return false, "{}" or "[]".
 */
package com.dralerix.melteno.template;

import android.content.Intent;
import android.os.Bundle;

import com.fenrezo.UnityMessenger;
import com.facebook.FacebookException;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.widget.GameRequestDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityFB {
    /**
     * Set only by onCreate and never cleared. The entry points that reach FBCore check it, except
     * canShare2Messenger.
     */
    private boolean mInited = false;

    /**
     * Codes arrive through onPromotionCode and are kept in arrival order. getPromotions hands out
     * this live list itself, not a copy.
     */
    List<String> promotions = new ArrayList<String>();
    public List<String> getPromotions(){
        return promotions;
    }
    /**
     * The contains check keeps the list free of duplicates: receiving "A", "A", "B" leaves [A, B].
     */
    public void addPromotionCode(String code){
        if(promotions.contains(code)){
            return;
        }
        promotions.add(code);
    }

    private UnityFB(){
    }
    /**
     * Holder idiom: INSTANCE is built when SingletonUnityFB is first loaded, which is the first
     * getInstance call, and JVM class initialisation makes that happen once.
     */
    public static final UnityFB getInstance(){
        return  SingletonUnityFB.INSTANCE;
    }
    private static class SingletonUnityFB{
        private static final UnityFB INSTANCE = new UnityFB();
    }

    /**
     * The callback is assigned before FBCore.onCreate runs, so events raised during FBCore's own
     * start-up are already routed to UnityMessenger.
     */
    public void onCreate(){
        mInited = true;

        FBCore.getInstance().callback = new FBCoreCallback(){
            @Override
            public void onLogin(LoginResult loginResult, FacebookException error) {
                // Login counts as a success only when there is both a result and a token. The
                // payload is getToken's JSON string, which is itself "{}" unless isLogin is true.
                if(loginResult!=null && FBCore.getInstance().getToken()!=null){
                    UnityMessenger.onFBLogin(UnityFB.getToken());
                }else {
                    UnityMessenger.onFBLogin(null);
                }
            }

            @Override
            public void onGraphRequest(String graphPath, GraphResponse response) {
                // Assumes a non-null response; its JSON body and error are forwarded unchanged.
                UnityMessenger.onFBGraphRequest(graphPath, response.getJSONObject(), response.getError());
            }

            @Override
            public void onFetchFriends(JSONArray friends, GraphResponse response) {
                UnityMessenger.onFBFetchFriends(friends, response.getError());
            }

            @Override
            public void onShare(Sharer.Result result, FacebookException error) {
                // An error or a missing result sends a null payload; the error may itself be null
                // when only the result is missing. On success the object holds "id" only when a
                // post id exists, otherwise it is {}.
                if (error != null || result == null) {
                    UnityMessenger.onFBShare(null, error);
                } else {
                    JSONObject obj = new JSONObject();
                    if (result.getPostId() != null) {
                        try {
                            obj.put("id", result.getPostId());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    UnityMessenger.onFBShare(obj, error);
                }
            }

            @Override
            public void onGameRequest(GameRequestDialog.Result result, FacebookException error) {
                if (error != null || result == null) {
                    UnityMessenger.onFBGameRequest(null, error);
                } else {
                    JSONObject obj = new JSONObject();
                    try {
                        // Recipients become the "to" array beside "requestId". A put failure is
                        // printed and the partly filled object is still sent.
                        obj.put("to", new JSONArray(result.getRequestRecipients()));
                        obj.put("requestId", result.getRequestId());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    UnityMessenger.onFBGameRequest(obj, error);
                }
            }

            @Override
            public void onPromotionCode(String str) {
                //处理码优惠码
                UnityFB.this.addPromotionCode(str);
                // The code is stored before the message goes out, so getPromotionCodes already
                // includes it when the message is handled.
                UnityMessenger.onFBPromotion(str);
            }
        };

        FBCore.getInstance().onCreate();
    }

    /**
     * Results that arrive before onCreate are dropped instead of reaching FBCore.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if(!mInited){
            return;
        }
        FBCore.getInstance().onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Each element is read with getString. An element it rejects is printed and skipped, so the
     * list can be shorter than the array; ["email","public_profile"] gives two strings.
     */
    public static List<String> toList(JSONArray array){
        List<String> list = new ArrayList<>();
        for(int i=0; i<array.length(); ++i){
            try {
				list.add(array.getString(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        return list;
    }
    /**
     * Converts a JSON object into a Bundle, one level per nested object. A JSON null becomes a
     * null string entry, and an array becomes a list holding one Bundle per object element. Values
     * of any type not listed below, and array elements that are not objects, are left out.
     */
    public static Bundle toBundle(JSONObject json){
        Bundle params = new Bundle();

        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            String key = it.next();
            // isNull is true both for JSONObject.NULL and for a missing key, and both become a
            // null string entry.
            if (json.isNull(key)) {
                params.putString(key, null);
            } else {
                Object val = json.opt(key);
                if (val instanceof JSONObject) {
                    params.putBundle(key, toBundle((JSONObject) val));
                } else if (val instanceof JSONArray) {
                    // Nested arrays recurse into the JSONArray overload, giving an
                    // ArrayList<Bundle> stored as a parcelable list.
                    params.putParcelableArrayList(key, toBundle((JSONArray) val));
                } else if (val instanceof Boolean) {
                    params.putBoolean(key, (Boolean) val);
                } else if (val instanceof String) {
                    params.putString(key, (String) val);
                } else if (val instanceof Integer) {
                    // Numbers are stored by the boxed type the value already has. A value of any
                    // other class falls through every branch and is not stored.
                    params.putInt(key, (Integer) val);
                } else if (val instanceof Long) {
                    params.putLong(key, (Long) val);
                } else if (val instanceof Double) {
                    params.putDouble(key, (Double) val);
                }
            }
        }

        return params;
    }
    /**
     * Only object elements survive: [{"a":1}, 5, "x"] yields a list holding one Bundle.
     */
    public static ArrayList<Bundle> toBundle(JSONArray array) {
        ArrayList<Bundle> list = new ArrayList<>();
        int len = array.length();
        for (int i = 0; i < len; i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                list.add(UnityFB.toBundle(item));
            }
        }
        return list;
    }

    /**
     * Answers false before onCreate without asking FBCore.
     */
    public static boolean isLogin(){
        if(!getInstance().mInited){
            return false;
        }
        return FBCore.getInstance().isLoggedIn();
    }
    public static boolean isMessengerInstalled(){
        if(!getInstance().mInited){
            return false;
        }
        return FBCore.getInstance().isMessengerAppInstalled();
    }
    /**
     * @return Json Object String
     */
    public static String getToken(){
        // The JSON has the shape {"userID":…, "tokenString":…}. It is "{}" before onCreate, when
        // logged out, or when a put fails.
        if(!getInstance().mInited){
            return "{}";
        }
        if(isLogin()){
            JSONObject rst = new JSONObject();
            try {
                rst.put("userID", FBCore.getInstance().getUserId());
                rst.put("tokenString", FBCore.getInstance().getToken());
                return rst.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return "{}";
    }
    /**
     * Codes A and B give ["A","B"]; an empty list gives "[]".
     */
    public static String getPromotionCodes(){
        if(!getInstance().mInited){
            return "[]";
        }
        if(getInstance().getPromotions().isEmpty()){
            return "[]";
        }else {
            JSONArray jsonArray = new JSONArray(getInstance().getPromotions());
            return jsonArray.toString();
        }
    }

    /**
     * permissions must be a JSON array string such as ["email"]. The mInited check runs on the
     * handler when the task executes, not at call time. Both that failure and a parse failure
     * answer onFBLogin(null).
     */
    public static void login(final String permissions){
        final PubShareService service = PubShareService.getInstance();
        service.getGameHandler().loadHandlerPostMethod(new Runnable() {
            @Override
            public void run() {
                if(!getInstance().mInited){
                    UnityMessenger.onFBLogin(null);
                    return;
                }
                try {
                    JSONArray array  = new JSONArray(permissions);
                    FBCore.getInstance().login(toList(array));
                } catch (JSONException e) {
                    e.printStackTrace();
                    UnityMessenger.onFBLogin(null);
                }
            }
        });
    }
    /**
     * Nothing is reported back, whether or not the logout runs.
     */
    public static void logout(){
        final PubShareService service = PubShareService.getInstance();
        service.getGameHandler().loadHandlerPostMethod(new Runnable() {
            @Override
            public void run() {
                if(!getInstance().mInited){
                    return;
                }
                FBCore.getInstance().logout();
            }
        });
    }

    /**
     * parameters must be a JSON object string; it becomes a Bundle through toBundle. A parse
     * failure or a missing onCreate answers with null body and error for the same graphPath.
     */
    public static void graphRequest(final String graphPath, final String parameters){
        final PubShareService service = PubShareService.getInstance();
        service.getGameHandler().loadHandlerPostMethod(new Runnable() {
            @Override
            public void run() {
                if(!getInstance().mInited){
                    UnityMessenger.onFBGraphRequest(graphPath, null, null);
                    return;
                }
                try {
                    JSONObject json  = new JSONObject(parameters);
                    FBCore.getInstance().graphRequest(graphPath, toBundle(json));
                } catch (JSONException e) {
                    e.printStackTrace();
                    UnityMessenger.onFBGraphRequest(graphPath, null, null);
                }
            }
        });
    }
    /**
     * parameters is parsed as a JSON object and converted through toBundle. A failure answers
     * onFBFetchFriends(null, null).
     */
    public static void fetchFriends(int mode, final String parameters){
        final PubShareService service = PubShareService.getInstance();
        service.getGameHandler().loadHandlerPostMethod(new Runnable() {
            @Override
            public void run() {
                if(!getInstance().mInited){
                    UnityMessenger.onFBFetchFriends(null, null);
                    return;
                }
                try {
                    JSONObject json  = new JSONObject(parameters);
                    FBCore.getInstance().fetchFriends(toBundle(json));
                } catch (JSONException e) {
                    e.printStackTrace();
                    UnityMessenger.onFBFetchFriends(null, null);
                }
            }
        });
    }

    public static void sendRequest(final String title, final String message, final String recipients, final int filter){
        final PubShareService service = PubShareService.getInstance();
        // A recipients string of at most two characters, such as null, "" or "[]", takes the
        // filter path with no explicit recipients. Longer strings are parsed as a list, and filter
        // is not passed on that path.
        if(recipients==null || recipients.length()<=2){
            service.getGameHandler().loadHandlerPostMethod(new Runnable() {
                @Override
                public void run() {
                    if(!getInstance().mInited){
                        UnityMessenger.onFBGameRequest(null, null);
                        return;
                    }
                    FBCore.getInstance().sendRequest(title, message, filter);
                }
            });
        }else {
            service.getGameHandler().loadHandlerPostMethod(new Runnable() {
                @Override
                public void run() {
                    if(!getInstance().mInited){
                        UnityMessenger.onFBGameRequest(null, null);
                        return;
                    }
                    try {
                        JSONArray array  = new JSONArray(recipients);
                        FBCore.getInstance().sendRequest(title, message, toList(array));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A parse failure reports a FacebookException carrying the parse message,
                        // whereas the missing-onCreate case reports a null error.
                        UnityMessenger.onFBGameRequest(null, new FacebookException(e.getMessage()));
                    }
                }
            });
        }
    }
    public static void invite(final String message, final String title, final String imageUrl, final String destination){
        return;
    }

    public static void share(final String title, final String content, final String url, final String quoteStr){
        final PubShareService service = PubShareService.getInstance();
        service.getGameHandler().loadHandlerPostMethod(new Runnable() {
            @Override
            public void run() {
                if(!getInstance().mInited){
                    return;
                }
                FBCore.getInstance().share(title, content, url, quoteStr);
            }
        });
    }
    /**
     * Calls FBCore directly on the caller's thread, without the handler and without the mInited
     * check.
     */
    public static boolean canShare2Messenger(){
        return FBCore.getInstance().canShare2Messenger();
    }
    public static void share2Messenger(final String pageId, final String title, final String content, final String url, final String quoteStr, final String shareToMessenger){
        final PubShareService service = PubShareService.getInstance();
        service.getGameHandler().loadHandlerPostMethod(new Runnable() {
            @Override
            public void run() {
                if(!getInstance().mInited){
                    return;
                }
                FBCore.getInstance().share2Messenger(pageId, title, content, url, quoteStr, shareToMessenger);
            }
        });
    }

    public static void logEvent(final String eventId, final String value){
        final PubShareService service = PubShareService.getInstance();
        // A value of at most two characters, such as "{}", logs the event with a null Bundle.
        // Otherwise the value is parsed on the calling thread before posting. Each value is stored
        // as a string, so {"lvl":3} logs "3". On a parse error the keys added so far are kept and
        // the event is still logged.
        if(value==null || value.length()<=2){
            service.getGameHandler().loadHandlerPostMethod(new Runnable() {
                @Override
                public void run() {
                    if(!getInstance().mInited){
                        return;
                    }
                    FBCore.getInstance().logEvent(eventId, (Bundle)null);
                }
            });
        }else {
            final Bundle params = new Bundle();
            try{
                JSONObject objectValue = new JSONObject(value);
                Iterator<String> itor = objectValue.keys();
                while(itor.hasNext()){
                    String key = itor.next();
                    params.putString(key, objectValue.getString(key));
                }
            }catch (JSONException e) {
            }

            service.getGameHandler().loadHandlerPostMethod(new Runnable() {
                @Override
                public void run() {
                    if(!getInstance().mInited){
                        return;
                    }
                    FBCore.getInstance().logEvent(eventId, params);
                }
            });
        }
    }
    /**
     * Posted to the game handler and skipped silently before onCreate, as in
     * logEventCompletedTutorial below.
     */
    public static void logEventAchievedLevel(final String level){
        final PubShareService service = PubShareService.getInstance();
        service.getGameHandler().loadHandlerPostMethod(new Runnable() {
            @Override
            public void run() {
                if(!getInstance().mInited){
                    return;
                }
                FBCore.getInstance().logEventAchievedLevel(level);
            }
        });
    }
    public static void logEventCompletedTutorial(final boolean success, final String key){
        final PubShareService service = PubShareService.getInstance();
        service.getGameHandler().loadHandlerPostMethod(new Runnable() {
            @Override
            public void run() {
                if(!getInstance().mInited){
                    return;
                }
                FBCore.getInstance().logEventCompletedTutorial(success, key);
            }
        });
    }
    public static boolean ISFacebookSupported(){
        return true;
    }

}
