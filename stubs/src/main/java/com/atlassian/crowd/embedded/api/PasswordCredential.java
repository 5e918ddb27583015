package com.atlassian.crowd.embedded.api;

/** Stand-in for Crowd's PasswordCredential. NONE is a user with no password, who cannot log in. */
public class PasswordCredential {
    public static final PasswordCredential NONE = new PasswordCredential(null);

    private final String credential;

    public PasswordCredential(String credential) {
        this.credential = credential;
    }

    public String getCredential() {
        return credential;
    }
}
