package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.search.query.entity.restriction.Property;

/** Stand-in for Crowd's UserTermKeys. The stand-in's users keep no first or last name, so those match nothing. */
public class UserTermKeys {
    public static final Property USERNAME = new Property(user -> ((User) user).getName());
    public static final Property EMAIL = new Property(user -> ((User) user).getEmailAddress());
    public static final Property DISPLAY_NAME = new Property(user -> ((User) user).getDisplayName());
    public static final Property FIRST_NAME = new Property(user -> null);
    public static final Property LAST_NAME = new Property(user -> null);
    public static final Property ACTIVE = new Property(user -> ((User) user).isActive());
}
