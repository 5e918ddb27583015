package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.embedded.api.SearchRestriction;

import java.util.Arrays;
import java.util.Collection;

/** Stand-in for Crowd's Combine: any or all of several restrictions. */
public class Combine {
    /**
     * Crowd's Combine returns a BooleanRestriction; these lambdas test entities in memory instead.
     */
    public static SearchRestriction anyOf(SearchRestriction... restrictions) {
        return entity -> Arrays.stream(restrictions).anyMatch(restriction -> restriction.matches(entity));
    }

    public static SearchRestriction allOf(SearchRestriction... restrictions) {
        return allOf(Arrays.asList(restrictions));
    }

    public static SearchRestriction allOf(Collection<SearchRestriction> restrictions) {
        return entity -> restrictions.stream().allMatch(restriction -> restriction.matches(entity));
    }
}
