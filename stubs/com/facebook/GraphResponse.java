// Stand-in for the Facebook SDK's GraphResponse: the answer to a graph request, an object or an error.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject mGraphObject;
    private final FacebookRequestError mError;

    GraphResponse(JSONObject graphObject, FacebookRequestError error) {
        mGraphObject = graphObject;
        mError = error;
    }

    public final JSONObject getJSONObject() {
        return mGraphObject;
    }

    public final FacebookRequestError getError() {
        return mError;
    }
}
