// Stand-in for the Facebook SDK's ShareLinkContent: a link to share, with a quote and an optional page.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent {
    private final Uri mContentUrl;
    private final String mQuote;
    private final String mPageId;

    private ShareLinkContent(Builder builder) {
        mContentUrl = builder.mContentUrl;
        mQuote = builder.mQuote;
        mPageId = builder.mPageId;
    }

    /**
     * There are no getters here, unlike the SDK class, which exposes the URL, quote and page id.
     */
    @Override
    public String toString() {
        return "ShareLinkContent{url=" + mContentUrl + ", quote=" + mQuote + ", pageId=" + mPageId + "}";
    }

    public static final class Builder {
        private Uri mContentUrl;
        private String mQuote;
        private String mPageId;

        public Builder setContentUrl(Uri contentUrl) {
            mContentUrl = contentUrl;
            return this;
        }

        public Builder setQuote(String quote) {
            mQuote = quote;
            return this;
        }

        public Builder setPageId(String pageId) {
            mPageId = pageId;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
