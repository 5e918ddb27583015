package com.atlassian.json.jsonorg;

import java.util.Collection;

/** Stand-in for the host's jsonorg JSONArray: it hands on to org.json, so org.json writes it out as an array. */
public class JSONArray extends org.json.JSONArray {
    public JSONArray() {
        super();
    }

    public JSONArray(String source) {
        super(source);
    }

    public JSONArray(Collection<?> collection) {
        super(collection);
    }
}
