/*
 * Sends analytics events, user properties and crash reports to Firebase, and passes the messaging
 * token to Adjust and MeltenoGameShow. Most static methods run their work through Utils.run. They
 * use the single instance's FirebaseAnalytics, which getFirebaseAnalytics builds from
 * Utils.getContext on first use and then reuses. initFirebase starts the Firebase app and fetches
 * the push token. Adjust attribution data and ad impression data are mapped onto user properties
 * and events.
 */
package com.dralerix.melteno.template;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.lanvavo.diguogameshow.MeltenoGameShow;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.CustomKeysAndValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.raldefen.android.common.support.ADSupport;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityFirebase {

    /**
     * Null until the first getFirebaseAnalytics call, then cached for every later event.
     */
    private FirebaseAnalytics mFirebaseAnalytics = null;

    /*
    获取实例
     */
    public static final UnityFirebase getInstance(){
        // Holder idiom: the instance is created once, when the nested class is first loaded.
        return  SingletonUnityFirebase.INSTANCE;
    }
    private static class SingletonUnityFirebase{
        private static final UnityFirebase INSTANCE = new UnityFirebase();
    }

    /**
     * Built on first use rather than at construction, so it needs Utils.getContext to be usable by
     * the time the first event runs.
     */
    public FirebaseAnalytics getFirebaseAnalytics(){
        if(mFirebaseAnalytics==null){
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(Utils.getContext());
        }
        return mFirebaseAnalytics;
    }

    /**
     * initializeApp runs before the token request so FirebaseMessaging has an app to attach to.
     * The token arrives later on the task listener, and a failed task is ignored.
     */
    public void initFirebase(@NonNull final Context context){
        FirebaseApp.initializeApp(context);
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    return;
                }
                final String fcmToken = task.getResult();
                // Adjust receives the token before the native call, so it still gets it when that
                // call throws.
                Adjust.setPushToken(fcmToken, context);
                try{
                    MeltenoGameShow.pending("token", fcmToken);
                }catch(UnsatisfiedLinkError unsatisfiedLinkError){
                    //尚未加载COCOS的方法下，可能会造成崩溃
                }
            }
        });
    }

    /**
     * Logs the Bundle exactly as given, including null, once Utils.run executes the task.
     */
    public static  void logEvent(final String eventName, final Bundle params){
        Utils.run(new Runnable() {
            @Override
            public void run() {
                if (UnityFirebase.getInstance().getFirebaseAnalytics()!=null){
                    UnityFirebase.getInstance().getFirebaseAnalytics().logEvent(eventName, params);
                }
            }
        });
    }

       /*
        firebase
        发送事件
        @param eventName 事件名 字符串
        @param paramsJson json格式 参数
        */
    public static void analyticsLogEvent(final String eventName, final String paramsJson){

        Utils.run(new Runnable() {
            @Override
            public void run() {
                final Bundle params = new Bundle();
                // Input of at most two characters, such as "{}", logs an empty Bundle. Each value
                // is stored as a string, so {"score":10} logs "10". A parse error keeps the keys
                // added so far.
                if(paramsJson!=null && paramsJson.length()>2){
                    try{
                        JSONObject objectValue = new JSONObject(paramsJson);
                        Iterator<String> itor = objectValue.keys();
                        while(itor.hasNext()){
                            String key = itor.next();
                            params.putString(key, objectValue.getString(key));
                        }
                    }catch (JSONException e) {
                    }
                }

                if (UnityFirebase.getInstance().getFirebaseAnalytics()!=null){
                    UnityFirebase.getInstance().getFirebaseAnalytics().logEvent(eventName, params);
                }
            }
        });
    }

    public static void setUserProperty(final String property, final String value){
        Utils.run(new Runnable() {
            @Override
            public void run() {
                if (UnityFirebase.getInstance().getFirebaseAnalytics()!=null){
                    UnityFirebase.getInstance().getFirebaseAnalytics().setUserProperty(property, value);
                }
            }
        });
    }

    public static void setAttribution(final AdjustAttribution attr){
        Utils.run(new Runnable() {
            @Override
            public void run() {
                FirebaseAnalytics firebaseAnalytics = UnityFirebase.getInstance().getFirebaseAnalytics();
                // A null attribution logs nothing. Each non-empty field becomes a user property
                // and is copied into the adjust_attr event. adid only sets the user ID. For
                // example, a network of "Organic" with an empty campaign gives an event holding
                // only "network".
                if (firebaseAnalytics!=null && attr !=null){

                    Bundle retParams = new Bundle();

                    if (!TextUtils.isEmpty(attr.adid)){
                        firebaseAnalytics.setUserId(attr.adid);
                    }

                    if (!TextUtils.isEmpty(attr.network)){
                        firebaseAnalytics.setUserProperty("network", attr.network);
                        retParams.putString("network", attr.network);
                    }

                    if (!TextUtils.isEmpty(attr.campaign)){
                        firebaseAnalytics.setUserProperty("campaign", attr.campaign);
                        retParams.putString("campaign", attr.campaign);
                    }

                    if (!TextUtils.isEmpty(attr.adgroup)){
                        firebaseAnalytics.setUserProperty("adgroup", attr.adgroup);
                        retParams.putString("adgroup", attr.adgroup);
                    }else {
                        // When adgroup is empty and the "abtest" switch is on, the fixed value
                        // test_abtest is recorded in both places instead.
                        if(DDJni.isTestOn("abtest")){
                            String val = "test_abtest";
                            firebaseAnalytics.setUserProperty("adgroup", val);
                            retParams.putString("adgroup", val);
                        }
                    }

                    if (!TextUtils.isEmpty(attr.creative)){
                        firebaseAnalytics.setUserProperty("creative", attr.creative);
                        retParams.putString("creative", attr.creative);
                    }

                    if (!TextUtils.isEmpty(attr.trackerName)){
                        firebaseAnalytics.setUserProperty("tracker_name", attr.trackerName);
                        retParams.putString("tracker_name", attr.trackerName);
                    }

                    if (!TextUtils.isEmpty(attr.clickLabel)){
                        firebaseAnalytics.setUserProperty("click_label", attr.clickLabel);
                        retParams.putString("click_label", attr.clickLabel);
                    }

                    firebaseAnalytics.logEvent("adjust_attr", retParams);
                }
            }
        });
    }

    public static void logAdImpressionEvent(final ADSupport.AdInfo adInfo){
        Utils.run(new Runnable() {
            @Override
            public void run() {
                if (UnityFirebase.getInstance().getFirebaseAnalytics()!=null){
                    Bundle retParams = new Bundle();
                    retParams.putString("ad_platform", adInfo.getPlatform());
                    retParams.putString("ad_format", adInfo.getAdType());
                    retParams.putString("ad_unit_name", adInfo.getNetworkPlacementId());
                    retParams.putString("currency", adInfo.getCurrency());
                    // getPrice is scaled by 0.001: a price of 2.5 is logged as value 0.0025.
                    // adInfo is read without a null check.
                    retParams.putDouble("value", adInfo.getPrice()*0.001);
                    UnityFirebase.getInstance().getFirebaseAnalytics().logEvent("ad_impression", retParams);
                }
            }
        });
    }

        /*
    发送崩溃日志
    @param {string} description 崩溃文字描述 字符串
    */
    public static void recordException(@NonNull final String description){
        // The description becomes the message of a new Throwable, whose stack trace starts at this
        // call.
        recordException(new Throwable(description));
    }

    public static void recordException(@NonNull final Throwable cause){
        Utils.run(new Runnable() {
            @Override
            public void run() {
                FirebaseCrashlytics.getInstance().recordException(cause);
            }
        });
    }


    /**
     * 添加个性key
     * @param key
     * @param value
     */
    public static void setCrashlyticsCustomKey(@NonNull final String key, @NonNull final String value){
        Utils.run(new Runnable() {
            @Override
            public void run() {
                FirebaseCrashlytics.getInstance().setCustomKey(key, value);
            }
        });
    }

    /**
     * 保存日志k,v
     * @param keysAndValues
     */
    public static void setCrashlyticsCustomKeys(@NonNull final Map<String, String> keysAndValues){
        // The map is read when the task runs, not when this method is called. All entries go to
        // Crashlytics in one setCustomKeys call.
        Utils.run(new Runnable() {
            @Override
            public void run() {
                CustomKeysAndValues.Builder builder = new CustomKeysAndValues.Builder();
                for(Map.Entry<String, String> e : keysAndValues.entrySet()){
                    builder.putString(e.getKey(), e.getValue());
                }
                FirebaseCrashlytics.getInstance().setCustomKeys(builder.build());
            }
        });
    }


    public static String buildLink(String deepLink, String fallbackUrl, String androidPkg, String iosScheme, boolean isShortLink){
        return "";
    }

    public static JSONObject getDynamicLinksJsonObject(){
        return null;
    }
    public static String getDynamicLinks(){
        return "{}";
    }

    public static void removeDynamicLink(final String link){
    }

}
