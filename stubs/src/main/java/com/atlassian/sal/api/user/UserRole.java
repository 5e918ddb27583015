package com.atlassian.sal.api.user;

/** Stand-in for SAL's UserRole. */
public enum UserRole {
    ADMIN
}
