package com.atlassian.sal.api.user;

/** Stand-in for SAL's UserProfile. */
public class UserProfile {
    private final String username;

    public UserProfile(String username) {
        this.username = username;
    }

    public UserKey getUserKey() {
        // Here the key is the username; SAL keys are kept apart from names.
        return new UserKey(username);
    }

    public String getUsername() {
        return username;
    }
}
