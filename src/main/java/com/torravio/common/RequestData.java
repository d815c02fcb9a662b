/*
 * Holds the session Detail and the origin Detail for the request on the current thread; each
 * setter affects only that thread, and nothing here clears them.
 */
package com.torravio.common;

import com.torravio.dto.management.Detail;

/**
 * Per-thread request context: the session detail and the origin detail.
 */
public final class RequestData {

    private static final ThreadLocal<Detail> SESSION = new ThreadLocal<Detail>();

    private static final ThreadLocal<Detail> ORIGIN = new ThreadLocal<Detail>();

    private RequestData() {
    }

    public static Detail getDetail() {
        return SESSION.get();
    }

    public static void setSession(Detail detail) {
        SESSION.set(detail);
    }

    public static Detail getOrigin() {
        return ORIGIN.get();
    }

    public static void setOrigin(Detail detail) {
        ORIGIN.set(detail);
    }
}
