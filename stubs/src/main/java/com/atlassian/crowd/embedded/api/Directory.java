package com.atlassian.crowd.embedded.api;

import java.util.EnumSet;
import java.util.Set;

/** Stand-in for a Crowd directory: an internal directory that allows every operation. */
public class Directory {
    private final Long id;
    private final String name;

    public Directory(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Set<OperationType> getAllowedOperations() {
        return EnumSet.allOf(OperationType.class);
    }
}
