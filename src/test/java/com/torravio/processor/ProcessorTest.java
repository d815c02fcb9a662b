/*
 * Registers Step commands for a test transaction in the commands configuration, runs a request,
 * and checks the order in which they ran and how an error ends the request and its database
 * transaction. runWith writes the command list under KEY, and unregister removes it after each
 * test so the next one starts with no list. historyRows checks Helper.update and Helper.expire: an
 * update leaves the old row expired next to a new current one, while expire only closes the row.
 */
package com.torravio.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torravio.TestBase;
import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioCommitableException;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.management.Detail;
import com.torravio.hb.persistence.flow.Tflowtransaction;
import com.torravio.hb.persistence.flow.TflowtransactionKey;
import com.torravio.hb.persistence.gene.Tflowinstance;
import com.torravio.processor.query.QueryCommand;

import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The processor's command runs and transaction ending, and the history rows of Helper.
 */
public class ProcessorTest extends TestBase {

    /**
     * The 99-9001 and CON parts match the request that runWith sends, which is how the registered
     * commands are found.
     */
    private static final String KEY = "99-9001-01-CON";

    /**
     * Appends its parameter to ORDEN; FAIL and COMMIT first save an instance row named by the
     * message id, then throw.
     */
    public static class Step extends QueryCommand {

        private static final long serialVersionUID = 1L;

        @Override
        public Detail execute(Detail detail) throws Exception {
            // The first step finds ORDEN without a value, hence the null check; each later step
            // appends, giving P1P2P3 for three steps.
            String order = detail.findFieldByNameCreate("ORDEN").getStringValue();
            detail.findFieldByNameCreate("ORDEN").setValue((order == null ? "" : order) + getParameter());
            // Parameters starting with P only append; any other parameter writes an instance row
            // and flushes it, so the row reaches the database before the exception decides whether
            // it stays.
            if (!getParameter().startsWith("P")) {
                Tflowinstance instance = new Tflowinstance();
                instance.setNumeromensaje(detail.getMessageId());
                Helper.save(instance);
                Helper.flushTransaction();
            }
            if ("FAIL".equals(getParameter())) {
                throw new TorravioException("TST001", "FALLA EN {0}", detail.getMessageId());
            }
            if ("COMMIT".equals(getParameter())) {
                throw new TorravioCommitableException("TST002", "GUARDADO");
            }
            return detail;
        }
    }

    @After
    public void unregister() {
        PropertiesHandler.getConfig("commands").clearProperty(KEY);
    }

    private static Detail runWith(String... parameters) throws Exception {
        String commands = "";
        for (String parameter : parameters) {
            // Joins entries as class name, colon and parameter, separated by commas; Step is
            // nested, so getName gives the ProcessorTest$Step form, for example
            // ...ProcessorTest$Step:P1,...ProcessorTest$Step:FAIL.
            commands += (commands.isEmpty() ? "" : ",") + Step.class.getName() + ":" + parameter;
        }
        PropertiesHandler.getConfig("commands").setProperty(KEY, commands);
        return run(request("CON", "99-9001", "USER1"));
    }

    private static Tflowinstance instance(Detail detail) {
        return (Tflowinstance) Helper.getBean(Tflowinstance.class, detail.getMessageId());
    }

    @Test
    public void runsRegisteredCommandsInOrder() throws Exception {
        Detail response = runWith("P1", "P2", "P3");
        assertEquals("0", code(response));
        assertEquals("P1P2P3", response.findFieldByName("ORDEN").getValue());
    }

    @Test
    public void errorEndsRequestWithItsCode() throws Exception {
        // The failing step stops the run, so P2 never appends and the flushed instance row is gone
        // afterwards; a TorravioCommitableException instead keeps the row while still returning
        // its code.
        Detail response = runWith("P1", "FAIL", "P2");
        assertEquals("TST001", code(response));
        assertEquals("FALLA EN " + response.getMessageId(), response.getResponse().getUserMessage());
        assertEquals("P1FAIL", response.findFieldByName("ORDEN").getValue());
        assertNull(instance(response));
        response = runWith("COMMIT", "P2");
        assertEquals("TST002", code(response));
        assertNotNull(instance(response));
    }

    @Test
    public void historyRows() throws Exception {
        save(flow("M1"), flow("M2"));
        Helper.beginTransaction();
        Tflowtransaction current = (Tflowtransaction) Helper.getBean(Tflowtransaction.class, flow("M1").getPk());
        // The clone is taken before the status change, so update receives the previous state as
        // old.
        Tflowtransaction old = (Tflowtransaction) current.cloneMe();
        current.setCestatusflujo("AUT");
        Helper.update(current, old);
        Helper.expire(Helper.getBean(Tflowtransaction.class, flow("M2").getPk()));
        Helper.commitTransaction();
        // Clearing the session makes the query below read the rows from the database instead of
        // returning cached entities.
        Helper.getSession().clear();
        // Rows are ordered by fhasta, so the expired ACT row comes before the current AUT row that
        // ends at EXPIRY.
        List<Tflowtransaction> rows = rows("M1");
        assertEquals(2, rows.size());
        assertEquals("ACT", rows.get(0).getCestatusflujo());
        assertTrue(rows.get(0).getPk().getFhasta().before(EXPIRY));
        assertEquals("AUT", rows.get(1).getCestatusflujo());
        assertEquals(EXPIRY, rows.get(1).getPk().getFhasta());
        rows = rows("M2");
        // expire leaves a single row and only moves its end before EXPIRY, without adding a
        // current one.
        assertEquals(1, rows.size());
        assertEquals("ACT", rows.get(0).getCestatusflujo());
        assertTrue(rows.get(0).getPk().getFhasta().before(EXPIRY));
    }

    private static Tflowtransaction flow(String message) {
        Tflowtransaction flow = new Tflowtransaction();
        flow.setPk(new TflowtransactionKey(message, 1L, EXPIRY));
        flow.setCestatusflujo("ACT");
        return flow;
    }

    private static List<Tflowtransaction> rows(String message) {
        return Helper.getSession().createQuery("from Tflowtransaction tf where tf.pk.numeromensaje = :m order by tf.pk.fhasta",
                Tflowtransaction.class).setParameter("m", message).list();
    }
}
