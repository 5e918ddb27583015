/*
 * Crowd's GroupTemplate also carries a description, type and active flag.
 */
package com.atlassian.crowd.model.group;

/** Stand-in for Crowd's GroupTemplate: a group's name and directory. */
public class GroupTemplate implements Group {
    private final String name;
    private final long directoryId;

    public GroupTemplate(String name, long directoryId) {
        this.name = name;
        this.directoryId = directoryId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }
}
