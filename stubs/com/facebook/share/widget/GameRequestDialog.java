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

    public static final class Result {
        private final String mRequestId;
        private final List<String> mRecipients;

        public Result(String requestId, List<String> recipients) {
            mRequestId = requestId;
            mRecipients = recipients;
        }

        public String getRequestId() {
            return mRequestId;
        }

        public List<String> getRequestRecipients() {
            return mRecipients;
        }
    }
}
