package com.atlassian.crowd.embedded.api;

/** Stand-in for Crowd's embedded Group. */
public interface Group {
    String getName();
}
