package com.atlassian.crowd.embedded.api;

import java.util.Map;
import java.util.Set;

/** Stand-in for Crowd's UserWithAttributes: a copy of one user's attributes. */
public class UserWithAttributes {
    private final Map<String, String> attributes;

    public UserWithAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public String getValue(String key) {
        return attributes.get(key);
    }

    public Set<String> getKeys() {
        return attributes.keySet();
    }
}
