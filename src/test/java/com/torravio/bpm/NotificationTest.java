/*
 * Sends the 01-8005 notification through a request built by notification and checks the captured
 * mail: its recipient, its subject and the HTML body built from the mail/template.html template.
 * The header table joins the origin user's data and the transaction description from setUp, the
 * previous comments come from OBSBPM, and the data table comes from MENSAJEBPM label and field
 * pairs.
 */
package com.torravio.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torravio.TestBase;
import com.torravio.common.FileHelper;
import com.torravio.dto.management.Detail;

import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;

/**
 * The notification 01-8005-01 as NotifyAuthorizations sends it.
 */
public class NotificationTest extends TestBase {

    @Before
    public void setUp() {
        place();
        user("USER1", 1, "ANA PEREZ", "user1@test.com", 1);
        user("AUT1", 2, "LUIS TORRES", "aut1@test.com", 2);
        transaction("00-2006", "MANTENIMIENTO DE REGLAS", "0");
    }

    /**
     * MENSAJEBPM pairs a label with a field name, so "Monto|MONTO" renders a Monto row holding the
     * MONTO value $500.
     */
    private static Detail notification(String recipient) {
        Detail detail = request("CON", "01-8005", "USER1");
        detail.setMessageId("");
        field(detail, "USUARIOBPM", recipient);
        field(detail, "BPMInstanceName", "MSG0");
        field(detail, "_ORIGIN_SUBSYSTEM", "00");
        field(detail, "_ORIGIN_TRANSACTION", "2006");
        field(detail, "_ORIGIN_VERSION", "01");
        field(detail, "_ORIGIN_USER", "USER1");
        field(detail, "ASUNTOBPM", "PAGO DE $500");
        field(detail, "MENSAJEBPM", "Monto|MONTO");
        return field(detail, "MONTO", "$500");
    }

    /**
     * Builds one bordered row in the exact markup the mail uses, so expected bodies compare as
     * plain strings.
     */
    private static String row(String label, String value) {
        return "<tr><td class=\"border\" style=\"font-weight: bold\">" + label + "</td><td class=\"border\">" + value + "</td></tr>";
    }

    @Test
    public void notifiesUserByMail() throws Exception {
        // The first authorizer approved with no observation, the second with one.
        Detail response = run(field(notification("AUT1"), "OBSBPM", "AUT1@AUT1@|USER1@USER1@REVISADO"));
        assertEquals(response.getResponse().getUserMessage(), "0", code(response));
        assertEquals(1, mails(1).size());
        MimeMessage mail = mails(1).get(0);
        assertEquals("aut1@test.com", mail.getAllRecipients()[0].toString());
        assertEquals("PAGO DE $500", mail.getSubject());
        // Line endings are normalized, so the comparison does not depend on how the mail content
        // encodes them.
        String body = ((String) mail.getContent()).replace("\r\n", "\n");
        String header = "<table width=\"95%\" cellpadding=\"0\" align=\"center\">" + row("Asunto", "PAGO DE $500")
                + row("Usuario", "USER1") + row("Nombre Usuario", "ANA PEREZ") + row("E-mail", "user1@test.com")
                + row("Sucursal", "1 MATRIZ") + row("Oficina", "1 CENTRO") + row(" ", " ") + row("Transacción", "00 2006 01 MANTENIMIENTO DE REGLAS")
                + "</table>\n<table width=\"95%\" cellpadding=\"0\" align=\"center\"><tr><td colspan=\"2\" style=\"font-weight:bold;\">"
                + "Comentarios Anteriores</td></tr>" + row("AUT1", "AUT1(LUIS TORRES)") + row("COMENTARIOS", "") + row("USER1", "USER1(ANA PEREZ)")
                + row("COMENTARIOS", "REVISADO") + "</table>";
        String data = "<table width=\"95%\" cellpadding=\"0\" align=\"center\">" + row("Monto", "$500") + "</table>";
        String template = FileHelper.readFile("mail/template.html");
        String expected = template.replace("{1}", header).replace("{2}", data);
        // The generated date sits where the template has {0}; since the body text before it
        // matches the template, template.indexOf("{0}") is also its start in the body, and the
        // first </p> ends it, so the expected body can reuse the actual date.
        String date = body.substring(template.indexOf("{0}"), body.indexOf("</p>"));
        assertEquals(expected.replace("{0}", date).trim(), body.trim());
    }

    @Test
    public void mailbpmSendsToPlainAddress() throws Exception {
        // With MAILBPM set, USUARIOBPM is used as the recipient address itself instead of a user
        // code.
        Detail detail = field(field(notification("externo@test.com"), "MAILBPM", "1"), "NOMBREPERSONA", "JUAN SOLIS");
        Detail response = run(detail);
        assertEquals(response.getResponse().getUserMessage(), "0", code(response));
        MimeMessage mail = mails(1).get(0);
        assertEquals("externo@test.com", mail.getAllRecipients()[0].toString());
        assertTrue(((String) mail.getContent()).contains(row("Monto", "$500")));
    }
}
