package com.atlassian.sal.api.component;

import java.util.function.Function;

/** Stand-in for SAL's ComponentLocator: it looks components up in what the runner hands it. */
public class ComponentLocator {
    private static Function<Class<?>, Object> locator;

    public static void setComponentLocator(Function<Class<?>, Object> componentLocator) {
        locator = componentLocator;
    }

    public static <T> T getComponent(Class<T> type) {
        return type.cast(locator.apply(type));
    }
}
