/*
 * Holds only name, directory, active flag, email and display name; Crowd's UserTemplate also
 * carries first and last names.
 */
package com.atlassian.crowd.model.user;

/** Stand-in for Crowd's UserTemplate: a mutable copy of a user. */
public class UserTemplate implements User {
    private final String name;
    private long directoryId;
    private boolean active = true;
    private String emailAddress;
    private String displayName;

    public UserTemplate(String name, long directoryId) {
        this.name = name;
        this.directoryId = directoryId;
    }

    public UserTemplate(com.atlassian.crowd.embedded.api.User user) {
        this(user.getName(), user.getDirectoryId());
        this.active = user.isActive();
        this.emailAddress = user.getEmailAddress();
        this.displayName = user.getDisplayName();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }

    public void setDirectoryId(long directoryId) {
        this.directoryId = directoryId;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return name;
    }
}
