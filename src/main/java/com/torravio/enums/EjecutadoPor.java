package com.torravio.enums;

/**
 * Who runs a transaction: the form (user) or the BPM engine.
 */
public enum EjecutadoPor {

    FORMULARIO("F"),
    BPM("B");

    private final String value;

    EjecutadoPor(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
