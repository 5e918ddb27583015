package com.atlassian.crowd.model.group;

/** Stand-in for Crowd's InternalGroup: a group as the in-memory DirectoryManager stores it. */
public class InternalGroup extends GroupTemplate {
    public InternalGroup(String name, long directoryId) {
        super(name, directoryId);
    }
}
