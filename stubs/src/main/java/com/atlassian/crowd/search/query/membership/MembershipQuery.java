package com.atlassian.crowd.search.query.membership;

/** Stand-in for Crowd's MembershipQuery: the groups that the named user is a direct member of. */
public record MembershipQuery<T>(Class<T> returnType, String entityNameToMatch, int maxResults) {
}
