/*
 * Logs a throwable at error level with the fixed text ERROR and its stack trace.
 */
package com.torravio.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Debug {

    private static final Logger log = LoggerFactory.getLogger(Debug.class);

    private Debug() {
    }

    public static void error(Throwable e) {
        log.error("ERROR", e);
    }
}
