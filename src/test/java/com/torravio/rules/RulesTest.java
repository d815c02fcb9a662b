/*
 * The tests set up users, rules and flow rows with helpers inherited from TestBase, then call
 * RuleHelper and FunctionHelper directly or through run. They check returned results, error codes
 * and values written back into the Detail.
 */
package com.torravio.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torravio.TestBase;
import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.dto.management.Detail;
import com.torravio.hb.persistence.flow.Tflowtransaction;
import com.torravio.hb.persistence.flow.TflowtransactionKey;
import com.torravio.hb.persistence.safe.Tusercompany;
import com.torravio.hb.persistence.safe.TusercompanyKey;
import com.torravio.rules.helper.FunctionHelper;
import com.torravio.rules.helper.RuleHelper;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * MAILPERSONA as a rule result, and the rules, rule functions and authorizer choice that the
 * module rests on.
 */
public class RulesTest extends TestBase {

    /**
     * The rule matches any Detail. It stores under USUARIOBPM what MAILPERSONA returns for the
     * CPERSONA field, and it passes the shared results map on to the function.
     */
    private static final String MAIL_RULE = "rule \"mail\" when $d : Detail() then\n"
            + "results.put(\"USUARIOBPM\", new com.torravio.authorizations.functions.MAILPERSONA().executeFunction($d, \"CPERSONA\", results));\nend\n";

    /**
     * Saves count flow rows for one authorizer, all in one status, which the authorizer test uses
     * as workload.
     */
    private static void flows(String user, String status, int count) {
        for (int i = 0; i < count; i++) {
            Tflowtransaction flow = new Tflowtransaction();
            // Key text is user plus status, with indices 0 to count-1. For example, flows("AUT2",
            // "AUT", 3) gives AUT2AUT with 0, 1 and 2, so calls for different users or statuses
            // never share keys.
            flow.setPk(new TflowtransactionKey(user + status, (long) i, EXPIRY));
            flow.setCusuario_autorizador(user);
            flow.setCestatusflujo(status);
            save(flow);
        }
    }

    @Test
    public void personMailAsRuleResult() throws Exception {
        user("USER1", 1, "ANA PEREZ", "user1@test.com", 1);
        user("USER2", 2, "LUIS TORRES", "user2@test.com", 1);
        rule(20, "CORREO DE LA PERSONA", MAIL_RULE);
        // CPERSONA 1 names ANA PEREZ while the requester is USER2, so the expected mail comes from
        // the field, not from the requester.
        Detail detail = field(request("CON", "00-2013", "USER2"), "CPERSONA", "1");
        Map<String, Object> results = RuleHelper.getInstance().executeRule(20, detail);
        assertEquals("user1@test.com", results.get("USUARIOBPM"));
        // MAILPERSONA also writes the person's name into the detail as a side effect.
        assertEquals("ANA PEREZ", detail.findFieldByName("NOMBREPERSONA").getValue());
    }

    @Test
    public void ruleFunctionErrorKeepsItsCode() throws Exception {
        user("USER1", 1, "ANA PEREZ", "user1@test.com", 1);
        rule(20, "CORREO DE LA PERSONA", MAIL_RULE);
        // CPERSONA 7 matches no user. The function's BPM001 error is expected in the response,
        // with its code kept, rather than thrown.
        Detail response = run(field(field(request("CON", "00-2013", "USER1"), "CREGLABPM", "20"), "CPERSONA", "7"));
        // The user message is the assertion text, so a failure shows what went wrong.
        assertEquals(response.getResponse().getUserMessage(), "BPM001", code(response));
        assertEquals("NO EXISTE LA PERSONA CON CÓDIGO CPERSONA 7", response.getResponse().getUserMessage());
    }

    @Test
    public void missingRuleGivesRul002() throws Exception {
        try {
            // Rule 404 was never registered, so a RUL002 exception is expected.
            RuleHelper.getInstance().executeRule(404, request("CON", "00-2013", "USER1"));
            fail();
        } catch (TorravioException e) {
            assertEquals("RUL002", e.getCode());
        }
    }

    @Test
    public void ruleAccomplishedOnlyWhenItsConditionHolds() throws Exception {
        // The consequence is empty, so only the condition decides the result.
        rule(30, "SOLO USER1", "rule \"r30\" when Detail(user == \"USER1\") then\nend\n");
        assertTrue(RuleHelper.getInstance().isAccomplishRule(30, request("CON", "00-2013", "USER1")));
        assertFalse(RuleHelper.getInstance().isAccomplishRule(30, request("CON", "00-2013", "USER2")));
    }

    @Test
    public void ruleOnParametersReturnsItsResults() throws Exception {
        rule(334, "FLUJO", "rule \"r334\" when Map(this[\"TRANSACCION\"] == \"2006\") then\n"
                + "results.put(\"POSSUBSISTEMA\", \"01\");\nend\n");
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("TRANSACCION", "2006");
        Map<String, Object> results = RuleHelper.getInstance().executeRule(334, parameters);
        assertEquals(Map.of("POSSUBSISTEMA", "01"), results);
        // Results hold only what the rule put; the input parameters stay unchanged.
        assertEquals(Map.of("TRANSACCION", "2006"), parameters);
    }

    @Test
    public void authorizerFromRole() throws Exception {
        user("USER1", 1, "ANA PEREZ", "user1@test.com", 2);
        user("AUT1", 2, "LUIS TORRES", "aut1@test.com", 2);
        user("AUT2", 3, "EVA RIOS", "aut2@test.com", 2);
        user("AUT3", 4, "RAUL MORA", "aut3@test.com", 2);
        // The expected picks only hold if AUT rows do not count as load. Otherwise AUT2, with four
        // rows, could not be least busy.
        flows("AUT1", "ACT", 1);
        flows("AUT1", "ING", 1);
        flows("AUT2", "ACT", 1);
        flows("AUT2", "AUT", 3);
        flows("AUT3", "ACT", 3);
        // Moves AUT2 to branch 2. With MISMA_AGENCIA set, AUT2 drops out and AUT1, with 2 rows
        // against AUT3's 3, wins.
        Helper.beginTransaction();
        ((Tusercompany) Helper.getBean(Tusercompany.class, new TusercompanyKey(1, "AUT2", EXPIRY))).setCsucursal(2);
        Helper.commitTransaction();
        Detail detail = request("MAN", "00-2006", "USER1");
        FunctionHelper helper = FunctionHelper.getInstance();
        assertEquals("AUT2", helper.obtainUserFromRoleCode(2, detail, "LESS_BUSSY", new HashMap<String, Object>()));
        assertEquals("AUT1", helper.obtainUserFromRoleCode(2, detail, "LESS_BUSSY", new HashMap<String, Object>(Map.of("MISMA_AGENCIA", "1"))));
        try {
            // No user here holds role 9, so BPM002 is expected.
            helper.obtainUserFromRoleCode(9, detail, "RANDOM", new HashMap<String, Object>());
            fail();
        } catch (TorravioException e) {
            assertEquals("BPM002", e.getCode());
        }
    }
}
