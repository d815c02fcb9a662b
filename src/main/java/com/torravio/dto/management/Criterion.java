/*
 * One named condition of a table together with its value. It writes itself as a criterion element
 * and reads one back through the XML helpers of Detail, so a null value survives the round trip as
 * null="true". Equality and hashing both use the name and the value.
 */
package com.torravio.dto.management;

import java.io.Serializable;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A query condition of a table: a name and its value.
 */
public class Criterion implements Serializable {

    private static final long serialVersionUID = 1L;

    static final String TAG = "criterion";

    private final String name;

    private Object value;

    public Criterion(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    Element toXml(Document doc) {
        Element e = doc.createElement(TAG);
        Detail.putAttr(e, "name", name);
        Detail.putValue(e, value);
        return e;
    }

    /**
     * Only the name and null attributes are accepted. The value always comes back as a String, so
     * a criterion written with Integer 5 reads back with "5" and is not equal to the one written.
     */
    static Criterion fromXml(Element e) {
        Detail.checkAttributes(e, "name", Detail.NULL_ATTR);
        return new Criterion(Detail.requiredAttr(e, "name"), Detail.readValue(e));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        Criterion other = (Criterion) o;
        return Objects.equals(name, other.name) && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value);
    }
}
