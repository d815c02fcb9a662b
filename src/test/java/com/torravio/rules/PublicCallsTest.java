/*
 * Calls helpers directly instead of through requests: the process reference set in ReferencesById,
 * the single pending-instance check in ValidateFlowInstance, and AuthorizationHelper's flow,
 * assignment, link-text, parameter and cached-rule queries. Rows are saved through TestBase
 * helpers beforehand, and bpm001 turns the instance check into null or the BPM001 message, so
 * tests can compare results as values.
 */
package com.torravio.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torravio.TestBase;
import com.torravio.authorizations.common.ReferencesById;
import com.torravio.authorizations.helper.AuthorizationHelper;
import com.torravio.authorizations.validate.ValidateFlowInstance;
import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.dto.management.Detail;
import com.torravio.hb.persistence.flow.Tflowtransaction;
import com.torravio.hb.persistence.flow.TflowtransactionKey;
import com.torravio.hb.persistence.register.Ttransactionauthorization;
import com.torravio.hb.persistence.register.TtransactionauthorizationKey;
import com.torravio.hb.persistence.rule.Tauthorizationrulestransaction;

import java.sql.Timestamp;
import java.util.List;

import org.junit.Test;

/**
 * The calls that other modules make.
 */
public class PublicCallsTest extends TestBase {

    /**
     * Every flow gets rule 10 and transaction 00-2006, so only message, sequence, end timestamp,
     * status and authorizer vary.
     */
    private static Tflowtransaction flow(String message, long sequence, Timestamp fhasta, String status, String authorizer) {
        Tflowtransaction flow = new Tflowtransaction();
        flow.setPk(new TflowtransactionKey(message, sequence, fhasta));
        flow.setCestatusflujo(status);
        flow.setCusuario_autorizador(authorizer);
        flow.setCreglaautorizacion(10);
        flow.setCsubsistema("00");
        flow.setCtransaccion("2006");
        return flow;
    }

    /**
     * Returns null when the check passes and the message when it throws BPM001; any other code
     * fails the assertion.
     */
    private static String bpm001(Tflowtransaction flow) {
        try {
            ValidateFlowInstance.getInstance().verifySingletonInstance(flow, "ES");
            return null;
        } catch (TorravioException e) {
            assertEquals("BPM001", e.getCode());
            return e.getMessage();
        }
    }

    @Test
    public void referencesAllowOneProcessEach() {
        // ReferencesById keeps its references between calls, as the repeated CTA-1 check shows, so
        // the set is cleared first and again at the end to keep it from leaking into other tests.
        ReferencesById.cleanReference();
        // A reference is accepted once; the same id is refused until removeReference frees it, and
        // a different id is unaffected.
        assertTrue(ReferencesById.isValidProcess("CTA-1"));
        assertFalse(ReferencesById.isValidProcess("CTA-1"));
        assertTrue(ReferencesById.isValidProcess("CTA-2"));
        ReferencesById.removeReference("CTA-1");
        assertTrue(ReferencesById.isValidProcess("CTA-1"));
        ReferencesById.cleanReference();
    }

    @Test
    public void pendingEntryBlocksSameDocumentOrPerson() throws Exception {
        user("USER1", 1, "ANA PEREZ", "user1@test.com", 1);
        rule(10, "MONTO MAYOR", "");
        // The saved authorization row, with status ING on 00-2006, document D1 and person 1, is
        // what the flow checks below are compared against.
        Ttransactionauthorization pending = new Ttransactionauthorization();
        pending.setPk(new TtransactionauthorizationKey("M0", 10, EXPIRY));
        pending.setCsubsistema("00");
        pending.setCtransaccion("2006");
        pending.setCestatusautorizacion("ING");
        pending.setNumerodocumento("D1");
        pending.setCpersona(1);
        save(pending);
        Tflowtransaction flow = flow("M1", 1, EXPIRY, "ING", "AUT1");
        flow.setNumerodocumento("D1");
        // The message names the document, the transaction, the rule number and the rule
        // description saved above.
        assertEquals("YA EXISTE UNA SOLICITUD DE AUTORIZACIÓN PARA EL DOCUMENTO D1 TRAN. 00-2006 REGLA 10-MONTO MAYOR, PENDIENTE AUTORIZACIÓN",
                bpm001(flow));
        flow.setNumerodocumento("D2");
        // A different document with no person set passes.
        assertEquals(null, bpm001(flow));
        flow.setCpersona(1);
        flow.setCsolicitud(5L);
        // Setting person 1 with a request number makes the check fail again on the person, even
        // though the document now differs.
        assertTrue(bpm001(flow).contains("CODPERSONA 1 DOCUMENTO ID1"));
    }

