// Stand-in for the Facebook SDK's Sharer: the result of a share (the stand-in never produces one).
package com.facebook.share;

public interface Sharer {
    final class Result {
        private final String mPostId;

        public Result(String postId) {
            mPostId = postId;
        }

        public String getPostId() {
            return mPostId;
        }
    }
}
