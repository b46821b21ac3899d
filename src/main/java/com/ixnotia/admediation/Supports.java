/*
 * Static helpers that set up third-party ad SDKs and check Google Play Services.
 * checkGooglePlayInit starts Google Mobile Ads at most once per process, guarded by an atomic
 * flag, and in test ad mode registers the current device as a test device. checkFacebookInit
 * starts Audience Network when it reports not initialized. checkGooglePlayServices returns whether
 * Play Services is usable and, when only an update is required, shows a dialog whose button
 * launches the resolution intent.
 */
package com.ixnotia.admediation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.facebook.ads.AudienceNetworkAds;
import com.ixnotia.admediation.common.DGAdUtils;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class Supports {
    /**
     * getAndSet lets only the first caller proceed, even with concurrent calls; the flag is set
     * before initializing and is not reset on failure.
     */
    private static AtomicBoolean sIsGooglePlayInitialized = new AtomicBoolean(false);

    /**
     * Initializes the Google Mobile Ads SDK once. In test ad mode, the current device is
     * registered as a test device using the upper-case MD5 hex of its Android ID.
     */
    @SuppressWarnings("unused")
    public static void checkGooglePlayInit(final Context context) {
        if (!sIsGooglePlayInitialized.getAndSet(true)) {
            MobileAds.initialize(context);
            if (DGAdSetting.isTestAdModel()) {
                String android_id = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                try {

                    byte[] bytes=android_id.getBytes("UTF-8");
                    MessageDigest messageDigest= MessageDigest.getInstance("MD5");
                    byte[] md5Bytes=messageDigest.digest(bytes);
                    StringBuffer hexValue = new StringBuffer();
                    for( int i = 0; i < md5Bytes.length; i++){
                        // Masking turns the signed byte into 0 to 255; for example byte -1 becomes
                        // 255, written as "ff".
                        int val = ((int) md5Bytes[i]) & 0xff;
                        // Pads values below 16, such as 10 becoming "0a", so each of the 16 digest
                        // bytes gives two characters and the result has 32.
                        if(val < 16) {
                            hexValue.append("0");
                        }
                        hexValue.append(Integer.toHexString(val));
                    }
                    // The upper-cased digest is registered as the only test device id.
                    List<String> testDeviceIds = Arrays.asList(hexValue.toString().toUpperCase());
                    RequestConfiguration configuration = new RequestConfiguration.Builder()
                            .setTestDeviceIds(testDeviceIds)
                            .build();
                    MobileAds.setRequestConfiguration(configuration);

                } catch (NoSuchAlgorithmException e) {
                    DGAdUtils.toast(e.getMessage());
                    return;
                } catch (UnsupportedEncodingException e) {
                    DGAdUtils.toast(e.getMessage());
                    return;
                }
            }
        }
    }

    public static void checkFacebookInit(Context context) {
        if(!AudienceNetworkAds.isInitialized(context))  {
            AudienceNetworkAds.initialize(context);
        }
    }

    /**
     * Checks whether Google Play Services is available on the user's device and whether it's the correct version.
     * If an update is required, a dialog offering the update is shown.
     *
     * @return Returns {@code true} if Google Play Services is available, {@code false} otherwise.
     */
    public static boolean checkGooglePlayServices(final Activity activity) {
        GoogleApiAvailabilityLight instance = GoogleApiAvailabilityLight.getInstance();
        // A null instance skips all checks and falls through to false.
        if (instance != null) {

            int result;
            try {
                result = instance.isGooglePlayServicesAvailable(activity);

                if (ConnectionResult.SUCCESS == result) {
                    return true;
                }
                // Any result other than success or update-required returns false with no dialog.
                if (ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED != result) {
                    return false;
                }
            } catch (IllegalStateException ignored) {
                return false;
            }
            // Reached only for the update-required result.
            final Intent resolutionIntent =
                    instance.getErrorResolutionIntent(activity, result, "");

            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(instance.getErrorString(result));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Request code 1000 is what the activity's onActivityResult receives after the
                    // resolution flow.
                    activity.startActivityForResult(resolutionIntent, 1000);
                }
            });
            // Non-cancelable, so the dialog can only be left through the OK button.
            builder.setCancelable(false);

            // A finishing activity gets no dialog; the method still returns false either way.
            if (!activity.isFinishing()) {
                builder.show();
            }
        }
        return false;
    }
}
