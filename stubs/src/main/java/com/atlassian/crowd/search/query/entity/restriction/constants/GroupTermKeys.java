package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.search.query.entity.restriction.Property;

/** Stand-in for Crowd's GroupTermKeys. */
public class GroupTermKeys {
    /**
     * Reads the value itself; Crowd's NAME only names the property.
     */
    public static final Property NAME = new Property(group -> ((Group) group).getName());
}
