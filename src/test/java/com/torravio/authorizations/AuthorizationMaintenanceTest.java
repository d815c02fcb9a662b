/*
 * Tests the maintenance transactions around authorization. 00-2004 acts on flow rows by
 * subrogating them or taking them down, 00-2005 sets authorization statuses, 00-2006 keeps rule
 * descriptions by version, and 00-2007 reassigns authorizations whose timeout passed. setUp seeds
 * four users, the place, transaction 00-2006, and rules 10 and 11, which send any request executed
 * by "F" to authorization. Tests alter or age flow rows through native SQL, and read past rows
 * through history, which finds rows whose fhasta lies before the default expiry.
 */
package com.torravio.authorizations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torravio.TestBase;
import com.torravio.common.Helper;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.hb.persistence.flow.Tflowtransaction;
import com.torravio.hb.persistence.flow.TflowtransactionKey;
import com.torravio.hb.persistence.register.Ttransactionauthorization;
import com.torravio.hb.persistence.register.TtransactionauthorizationKey;
import com.torravio.hb.persistence.rule.Tauthorizationrules;
import com.torravio.hb.persistence.rule.TauthorizationrulesKey;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;

/**
 * Maintenance of authorization flows, statuses and BPM rules, and timeouts.
 */
public class AuthorizationMaintenanceTest extends TestBase {

    @Before
    public void setUp() {
        place();
        user("USER1", 1, "ANA PEREZ", "user1@test.com", 1);
        user("AUT1", 2, "LUIS TORRES", "aut1@test.com", 2);
        user("AUT2", 3, "EVA RIOS", "aut2@test.com", 2);
        user("AUT3", 4, "JUAN SOTO", "aut3@test.com", 2);
        transaction("00-2006", "MANTENIMIENTO DE REGLAS", "0");
        rule(333, "CAMPOS DEL FLUJO", "");
        rule(332, "CAMPOS PARA VALIDAR INSTANCIA FLUJO", "");
        // Rules 10 and 11 differ only by rule name, so assigning either one sends a request to
        // authorization.
        for (int number = 10; number <= 11; number++) {
            rule(number, "REGLA " + number, "rule \"r" + number + "\" when $d : Detail(executedBy == \"F\") then\n"
                    + "$d.findFieldByNameCreate(\"MENSAJEBPM\").setValue(\"Regla|TREGLASBPM.DESCRIPCION\");\nend\n");
        }
    }

    private static Table table(Detail detail, String name, String alias, String... fields) {
        Table table = new Table(name, alias);
        Record record = new Record();
        // fields alternate name and value, so its length must be even; the table gets one record.
        for (int i = 0; i < fields.length; i += 2) {
            record.findFieldByNameCreate(fields[i]).setValue(fields[i + 1]);
        }
        table.addRecord(record);
        detail.addTable(table);
        return table;
    }

    /**
     * A rule maintenance that rule 10 (and 11 when assigned) sends to authorization.
     */
    private static String authorize(String... fields) throws Exception {
        Detail detail = request("MAN", "00-2006", "USER1");
        table(detail, "TREGLASBPM", "TREGLASBPM", "CREGLABPM", "50", "VERSIONCONTROL", "0", "CIDIOMA", "ES",
                "DESCRIPCION", "REGLA NUEVA");
        // Extra pairs become head fields of the detail, such as TIMEOUTBPM or REGLASUBROGADOBPM.
        for (int i = 0; i < fields.length; i += 2) {
            field(detail, fields[i], fields[i + 1]);
        }
        Detail response = run(detail);
        // Every call must open a flow. The id returned is the message id the flow rows are keyed
        // by.
        assertEquals(response.getResponse().getUserMessage(), "BPM035", code(response));
        return detail.getMessageId();
    }

    private static Detail flowEvent(String message, String event, String subrogate) throws Exception {
        Detail detail = request("MAN", "00-2004", "USER1");
        // The call acts on sequence 1. EVENTOFLUJO carries SUBROGAR or DARDEBAJA, and
        // CUSUARIO_SUBROGADO carries the new authorizer, which is null for a take-down.
        table(detail, "TFLUJOTRANSACCIONES", "tauth", "NUMEROMENSAJE", message, "SECUENCIAFLUJO", "1",
                "EVENTOFLUJO", event, "CUSUARIO_SUBROGADO", subrogate);
        return run(detail);
    }

    private static Tflowtransaction flow(String message, long sequence) {
        return (Tflowtransaction) Helper.getBean(Tflowtransaction.class, new TflowtransactionKey(message, sequence, EXPIRY));
    }

    private static List<?> history(String entity, String where) {
        // The where text is appended as given and must use the alias t. Only rows ending before
        // the default expiry are returned.
        return Helper.getSession().createQuery("from " + entity + " t where t.pk.fhasta < :f and " + where)
                .setParameter("f", EXPIRY).list();
    }

