/*
 * Fills, for each field of the detail whose name starts with USUARIOBPM and has a non-empty value,
 * the recipient address, the message text and the template class name that MailNotification later
 * reads back from fields named MAIL, MESSAGE and CLASSNAME plus that field's name. Recipients are
 * either user codes resolved through Tuser to a person's stored address, or, when the originating
 * request carries MAILBPM, addresses taken straight from the field values. The message is built by
 * AbstractMailTemplate from the originating user's code, legal name and address. The detail and
 * className fields carry state between methods, so an instance serves one execute call at a time.
 */
package com.torravio.bpm.maintenance;

import com.torravio.bpm.query.mail.AbstractMailTemplate;
import com.torravio.common.ApplicationDates;
import com.torravio.common.Helper;
import com.torravio.common.RequestData;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.hb.UtilHB;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.hb.persistence.person.Tperson;
import com.torravio.hb.persistence.person.TpersonKey;
import com.torravio.hb.persistence.safe.Tuser;
import com.torravio.hb.persistence.safe.TuserKey;
import com.torravio.processor.query.QueryCommand;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrepareNotification extends QueryCommand {

    private static final Logger                 log          = LoggerFactory.getLogger(PrepareNotification.class);

    private static final long                   serialVersionUID        = 1L;

    /**
     * Reads the address of the given type for a person from its current row, the one whose
     * pk.fhasta equals the default expiry timestamp.
     */
    private static final String                 HQL_MAIL                = "select o.direccion from Taddressperson o where o.pk.cpersona=:cperson and o.pk.fhasta=:expDate and o.ctipodireccion= :type";

    /**
     * Same query with a filter put in place of {0}; obtainDomainEmail supplies that filter as a
     * chain of like conditions on the address.
     */
    private static final String                 HQL_MAIL_DOMAIN         = "select o.direccion from Taddressperson o where o.pk.cpersona=:cperson and o.pk.fhasta=:expDate and o.ctipodireccion= :type and ({0})";

    /**
     * Set by execute and read by register and getMessage.
     */
    private Detail                              detail;

    /**
     * Template class name read from MENSAJEBPM by getMessage; register copies it into CLASSNAME
     * plus the field name after the message is built.
     */
    private String                              className;

    /**
     * Mail settings: email.verificardominio switches the domain filter on and email.dominio lists
     * the allowed domains.
     */
    private static final Configuration          CONFIG               = PropertiesHandler.getConfig("mail");

    public Detail execute(Detail pDetail) throws Exception {
        this.detail = pDetail;
        // A non-empty MAILBPM in the originating request switches to address mode, where field
        // values are addresses and NOMBREPERSONA stands in for the user.
        boolean isMailAddress = !StringUtils.isEmpty(RequestData.getOrigin().findFieldByNameCreate("MAILBPM").getStringValue());
        String personName = RequestData.getOrigin().findFieldByNameCreate("NOMBREPERSONA").getStringValue();
        List<Field> users = this.getUsersToNotify(pDetail);
        PrepareNotification.log.info("Users -------------> " + users);
        // BPM-04 is raised only when no USUARIOBPM field exists; fields that exist but hold null
        // or empty values are skipped below without error.
        if (users.isEmpty()) {
            throw new TorravioException("BPM-04", "SIN USUARIOS PARA ENVIO DE E-MAIL");
        }
        for (Field u : users) {
            if (u.getValue() != null && u.getStringValue().compareTo("") != 0) {
                this.register(u, isMailAddress, personName);
            }
        }

        return this.detail;
    }


    private List<Field> getUsersToNotify(Detail pDetail) throws Exception {
        List<Field> l = new ArrayList<>();
        for (Field f : pDetail.getFields()) {
            // indexOf equal to 0 acts as a starts-with test, so USUARIOBPM, USUARIOBPM1 and
            // USUARIOBPM_X all match.
            if (f.getName().indexOf("USUARIOBPM") == 0) {
                l.add(f);
            }
        }
        return l;
    }

    private void register(Field f, boolean isMailAddress, String personName) throws Exception {
        String user = isMailAddress ? personName : (String) f.getValue();
        // In address mode this checks NOMBREPERSONA rather than the field, so an empty
        // NOMBREPERSONA fails every recipient with BPM-02.
        if (user == null || user.compareTo("") == 0) {
            throw new TorravioException("BPM-02", "USUARIO {0} NO EXISTE", user);
        }
        String email;
        if (isMailAddress) {
            email = f.getStringValue();
        }else {
            Integer cperson = this.getPerson(user);
            email = this.getMailAddress(cperson, user);
        }

        String subsystem = (String) this.detail.findFieldByNameCreate("_ORIGIN_SUBSYSTEM").getValue();
        String transaction = (String) this.detail.findFieldByNameCreate("_ORIGIN_TRANSACTION").getValue();
        String version = (String) this.detail.findFieldByNameCreate("_ORIGIN_VERSION").getValue();
        String user_origin = (String) this.detail.findFieldByNameCreate("_ORIGIN_USER").getValue();
        // The originating user defaults to the detail's own user when _ORIGIN_USER is null or
        // empty; that user must exist and have an address, or the whole call fails.
        if (user_origin == null || user_origin.compareTo("") == 0) {
            user_origin = this.detail.getUser();
        }
        Integer cperson_origin = this.getPerson(user_origin);
        String email_origin = this.getMailAddress(cperson_origin, user_origin);
        String message = this.getMessage(this.detail, user_origin, this.getLegalName(cperson_origin), email_origin, subsystem, transaction, version);
        // Outputs are keyed by the recipient field's name; for example USUARIOBPM1 gives
        // MAILUSUARIOBPM1 and MESSAGEUSUARIOBPM1.
        this.detail.findFieldByNameCreate("MAIL" + f.getName()).setValue(email);
        this.detail.findFieldByNameCreate("MESSAGE" + f.getName()).setValue(message);
        // Each recipient overwrites this request-level field, so after the loop it holds the last
        // recipient's message.
        RequestData.getDetail().findFieldByNameCreate("MESSAGE_USER_NOTIFY").setValue(message);
        // className is only set inside getMessage, so this write must stay after the message is
        // built.
        this.detail.findFieldByNameCreate("CLASSNAME" + f.getName()).setValue(this.className);

    }

    private Integer getPerson(String user) throws Exception {
        TuserKey userKey = new TuserKey(user, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        Tuser tuser = Helper.getSession().get(Tuser.class, userKey);
        // Only the user's current row is looked up; a missing user raises BPM-02.
        if (tuser == null) {
            throw new TorravioException("BPM-02", "USUARIO {0} NO EXISTE", user);
        }
        return tuser.getCpersona();
    }

    private String getLegalName(Integer cperson) throws Exception {
        TpersonKey key = new TpersonKey(cperson, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        Tperson person = Helper.getSession().get(Tperson.class, key);
        return person.getNombrelegal();
    }

    private String getMailAddress(Integer person, String user) throws Exception {
        // Domain checking is off unless email.verificardominio is true.
        boolean isDomain = CONFIG.getBoolean("email.verificardominio",false);
        UtilHB utilHB = new UtilHB();
        if(isDomain) {
            utilHB.setSentence(HQL_MAIL_DOMAIN.replaceAll("\\{0\\}",this.obtainDomainEmail()));
        }else{
            utilHB.setSentence(HQL_MAIL);
        }
        utilHB.setInteger("cperson", person);
        utilHB.setString("type", this.getParameter());
        utilHB.setTimestamp("expDate", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        // Any failure in this block, including a query with no rows, is rethrown as BPM-01, so
        // callers see one error for a missing address.
        try {
            String mail = (String) utilHB.getList().iterator().next();
            if (mail == null) {
                throw new TorravioException("BPM-01", "SIN E-MAIL REGISTRADO PARA EL USUARIO O PERSONA {0}", user);
            }
            return mail;
        } catch (Exception e) {
            throw new TorravioException("BPM-01", "SIN E-MAIL REGISTRADO PARA EL USUARIO O PERSONA {0}", e, user);
        }
    }

    private String obtainDomainEmail() throws Exception{
        String domain = CONFIG.getString("email.dominio","");
        if(StringUtils.isEmpty(domain))
            throw new TorravioException("BPM-09","DOMINIO NO DEFINIDO EN EL PROPERTIES mail.properties, la propiedad es email.dominio");
        String [] domainList = domain.split(",");
        String hql = "";
        for(String dom : domainList){
            // Conditions are joined with or; for email.dominio set to "a.com, b.com" the result is
            // " upper(o.direccion) like upper('%a.com') or upper(o.direccion) like upper('%b.com')
            // ", matching addresses ending in either domain regardless of case.
            hql = hql+ (StringUtils.isEmpty(hql) ? "" : "or");
            hql = hql + " upper(o.direccion) like upper('%{0}') ".replaceAll("\\{0\\}",dom.trim());
        }
        return hql;
    }

    private String getMessage(Detail pDetail, String user, String legalName, String email, String subsystem, String transaction, String version) throws Exception {
        // MENSAJEBPM names the template class that AbstractMailTemplate uses to render the
        // message.
        this.className = (String) pDetail.findFieldByNameCreate("MENSAJEBPM").getValue();
        AbstractMailTemplate template = new AbstractMailTemplate();
        return template.getMailData(pDetail, user, legalName, email, subsystem, transaction, version, this.className);
    }


}
