/*
 * Everything lives in maps on this object and is lost with it, whereas Crowd's DirectoryManager is
 * an interface whose implementation passes each call to the configured directory.
 */
package com.atlassian.crowd.manager.directory;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.MembershipNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.group.InternalGroup;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.search.query.entity.EntityQuery;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for Crowd's DirectoryManager: directories, users with their attributes and passwords,
 * groups and direct memberships, all held in memory. Searches apply the query's restriction,
 * first result and most results, and return users and groups by name order.
 */
public class DirectoryManager {
    private final Map<Long, Store> stores = new LinkedHashMap<>();

    private static class Store {
        private final Directory directory;
        private final Map<String, UserTemplate> users = new TreeMap<>();
        private final Map<String, Map<String, String>> attributes = new HashMap<>();
        private final Map<String, String> passwords = new HashMap<>();
        private final Map<String, InternalGroup> groups = new TreeMap<>();
        private final Set<List<String>> memberships = new HashSet<>();

        private Store(Directory directory) {
            this.directory = directory;
        }
    }

    public synchronized void addDirectory(Directory directory) {
        stores.put(directory.getId(), new Store(directory));
    }

    public synchronized List<Directory> findAllDirectories() {
        return stores.values().stream().map(store -> store.directory).collect(Collectors.toList());
    }

    public synchronized Directory findDirectoryById(long directoryId) throws DirectoryNotFoundException {
        return store(directoryId).directory;
    }

    public synchronized Directory findDirectoryByName(String name) throws DirectoryNotFoundException {
        return findAllDirectories().stream().filter(directory -> directory.getName().equals(name)).findFirst()
                .orElseThrow(() -> new DirectoryNotFoundException("No directory named " + name));
    }

