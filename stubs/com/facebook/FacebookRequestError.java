// Stand-in for the Facebook SDK's FacebookRequestError: that a graph request failed (the code reads no details).
package com.facebook;

public final class FacebookRequestError {
}
