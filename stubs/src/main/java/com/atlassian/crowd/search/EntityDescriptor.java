package com.atlassian.crowd.search;

/** Stand-in for Crowd's EntityDescriptor: which kind of entity a query is about. */
public class EntityDescriptor {
    private static final EntityDescriptor USER = new EntityDescriptor();
    private static final EntityDescriptor GROUP = new EntityDescriptor();

    public static EntityDescriptor user() {
        return USER;
    }

    public static EntityDescriptor group() {
        return GROUP;
    }
}
