package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

/** Stand-in for Crowd's QueryBuilder: entity queries, and the groups a user is a member of. */
public class QueryBuilder {
    /**
     * The entity argument is ignored here, while Crowd records it in the query; this stub's
     * EntityQuery has no field for it.
     */
    public static <T> PartialEntityQuery<T> queryFor(Class<T> returnType, EntityDescriptor entity) {
        return new PartialEntityQuery<>(returnType);
    }

    public static class PartialEntityQuery<T> {
        private final Class<T> returnType;
        private SearchRestriction restriction = entity -> true;
        private int startIndex;

        private PartialEntityQuery(Class<T> returnType) {
            this.returnType = returnType;
        }

        public PartialEntityQuery<T> with(SearchRestriction restriction) {
            this.restriction = restriction;
            return this;
        }

        public PartialEntityQuery<T> startingAt(int startIndex) {
            this.startIndex = startIndex;
            return this;
        }

        public EntityQuery<T> returningAtMost(int maxResults) {
            return new EntityQuery<>(returnType, restriction, startIndex, maxResults);
        }

        /**
         * The child descriptor is ignored in the same way.
         */
        public PartialMembershipQuery<T> parentsOf(EntityDescriptor child) {
            return new PartialMembershipQuery<>(returnType);
        }
    }

    public static class PartialMembershipQuery<T> {
        private final Class<T> returnType;
        private String name;

        private PartialMembershipQuery(Class<T> returnType) {
            this.returnType = returnType;
        }

        public PartialMembershipQuery<T> withName(String name) {
            this.name = name;
            return this;
        }

        public MembershipQuery<T> returningAtMost(int maxResults) {
            return new MembershipQuery<>(returnType, name, maxResults);
        }
    }
}
