/*
 * Shared setup for tests that send requests through RequestProcessor against the database behind
 * Helper, with a GreenMail SMTP server started once per JVM. Before each test every table of the
 * PUBLIC schema is emptied, the authorization cache is cleaned and received mails are dropped, so
 * each test starts with no rows. Subclasses seed rows with the static builders, each of which
 * commits in its own transaction and clears the session. They then build a Detail with request and
 * field, send it with run, and check the code, the rows and the mails. All rows are keyed at the
 * default expiry timestamp, so lookups by that key find them.
 */
package com.torravio;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.torravio.authorizations.helper.AuthorizationHelper;
import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.helper.XMLParser;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.management.Detail;
import com.torravio.hb.persistence.loc.Tbranch;
import com.torravio.hb.persistence.loc.TbranchKey;
import com.torravio.hb.persistence.loc.Toffice;
import com.torravio.hb.persistence.loc.TofficeKey;
import com.torravio.hb.persistence.person.Taddressperson;
import com.torravio.hb.persistence.person.TaddresspersonKey;
import com.torravio.hb.persistence.person.Tperson;
import com.torravio.hb.persistence.person.TpersonKey;
import com.torravio.hb.persistence.rule.Tauthorizationrules;
import com.torravio.hb.persistence.rule.TauthorizationrulesKey;
import com.torravio.hb.persistence.rule.Tauthorizationrulestransaction;
import com.torravio.hb.persistence.rule.TauthorizationrulestransactionKey;
import com.torravio.hb.persistence.rule.Trulesbpmdefinitions;
import com.torravio.hb.persistence.rule.TrulesbpmdefinitionsKey;
import com.torravio.hb.persistence.safe.Tuser;
import com.torravio.hb.persistence.safe.TuserKey;
import com.torravio.hb.persistence.safe.Tusercompany;
import com.torravio.hb.persistence.safe.TusercompanyKey;
import com.torravio.hb.persistence.trans.Transaction;
import com.torravio.hb.persistence.trans.TransactionKey;
import com.torravio.hb.persistence.trans.Transactionid;
import com.torravio.hb.persistence.trans.TransactionidKey;
import com.torravio.processor.RequestProcessor;

import java.sql.Clob;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.Before;

/**
 * Runs requests through the start on an in-memory database, with mail going to GreenMail.
 */
public abstract class TestBase {

    protected static final Timestamp EXPIRY = ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP;

    /**
     * Put in front of every rule text by rule, so rules can name Detail and Map and write to the
     * results global that RuleHelper returns.
     */
    protected static final String DRL_HEAD = "import com.torravio.dto.management.Detail;\nimport java.util.Map;\n"
            + "global java.util.Map results;\n";

    protected static final GreenMail MAIL = new GreenMail(ServerSetupTest.SMTP);

    /**
     * Static, so message ids stay distinct across all tests of one JVM run.
     */
    private static int messages;

    static {
        // Runs once when the class loads and points the mail configuration's SMTP port at
        // GreenMail, so mails sent by the code under test land there.
        MAIL.start();
        PropertiesHandler.getConfig("mail").setProperty("mail.smtp.port", ServerSetupTest.SMTP.getPort());
    }

    @Before
    public void cleanDatabase() throws Exception {
        // Rolls back first so a transaction a previous test left open is dropped before the
        // deletes.
        Helper.rollbackTransaction();
        Helper.beginTransaction();
        List<?> tables = Helper.createSQLQuery("select table_name from information_schema.tables where table_schema='PUBLIC'").list();
        for (Object table : tables) {
            Helper.createSQLQuery("delete from " + table).executeUpdate();
        }
        Helper.commitTransaction();
        // Clearing the session drops entities cached before the deletes, so later getBean calls
        // read the emptied tables.
        Helper.getSession().clear();
        // Cleans the authorization helper's cache so data read in one test is not reused in the
        // next.
        AuthorizationHelper.getInstance().clean(null);
        MAIL.purgeEmailFromAllMailboxes();
    }

    /**
     * A request as a form sends it, for company 1, branch 1 and office 1.
     */
    protected static Detail request(String type, String transaction, String user) {
        Detail detail = new Detail();
        detail.setType(type);
        // A code of the form "00-2006" gives subsystem "00" from the first two characters and
        // transaction "2006" from index 3 on.
        detail.setSubsystem(transaction.substring(0, 2));
        detail.setTransaction(transaction.substring(3));
        detail.setVersion("01");
        // The pre-increment gives MSG1 to the first request of the run.
        detail.setMessageId("MSG" + (++messages));
        detail.setUser(user);
        detail.setCompany(1);
        detail.setLanguage("ES");
        detail.setTerminal("T1");
        detail.setSessionid("S1");
        detail.setOriginBranch(1);
        detail.setOriginOffice(1);
        detail.setAccountingDate(new Date(System.currentTimeMillis()));
        // The rules in the tests match on executedBy == "F", so every request built here meets
        // them.
        detail.setExecutedBy("F");
        return detail;
    }

    protected static Detail field(Detail detail, String name, Object value) {
        // findFieldByNameCreate adds the field when absent, so a second call for one name
        // overwrites its value. The detail is returned so calls can be chained.
        detail.findFieldByNameCreate(name).setValue(value);
        return detail;
    }

    /**
     * Sends the request to the start as its message text.
     */
    protected static Detail run(Detail detail) throws Exception {
        // Serialising to XML and parsing back makes the processor see the request as it would
        // arrive as message text, not the test's own object. The session is cleared afterwards so
        // reads after run see what the processor committed.
        Detail response = RequestProcessor.process(new Detail(new XMLParser(detail.toXml())));
        Helper.getSession().clear();
        return response;
    }

