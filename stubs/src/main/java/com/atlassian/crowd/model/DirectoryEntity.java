package com.atlassian.crowd.model;

/** Stand-in for Crowd's DirectoryEntity: a named entity of one directory. */
public interface DirectoryEntity {
    String getName();

    long getDirectoryId();
}
