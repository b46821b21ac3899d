// Stand-in for the Facebook SDK's MessageDialog: a share through Messenger, answered cancelled.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class MessageDialog extends FacebookDialogBase<ShareLinkContent, Sharer.Result> {
    public MessageDialog(Activity activity) {
        super(activity);
    }
}
