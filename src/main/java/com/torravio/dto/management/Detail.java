/*
 * A request message, held as a map whose entries are header fields and tables, plus typed header
 * members and an optional response. The XMLParser constructor validates the root's attributes and
 * children and reads them, and toXml writes the same shape back. The static helpers at the end
 * give Field, Table, Criterion and Response the same rules for attributes, nulls and text. Lookups
 * by name, alias and dotted address all read the map entries.
 */
package com.torravio.dto.management;

import com.torravio.common.BeanManager;
import com.torravio.common.helper.XMLParser;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A request message. Its entries are its header fields (Field, keyed by name) and its tables
 * (Table, keyed by table name); the header properties are plain members.
 */
public class Detail extends HashMap<String, Object> implements Serializable {

    private static final long serialVersionUID = 1L;

    // Attribute that marks a null value of a field or criterion
    static final String NULL_ATTR = "null";

    /**
     * These are the only attributes the root may carry, and the constructor rejects any other, so
     * a new header member must be listed here as well as read in the constructor, written in toXml
     * and copied in copy.
     */
    private static final String[] HEADER = { "type", "subsystem", "transaction", "version", "messageId", "user",
            "company", "language", "terminal", "sessionid", "originBranch", "originOffice", "area",
            "accountingDate", "executedBy", "batch" };

    private String type;
    private String subsystem;
    private String transaction;
    private String version;
    private String messageId;
    private String user;
    private Integer company;
    private String language;
    private String terminal;
    private String sessionid;
    private Integer originBranch;
    private Integer originOffice;
    private String area;
    private Date accountingDate;
    private String executedBy;
    /**
     * Primitive, so a missing batch attribute reads as false and is always written back.
     */
    private boolean batch;
    private Response response;

    public Detail() {
    }

    /**
     * Reads a message written by toXml(). Malformed content throws IllegalArgumentException.
     */
    public Detail(XMLParser parser) {
        Element root = parser.getRoot();
        checkAttributes(root, HEADER);
        type = attr(root, "type");
        subsystem = attr(root, "subsystem");
        transaction = attr(root, "transaction");
        version = attr(root, "version");
        messageId = attr(root, "messageId");
        user = attr(root, "user");
        company = intAttr(root, "company");
        language = attr(root, "language");
        terminal = attr(root, "terminal");
        sessionid = attr(root, "sessionid");
        originBranch = intAttr(root, "originBranch");
        originOffice = intAttr(root, "originOffice");
        area = attr(root, "area");
        // A missing or blank attribute gives null; yyyy-mm-dd gives that day, and a full timestamp
        // text is cut to its day.
        accountingDate = (Date) BeanManager.convertObject(attr(root, "accountingDate"), Date.class);
        executedBy = attr(root, "executedBy");
        batch = booleanAttr(root, "batch");
        for (Element child : children(root)) {
            if (Field.TAG.equals(child.getTagName())) {
                Field field = Field.fromXml(child);
                // Fields and tables share one key space, so a later field or table with the same
                // name replaces the earlier entry.
                put(field.getName(), field);
            } else if (Table.TAG.equals(child.getTagName())) {
                addTable(Table.fromXml(child));
            } else if (Response.TAG.equals(child.getTagName()) && response == null) {
                response = Response.fromXml(child);
            } else {
                // Any other element aborts the read with its tag and the parent's tag in the
                // message.
                throw unexpected(child, root);
            }
        }
    }

    /**
     * The message as XML: header attributes, then fields, tables and response.
     */
    public String toXml() {
        Document doc = XMLParser.newDocument();
        Element root = doc.createElement(XMLParser.ROOT);
        doc.appendChild(root);
        putAttr(root, "type", type);
        putAttr(root, "subsystem", subsystem);
        putAttr(root, "transaction", transaction);
        putAttr(root, "version", version);
        putAttr(root, "messageId", messageId);
        putAttr(root, "user", user);
        putAttr(root, "company", toText(company));
        putAttr(root, "language", language);
        putAttr(root, "terminal", terminal);
        putAttr(root, "sessionid", sessionid);
        putAttr(root, "originBranch", toText(originBranch));
        putAttr(root, "originOffice", toText(originOffice));
        putAttr(root, "area", area);
        putAttr(root, "accountingDate", toText(accountingDate));
        putAttr(root, "executedBy", executedBy);
        putAttr(root, "batch", String.valueOf(batch));
        // Sorting by key makes the output order independent of HashMap order; all fields are
        // written before all tables.
        List<Object> entries = sortedValues(this);
        for (Object o : entries) {
            if (o instanceof Field) {
                root.appendChild(((Field) o).toXml(doc));
            }
        }
        for (Object o : entries) {
            if (o instanceof Table) {
                root.appendChild(((Table) o).toXml(doc));
            }
        }
        if (response != null) {
            root.appendChild(response.toXml(doc));
        }
        return XMLParser.toText(doc);
    }