    @Test
    public void flowAndAssignmentQueries() throws Exception {
        // The assignment for rule 11 is switched off with activado "0" before saving, next to an
        // active one for rule 10.
        Tauthorizationrulestransaction inactive = assignment("00-2006", 11, 1, "MN", "AUT1", "0");
        inactive.setActivado("0");
        save(assignment("00-2006", 10, 3, "MN", "AUT1", "0"), inactive);
        // M1's sequence 3 ends at Timestamp(0), long before EXPIRY; it and M2 are left out of M1's
        // flow list.
        save(flow("M1", 2, EXPIRY, "ACT", "AUT2"), flow("M1", 1, EXPIRY, "AUT", "AUT1"),
                flow("M1", 3, new Timestamp(0), "ACT", "AUT3"), flow("M2", 1, EXPIRY, "ACT", "AUT4"));
        AuthorizationHelper helper = AuthorizationHelper.getInstance();
        assertTrue(helper.existAuthorizations("00", "2006", "01"));
        assertFalse(helper.existNotification("00", "2006", "01"));
        assertFalse(helper.existAuthorizations("00", "2007", "01"));
        // The two remaining flows come back ordered by sequence, 1 then 2, though saved as 2 then
        // 1, and only the ACT flow's authorizer counts as active.
        List<Tflowtransaction> flows = helper.obtainWorkFlowAuthorizationList("M1");
        assertEquals(2, flows.size());
        assertEquals("AUT1", flows.get(0).getCusuario_autorizador());
        assertEquals("AUT2", flows.get(1).getCusuario_autorizador());
        assertEquals(List.of("AUT2"), helper.obtainWorkFlowActiveUserList("M1"));
    }

    @Test
    public void linkValuesAndParameters() throws Exception {
        Detail detail = field(request("MAN", "00-2006", "USER1"), "CCUENTA", "123");
        field(field(field(detail, "APPLYRULE", "10"), "USUARIOBPM", "AUT1"), "SECUENCIABPM", "1");
        // Both strings share head and tail; the Auth variant inserts the rule from APPLYRULE, the
        // authorizer from USUARIOBPM, the sequence, the message id and an empty observation before
        // the tail.
        String head = "{subsistema:'01', transaccion:'2006', campos:{cuenta:'123',ejecutadopor:'F'";
        String tail = "}, nameMap: {'USUARIOAUTHBPM':'USUARIOAUTHBPM'}}";
        AuthorizationHelper helper = AuthorizationHelper.getInstance();
        assertEquals(head + tail, helper.obtainWithOutFormatValue(detail, "01", "2006", "cuenta|CCUENTA"));
        assertEquals(head + ",NUMEROREGLABPM:'10',USUARIOAUTHBPM:'AUT1',SECUENCIABPM:'1',NUMMSJBPM:'" + detail.getMessageId()
                + "',OBSBPM:''" + tail, helper.obtainWithOutFormatValueAuth(detail, "01", "2006", "cuenta|CCUENTA"));
        Helper.beginTransaction();
        // The row is stored with 1 in its second column, which the second argument of
        // obtainParameterNumber is matched against; asking with 2 finds nothing and raises GEN666.
        Helper.createSQLQuery("insert into TCOMPANIAPARAMETROSSISTEMA values ('DIAS_TIMEOUT', 1, :f, 5)").setTimestamp("f", EXPIRY)
                .executeUpdate();
        Helper.commitTransaction();
        assertEquals(Integer.valueOf(5), helper.obtainParameterNumber("DIAS_TIMEOUT", 1));
        try {
            helper.obtainParameterNumber("DIAS_TIMEOUT", 2);
            fail();
        } catch (TorravioException e) {
            assertEquals("GEN666", e.getCode());
            assertEquals("NO SE ENCUENTRA PARAMETRIZADO DIAS_TIMEOUT EN LA BASE DE DATOS", e.getMessage());
        }
    }

    @Test
    public void cleaningDropsCachedRules() throws Exception {
        AuthorizationHelper helper = AuthorizationHelper.getInstance();
        // The first call caches an empty list, so the assignment saved next stays invisible until
        // its key is dropped.
        assertEquals(0, helper.getRulesTransaccion("00", "2006", "01", "0").size());
        save(assignment("00-2006", 10, 3, "MN", "AUT1", "0"));
        assertEquals(0, helper.getRulesTransaccion("00", "2006", "01", "0").size());
        // The key joins the fourth argument, the subsystem, the transaction and the version with
        // ^, so "0^00^2006^01" matches the call with "00", "2006", "01", "0".
        helper.cleanKey("listAssignmentRules", "0^00^2006^01");
        assertEquals(1, helper.getRulesTransaccion("00", "2006", "01", "0").size());
        save(assignment("00-2006", 11, 3, "MN", "AUT2", "0"));
        // clean(null) drops this cached list as well, so the second assignment shows up together
        // with the first.
        helper.clean(null);
        assertEquals(2, helper.getRulesTransaccion("00", "2006", "01", "0").size());
    }
}
