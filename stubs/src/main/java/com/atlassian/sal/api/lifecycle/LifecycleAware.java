package com.atlassian.sal.api.lifecycle;

/** Stand-in for SAL's LifecycleAware: the runner calls onStart once the plug-in is up. */
public interface LifecycleAware {
    void onStart();
}
