package com.atlassian.json.jsonorg;

/** Stand-in for the host's jsonorg JSONException: it hands on to org.json's. */
public class JSONException extends org.json.JSONException {
    public JSONException(String message) {
        super(message);
    }
}
