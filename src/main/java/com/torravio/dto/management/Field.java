/*
 * Holds a named value with an optional alias, offers the value converted to String, Integer, Long
 * or BigDecimal through BeanManager.convertObject, and writes and reads it as a "field" XML
 * element with the Detail helpers. Record groups fields by name and replaces a field only when
 * both its name and its alias match.
 */
package com.torravio.dto.management;

import com.torravio.common.BeanManager;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A named value of a detail or of a record; the alias names the table it comes from.
 */
public class Field implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Element name used by toXml; Record.fromXml compares child tags against it and rejects any
     * other tag.
     */
    static final String TAG = "field";

    private final String name;

    /**
     * May be null; Record sorts a null alias before any other, so the field without an alias takes
     * the plain name key.
     */
    private String alias;

    private Object value;

    public Field(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Each typed getter casts whatever convertObject returns to the requested class.
     */
    public String getStringValue() {
        return (String) BeanManager.convertObject(value, String.class);
    }

    public Integer getIntegerValue() {
        return (Integer) BeanManager.convertObject(value, Integer.class);
    }

    public Long getLongValue() {
        return (Long) BeanManager.convertObject(value, Long.class);
    }

    public BigDecimal getBigDecimalValue() {
        return (BigDecimal) BeanManager.convertObject(value, BigDecimal.class);
    }

    Element toXml(Document doc) {
        Element e = doc.createElement(TAG);
        Detail.putAttr(e, "name", name);
        Detail.putAttr(e, "alias", alias);
        Detail.putValue(e, value);
        return e;
    }

    static Field fromXml(Element e) {
        Detail.checkAttributes(e, "name", "alias", Detail.NULL_ATTR);
        Field field = new Field(Detail.requiredAttr(e, "name"));
        field.setAlias(Detail.attr(e, "alias"));
        field.setValue(Detail.readValue(e));
        return field;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        Field other = (Field) o;
        return Objects.equals(name, other.name) && Objects.equals(alias, other.alias)
                && Objects.equals(value, other.value);
    }

    /**
     * Built from the same three members as equals; alias and value are mutable, so changing them
     * on a field held in a hashed collection changes its hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(name, alias, value);
    }
}
