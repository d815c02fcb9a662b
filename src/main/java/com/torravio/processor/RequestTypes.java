package com.torravio.processor;

/**
 * Request types, as carried in Detail.getType().
 */
public enum RequestTypes {

    MAINTENANCE("MAN"),
    QUERY("CON");

    private final String type;

    RequestTypes(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
