package com.atlassian.crowd.model.user;

import com.atlassian.crowd.model.DirectoryEntity;

/** Stand-in for Crowd's model User. */
public interface User extends com.atlassian.crowd.embedded.api.User, DirectoryEntity {
}
