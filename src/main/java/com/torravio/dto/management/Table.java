/*
 * Keeps the criteria and numbered records of one table in a single map, alongside its paging
 * settings: page number (1 by default), requested records (10 by default) and a more-pages flag
 * held as text. Criteria are keyed by name and records by their number as text, so both share one
 * key space and a put under a taken key replaces whatever entry held it. toXml writes the
 * attributes, then the criteria in Detail.sortedValues order, then the records in number order;
 * fromXml rebuilds the table through addCriterion and addRecord.
 */
package com.torravio.dto.management;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A table of a detail. Its entries are its criteria (keyed by name) and its records (keyed by the
 * record number as text).
 */
public class Table extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    static final String TAG = "table";

    private final String name;

    private final String alias;

    /**
     * Both defaults hold for new tables and for parsed ones whose element lacks the attribute.
     */
    private Integer pageNumber = 1;

    private Integer requestedRecords = 10;

    private String hasMorePages;

    public Table(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public Integer getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;
    }

    public Integer getRequestedRecords() {
        return requestedRecords;
    }

    public void setRequestedRecords(Integer requestedRecords) {
        this.requestedRecords = requestedRecords;
    }

    public String getHasMorePages() {
        return hasMorePages;
    }

    public void setHasMorePages(String hasMorePages) {
        this.hasMorePages = hasMorePages;
    }

    public void addCriterion(Criterion criterion) {
        put(criterion.getName(), criterion);
    }

    public Criterion findCriterionByName(String name) {
        Object o = get(name);
        return o instanceof Criterion ? (Criterion) o : null;
    }

    /**
     * Adds the record under its number; a record without number gets the one after the highest
     * held (0 for the first). A record of the same number is replaced.
     */
    public void addRecord(Record record) {
        // Numbering scans every held record: with records 0 and 4 the new one gets max(0, 1, 5) =
        // 5; with none it gets 0.
        if (record.getNumber() == null) {
            int next = 0;
            for (Record r : getRecords()) {
                next = Math.max(next, r.getNumber() + 1);
            }
            record.setNumber(next);
        }
        // The key is String.valueOf of the number, the same form findRecordByNumber looks up.
        put(String.valueOf(record.getNumber()), record);
    }

    /**
     * Removes the records and keeps the criteria.
     */
    public void clearRecords() {
        // Removing through the values view deletes the entries from the map itself.
        values().removeIf(o -> o instanceof Record);
    }

    /**
     * The records, in number order.
     */
    public List<Record> getRecords() {
        List<Record> records = new ArrayList<Record>();
        for (Object o : values()) {
            if (o instanceof Record) {
                records.add((Record) o);
            }
        }
        // Sorts by number; records placed through addRecord always have one.
        records.sort(Comparator.comparing(Record::getNumber));
        return records;
    }

    public Record findRecordByNumber(int number) {
        Object o = get(String.valueOf(number));
        return o instanceof Record ? (Record) o : null;
    }

    Element toXml(Document doc) {
        Element e = doc.createElement(TAG);
        Detail.putAttr(e, "name", name);
        Detail.putAttr(e, "alias", alias);
        Detail.putAttr(e, "pageNumber", pageNumber == null ? null : pageNumber.toString());
        Detail.putAttr(e, "requestedRecords", requestedRecords == null ? null : requestedRecords.toString());
        Detail.putAttr(e, "hasMorePages", hasMorePages);
        for (Object o : Detail.sortedValues(this)) {
            if (o instanceof Criterion) {
                e.appendChild(((Criterion) o).toXml(doc));
            }
        }
        for (Record r : getRecords()) {
            e.appendChild(r.toXml(doc));
        }
        return e;
    }

    // Absent page number and requested records keep their defaults
    static Table fromXml(Element e) {
        Detail.checkAttributes(e, "name", "alias", "pageNumber", "requestedRecords", "hasMorePages");
        Table table = new Table(Detail.requiredAttr(e, "name"), Detail.attr(e, "alias"));
        // Set only when present, so a missing attribute keeps the field default instead of
        // overwriting it.
        if (e.hasAttribute("pageNumber")) {
            table.setPageNumber(Detail.intAttr(e, "pageNumber"));
        }
        if (e.hasAttribute("requestedRecords")) {
            table.setRequestedRecords(Detail.intAttr(e, "requestedRecords"));
        }
        table.setHasMorePages(Detail.attr(e, "hasMorePages"));
        for (Element child : Detail.children(e)) {
            if (Criterion.TAG.equals(child.getTagName())) {
                table.addCriterion(Criterion.fromXml(child));
            } else if (Record.TAG.equals(child.getTagName())) {
                // Records are added in document order, so an unnumbered one follows the highest
                // number read so far: after record 2, two unnumbered records become 3 and 4.
                table.addRecord(Record.fromXml(child));
            } else {
                throw Detail.unexpected(child, e);
            }
        }
        return table;
    }

    @Override
    public boolean equals(Object o) {
        // super.equals compares the map entries, criteria and records alike, before the table's
        // own members are checked.
        if (o == null || o.getClass() != getClass() || !super.equals(o)) {
            return false;
        }
        Table other = (Table) o;
        return Objects.equals(name, other.name) && Objects.equals(alias, other.alias)
                && Objects.equals(pageNumber, other.pageNumber)
                && Objects.equals(requestedRecords, other.requestedRecords)
                && Objects.equals(hasMorePages, other.hasMorePages);
    }

    @Override
    public int hashCode() {
        // Combines the map hash with the same members that equals compares.
        return super.hashCode() * 31 + Objects.hash(name, alias, pageNumber, requestedRecords, hasMorePages);
    }
}
