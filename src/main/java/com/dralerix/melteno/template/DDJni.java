package com.dralerix.melteno.template;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Calls between the Java side and the game: test switches, the exit confirmation and a blocking
 * progress indicator.
 */
public class DDJni {
    /**
     * The one dialog shared by showProgress and dismissProgress. Both only touch it on the UI
     * thread, which is why each posts its work there.
     */
    private static ProgressDialog sProgress;

    /**
     * The game's test switches ("ad", "DEBUG", "abtest", "Non-Organic") live in its native
     * library; a release build turns none of them on.
     */
    public static boolean isTestOn(String switchName) {
        return false;
    }

    /** The host activity shows the exit dialog. */
    public static void showExitConfirmDlg() {
        PubShareService.getInstance().getGameHandler().showExitConfirmDlg();
    }

    /** Shows a modal progress dialog with the message; a second call replaces the message. */
    public static void showProgress(final String message) {
        // DDJni needs the game handler to be an Activity. Any other GameHandlerInterface throws
        // ClassCastException here.
        final Activity activity = (Activity) PubShareService.getInstance().getGameHandler();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Repeated calls reuse the shown dialog instead of stacking new ones. A new one is
                // built only after dismissProgress cleared it.
                if (sProgress == null) {
                    sProgress = new ProgressDialog(activity);
                    sProgress.setCancelable(false);
                }
                sProgress.setMessage(message);
                sProgress.show();
            }
        });
    }

    public static void dismissProgress() {
        final Activity activity = (Activity) PubShareService.getInstance().getGameHandler();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sProgress != null) {
                    sProgress.dismiss();
                    // Cleared so the next showProgress builds a dialog for the current activity.
                    sProgress = null;
                }
            }
        });
    }
}
