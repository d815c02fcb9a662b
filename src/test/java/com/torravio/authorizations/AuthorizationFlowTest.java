/*
 * Tests a rule maintenance request on transaction 00-2006 that authorization rules send to one or
 * more authorizers, and the answers sent on transaction 00-2009. setUp seeds three users, the
 * branch and office, the transaction and rules 333, 332, 661 and 10. Each test then saves its
 * assignments, runs the request and checks the response code, the flow rows keyed by message id
 * and sequence, whether rule 50 was written, and the mails. The tests expect rule 50 to be written
 * only once the flow is approved and run, so several of them assert savedRule is still null.
 */
package com.torravio.authorizations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torravio.TestBase;
import com.torravio.authorizations.helper.AuthorizationHelper;
import com.torravio.common.Helper;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.hb.persistence.flow.Tflowmessage;
import com.torravio.hb.persistence.flow.Tflowtransaction;
import com.torravio.hb.persistence.flow.TflowtransactionKey;
import com.torravio.hb.persistence.rule.Tauthorizationrules;
import com.torravio.hb.persistence.rule.TauthorizationrulesKey;

import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;

/**
 * A maintenance request that rules send to authorization, and its approval, denial
 * and execution.
 */
public class AuthorizationFlowTest extends TestBase {

    /**
     * Fires for any detail executed by "F", which every request from TestBase is, and sets the
     * subject and message fields. The message value names the table field TREGLASBPM.DESCRIPCION,
     * and the mailbox entry then reads ReglaREGLA NUEVA.
     */
    private static final String RULE_10 = "rule \"r10\" when $d : Detail(executedBy == \"F\") then\n"
            + "$d.findFieldByNameCreate(\"ASUNTOBPM\").setValue(\"SOLICITUD DE AUTORIZACION\");\n"
            + "$d.findFieldByNameCreate(\"MENSAJEBPM\").setValue(\"Regla|TREGLASBPM.DESCRIPCION\");\nend\n";

    @Before
    public void setUp() {
        place();
        user("USER1", 1, "ANA PEREZ", "user1@test.com", 1);
        user("AUT1", 2, "LUIS TORRES", "aut1@test.com", 2);
        user("AUT2", 3, "EVA RIOS", "aut2@test.com", 2);
        transaction("00-2006", "MANTENIMIENTO DE REGLAS", "0");
        // Rules 333 and 332 start with no rule text; pendingFlowForTheSameDocumentIsRefused
        // replaces them.
        rule(333, "CAMPOS DEL FLUJO", "");
        rule(332, "CAMPOS PARA VALIDAR INSTANCIA FLUJO", "");
        // Rule 661 sets the subject of the final notice, which approvalRunsTheStoredRequest
        // expects as AUTORIZACION TERMINADA.
        rule(661, "MENSAJE FINAL", "rule \"r661\" when $d : Detail() then\n"
                + "$d.findFieldByNameCreate(\"ASUNTOBPM\").setValue(\"AUTORIZACION TERMINADA\");\n"
                + "$d.findFieldByNameCreate(\"MENSAJEBPM\").setValue(\"Estado|_ESTADOAUTBPM_\");\nend\n");
        rule(10, "MANTENIMIENTO DE REGLAS BPM", RULE_10);
    }

    private static Detail maintenance(String user) {
        Detail detail = request("MAN", "00-2006", user);
        Table table = new Table("TREGLASBPM", "TREGLASBPM");
        Record record = new Record();
        // Values are strings, as a form sends them. Version "0" for rule 50 makes the maintenance
        // create that rule once it runs.
        record.findFieldByNameCreate("CREGLABPM").setValue("50");
        record.findFieldByNameCreate("VERSIONCONTROL").setValue("0");
        record.findFieldByNameCreate("CIDIOMA").setValue("ES");
        record.findFieldByNameCreate("DESCRIPCION").setValue("REGLA NUEVA");
        table.addRecord(record);
        detail.addTable(table);
        return detail;
    }

    private static Detail answer(String user, String messageId, int sequence, String status) {
        // Answers go to transaction 00-2009. NUMMSJBPM and SECUENCIABPM point at one flow row, and
        // STATUSBPM carries the decision.
        Detail detail = request("MAN", "00-2009", user);
        field(detail, "NUMMSJBPM", messageId);
        field(detail, "SECUENCIABPM", String.valueOf(sequence));
        field(detail, "STATUSBPM", status);
        return field(detail, "OBSBPM", "REVISADO");
    }

    private static Tflowtransaction flow(String messageId, long sequence) {
        // Null when no row has that key.
        return (Tflowtransaction) Helper.getBean(Tflowtransaction.class, new TflowtransactionKey(messageId, sequence, EXPIRY));
    }

