package com.atlassian.crowd.search.query.entity;

import com.atlassian.crowd.embedded.api.SearchRestriction;

/**
 * Stand-in for Crowd's EntityQuery: what to return, the restriction, the first result and the
 * most results (-1 for all).
 */
public record EntityQuery<T>(Class<T> returnType, SearchRestriction searchRestriction, int startIndex, int maxResults) {
}
