package com.atlassian.crowd.embedded.api;

/** Stand-in for Crowd's OperationType: the operation the plug-in asks a directory about. */
public enum OperationType {
    UPDATE_GROUP
}
