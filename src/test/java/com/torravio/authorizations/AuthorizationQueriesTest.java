/*
 * Exercises the authorization-flow queries end to end: each test saves flow, assignment, step or
 * role rows, builds a request Detail whose table name selects the query, runs it, and checks the
 * records or fields that come back. Results take names and descriptions from the users and
 * transactions set up in setUp, so a transaction missing there, such as 2005, comes back with no
 * description. Builders such as flow, table and record keep row setup short, while pending, tasks,
 * link and autorized each wrap one query request.
 */
package com.torravio.authorizations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torravio.TestBase;
import com.torravio.dto.management.Criterion;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.hb.persistence.flow.Tflowmessage;
import com.torravio.hb.persistence.flow.Tflowtransaction;
import com.torravio.hb.persistence.flow.TflowtransactionKey;
import com.torravio.hb.persistence.register.Ttransactionauthorization;
import com.torravio.hb.persistence.register.TtransactionauthorizationKey;
import com.torravio.hb.persistence.safe.Trole;
import com.torravio.hb.persistence.safe.TroleKey;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/**
 * The queries over authorization flows.
 */
public class AuthorizationQueriesTest extends TestBase {

    /**
     * Runs before every test, so each one finds the same two users and the transactions 2006 and
     * 2004 with their descriptions.
     */
    @Before
    public void setUp() {
        user("USER1", 1, "ANA PEREZ", "user1@test.com", 1);
        user("AUT1", 2, "LUIS TORRES", "aut1@test.com", 2);
        transaction("00-2006", "MANTENIMIENTO DE REGLAS", "0");
        transaction("00-2004", "FLUJOS DE TRANSACCION", "0");
    }

