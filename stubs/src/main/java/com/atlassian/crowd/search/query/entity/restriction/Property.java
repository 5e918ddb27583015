package com.atlassian.crowd.search.query.entity.restriction;

import java.util.function.Function;

/** Stand-in for Crowd's search Property: reads one value of an entity. */
public class Property {
    private final Function<Object, Object> reader;

    public Property(Function<Object, Object> reader) {
        this.reader = reader;
    }

    public Object valueOf(Object entity) {
        return reader.apply(entity);
    }
}
