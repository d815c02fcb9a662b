package com.torravio.common.cache;

/**
 * A helper that keeps caches and can clean them: all of a field, or one key.
 */
public interface HelperCleaner {

    void clean(String pType);

    void cleanKey(String pType, String pKey);
}
