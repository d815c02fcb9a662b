/*
 * Converts values between String, Clob, Integer, Long, BigDecimal, java.sql.Date and Timestamp.
 * convertObject is the entry point: it turns a Clob into text and converts again, then hands text,
 * numbers and dates to fromText, fromNumber and fromDate. Numbers pass through BigDecimal, and
 * dates pass through epoch milliseconds. Any pair not handled, any failed parse and any narrowing
 * that would lose digits ends in an IllegalArgumentException whose message names the value, its
 * class and the target.
 */
package com.torravio.common;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.sql.rowset.serial.SerialClob;

/**
 * Value conversions between the types that requests and entities carry.
 */
public final class BeanManager {

    private BeanManager() {
    }

    /**
     * Converts a value to the given type. Null stays null, a value already of the type is returned
     * as is, empty text gives null for any type but String. Failures throw
     * IllegalArgumentException.
     */
    public static Object convertObject(Object value, Class<?> target) {
        if (value == null) {
            return null;
        }
        // Subclasses match too, so a Timestamp asked for as java.util.Date comes back unchanged.
        if (target.isInstance(value)) {
            return value;
        }
        try {
            // The Clob becomes its text and is converted again, so a Clob holding 42 converts to
            // Integer the same way the text "42" does.
            if (value instanceof Clob) {
                return convertObject(readClob((Clob) value), target);
            }
            if (target == String.class) {
                return String.valueOf(value);
            }
            if (target == Clob.class) {
                return new SerialClob(String.valueOf(value).toCharArray());
            }
            if (value instanceof String) {
                return fromText(((String) value).trim(), target);
            }
            if (value instanceof Number) {
                return fromNumber((Number) value, target);
            }
            if (value instanceof java.util.Date) {
                return fromDate((java.util.Date) value, target);
            }
        } catch (IllegalArgumentException e) {
            // Rethrown as is, so the messages built by fromText and fromNumber are not wrapped a
            // second time.
            throw e;
        } catch (Exception e) {
            // Checked errors, such as the SQLException that SerialClob may throw, become
            // IllegalArgumentException with the cause kept.
            throw new IllegalArgumentException(message(value, target), e);
        }
        throw new IllegalArgumentException(message(value, target));
    }

    /**
     * Returns the whole text of a Clob (null stays null).
     */
    public static String readClob(Clob clob) {
        if (clob == null) {
            return null;
        }
        try {
            // Clob positions start at 1, so this reads from the first character to the end.
            return clob.getSubString(1, (int) clob.length());
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read the clob", e);
        }
    }

    private static Object fromText(String text, Class<?> target) {
        if (text.isEmpty()) {
            return null;
        }
        try {
            // All three number targets go through BigDecimal, so "12.0" gives Integer 12, while
            // "12.5" throws because intValueExact rejects a fraction.
            if (target == Integer.class || target == Long.class || target == BigDecimal.class) {
                return fromNumber(new BigDecimal(text), target);
            }
            if (target == Date.class) {
                // Text of up to 10 characters is read as yyyy-mm-dd; longer text is read as
                // yyyy-mm-dd hh:mm:ss[.f] and then cut to its day.
                return text.length() <= 10 ? Date.valueOf(text) : toDate(Timestamp.valueOf(text));
            }
            if (target == Timestamp.class) {
                // A date-only text gives a Timestamp at local midnight of that day.
                return text.length() <= 10 ? new Timestamp(Date.valueOf(text).getTime()) : Timestamp.valueOf(text);
            }
        } catch (IllegalArgumentException | ArithmeticException e) {
            throw new IllegalArgumentException(message(text, target), e);
        }
        throw new IllegalArgumentException(message(text, target));
    }

    private static Object fromNumber(Number number, Class<?> target) {
        // Going through toString keeps the decimal text of a Double, so 3.0 becomes BigDecimal
        // 3.0, which intValueExact accepts as 3.
        BigDecimal big = number instanceof BigDecimal ? (BigDecimal) number : new BigDecimal(number.toString());
        try {
            if (target == Integer.class) {
                return big.intValueExact();
            }
            if (target == Long.class) {
                return big.longValueExact();
            }
            if (target == BigDecimal.class) {
                return big;
            }
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException(message(number, target), e);
        }
        throw new IllegalArgumentException(message(number, target));
    }

    private static Object fromDate(java.util.Date date, Class<?> target) {
        if (target == Date.class) {
            return toDate(date);
        }
        if (target == Timestamp.class) {
            return new Timestamp(date.getTime());
        }
        throw new IllegalArgumentException(message(date, target));
    }

    // The day of the moment, at midnight
    private static Date toDate(java.util.Date date) {
        // LocalDateTime drops the time of day in the default zone, so 14:30 on a day becomes 00:00
        // of that same day.
        return Date.valueOf(new Timestamp(date.getTime()).toLocalDateTime().toLocalDate());
    }

    private static String message(Object value, Class<?> target) {
        return "Cannot convert " + value.getClass().getName() + " '" + value + "' to " + target.getName();
    }
}
