/*
 * Shows a consent dialog whose only exit is its button, and reports consent through an optional
 * Listener when it closes. When the PrivacyPolicy_URL meta-data value read through
 * DGAdUtils.getMetaData is non-empty, the localized privacy-policy phrase inside the body text
 * becomes a clickable link to it. showConsent is the one-call way to create, wire and show it.
 */
package com.ixnotia.admediation.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixnotia.admediation.base.R;

public class DGAdConsentDialog extends Dialog {

    public interface Listener {
        public void onDismissWithConsent(boolean hasConsent);
    }

    static final String kMetaUrl_PP = "PrivacyPolicy_URL";

    private Listener mListener = null;
    public Listener getListener() {
        return mListener;
    }
    public void setListener(Listener listener) {
        mListener = listener;
    }

    public DGAdConsentDialog(Context context) {
        super(context, R.style.consent_dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.consent);
        // Back key and outside touches do not close the dialog, so closing goes through the button
        // and dismiss().
        setCancelable(false);

        Button button = findViewById(R.id.content_bt);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        String url = DGAdUtils.getMetaData(getContext(), kMetaUrl_PP);
        // With no URL the body text stays plain and only the button is wired.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        TextView textView = findViewById(R.id.content_text);
        String string = getContext().getString(R.string.consent_pp);
        // The link is placed on the first occurrence of the phrase; if the phrase is not in the
        // text, no link is added.
        int index = ((String) textView.getText()).indexOf(string);
        if (-1 == index) {
            return;
        }
        SpannableString ss = new SpannableString(textView.getText());
        // The span covers [index, index + length); a phrase at index 12 with length 14 links
        // characters 12 to 25.
        ss.setSpan(new URLSpan(url), index, index + string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the URLSpan would be drawn but taps on it would do nothing.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(ss);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void dismiss() {
        if (null != getListener()) {
            // Every dismissal reports true, since the button is the only way the dialog closes.
            getListener().onDismissWithConsent(true);
        }
        super.dismiss();
    }

// convenient functions
    public static void showConsent(Context context, Listener listener) {
        // The listener is set before show(), so it is in place before any dismissal.
        DGAdConsentDialog dialog = new DGAdConsentDialog(context);
        dialog.setListener(listener);
        dialog.show();
    }
}
