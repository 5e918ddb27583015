package com.atlassian.crowd.manager.permission;

/** Stand-in for Crowd's PermissionManager: the plug-in is handed one and calls nothing on it. */
public class PermissionManager {
}
