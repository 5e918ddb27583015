package com.atlassian.sal.api.user;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.manager.directory.DirectoryManager;

/**
 * Stand-in for SAL's UserManager. The remote user is the one the runner logged in for this
 * request; threads that the request starts see it too. An admin is a member of crowd-administrators.
 */
public class UserManager {
    private static final InheritableThreadLocal<String> REMOTE_USER = new InheritableThreadLocal<>();

    private final DirectoryManager directoryManager;

    public UserManager(DirectoryManager directoryManager) {
        this.directoryManager = directoryManager;
    }

    public static void setRemoteUser(String username) {
        REMOTE_USER.set(username);
    }

    public UserProfile getRemoteUser() {
        return getUserProfile(REMOTE_USER.get());
    }

    public UserKey getRemoteUserKey() {
        UserProfile user = getRemoteUser();
        return user == null ? null : user.getUserKey();
    }

    public UserProfile getUserProfile(String username) {
        if (username == null) {
            return null;
        }
        for (Directory directory : directoryManager.findAllDirectories()) {
            try {
                directoryManager.findUserByName(directory.getId(), username);
                return new UserProfile(username);
            } catch (Exception e) {
                // not in this directory
            }
        }
        return null;
    }

    public boolean isAdmin(UserKey userKey) {
        for (Directory directory : directoryManager.findAllDirectories()) {
            try {
                if (directoryManager.isUserDirectGroupMember(directory.getId(), userKey.stringValue(), "crowd-administrators")) {
                    return true;
                }
            } catch (Exception e) {
                // not in this directory
            }
        }
        return false;
    }
}
