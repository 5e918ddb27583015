package com.atlassian.sal.api.transaction;

/** Stand-in for SAL's TransactionCallback. */
public interface TransactionCallback<T> {
    T doInTransaction();
}
