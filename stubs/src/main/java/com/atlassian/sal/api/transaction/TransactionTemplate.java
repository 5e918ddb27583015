package com.atlassian.sal.api.transaction;

/** Stand-in for SAL's TransactionTemplate: the in-memory host has no transactions, so it runs the callback. */
public class TransactionTemplate {
    public <T> T execute(TransactionCallback<T> action) {
        return action.doInTransaction();
    }
}
