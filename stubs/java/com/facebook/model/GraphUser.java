package com.facebook.model;

import org.json.JSONObject;

/** Stand-in for the Facebook SDK's graph user: id and name of the JSON. */
public class GraphUser extends GraphObject {
    public GraphUser(JSONObject json) {
        super(json);
    }

    public String getId() {
        return getInnerJSONObject().optString("id", null);
    }

    public String getName() {
        return getInnerJSONObject().optString("name", null);
    }
}
