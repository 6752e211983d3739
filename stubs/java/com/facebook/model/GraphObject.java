package com.facebook.model;

import org.json.JSONObject;

/** Stand-in for the Facebook SDK's graph object: the JSON of an answer. */
public class GraphObject {
    private final JSONObject mJson;

    public GraphObject(JSONObject json) {
        mJson = json;
    }

    public JSONObject getInnerJSONObject() {
        return mJson;
    }
}
