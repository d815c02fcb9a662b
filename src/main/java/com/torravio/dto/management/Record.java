package com.torravio.dto.management;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A numbered row of a table. Its entries are its fields: a field is keyed by its name, and when
 * several fields share a name (under different aliases) only one of them holds the plain name
 * (the one without alias, else the smallest alias); the others are keyed "NAME@ALIAS".
 */
public class Record extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    static final String TAG = "record";

    static final String ALIAS_SEPARATOR = "@";

    // Null until the record is numbered (Table.addRecord numbers it)
    private Integer number;

    public Record() {
    }

    public Record(int number) {
        this.number = number;
    }

    public Integer getNumber() {
        return number;
    }

    void setNumber(Integer number) {
        this.number = number;
    }

    /**
     * Adds the field; a field of the same name and alias is replaced.
     */
    public void addField(Field field) {
        List<Field> same = fieldsNamed(field.getName());
        same.removeIf(f -> Objects.equals(f.getAlias(), field.getAlias()));
        same.add(field);
        placeFields(field.getName(), same);
    }

    /**
     * Removes the field of the same name and alias; null does nothing.
     */
    public void removeField(Field field) {
        if (field == null) {
            return;
        }
        List<Field> same = fieldsNamed(field.getName());
        if (same.removeIf(f -> Objects.equals(f.getAlias(), field.getAlias()))) {
            placeFields(field.getName(), same);
        }
    }

    public Field findFieldByName(String name) {
        Object o = get(name);
        return o instanceof Field ? (Field) o : null;
    }

    public Field findFieldByNameCreate(String name) {
        Field field = findFieldByName(name);
        if (field == null) {
            field = new Field(name);
            addField(field);
        }
        return field;
    }

    /**
     * The field of that name whose alias is the given one, or null.
     */
    public Field findFieldByAlias(String alias, String name) {
        for (Field f : fieldsNamed(name)) {
            if (Objects.equals(alias, f.getAlias())) {
                return f;
            }
        }
        return null;
    }

    private List<Field> fieldsNamed(String name) {
        List<Field> list = new ArrayList<Field>();
        for (Object o : values()) {
            if (o instanceof Field && Objects.equals(name, ((Field) o).getName())) {
                list.add((Field) o);
            }
        }
        return list;
    }

    // Keys the fields of one name again, so that the keys depend only on the fields held
    private void placeFields(String name, List<Field> fields) {
        values().removeIf(o -> o instanceof Field && Objects.equals(name, ((Field) o).getName()));
        fields.sort(Comparator.comparing(Field::getAlias, Comparator.nullsFirst(Comparator.naturalOrder())));
        for (int i = 0; i < fields.size(); i++) {
            Field f = fields.get(i);
            put(i == 0 ? name : name + ALIAS_SEPARATOR + f.getAlias(), f);
        }
    }

    Element toXml(Document doc) {
        Element e = doc.createElement(TAG);
        Detail.putAttr(e, "number", number == null ? null : number.toString());
        for (Object o : Detail.sortedValues(this)) {
            if (o instanceof Field) {
                e.appendChild(((Field) o).toXml(doc));
            }
        }
        return e;
    }

    static Record fromXml(Element e) {
        Detail.checkAttributes(e, "number");
        String number = Detail.attr(e, "number");
        Record record = number == null ? new Record() : new Record(Integer.parseInt(number.trim()));
        for (Element child : Detail.children(e)) {
            if (!Field.TAG.equals(child.getTagName())) {
                throw Detail.unexpected(child, e);
            }
            record.addField(Field.fromXml(child));
        }
        return record;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && super.equals(o)
                && Objects.equals(number, ((Record) o).number);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + Objects.hashCode(number);
    }
}