    protected static String code(Detail detail) {
        return detail.getResponse().getCode();
    }

    protected static void save(Object... beans) {
        Helper.beginTransaction();
        for (Object bean : beans) {
            // merge inserts or updates by primary key. Saving a row again under the same key
            // replaces it, as tests do with rule 10 or transaction 00-2006 after setUp.
            Helper.getSession().merge(bean);
        }
        Helper.commitTransaction();
        Helper.getSession().clear();
    }

    protected static Clob clob(String text) {
        // BeanManager converts the text so it can be stored in the definition's CLOB column.
        return (Clob) BeanManager.convertObject(text, Clob.class);
    }

    /**
     * Rule number with its description and its DRL (after the common head).
     */
    protected static void rule(int number, String description, String drl) {
        Trulesbpmdefinitions definition = new Trulesbpmdefinitions();
        // The rule number plus EXPIRY is the key RuleHelper reads the definition by.
        definition.setPk(new TrulesbpmdefinitionsKey(number, EXPIRY));
        definition.setPseudocodigo(clob(DRL_HEAD + drl));
        // A description row in language ES under the same number is saved too. Tests read it back
        // and find it named in a rejection message.
        save(definition, new Tauthorizationrules(new TauthorizationrulesKey("ES", number, EXPIRY), EXPIRY, description));
    }

    /**
     * An active user with its person, its e-mail address (type EC) and its role in company 1.
     */
    protected static void user(String code, int person, String name, String mail, Integer role) {
        Tuser user = new Tuser();
        user.setPk(new TuserKey(code, EXPIRY));
        user.setCestatususuario("ACT");
        user.setCpersona(person);
        Tperson tperson = new Tperson();
        tperson.setPk(new TpersonKey(person, EXPIRY));
        tperson.setNombrelegal(name);
        tperson.setIdentificacion("ID" + person);
        Taddressperson address = new Taddressperson();
        address.setPk(new TaddresspersonKey(person, 1, EXPIRY));
        address.setCtipodireccion("EC");
        address.setDireccion(mail);
        Tusercompany company = new Tusercompany();
        // The role is held for company 1 at branch 1, the same company and branch request uses.
        company.setPk(new TusercompanyKey(1, code, EXPIRY));
        company.setCrol(role);
        company.setCsucursal(1);
        save(user, tperson, address, company);
    }

    /**
     * A transaction with its description, and whether it waits for its requester once approved.
     */
    protected static void transaction(String transaction, String description, String executeOnAuthorization) {
        String[] code = transaction.split("-");
        Transaction trn = new Transaction();
        // Splitting "00-2006" on the dash gives subsystem "00" and transaction "2006", with the
        // version fixed at "01" as in request.
        trn.setPk(new TransactionKey("ES", code[0], code[1], "01", EXPIRY));
        trn.setDescripcion(description);
        Transactionid trnid = new Transactionid();
        trnid.setPk(new TransactionidKey(code[0], code[1], "01"));
        // The flow tests pass "0". They pass "1" once, to make an approval end in PAU until the
        // requester answers EJE.
        trnid.setEjecutaenautorizacion(executeOnAuthorization);
        save(trn, trnid);
    }

    /**
     * The place the mails name: branch 1 and office 1 of company 1.
     */
    protected static void place() {
        Tbranch branch = new Tbranch();
        branch.setPk(new TbranchKey(1, 1, EXPIRY));
        branch.setNombre("MATRIZ");
        Toffice office = new Toffice();
        office.setPk(new TofficeKey(1, 1, EXPIRY));
        office.setNombre("CENTRO");
        save(branch, office);
    }

    /**
     * An active assignment of a rule to a transaction of company 1.
     */
    protected static Tauthorizationrulestransaction assignment(String transaction, int rule, int event, String notification,
            String authorizer, String predecessors) {
        String[] code = transaction.split("-");
        Tauthorizationrulestransaction assignment = new Tauthorizationrulestransaction();
        assignment.setPk(new TauthorizationrulestransactionKey(1, code[0], code[1], "01", rule, EXPIRY));
        // event is stored through setNumeroregla and notification, such as "MN" or "FMN", through
        // setCevento.
        assignment.setNumeroregla(event);
        assignment.setCevento(notification);
        assignment.setCusuario(authorizer);
        // The tests pass "0", null, or a rule number such as "10" that this assignment waits for.
        assignment.setCreglaautorizacion_previa(predecessors);
        assignment.setRequiereautorizacion("0");
        assignment.setActivado("1");
        // Returned unsaved so a test can save several assignments in one call.
        return assignment;
    }

    protected static List<MimeMessage> mails(int count) {
        // Waits up to ten seconds for count mails, then returns every mail received so far,
        // whether or not count arrived.
        MAIL.waitForIncomingEmail(10000, count);
        return List.of(MAIL.getReceivedMessages());
    }

    /**
     * The last of the received mails that went to the address.
     */
    protected static MimeMessage mailTo(String address, int count) throws Exception {
        MimeMessage found = null;
        for (MimeMessage mail : mails(count)) {
            // Only the first recipient of each mail is compared. A later match replaces an earlier
            // one, so the last wins, and the result is null when none matched.
            found = address.equals(mail.getAllRecipients()[0].toString()) ? mail : found;
        }
        return found;
    }
}