    private static void sql(String sql, Object... parameters) {
        Helper.beginTransaction();
        org.hibernate.query.NativeQuery<?> query = Helper.getSession().createNativeQuery(sql);
        for (int i = 0; i < parameters.length; i++) {
            // Native positional parameters are numbered from 1, hence i + 1. The change is
            // committed and the session cleared so later reads see it.
            query.setParameter(i + 1, parameters[i]);
        }
        query.executeUpdate();
        Helper.commitTransaction();
        Helper.getSession().clear();
    }

    private static Set<String> recipients(int count) throws Exception {
        Set<String> recipients = new HashSet<String>();
        for (MimeMessage mail : mails(count)) {
            // A set, so two mails to one address count once; only each mail's first recipient is
            // taken.
            recipients.add(mail.getAllRecipients()[0].toString());
        }
        return recipients;
    }

    @Test
    public void subrogateAFlowToAKnownUser() throws Exception {
        save(assignment("00-2006", 10, 3, "MN", "AUT1", "0"));
        String message = authorize();
        // An unknown user is refused with BPM-02 and the authorizer stays AUT1.
        assertEquals("BPM-02", code(flowEvent(message, "SUBROGAR", "NADIE")));
        assertEquals("AUT1", flow(message, 1).getCusuario_autorizador());
        assertEquals("0", code(flowEvent(message, "SUBROGAR", "AUT2")));
        assertEquals("AUT2", flow(message, 1).getCusuario_autorizador());
        assertEquals("ACT", flow(message, 1).getCestatusflujo());
        Tflowtransaction old = (Tflowtransaction) history("Tflowtransaction", "t.cestatusflujo = 'SUB'").get(0);
        // The replaced row stays in history with status SUB, its old authorizer, and an
        // observation naming the new one. Both authorizers get a mail.
        assertEquals("AUT1 SUBROGADO A: AUT2", old.getCusuario_autorizador() + " " + old.getObservaciones());
        assertEquals(Set.of("aut1@test.com", "aut2@test.com"), recipients(2));
    }

    @Test
    public void takeDownAFlowAndRefuseToSubrogateADecidedOne() throws Exception {
        save(assignment("00-2006", 10, 3, "MN", "AUT1", "0"), assignment("00-2006", 11, 3, "MN", "AUT2", "0"));
        String message = authorize();
        Detail response = flowEvent(message, "DARDEBAJA", null);
        assertEquals("0", code(response));
        assertEquals("DOWN", flow(message, 1).getCestatusflujo());
        // The flow row records the message id of the take-down request.
        assertEquals(response.getMessageId(), flow(message, 1).getNumeromensaje_proceso());
        assertNull(flow(message, 2));
        // Sequence 2 has no current row left and exactly one history row.
        assertEquals(1, history("Tflowtransaction", "t.pk.secuenciaflujo = 2").size());
        // Forcing status AUT by SQL makes the flow decided. A later subrogation to AUT3 is then
        // refused with AUTH001 and leaves AUT1.
        sql("update TFLUJOTRANSACCIONES set cestatusflujo = 'AUT' where numeromensaje = ?", message);
        assertEquals("AUTH001", code(flowEvent(message, "SUBROGAR", "AUT3")));
        assertEquals("AUT1", flow(message, 1).getCusuario_autorizador());
    }

    private static Ttransactionauthorization authorization(int rule) {
        Ttransactionauthorization authorization = new Ttransactionauthorization();
        // Both authorizations belong to message M1 and start as ING.
        authorization.setPk(new TtransactionauthorizationKey("M1", rule, EXPIRY));
        authorization.setCestatusautorizacion("ING");
        return authorization;
    }

    @Test
    public void setAuthorizationStatuses() throws Exception {
        save(authorization(10), authorization(11));
        Detail detail = request("MAN", "00-2005", "AUT1");
        // Only the rule 11 row is named, so the key is reused after the check to confirm rule 10
        // stayed ING.
        table(detail, "TAUTORIZACIONESTRANSACCION", "ta", "NUMEROMENSAJE", "M1", "CREGLAAUTORIZACION", "11",
                "CESTATUSAUTORIZACION", "AUT");
        assertEquals("0", code(run(detail)));
        TtransactionauthorizationKey key = new TtransactionauthorizationKey("M1", 11, EXPIRY);
        assertEquals("AUT", ((Ttransactionauthorization) Helper.getBean(Ttransactionauthorization.class, key)).getCestatusautorizacion());
        key.setCreglaautorizacion(10);
        assertEquals("ING", ((Ttransactionauthorization) Helper.getBean(Ttransactionauthorization.class, key)).getCestatusautorizacion());
    }

    private static Detail rules(String... records) throws Exception {
        Detail detail = request("MAN", "00-2006", "USER1");
        Table table = new Table("TREGLASBPM", "TREGLASBPM");
        // records come in triples of rule number, version and description.
        for (int i = 0; i < records.length; i += 3) {
            Record record = new Record();
            record.findFieldByNameCreate("CREGLABPM").setValue(records[i]);
            record.findFieldByNameCreate("VERSIONCONTROL").setValue(records[i + 1]);
            record.findFieldByNameCreate("CIDIOMA").setValue("ES");
            record.findFieldByNameCreate("DESCRIPCION").setValue(records[i + 2]);
            table.addRecord(record);
        }
        detail.addTable(table);
        return run(detail);
    }

