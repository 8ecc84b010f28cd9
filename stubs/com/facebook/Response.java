// Stand-in for the Facebook Android SDK 3 Response: the answer of a Graph Request, holding either
// a graph object or a FacebookRequestError.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {

    private final GraphObject graphObject;
    private final FacebookRequestError error;

    Response(GraphObject graphObject, FacebookRequestError error) {
        this.graphObject = graphObject;
        this.error = error;
    }

    /** The answered object, or null when the request failed. */
    public GraphObject getGraphObject() {
        return graphObject;
    }

    /** The error, or null when the request succeeded. */
    public FacebookRequestError getError() {
        return error;
    }
}
