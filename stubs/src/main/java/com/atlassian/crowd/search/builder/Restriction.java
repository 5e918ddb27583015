package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.query.entity.restriction.Property;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/** Stand-in for Crowd's Restriction builder: text matches ignore case, an absent value matches nothing. */
public class Restriction {
    private final Property property;

    private Restriction(Property property) {
        this.property = property;
    }

    public static Restriction on(Property property) {
        return new Restriction(property);
    }

    /**
     * Crowd returns a PropertyRestriction for the directory to evaluate; here a lambda is tested
     * in memory.
     */
    public SearchRestriction containing(String value) {
        return entity -> property.valueOf(entity) != null && StringUtils.containsIgnoreCase(property.valueOf(entity).toString(), value);
    }

    public SearchRestriction startingWith(String value) {
        return entity -> property.valueOf(entity) != null && StringUtils.startsWithIgnoreCase(property.valueOf(entity).toString(), value);
    }

    public SearchRestriction exactlyMatching(Object value) {
        return entity -> Objects.equals(property.valueOf(entity), value);
    }
}
