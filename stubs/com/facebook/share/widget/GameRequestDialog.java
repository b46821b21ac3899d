// Stand-in for the Facebook SDK's GameRequestDialog: a game request to friends, answered cancelled.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.model.GameRequestContent;

import java.util.List;

public class GameRequestDialog extends FacebookDialogBase<GameRequestContent, GameRequestDialog.Result> {
    public GameRequestDialog(Activity activity) {
        super(activity);
    }

    /**
     * Nothing in these stubs fills a Result, since the base show always cancels; the SDK hands
     * back the request id and recipients after a send.
     */
    public static final class Result {
        private String mRequestId;
        private List<String> mRecipients;

        public String getRequestId() {
            return mRequestId;
        }

        public List<String> getRequestRecipients() {
            return mRecipients;
        }
    }
}