    private static Tauthorizationrules savedRule() {
        return (Tauthorizationrules) Helper.getBean(Tauthorizationrules.class, new TauthorizationrulesKey("ES", 50, EXPIRY));
    }

    @Test
    public void requestGoesToAuthorization() throws Exception {
        save(assignment("00-2006", 10, 3, "MN", "AUT1", "0"));
        Detail request = maintenance("USER1");
        Detail response = run(request);
        // The user message is the assertion's failure text, so an unexpected code shows why.
        assertEquals(response.getResponse().getUserMessage(), "BPM035", code(response));
        assertTrue(response.getResponse().getUserMessage().contains("AUT1"));
        Tflowtransaction flow = flow(request.getMessageId(), 1);
        assertEquals("ACT", flow.getCestatusflujo());
        assertEquals("AUT1", flow.getCusuario_autorizador());
        // The request is kept under its message id so the approval can run it later.
        assertNotNull(Helper.getBean(Tflowmessage.class, request.getMessageId()));
        // Nothing of the maintenance is applied while the flow waits.
        assertNull(savedRule());
        MimeMessage mail = mailTo("aut1@test.com", 1);
        String body = (String) mail.getContent();
        // The single mail to AUT1 carries the description, the transaction name and the branch
        // name from place.
        assertTrue(body, body.contains("REGLA NUEVA") && body.contains("MANTENIMIENTO DE REGLAS") && body.contains("MATRIZ"));
    }

    @Test
    public void approvalRunsTheStoredRequest() throws Exception {
        save(assignment("00-2006", 10, 3, "FMN", "AUT1", "0"));
        Detail request = maintenance("USER1");
        run(request);
        // FMN notifies by mail and by the authorizer's mailbox, which the approval marks processed.
        String mailbox = "select textonotificacion, fproceso from TUSUARIONOTIFICACIONES where cusuario='AUT1'";
        Object[] entry = (Object[]) Helper.createSQLQuery(mailbox).uniqueResult();
        // The expected text joins "Regla" and the description with no bar between them.
        assertEquals("ReglaREGLA NUEVA", entry[0]);
        assertNull(entry[1]);
        // The requester answering their own flow is refused with AUT000, before AUT1's answer
        // succeeds.
        assertEquals("AUT000", code(run(answer("USER1", request.getMessageId(), 1, "AUT"))));
        Detail response = run(answer("AUT1", request.getMessageId(), 1, "AUT"));
        assertEquals(response.getResponse().getUserMessage(), "0", code(response));
        assertEquals("AUT", flow(request.getMessageId(), 1).getCestatusflujo());
        assertEquals("REGLA NUEVA", savedRule().getDescripcion());
        // Two mails have arrived by now: the request to AUT1 and the final notice to USER1.
        MimeMessage notice = mailTo("user1@test.com", 2);
        assertEquals("AUTORIZACION TERMINADA", notice.getSubject());
        // After the approval the mailbox entry has a processing date.
        assertNotNull(((Object[]) Helper.createSQLQuery(mailbox).uniqueResult())[1]);
    }

    @Test
    public void nextAuthorizersFollowTheirPredecessors() throws Exception {
        // Rule 10 names no predecessor at all, rule 11 waits for rule 10.
        save(assignment("00-2006", 10, 3, "MN", "AUT1", null), assignment("00-2006", 11, 3, "MN", "AUT2", "10"));
        // Rule 11 copies rule 10 under another rule name, so both fire on the request.
        rule(11, "SEGUNDA AUTORIZACION", RULE_10.replace("r10", "r11"));
        Detail request = maintenance("USER1");
        Detail response = run(request);
        assertTrue(response.getResponse().getUserMessage().contains("AUT1"));
        assertEquals("ACT", flow(request.getMessageId(), 1).getCestatusflujo());
        // Sequence 2 waits in ING while its predecessor, rule 10's sequence 1, is still open.
        assertEquals("ING", flow(request.getMessageId(), 2).getCestatusflujo());
        response = run(answer("AUT1", request.getMessageId(), 1, "AUT"));
        // Approving sequence 1 hands the flow on with BPM-005 naming AUT2, sequence 2 becomes ACT,
        // and the maintenance still is not run.
        assertEquals("BPM-005", code(response));
        assertTrue(response.getResponse().getUserMessage().contains("AUT2"));
        assertEquals("ACT", flow(request.getMessageId(), 2).getCestatusflujo());
        assertNull(savedRule());
    }

