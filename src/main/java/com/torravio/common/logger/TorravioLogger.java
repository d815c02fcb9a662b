/*
 * One shared wrapper around the SLF4J logger "com.torravio"; warn passes its message through
 * String.valueOf, so a null message is logged as "null".
 */
package com.torravio.common.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bitacora general de la aplicacion.
 */
public final class TorravioLogger {

    private static final TorravioLogger INSTANCE = new TorravioLogger();

    private final Logger log = LoggerFactory.getLogger("com.torravio");

    private TorravioLogger() {
    }

    public static TorravioLogger getLogger() {
        return INSTANCE;
    }

    public void warn(Object message, Throwable e) {
        log.warn(String.valueOf(message), e);
    }
}