    public synchronized <T> List<T> searchUsers(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException, OperationFailedException {
        return search(store(directoryId).users.values().stream().map(UserTemplate::new), query);
    }

    public synchronized <T> List<T> searchGroups(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException, OperationFailedException {
        return search(store(directoryId).groups.values().stream(), query);
    }

    private static <T> List<T> search(Stream<?> entities, EntityQuery<T> query) {
        return entities.filter(query.searchRestriction()::matches).skip(query.startIndex())
                .limit(query.maxResults() < 0 ? Long.MAX_VALUE : query.maxResults())
                .map(query.returnType()::cast).collect(Collectors.toList());
    }

    public synchronized User findUserByName(long directoryId, String name) throws UserNotFoundException, DirectoryNotFoundException, OperationFailedException {
        return new UserTemplate(user(directoryId, name));
    }

    /**
     * Here this reads the same in-memory store as findUserByName, while in Crowd it asks the
     * remote directory itself rather than Crowd's cached copy.
     */
    public User findRemoteUserByName(long directoryId, String name) throws UserNotFoundException, DirectoryNotFoundException, OperationFailedException {
        return findUserByName(directoryId, name);
    }

    public synchronized UserWithAttributes findUserWithAttributesByName(long directoryId, String name) throws UserNotFoundException, DirectoryNotFoundException, OperationFailedException {
        user(directoryId, name);
        return new UserWithAttributes(new HashMap<>(store(directoryId).attributes.get(name)));
    }

    /** Stores the user with the password, and the time of that password as passwordLastChanged. */
    public synchronized User addUser(long directoryId, UserTemplate user, PasswordCredential credential) throws DirectoryNotFoundException, OperationFailedException {
        Store store = store(directoryId);
        if (store.users.containsKey(user.getName())) {
            throw new OperationFailedException("User " + user.getName() + " already exists");
        }
        store.passwords.put(user.getName(), credential.getCredential());
        store.attributes.put(user.getName(), new HashMap<>(Map.of("passwordLastChanged", String.valueOf(System.currentTimeMillis()))));
        return put(store, user);
    }

    public synchronized User updateUser(long directoryId, UserTemplate user) throws UserNotFoundException, DirectoryNotFoundException {
        user(directoryId, user.getName());
        return put(store(directoryId), user);
    }

    private static User put(Store store, UserTemplate user) {
        UserTemplate stored = new UserTemplate(user);
        stored.setDirectoryId(store.directory.getId());
        store.users.put(user.getName(), stored);
        return new UserTemplate(stored);
    }

    public synchronized void removeUser(long directoryId, String name) throws UserNotFoundException, DirectoryNotFoundException {
        user(directoryId, name);
        Store store = store(directoryId);
        store.users.remove(name);
        store.attributes.remove(name);
        store.passwords.remove(name);
        store.memberships.removeIf(membership -> membership.get(0).equals(name));
    }

    /** An active user with the right password passes, and the time is stored as lastAuthenticated. */
    public synchronized User authenticateUser(long directoryId, String name, PasswordCredential credential) throws UserNotFoundException, DirectoryNotFoundException, OperationFailedException {
        UserTemplate user = user(directoryId, name);
        String password = store(directoryId).passwords.get(name);
        // Every failure, whether an inactive user or a wrong or missing password, is an
        // OperationFailedException here; Crowd reports these with InactiveAccountException and
        // InvalidAuthenticationException.
        if (!user.isActive() || password == null || !password.equals(credential.getCredential())) {
            throw new OperationFailedException("Authentication failed for " + name);
        }
        store(directoryId).attributes.get(name).put("lastAuthenticated", String.valueOf(System.currentTimeMillis()));
        return new UserTemplate(user);
    }

    /**
     * Attributes are single strings in this stub, while Crowd's storeUserAttributes maps each
     * attribute name to a set of values.
     */
    public synchronized void storeUserAttributes(long directoryId, String name, Map<String, String> attributes) throws UserNotFoundException, DirectoryNotFoundException {
        user(directoryId, name);
        store(directoryId).attributes.get(name).putAll(attributes);
    }

    public synchronized void removeUserAttributes(long directoryId, String name, String attributeName) throws UserNotFoundException, DirectoryNotFoundException {
        user(directoryId, name);
        store(directoryId).attributes.get(name).remove(attributeName);
    }

    public synchronized Group findGroupByName(long directoryId, String name) throws GroupNotFoundException, DirectoryNotFoundException {
        return group(directoryId, name);
    }

    public synchronized Group addGroup(long directoryId, GroupTemplate group) throws DirectoryNotFoundException, OperationFailedException {
        Store store = store(directoryId);
        if (store.groups.containsKey(group.getName())) {
            throw new OperationFailedException("Group " + group.getName() + " already exists");
        }
        InternalGroup stored = new InternalGroup(group.getName(), directoryId);
        store.groups.put(group.getName(), stored);
        return stored;
    }

    public synchronized void removeGroup(long directoryId, String name) throws GroupNotFoundException, DirectoryNotFoundException {
        group(directoryId, name);
        store(directoryId).groups.remove(name);
        store(directoryId).memberships.removeIf(membership -> membership.get(1).equals(name));
    }

    public synchronized boolean isUserDirectGroupMember(long directoryId, String userName, String groupName) throws DirectoryNotFoundException, OperationFailedException {
        return store(directoryId).memberships.contains(List.of(userName, groupName));
    }

    public synchronized void addUserToGroup(long directoryId, String userName, String groupName) throws UserNotFoundException, GroupNotFoundException, DirectoryNotFoundException {
        user(directoryId, userName);
        group(directoryId, groupName);
        store(directoryId).memberships.add(List.of(userName, groupName));
    }

    public synchronized void removeUserFromGroup(long directoryId, String userName, String groupName) throws MembershipNotFoundException, DirectoryNotFoundException {
        // Neither user nor group is looked up here, so a missing one gives
        // MembershipNotFoundException, where Crowd can throw UserNotFoundException or
        // GroupNotFoundException.
        if (!store(directoryId).memberships.remove(List.of(userName, groupName))) {
            throw new MembershipNotFoundException(userName + " is not a member of " + groupName);
        }
    }

    private Store store(long directoryId) throws DirectoryNotFoundException {
        Store store = stores.get(directoryId);
        if (store == null) {
            throw new DirectoryNotFoundException("No directory with id " + directoryId);
        }
        return store;
    }

    private UserTemplate user(long directoryId, String name) throws UserNotFoundException, DirectoryNotFoundException {
        UserTemplate user = store(directoryId).users.get(name);
        if (user == null) {
            throw new UserNotFoundException("No user named " + name);
        }
        return user;
    }

    private InternalGroup group(long directoryId, String name) throws GroupNotFoundException, DirectoryNotFoundException {
        InternalGroup group = store(directoryId).groups.get(name);
        if (group == null) {
            throw new GroupNotFoundException("No group named " + name);
        }
        return group;
    }
}
