package com.lanvavo.diguogameshow;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hosts one house interstitial. The view reports display, click and close through the listener
 * and finishes this activity; the end of the activity closes the interstitial, so close is
 * reported once however it ends (close button, tap, back key).
 */
public class FGInterstitialActivity extends Activity {
    static final String EXTRA_PLACEMENT = "placement";

    private FGScreenShowerBaseView mShowerView = null;
    private FGScreenShowerBaseView.CallbackListener mListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FGAppItem item = MeltenoGameShow.getInterstitialItem();
        // The listener is made before the item check, so onDestroy can report close even when
        // there is nothing to show.
        mListener = MeltenoGameShow.newInterstitialListener(getIntent().getStringExtra(EXTRA_PLACEMENT), item);
        // The item is read again here, so a catalogue refreshed after showInterstitial can leave
        // none.
        if (item == null) {
            finish();
            return;
        }

        int layout = AppConfig.isChartboostInterstitial() ? R.layout.fg_interstitial_chartboost : R.layout.fg_interstitial;
        // The root of both layouts must be an FGScreenShowerBaseView subclass, or this cast
        // throws.
        mShowerView = (FGScreenShowerBaseView) getLayoutInflater().inflate(layout, null);
        mShowerView.attach(this, item, mListener);
        mShowerView.show();
    }

    @Override
    protected void onDestroy() {
        if (mShowerView != null) {
            mShowerView.onDestroy();
        }
        mListener.onClose();
        super.onDestroy();
    }
}