    /**
     * Copies the header properties (not the fields or tables) into the target.
     */
    public void copy(Detail target) {
        target.type = type;
        target.subsystem = subsystem;
        target.transaction = transaction;
        target.version = version;
        target.messageId = messageId;
        target.user = user;
        target.company = company;
        target.language = language;
        target.terminal = terminal;
        target.sessionid = sessionid;
        target.originBranch = originBranch;
        target.originOffice = originOffice;
        target.area = area;
        target.accountingDate = accountingDate;
        target.executedBy = executedBy;
        target.batch = batch;
        // The target gets the same Response object, not a copy.
        target.response = response;
    }

    public void addTable(Table table) {
        // A table whose name is already used by a field replaces that field.
        put(table.getName(), table);
    }

    public Field findFieldByName(String name) {
        Object o = get(name);
        // Null both when the name is absent and when it holds a table.
        return o instanceof Field ? (Field) o : null;
    }

    /**
     * The field of that name, added empty when missing.
     */
    public Field findFieldByNameCreate(String name) {
        Object o = get(name);
        if (o instanceof Field) {
            return (Field) o;
        }
        // An existing table under that name is left in place instead of being overwritten.
        if (o != null) {
            throw new IllegalStateException(name + " is not a field of the detail");
        }
        Field field = new Field(name);
        put(name, field);
        return field;
    }

    public Table findTableByName(String name) {
        Object o = get(name);
        return o instanceof Table ? (Table) o : null;
    }

    public Table findTableByAlias(String alias) {
        // The first table found with a matching alias is returned, and a null alias matches a
        // table whose alias is null; map value order is unspecified, so it is undefined which of
        // several same-alias tables wins.
        for (Table t : getTables()) {
            if (Objects.equals(alias, t.getAlias())) {
                return t;
            }
        }
        return null;
    }

    public Collection<Field> getFields() {
        return entries(Field.class);
    }

    public Collection<Table> getTables() {
        return entries(Table.class);
    }

    private <T> List<T> entries(Class<T> type) {
        // A new list on each call, so changing it does not change the detail.
        List<T> entries = new ArrayList<T>();
        for (Object o : values()) {
            if (type.isInstance(o)) {
                entries.add(type.cast(o));
            }
        }
        return entries;
    }

