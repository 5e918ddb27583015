package com.atlassian.sal.api.user;

/** Stand-in for SAL's UserKey: here the user's name. */
public record UserKey(String stringValue) {
}