    @Test
    public void denialEndsTheFlow() throws Exception {
        save(assignment("00-2006", 10, 3, "MN", "AUT1", "0"), assignment("00-2006", 11, 3, "MN", "AUT2", "10"));
        rule(11, "SEGUNDA AUTORIZACION", RULE_10.replace("r10", "r11"));
        Detail request = maintenance("USER1");
        run(request);
        // A denial on sequence 1 still answers "0". It leaves sequence 1 in NEG and no current row
        // for sequence 2, and the requester's notice contains NEGADO.
        Detail response = run(answer("AUT1", request.getMessageId(), 1, "NEG"));
        assertEquals(response.getResponse().getUserMessage(), "0", code(response));
        assertEquals("NEG", flow(request.getMessageId(), 1).getCestatusflujo());
        assertNull(flow(request.getMessageId(), 2));
        MimeMessage notice = mailTo("user1@test.com", 2);
        assertTrue(((String) notice.getContent()).contains("NEGADO"));
    }

    @Test
    public void approvedTransactionWaitsForItsRequester() throws Exception {
        // Merges over the transaction saved in setUp, now with "1".
        transaction("00-2006", "MANTENIMIENTO DE REGLAS", "1");
        save(assignment("00-2006", 10, 3, "MN", "AUT1", "0"));
        Detail request = maintenance("USER1");
        run(request);
        assertEquals("0", code(run(answer("AUT1", request.getMessageId(), 1, "AUT"))));
        // After approval the flow waits in PAU with the rule unsaved, until the requester answers
        // EJE.
        assertEquals("PAU", flow(request.getMessageId(), 1).getCestatusflujo());
        assertNull(savedRule());
        Detail response = run(answer("USER1", request.getMessageId(), 1, "EJE"));
        assertEquals(response.getResponse().getUserMessage(), "0", code(response));
        assertEquals("AUT", flow(request.getMessageId(), 1).getCestatusflujo());
        assertEquals("REGLA NUEVA", savedRule().getDescripcion());
    }

    @Test
    public void rulesDecideTheRequest() throws Exception {
        // No rule fires: the transaction's own commands run as usual.
        rule(10, "MANTENIMIENTO DE REGLAS BPM", RULE_10.replace("executedBy == \"F\"", "user == \"NADIE\""));
        save(assignment("00-2006", 10, 3, "MN", "AUT1", "0"));
        assertEquals("0", code(run(maintenance("USER1"))));
        assertEquals("REGLA NUEVA", savedRule().getDescripcion());
        // The rule denies by its event text; assignments are read again once the cache is cleaned.
        AuthorizationHelper.getInstance().clean("listAssignmentRules");
        // Rule 12 sets EVENTOBPM to NEGAR on any detail. The request is then refused with BPM036,
        // and the message names rule 12's description.
        rule(12, "MONTO NO PERMITIDO", "rule \"r12\" when $d : Detail() then $d.findFieldByNameCreate(\"EVENTOBPM\").setValue(\"NEGAR\"); end\n");
        save(assignment("00-2006", 12, 3, "MN", "AUT1", "0"));
        Detail response = run(maintenance("USER1"));
        assertEquals("BPM036", code(response));
        assertTrue(response.getResponse().getUserMessage().contains("MONTO NO PERMITIDO"));
    }

    @Test
    public void authorizerMayNotBeTheRequester() throws Exception {
        // The assignment names the requester as authorizer, which is refused with RDL-008.
        save(assignment("00-2006", 10, 3, "MN", "USER1", "0"));
        assertEquals("RDL-008", code(run(maintenance("USER1"))));
    }

    @Test
    public void pendingFlowForTheSameDocumentIsRefused() throws Exception {
        // Rule 333 maps NUMERODOCUMENTO to the detail field DOCUMENTO, so flow row 1 holds DOC-1.
        // Rule 332 puts X under the same key.
        rule(333, "CAMPOS DEL FLUJO", "rule \"r333\" when Map() then results.put(\"NUMERODOCUMENTO\", \"DOCUMENTO\"); end\n");
        rule(332, "CAMPOS PARA VALIDAR INSTANCIA FLUJO", "rule \"r332\" when Map() then results.put(\"NUMERODOCUMENTO\", \"X\"); end\n");
        save(assignment("00-2006", 10, 3, "MN", "AUT1", "0"));
        Detail request = field(maintenance("USER1"), "DOCUMENTO", "DOC-1");
        assertEquals("BPM035", code(run(request)));
        assertEquals("DOC-1", flow(request.getMessageId(), 1).getNumerodocumento());
        Detail response = run(field(maintenance("USER1"), "DOCUMENTO", "DOC-1"));
        // A second request for DOC-1 while the first flow is pending is refused with BPM001. DOC-2
        // still opens its own flow.
        assertEquals("BPM001", code(response));
        assertEquals("BPM035", code(run(field(maintenance("USER1"), "DOCUMENTO", "DOC-2"))));
    }
}
