/*
 * Carries a native ad layout's resource ids to the renderers as a fixed set. A Builder takes the
 * layout id up front and gathers the other ids through chained setters. build() then copies them
 * into final fields, so a binder never changes once it is made.
 */
package com.ixnotia.admediation.natives;

/**
 * The layout a native ad renderer inflates and the ids of the views it fills. An id left unset is
 * 0, which finds no view.
 */
public class DGAdViewBinder {
    public final int layoutId;
    public final int titleId;
    public final int textId;
    public final int mediaLayoutId;
    public final int iconImageId;
    public final int callToActionId;
    public final int privacyInformationIconImageId;

    /**
     * Private, so a binder comes only from Builder.build(). The fields are copied at that moment,
     * so later setter calls on the same Builder leave this binder as it was.
     */
    private DGAdViewBinder(Builder builder) {
        layoutId = builder.mLayoutId;
        titleId = builder.mTitleId;
        textId = builder.mTextId;
        mediaLayoutId = builder.mMediaLayoutId;
        iconImageId = builder.mIconImageId;
        callToActionId = builder.mCallToActionId;
        privacyInformationIconImageId = builder.mPrivacyInformationIconImageId;
    }

    public static class Builder {
        /**
         * Final and set in the constructor, so every binder gets a layout id; each other id is
         * optional.
         */
        private final int mLayoutId;
        private int mTitleId;
        private int mTextId;
        private int mMediaLayoutId;
        private int mIconImageId;
        private int mCallToActionId;
        private int mPrivacyInformationIconImageId;

        public Builder(int layoutId) {
            mLayoutId = layoutId;
        }

        /**
         * Each setter returns the same Builder so calls chain; a repeated call keeps the last
         * value.
         */
        public Builder titleId(int titleId) {
            mTitleId = titleId;
            return this;
        }

        public Builder textId(int textId) {
            mTextId = textId;
            return this;
        }

        public Builder mediaLayoutId(int mediaLayoutId) {
            mMediaLayoutId = mediaLayoutId;
            return this;
        }

        public Builder iconImageId(int iconImageId) {
            mIconImageId = iconImageId;
            return this;
        }

        public Builder callToActionId(int callToActionId) {
            mCallToActionId = callToActionId;
            return this;
        }

        public Builder privacyInformationIconImageId(int privacyInformationIconImageId) {
            mPrivacyInformationIconImageId = privacyInformationIconImageId;
            return this;
        }

        public DGAdViewBinder build() {
            return new DGAdViewBinder(this);
        }
    }
}
