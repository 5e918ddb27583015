package com.atlassian.crowd.embedded.api;

import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.group.InternalGroup;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/** Stand-in for Crowd's CrowdService: answers membership queries (the groups of a user) over every directory. */
public class CrowdService {
    private final DirectoryManager directoryManager;

    public CrowdService(DirectoryManager directoryManager) {
        this.directoryManager = directoryManager;
    }

    /**
     * Results are InternalGroup objects cast to the query's return type, so a query for group
     * names as String fails here, while Crowd's search can return names as well.
     */
    public <T> Iterable<T> search(MembershipQuery<T> query) {
        Map<String, T> groups = new LinkedHashMap<>();
        try {
            for (Directory directory : directoryManager.findAllDirectories()) {
                for (InternalGroup group : directoryManager.searchGroups(directory.getId(),
                        QueryBuilder.queryFor(InternalGroup.class, EntityDescriptor.group()).returningAtMost(-1))) {
                    if (directoryManager.isUserDirectGroupMember(directory.getId(), query.entityNameToMatch(), group.getName())) {
                        groups.putIfAbsent(group.getName(), query.returnType().cast(group));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return groups.values().stream().limit(query.maxResults() < 0 ? Long.MAX_VALUE : query.maxResults())
                .collect(Collectors.toList());
    }
}
