package com.atlassian.crowd.embedded.api;

/** Stand-in for Crowd's embedded User: the members the plug-in reads. */
public interface User {
    String getName();

    long getDirectoryId();

    boolean isActive();

    String getEmailAddress();

    String getDisplayName();
}
