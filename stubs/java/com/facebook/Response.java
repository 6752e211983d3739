package com.facebook;

import com.facebook.model.GraphObject;

/** Stand-in for the Facebook SDK's graph response: the answer's object, null on an error. */
public class Response {
    private final GraphObject mGraphObject;

    Response(GraphObject graphObject) {
        mGraphObject = graphObject;
    }

    public GraphObject getGraphObject() {
        return mGraphObject;
    }
}
