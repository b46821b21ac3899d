// Stand-in for the Facebook SDK's GameRequestContent: a game request to named recipients or to a group of friends.
package com.facebook.share.model;

import java.util.List;

public final class GameRequestContent {
    public enum Filters {
        APP_USERS,
        APP_NON_USERS
    }

    private final String mTitle;
    private final String mMessage;
    private final List<String> mRecipients;
    private final Filters mFilters;

    private GameRequestContent(Builder builder) {
        mTitle = builder.mTitle;
        mMessage = builder.mMessage;
        mRecipients = builder.mRecipients;
        mFilters = builder.mFilters;
    }

    /**
     * Only toString is given, and there are no getters, unlike the SDK class, which exposes the
     * title, message, recipients and filters.
     */
    @Override
    public String toString() {
        return "GameRequestContent{title=" + mTitle + ", message=" + mMessage + ", recipients=" + mRecipients
                + ", filters=" + mFilters + "}";
    }

    public static final class Builder {
        private String mTitle;
        private String mMessage;
        private List<String> mRecipients;
        private Filters mFilters;

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            mRecipients = recipients;
            return this;
        }

        public Builder setFilters(Filters filters) {
            mFilters = filters;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
