/*
 * Checks the BPM helper transactions one per test: instance-name lookup by message, rule
 * evaluation against a Detail or against a Detail carried as XML in _TRN, conversion of a Detail
 * to text in DATOS and back, and HTML taken from a stored flow detail. Each test builds a request
 * with TestBase helpers, runs it, and reads fields through value, which tolerates absent fields.
 */
package com.torravio.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torravio.TestBase;
import com.torravio.dto.management.Criterion;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.hb.persistence.gene.Tflowinstance;

import org.junit.Test;

/**
 * Instance name, rule evaluation, detail to text and back, HTML of a flow detail.
 */
public class BpmHelpersTest extends TestBase {

    /**
     * Returns null instead of throwing when the field is missing, so tests can assert that a field
     * was not produced.
     */
    private static Object value(Detail detail, String name) {
        Field field = detail.findFieldByName(name);
        return field == null ? null : field.getValue();
    }

    /**
     * The criterion value may be null; detailToTextAndBack sends a null criterion and expects the
     * text conversion to fill it.
     */
    private static Detail withTable(Detail detail, Object criterion) {
        Table table = new Table("TCUENTAS", "t");
        table.addCriterion(new Criterion("CCUENTA", criterion));
        detail.addTable(table);
        return detail;
    }

    @Test
    public void instanceNameOfMessage() throws Exception {
        Tflowinstance instance = new Tflowinstance();
        instance.setNumeromensaje("M1");
        instance.setNombreinstancia("CREDITO-M1");
        save(instance);
        Detail response = run(field(request("CON", "00-2012", "USER1"), "_ORIGIN_MESSAGE", "M1"));
        assertEquals("0", code(response));
        assertEquals("CREDITO-M1", value(response, "BPMInstanceName"));
        // With no instance saved for M2, the instance name falls back to the message id itself.
        response = run(field(request("CON", "00-2012", "USER1"), "_ORIGIN_MESSAGE", "M2"));
        assertEquals("M2", value(response, "BPMInstanceName"));
    }

    @Test
    public void evaluatesRuleAgainstDetail() throws Exception {
        rule(100, "USUARIO DE PRUEBA", "rule \"r100\" when $d : Detail(user == \"USER1\") then\n"
                + "$d.findFieldByNameCreate(\"RESULTADO\").setValue(\"CUMPLE\");\nend\n");
        // Three requests reach the same rule: 2013 through the CREGLABPM field, and 2014 as both a
        // query and a maintenance type without it; each must come back with RESULTADO set.
        Detail[] requests = { field(request("CON", "00-2013", "USER1"), "CREGLABPM", "100"),
                request("CON", "00-2014", "USER1"), request("MAN", "00-2014", "USER1") };
        for (Detail request : requests) {
            Detail response = run(request);
            assertEquals(response.getResponse().getUserMessage(), "0", code(response));
            assertEquals(request.getType(), "CUMPLE", value(response, "RESULTADO"));
        }
        // Here the request user is USER2, so the rule only matches the USER1 detail stored as XML
        // in _TRN; the result lands inside that returned detail, not on the outer response.
        Detail analized = field(request("CON", "00-2015", "USER2"), "CREGLABPM", "100");
        field(analized, "_TRN", request("MAN", "01-1000", "USER1").toXml());
        Detail response = run(analized);
        assertEquals(response.getResponse().getUserMessage(), "0", code(response));
        assertNull(value(response, "RESULTADO"));
        assertEquals("CUMPLE", value((Detail) value(response, "_TRN"), "RESULTADO"));
        // An unknown rule number ends with code BPM-02 instead of a result.
        assertEquals("BPM-02", code(run(field(request("CON", "00-2013", "USER1"), "CREGLABPM", "404"))));
    }

    @Test
    public void detailToTextAndBack() throws Exception {
        Detail detail = withTable(field(field(request("CON", "00-2016", "USER1"), "MONTO", "150.25"), "MONEDA", "USD"), "100");
        Detail text = run(detail);
        assertEquals("0", code(text));
        // DATOS holds the text form of the fields and the CCUENTA criterion, which 2017 parses
        // back into fields and into the criterion of a TCUENTAS table sent with a null value.
        String data = (String) value(text, "DATOS");
        Detail back = run(field(withTable(request("CON", "00-2017", "USER1"), null), "DATOS", data));
        assertEquals(back.getResponse().getUserMessage(), "0", code(back));
        assertEquals("150.25", value(back, "MONTO"));
        assertEquals("USD", value(back, "MONEDA"));
        assertEquals("100", back.findTableByName("TCUENTAS").findCriterionByName("CCUENTA").getValue());
    }

    @Test
    public void textWithoutFieldNameGivesDrl0099() throws Exception {
        // Text with nothing before the equals sign cannot be mapped to a field, so the code is
        // DRL0099 and the message quotes the text.
        Detail response = run(field(request("CON", "00-2017", "USER1"), "DATOS", "=5"));
        assertEquals("DRL0099", code(response));
        assertEquals("NO SE PUEDE MANEJAR EL PARAMETRO =5", response.getResponse().getUserMessage());
    }

    @Test
    public void htmlOfStoredFlowDetail() throws Exception {
        Detail stored = field(request("MAN", "00-2006", "USER1"), "__TEMPLATE__HTML_BPM", "<p>SOLICITUD 50</p>");
        // A stored request's XML yields its __TEMPLATE__HTML_BPM content, while text that is not a
        // detail is returned unchanged.
        String[] details = { stored.toXml(), "SIN PLANTILLA" };
        String[] expected = { "<p>SOLICITUD 50</p>", "SIN PLANTILLA" };
        for (int i = 0; i < details.length; i++) {
            Detail detail = request("CON", "00-2018", "USER1");
            Table table = new Table("TAUTORIZACIONFLUJO", "TAUTORIZACIONFLUJO");
            Record record = new Record();
            record.findFieldByNameCreate("DETALLE").setValue(details[i]);
            table.addRecord(record);
            detail.addTable(table);
            Detail response = run(detail);
            assertEquals("0", code(response));
            assertEquals(expected[i], response.findTableByName("TAUTORIZACIONFLUJO").findRecordByNumber(0)
                    .findFieldByName("DETALLE").getValue());
        }
    }
}