    /**
     * Walks the map keys of a dotted address: "FIELD", "TABLE.CRITERION", "TABLE.3.FIELD".
     * Returns what is found there, or null.
     */
    public Object getValueByAddress(String address) {
        if (address == null) {
            return null;
        }
        Object current = this;
        // The -1 limit keeps empty parts, so an address ending in a dot looks up an empty key
        // instead of stopping at the part before the dot.
        for (String key : address.split("\\.", -1)) {
            // A step that reaches null or a non-map value ends the walk with null.
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<?, ?>) current).get(key);
        }
        return current;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubsystem() {
        return subsystem;
    }

    public void setSubsystem(String subsystem) {
        this.subsystem = subsystem;
    }

    public String getTransaction() {
        return transaction;
    }

    public void setTransaction(String transaction) {
        this.transaction = transaction;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public Integer getCompany() {
        return company;
    }

    public void setCompany(Integer company) {
        this.company = company;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getTerminal() {
        return terminal;
    }

    public void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public String getSessionid() {
        return sessionid;
    }

    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }

    public Integer getOriginBranch() {
        return originBranch;
    }

    public void setOriginBranch(Integer originBranch) {
        this.originBranch = originBranch;
    }

    public Integer getOriginOffice() {
        return originOffice;
    }

    public void setOriginOffice(Integer originOffice) {
        this.originOffice = originOffice;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public Date getAccountingDate() {
        return accountingDate;
    }

    public void setAccountingDate(Date accountingDate) {
        this.accountingDate = accountingDate;
    }

    public String getExecutedBy() {
        return executedBy;
    }

    public void setExecutedBy(String executedBy) {
        this.executedBy = executedBy;
    }

    public boolean isBatch() {
        return batch;
    }

    public void setBatch(boolean batch) {
        this.batch = batch;
    }

    public Response getResponse() {
        return response;
    }

    public void setResponse(Response response) {
        this.response = response;
    }

    @Override
    public boolean equals(Object o) {
        // super.equals compares the map entries before the header members are compared.
        if (o == null || o.getClass() != getClass() || !super.equals(o)) {
            return false;
        }
        Detail d = (Detail) o;
        return Objects.equals(type, d.type) && Objects.equals(subsystem, d.subsystem)
                && Objects.equals(transaction, d.transaction) && Objects.equals(version, d.version)
                && Objects.equals(messageId, d.messageId) && Objects.equals(user, d.user)
                && Objects.equals(company, d.company) && Objects.equals(language, d.language)
                && Objects.equals(terminal, d.terminal) && Objects.equals(sessionid, d.sessionid)
                && Objects.equals(originBranch, d.originBranch) && Objects.equals(originOffice, d.originOffice)
                && Objects.equals(area, d.area) && Objects.equals(accountingDate, d.accountingDate)
                && Objects.equals(executedBy, d.executedBy) && batch == d.batch
                && Objects.equals(response, d.response);
    }

    @Override
    public int hashCode() {
        // Only the map and six header members are hashed; since equals checks all members, equal
        // details still hash alike.
        return super.hashCode() * 31 + Objects.hash(type, subsystem, transaction, version, messageId, user);
    }

    // XML helpers shared by the classes of the message

    private static String toText(Object value) {
        // An Integer gives its digits, and a java.sql.Date gives yyyy-mm-dd, which the constructor
        // reads back.
        return value == null ? null : value.toString();
    }

    static List<Object> sortedValues(Map<String, Object> map) {
        // nullsFirst lets a null key be placed in the sorted map instead of failing the
        // comparison.
        Map<String, Object> sorted = new TreeMap<String, Object>(Comparator.nullsFirst(Comparator.naturalOrder()));
        sorted.putAll(map);
        return new ArrayList<Object>(sorted.values());
    }

    // An absent attribute is null
    static void putAttr(Element e, String name, String value) {
        // Null writes no attribute, and attr reads a missing attribute as null, so null header
        // values survive a round trip.
        if (value != null) {
            e.setAttribute(name, value);
        }
    }

    static String attr(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    static String requiredAttr(Element e, String name) {
        String value = attr(e, name);
        if (value == null) {
            throw new IllegalArgumentException("<" + e.getTagName() + "> without " + name);
        }
        return value;
    }

    static Integer intAttr(Element e, String name) {
        String value = attr(e, name);
        try {
            // Trimmed first, so " 12 " reads as 12, while "12a" throws with the tag and attribute
            // named.
            return value == null ? null : Integer.valueOf(value.trim());
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("<" + e.getTagName() + "> " + name + " is not a number: " + value, ex);
        }
    }

    private static boolean booleanAttr(Element e, String name) {
        String value = attr(e, name);
        // Only "true" and "false" are accepted after trimming, and a missing attribute counts as
        // false; "TRUE" or "1" throws.
        if (value == null || "false".equals(value.trim())) {
            return false;
        }
        if ("true".equals(value.trim())) {
            return true;
        }
        throw new IllegalArgumentException("<" + e.getTagName() + "> " + name + " is not true or false: " + value);
    }

    // A value is the element's text; null is marked null="true"
    static void putValue(Element e, Object value) {
        if (value == null) {
            e.setAttribute(NULL_ATTR, "true");
        } else {
            // BeanManager turns the value into text, so a Timestamp is written in its toString
            // form and a Clob as its content.
            e.setTextContent((String) BeanManager.convertObject(value, String.class));
        }
    }

    static String readValue(Element e) {
        // The text is checked before the null marker, so a null-marked element that holds child
        // elements still fails.
        String text = text(e);
        // An element with neither text nor marker reads as an empty string, so empty and null stay
        // distinct.
        return "true".equals(attr(e, NULL_ATTR)) ? null : text;
    }

    static String text(Element e) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                throw unexpected((Element) n, e);
            }
        }
        // getTextContent joins the text and CDATA children and leaves out comments and processing
        // instructions.
        return e.getTextContent();
    }

    // The child elements; text other than blanks between them is an error
    static List<Element> children(Element e) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                list.add((Element) n);
            } else if ((n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
                    && !n.getNodeValue().trim().isEmpty()) {
                throw new IllegalArgumentException("Unexpected text in <" + e.getTagName() + ">: " + n.getNodeValue().trim());
            }
        }
        return list;
    }

    static void checkAttributes(Element e, String... allowed) {
        NamedNodeMap attributes = e.getAttributes();
        List<String> names = Arrays.asList(allowed);
        for (int i = 0; i < attributes.getLength(); i++) {
            String name = attributes.item(i).getNodeName();
            if (!names.contains(name)) {
                // An attribute with a namespace prefix is matched by its full prefixed name.
                throw new IllegalArgumentException("Unexpected attribute " + name + " in <" + e.getTagName() + ">");
            }
        }
    }

    /**
     * Returned rather than thrown, so callers write "throw unexpected(...)" and the compiler
     * treats the branch as ending.
     */
    static IllegalArgumentException unexpected(Element child, Element parent) {
        return new IllegalArgumentException("Unexpected <" + child.getTagName() + "> in <" + parent.getTagName() + ">");
    }
}
