package com.atlassian.crowd.embedded.api;

/** Stand-in for Crowd's SearchRestriction: a test that the in-memory DirectoryManager applies to each entity. */
public interface SearchRestriction {
    boolean matches(Object entity);
}
