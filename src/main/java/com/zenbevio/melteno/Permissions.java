/*
 * Checks, requests and reports runtime permissions for the current activity from Utils, and opens
 * the app's system settings page. Requests use REQUEST_CODE. onRequestPermissionsResult, which the
 * activity has to forward, packs each permission's grant result into JSON and sends it to
 * UnityMessenger. The string overload and goSettings post their work to the Utils handler before
 * touching the activity.
 */
package com.zenbevio.melteno;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.dralerix.melteno.template.Utils;
import com.fenrezo.UnityMessenger;

import org.json.JSONException;
import org.json.JSONObject;

public class Permissions {

    public static final int REQUEST_CODE = 201119;

    public static boolean hasPermission(String slug) {
        // Before Android 6.0, permissions are granted at install time, so every check reports
        // true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        Context application = Utils.getActivity().getApplicationContext();
        return application.checkCallingOrSelfPermission(slug) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermissions(String[] slugs) {
        // Null or empty input returns without showing a dialog.
        if (slugs == null || slugs.length == 0) {
            return;
        }
        ActivityCompat.requestPermissions(
                Utils.getActivity(),
                slugs,
                REQUEST_CODE);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Results for any other request code are ignored.
        if (requestCode == REQUEST_CODE) {
            JSONObject json = new JSONObject();
            for (int i = 0; i < permissions.length; i++) {
                try {
                    // Each name maps to PackageManager's result, 0 for granted and -1 for denied;
                    // if a name appears twice, its last result is kept.
                    json.put(permissions[i], results[i]);
                } catch (JSONException e) {
                }
            }

            UnityMessenger.onRequestPermissionsResult(json.toString());
        }
    }

    public static void requestPermissions(final String slugs) {
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Splits on commas without trimming, so "a, b" yields " b" with a leading space.
                requestPermissions(slugs.split(","));
            }
        });
    }

    public static void goSettings() {
        Utils.getHandler().post(new Runnable() {
            @Override
            public void run() {
                Activity activity = Utils.getActivity();
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The package: URI points the settings screen at this app's own details page.
                Uri uri = Uri.parse("package:" + activity.getPackageName());
                intent.setData(uri);
                activity.startActivity(intent);
            }
        });
    }

}