    private static String description(int rule) {
        Tauthorizationrules row = (Tauthorizationrules) Helper.getBean(Tauthorizationrules.class,
                new TauthorizationrulesKey("ES", rule, EXPIRY));
        // Null when no current row exists, as after the rule is expired.
        return row == null ? null : row.getDescripcion();
    }

    @Test
    public void keepBpmRuleDescriptions() throws Exception {
        assertEquals("0", code(rules("50", "0", "REGLA NUEVA")));
        assertEquals("REGLA NUEVA", description(50));
    }

    @Test
    public void versionMinusOneExpiresAndOtherVersionsCreateOrUpdate() throws Exception {
        rule(60, "REGLA VIEJA", "");
        rule(61, "REGLA 61", "");
        // Version -1 expires rule 60 into history only. Version 3 updates rule 61, and version 1
        // creates rule 62, which had no row.
        assertEquals("0", code(rules("60", "-1", "REGLA VIEJA", "61", "3", "REGLA CAMBIADA", "62", "1", "REGLA 62")));
        assertNull(description(60));
        assertEquals(1, history("Tauthorizationrules", "t.pk.creglaautorizacion = 60").size());
        assertEquals("REGLA CAMBIADA", description(61));
        assertEquals("REGLA 62", description(62));
    }

    private static void age(String message, int minutes) {
        // Moves freal back by the given minutes; age(message, 2) puts it 120000 ms in the past.
        // The 60000L keeps the product in long.
        sql("update TFLUJOTRANSACCIONES set freal = ? where numeromensaje = ?",
                new Timestamp(System.currentTimeMillis() - minutes * 60000L), message);
    }

    private static Detail timeout() throws Exception {
        // A bare request on 00-2007; the tests then check which flows changed.
        return run(request("MAN", "00-2007", "USER1"));
    }

    private static void subrogateRule(int number, String authorizer, String subrogate) {
        // The generated rule sets _USER_NOTIFY to the subrogate when the detail's user is the
        // authorizer. For example, subrogateRule(20, "AUT1", "AUT2") passes AUT1's flows to AUT2.
        rule(number, "SUBROGADO", "rule \"s" + number + "\" when $d : Detail(user == \"" + authorizer + "\") then\n"
                + "$d.findFieldByNameCreate(\"_USER_NOTIFY\").setValue(\"" + subrogate + "\");\nend\n");
    }

    @Test
    public void reassignTimedOutAuthorizations() throws Exception {
        save(assignment("00-2006", 10, 3, "MN", "AUT1", "0"));
        subrogateRule(20, "AUT1", "AUT2");
        // A one-minute timeout with subrogation rule 20; aged two minutes, the flow is due, moves
        // to AUT2, and mails both authorizers.
        String message = authorize("TIMEOUTBPM", "1 minutes", "REGLASUBROGADOBPM", "20");
        age(message, 2);
        assertEquals("0", code(timeout()));
        assertEquals("AUT2", flow(message, 1).getCusuario_autorizador());
        assertEquals(Set.of("aut1@test.com", "aut2@test.com"), recipients(2));
    }

    @Test
    public void timeoutTextCompanySubrogateAndUnknownUser() throws Exception {
        save(assignment("00-2006", 10, 3, "MN", "AUT1", "0"));
        subrogateRule(21, "AUT1", "AUT3");
        subrogateRule(22, "AUT1", "NADIE");
        sql("insert into TCOMPANIAPARAMETROSSISTEMA (CPARAMETROSISTEMA, CPERSONA_COMPANIA, FHASTA, VALORNUMERICO) "
                + "values (?, ?, ?, ?)", "DEFAULT_SUBROGADO", 1, EXPIRY, 21);
        String notDue = authorize("TIMEOUTBPM", "30 minutes", "REGLASUBROGADOBPM", "21");
        String byCompany = authorize("TIMEOUTBPM", "1 minutos");
        String unknown = authorize("TIMEOUTBPM", "1 minutes", "REGLASUBROGADOBPM", "22");
        // notDue allows 30 minutes and is aged 29, so it stays with AUT1. byCompany names no rule
        // and writes "minutos", yet it moves to AUT3 through the company's rule 21. unknown's rule
        // 22 names NADIE, so it stays with AUT1.
        age(notDue, 29);
        age(byCompany, 2);
        age(unknown, 2);
        assertEquals("0", code(timeout()));
        assertEquals("AUT1", flow(notDue, 1).getCusuario_autorizador());
        assertEquals("AUT3", flow(byCompany, 1).getCusuario_autorizador());
        assertEquals("AUT1", flow(unknown, 1).getCusuario_autorizador());
    }
}