    static Tflowtransaction flow(String message, long sequence, String status, int rule, String transaction,
            String user, String authorizer) {
        // One timestamp serves as both timestamps and the date, so all three agree within a single
        // flow row.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        Tflowtransaction flow = new Tflowtransaction(new TflowtransactionKey(message, sequence, EXPIRY), now, now,
                new Date(now.getTime()), status, rule);
        // The transaction code must have the form SS-TTTT: for "00-2006", substring(0, 2) gives
        // subsystem "00" and substring(3) skips the dash to give "2006"; a code shorter than three
        // characters throws.
        flow.setCsubsistema(transaction.substring(0, 2));
        flow.setCtransaccion(transaction.substring(3));
        flow.setVersiontransaccion("01");
        flow.setCpersona_compania(1);
        flow.setCusuario_movimiento(user);
        flow.setCusuario_autorizador(authorizer);
        return flow;
    }

    /**
     * Adding the table to the detail here means callers never need a separate addTable call; the
     * returned table is the one the request carries.
     */
    private static Table table(Detail detail, String name, String alias) {
        Table table = new Table(name, alias);
        detail.addTable(table);
        return table;
    }

    /**
     * Takes field names and values in alternating pairs, so record(t, "A", "1", "B", "2") sets A
     * to 1 and B to 2; an odd count makes fields[i + 1] run past the array and throw.
     */
    private static Record record(Table table, String... fields) {
        Record record = new Record();
        for (int i = 0; i < fields.length; i += 2) {
            record.findFieldByNameCreate(fields[i]).setValue(fields[i + 1]);
        }
        table.addRecord(record);
        return record;
    }

    /**
     * Throws a NullPointerException if the record has no field of that name, since getValue is
     * called on the lookup result directly.
     */
    private static Object value(Record record, String name) {
        return record.findFieldByName(name).getValue();
    }

    /**
     * Queries USER1's pending authorizations two records per page; a null transaction leaves that
     * criterion without a value, and the request-date criterion is today's date as text.
     */
    private static Detail pending(Integer page, String transaction) throws Exception {
        Detail detail = field(request("CON", "00-2001", "USER1"), "USERTRANSACTION", "USER1");
        Table table = table(detail, "TFLUJOTRANSACCIONES", "tf");
        table.setPageNumber(page);
        table.setRequestedRecords(2);
        table.addCriterion(new Criterion("CSUBSISTEMA", null));
        table.addCriterion(new Criterion("CTRANSACCION", transaction));
        table.addCriterion(new Criterion("FECHASOLICITUD", new Date(System.currentTimeMillis()).toString()));
        return run(detail);
    }

    /**
     * Collects message numbers as a set, so results from separate pages can be merged and compared
     * without regard to order.
     */
    private static Set<Object> messages(Table table) {
        Set<Object> messages = new HashSet<Object>();
        for (Record record : table.getRecords()) {
            messages.add(value(record, "NUMEROMENSAJE"));
        }
        return messages;
    }

    @Test
    public void pendingAuthorizationsOfAUser() throws Exception {
        // Only two of these four flows come back; the loop accepts M1 and requires any other
        // record to carry PAU.
        save(flow("M1", 1, "ACT", 10, "00-2006", "USER1", "AUT1"), flow("M2", 1, "PAU", 10, "00-2006", "USER1", "USER1"),
                flow("M3", 2, "ING", 11, "00-2006", "USER1", "AUT1"), flow("M4", 1, "ACT", 10, "00-2006", "AUT1", "USER1"));
        Detail response = pending(1, null);
        assertEquals("0", code(response));
        Table table = response.findTableByName("TFLUJOTRANSACCIONES");
        assertEquals(2, table.getRecords().size());
        for (Record record : table.getRecords()) {
            assertEquals("MANTENIMIENTO DE REGLAS", value(record, "DESCRIPCION"));
            // M1 was saved with status ACT, but its record must report ING and the authorizer's
            // full name rather than the user code.
            if ("M1".equals(value(record, "NUMEROMENSAJE"))) {
                assertEquals("ING", value(record, "ESTADOAUTORIZACION"));
                assertEquals("LUIS TORRES", value(record, "NOMBREAUTORIZACION"));
            } else {
                assertEquals("PAU", value(record, "ESTADOAUTORIZACION"));
            }
        }
    }

    @Test
    public void pendingAuthorizationsArePagedAndFiltered() throws Exception {
        save(flow("M1", 1, "ACT", 10, "00-2006", "USER1", "AUT1"), flow("M2", 1, "ACT", 10, "00-2006", "USER1", "AUT1"),
                flow("M3", 1, "ACT", 10, "00-2006", "USER1", "AUT1"), flow("M4", 1, "ACT", 10, "00-2004", "USER1", "AUT1"));
        // With three 2006 flows and two records per page, page 1 holds two and flags more pages
        // with "1", and page 2 holds the last one and flags "0"; M4 belongs to 2004 and is
        // filtered out.
        Table first = pending(1, "2006").findTableByName("TFLUJOTRANSACCIONES");
        Table second = pending(2, "2006").findTableByName("TFLUJOTRANSACCIONES");
        assertEquals(2, first.getRecords().size());
        assertEquals("1", first.getHasMorePages());
        assertEquals(1, second.getRecords().size());
        assertEquals("0", second.getHasMorePages());
        Set<Object> all = messages(first);
        all.addAll(messages(second));
        // Together with the counts 2 and 1, the three-element set shows that the pages neither
        // overlap nor drop a message.
        assertEquals(Set.of("M1", "M2", "M3"), all);
    }

    /**
     * Asks for task instances with only an aliased table and no criteria.
     */
    private static Detail tasks() throws Exception {
        Detail detail = request("CON", "00-2002", "USER1");
        table(detail, "TINSTANCIAFLUJO", "ti");
        return run(detail);
    }

    @Test
    public void transactionsWaitingWithEnteredFlows() throws Exception {
        // Two messages wait on 2006 and one on 2004, yet the result has two records, one per
        // transaction, as the two distinct descriptions confirm.
        save(assignment("00-2006", 11, 3, "MN", "AUT1", "10"), assignment("00-2004", 21, 3, "MN", "AUT1", "20"),
                flow("M1", 1, "AUT", 10, "00-2006", "USER1", "AUT1"), flow("M1", 2, "ING", 11, "00-2006", "USER1", "AUT1"),
                flow("M2", 1, "AUT", 10, "00-2006", "USER1", "AUT1"), flow("M2", 2, "ING", 11, "00-2006", "USER1", "AUT1"),
                flow("M3", 2, "ING", 21, "00-2004", "USER1", "AUT1"));
        Detail response = tasks();
        assertEquals("0", code(response));
        Table table = response.findTableByName("TINSTANCIAFLUJO");
        assertEquals(2, table.getRecords().size());
        Set<Object> descriptions = new HashSet<Object>();
        for (Record record : table.getRecords()) {
            descriptions.add(value(record, "CTRANSACCION") + " " + value(record, "DESCRIPCION"));
        }
        assertEquals(Set.of("2006 MANTENIMIENTO DE REGLAS", "2004 FLUJOS DE TRANSACCION"), descriptions);
    }

    @Test
    public void enteredFlowsWaitForAllTheirPredecessors() throws Exception {
        // The assignment for rule 12 lists 10 and 11; while rule 11 of M1 is still ACT, M1's
        // entered step at rule 12 is not listed.
        save(assignment("00-2006", 12, 3, "MN", "AUT1", "10,11"), flow("M1", 1, "AUT", 10, "00-2006", "USER1", "AUT1"),
                flow("M1", 2, "ACT", 11, "00-2006", "USER1", "AUT1"), flow("M1", 3, "ING", 12, "00-2006", "USER1", "AUT1"));
        assertTrue(tasks().findTableByName("TINSTANCIAFLUJO").getRecords().isEmpty());
        // M2 differs only in rule 11 being MSD, and that is enough for one task to appear.
        save(flow("M2", 1, "AUT", 10, "00-2006", "USER1", "AUT1"), flow("M2", 2, "MSD", 11, "00-2006", "USER1", "AUT1"),
                flow("M2", 3, "ING", 12, "00-2006", "USER1", "AUT1"));
        assertEquals(1, tasks().findTableByName("TINSTANCIAFLUJO").getRecords().size());
    }

    /**
     * Builds a link request as AUT1 for rule 10, sequence 1 of the given message; the extra
     * CPERSONA field carries the alias TUSUARIOS so the response returns the name of person 1 in
     * that field.
     */
    private static Detail link(String message) throws Exception {
        Detail detail = request("CON", "00-2003", "AUT1");
        Record record = record(table(detail, "TFLUJOTRANSACCIONES", "tf"), "CSUBSISTEMA", "00", "CTRANSACCION", "2006",
                "CREGLAAUTORIZACION", "10", "NUMEROMENSAJE", message, "CUSUARIO_AUTORIZADOR", "AUT1", "SECUENCIAFLUJO", "1");
        Field person = new Field("CPERSONA");
        person.setAlias("TUSUARIOS");
        person.setValue("1");
        record.addField(person);
        return run(detail);
    }

    @Test
    public void linksToActOnPendingFlows() throws Exception {
        // The stored maintenance request is saved as a flow message under its own message id,
        // which is the id the link request then names.
        Detail stored = field(request("MAN", "00-2006", "USER1"), "CCUENTA", "123");
        Tflowmessage message = new Tflowmessage(stored.getMessageId());
        message.setMensaje(clob(stored.toXml()));
        save(message);
        Detail response = link(stored.getMessageId());
        assertEquals("0", code(response));
        Record record = response.findTableByName("TFLUJOTRANSACCIONES").findRecordByNumber(0);
        assertEquals("ANA PEREZ", record.findFieldByAlias("TUSUARIOS", "CPERSONA").getValue());
        String link = (String) value(record, "PARAMETROS");
        // Before rule 334 exists, the link points at 00-2009.
        assertTrue(link, link.contains("subsistema:'00', transaccion:'2009'"));
        // Once rule 334 exists, its results replace the destination with 01-3001, and POSVALUES
        // "cuenta|CCUENTA" maps the label cuenta to the stored request's CCUENTA, giving
        // cuenta:'123' followed by the link request's rule, authorizer, sequence and message
        // values.
        rule(334, "TRANSACCION DESTINO", "rule \"r334\" when $m : Map() then\nresults.put(\"POSSUBSISTEMA\", \"01\");\n"
                + "results.put(\"POSTRANSACCION\", \"3001\");\nresults.put(\"POSVALUES\", \"cuenta|CCUENTA\");\nend\n");
        link = (String) value(link(stored.getMessageId()).findTableByName("TFLUJOTRANSACCIONES").findRecordByNumber(0), "PARAMETROS");
        assertTrue(link, link.contains("subsistema:'01', transaccion:'3001', campos:{cuenta:'123',ejecutadopor:'F',"
                + "NUMEROREGLABPM:'10',USUARIOAUTHBPM:'AUT1',SECUENCIABPM:'1',NUMMSJBPM:'" + stored.getMessageId() + "',OBSBPM:''}") && link.endsWith("..Ir</a>"));
    }

    @Test
    public void flowEventFieldsAreAddedAndRemoved() throws Exception {
        // A query on TFLUJOTRANSACCIONES adds EVENTOFLUJO and CUSUARIO_SUBROGADO to its record
        // under the table's alias, here tauth.
        Detail query = request("CON", "00-2004", "USER1");
        record(table(query, "TFLUJOTRANSACCIONES", "tauth"), "NUMEROMENSAJE", "M1");
        Record added = run(query).findTableByAlias("tauth").findRecordByNumber(0);
        assertEquals("tauth", added.findFieldByName("EVENTOFLUJO").getAlias());
        assertEquals("tauth", added.findFieldByName("CUSUARIO_SUBROGADO").getAlias());
        // A maintenance request that sends those fields gets them removed from its record, while
        // NUMEROMENSAJE stays.
        Detail maintenance = request("MAN", "00-2004", "USER1");
        record(table(maintenance, "TFLUJOTRANSACCIONES", "tauth"), "NUMEROMENSAJE", "M1", "EVENTOFLUJO", "",
                "CUSUARIO_SUBROGADO", "");
        Detail response = run(maintenance);
        assertEquals("0", code(response));
        Record removed = response.findTableByAlias("tauth").findRecordByNumber(0);
        assertNull(removed.findFieldByName("EVENTOFLUJO"));
        assertNull(removed.findFieldByName("CUSUARIO_SUBROGADO"));
        assertEquals("M1", value(removed, "NUMEROMENSAJE"));
    }

    /**
     * Lists transactions with authorizer assignments, two per page.
     */
    private static Detail autorized(int page) throws Exception {
        Detail detail = request("CON", "00-2010", "USER1");
        Table table = table(detail, "TAUTORIZADORASIGNACIONID", "ta");
        table.setPageNumber(page);
        table.setRequestedRecords(2);
        return run(detail);
    }

    @Test
    public void transactionsWithAssignmentsByPage() throws Exception {
        // Four assignments cover three transactions, since 2006 has two rules, and the pages hold
        // three records in all, so each transaction appears once.
        save(assignment("00-2006", 10, 3, "MN", "AUT1", "0"), assignment("00-2006", 11, 3, "MN", "AUT1", "10"),
                assignment("00-2004", 10, 3, "MN", "AUT1", "0"), assignment("00-2005", 10, 3, "MN", "AUT1", "0"));
        Table first = autorized(1).findTableByName("TAUTORIZADORASIGNACIONID");
        Table second = autorized(2).findTableByName("TAUTORIZADORASIGNACIONID");
        assertEquals("1", first.getHasMorePages());
        assertEquals("0", second.getHasMorePages());
        Set<Object> all = new HashSet<Object>();
        for (Record record : first.getRecords()) {
            all.add(value(record, "CTRANSACCION") + " " + value(record, "DESCRIPCION"));
        }
        for (Record record : second.getRecords()) {
            all.add(value(record, "CTRANSACCION") + " " + value(record, "DESCRIPCION"));
        }
        assertEquals(3, first.getRecords().size() + second.getRecords().size());
        // 2005 has no transaction row from setUp, so its DESCRIPCION is null and string
        // concatenation turns it into "2005 null".
        assertEquals(Set.of("2006 MANTENIMIENTO DE REGLAS", "2004 FLUJOS DE TRANSACCION", "2005 null"), all);
    }

    /**
     * All steps share message M1 and differ by rule number; a non-null result code also sets the
     * result text to AUTORIZADO, and a null one leaves both null.
     */
    private static Ttransactionauthorization step(int rule, long minutes, String user, String authorizer, String result) {
        Ttransactionauthorization step = new Ttransactionauthorization();
        step.setPk(new TtransactionauthorizationKey("M1", rule, EXPIRY));
        // The offset is multiplied by 1000 and so is added as seconds: 90 gives 09:01:30, 120
        // gives 09:02:00 and 23 * 60 gives 09:23:00, matching the times asserted below.
        step.setFdesde(new Timestamp(Timestamp.valueOf("2024-05-02 09:00:00").getTime() + minutes * 1000));
        step.setCsubsistema("00");
        step.setCtransaccion("2006");
        step.setVersiontransaccion("01");
        step.setCusuario_movimiento(user);
        step.setCusuario_autoriza(authorizer);
        step.setCresultado(result);
        step.setResultado(result == null ? null : "AUTORIZADO");
        return step;
    }

    private static Trole role(int code, String description) {
        Trole role = new Trole();
        // Roles are keyed by ES, the code and EXPIRY; the descriptions set here are the OPERADOR
        // and JEFE values the timeline reports.
        role.setPk(new TroleKey("ES", code, EXPIRY));
        role.setDescripcion(description);
        return role;
    }

    @Test
    public void timelineOfAnAuthorizationMessage() throws Exception {
        // Step 1 supplies the start fields, and rules 10 and 11 become nodes 0 and 1 even though
        // step 99 is saved before rule 11; step 99, the only one with a result, supplies the end
        // fields.
        save(role(1, "OPERADOR"), role(2, "JEFE"), step(1, 0, "USER1", null, null), step(10, 90, "AUT1", "AUT1", null),
                step(99, 23 * 60, "AUT1", null, "AUT"), step(11, 120, "AUT1", null, null));
        Detail response = run(field(request("CON", "00-2011", "USER1"), "MSG", "M1"));
        assertEquals("0", code(response));
        assertEquals("00-2006-01 MANTENIMIENTO DE REGLAS", response.findFieldByName("TITLE").getValue());
        assertEquals("OPERADOR", response.findFieldByName("ROL").getValue());
        assertEquals("09:00", response.findFieldByName("ITIME").getValue());
        // A step with neither an authorizing nor a rejecting user is a node without user and role.
        Record empty = response.findTableByName("NODOS").findRecordByNumber(1);
        assertEquals("null null 09:02", value(empty, "USER") + " " + value(empty, "ROL") + " " + value(empty, "TIME"));
        Record node = response.findTableByName("NODOS").findRecordByNumber(0);
        assertEquals("AUT1 JEFE 0 2 09:01", value(node, "USER") + " " + value(node, "ROL") + " " + value(node, "STATUS")
                + " " + value(node, "POS") + " " + value(node, "TIME"));
        assertEquals("AUTORIZADO AUT1 JEFE 09:23", response.findFieldByName("ERES").getValue() + " "
                + response.findFieldByName("EUSER").getValue() + " " + response.findFieldByName("EROL").getValue() + " "
                + response.findFieldByName("ETIME").getValue());
        assertEquals("5 m", response.findFieldByName("CUAD").getValue() + " " + response.findFieldByName("UNIT").getValue());
    }
}
