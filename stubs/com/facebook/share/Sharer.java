// Stand-in for the Facebook SDK's Sharer: the result of a share (the stand-in never produces one).
package com.facebook.share;

public interface Sharer {
    final class Result {
        private String mPostId;

        public String getPostId() {
            return mPostId;
        }
    }
}
