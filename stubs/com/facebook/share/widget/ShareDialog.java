// Stand-in for the Facebook SDK's ShareDialog: a share to the feed, answered cancelled.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog extends FacebookDialogBase<ShareLinkContent, Sharer.Result> {
    public ShareDialog(Activity activity) {
        super(activity);
    }
}
