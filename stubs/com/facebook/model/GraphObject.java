// Stand-in for the Facebook Android SDK 3 GraphObject: a Graph API answer wrapped around a
// JSONObject.
package com.facebook.model;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GraphObject {

    private final JSONObject json;

    public GraphObject(JSONObject json) {
        this.json = json;
    }

    /** Top-level fields; JSON null becomes null, nested objects and arrays stay JSON. */
    public Map<String, Object> asMap() {
        // A copy, so edits to the map do not reach the JSON; the SDK's asMap is backed by the JSON
        // object.
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            map.put(key, value == JSONObject.NULL ? null : value);
        }
        return map;
    }

    public JSONObject getInnerJSONObject() {
        return json;
    }
}
