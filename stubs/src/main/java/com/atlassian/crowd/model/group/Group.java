package com.atlassian.crowd.model.group;

import com.atlassian.crowd.model.DirectoryEntity;

/** Stand-in for Crowd's model Group. */
public interface Group extends com.atlassian.crowd.embedded.api.Group, DirectoryEntity {
}
