/*
 * Supplies the current moment and the far-future stamp that marks a row as current;
 * getDefaultExpiryDate gives that same instant as a java.sql.Date.
 */
package com.torravio.common;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * Fechas de la aplicacion: un registro vigente tiene fhasta igual a DEFAULT_EXPIRY_TIMESTAMP.
 */
public final class ApplicationDates {

    /**
     * One shared instance is handed out by getDefaultExpiryTimestamp, and Timestamp has setters,
     * so a caller that changes it changes it for all callers.
     */
    public static final Timestamp DEFAULT_EXPIRY_TIMESTAMP = Timestamp.valueOf("2999-12-31 00:00:00");

    private ApplicationDates() {
    }

    public static Timestamp getDBTimestamp() {
        return new Timestamp(System.currentTimeMillis());
    }

    public static Timestamp getDefaultExpiryTimestamp() {
        return DEFAULT_EXPIRY_TIMESTAMP;
    }

    public static Date getDefaultExpiryDate() {
        return new Date(DEFAULT_EXPIRY_TIMESTAMP.getTime());
    }
}
