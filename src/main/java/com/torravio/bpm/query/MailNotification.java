/*
 * Sends one mail per USUARIOBPM field, using the MAIL and MESSAGE fields that PrepareNotification
 * wrote under that field's name. Each value is set to an empty string right after it is read, so a
 * second run over the same detail finds them empty.
 */
package com.torravio.bpm.query;

import com.torravio.common.MailSender;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.processor.query.QueryCommand;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailNotification extends QueryCommand {

	private static final Logger log = LoggerFactory.getLogger(MailNotification.class);
    private static final long serialVersionUID = 1L;

    private Detail detail;

    @Override
    public Detail execute(Detail pDetail) throws Exception {
        this.detail = pDetail;
        for (Field f : this.getUsersToNotify(pDetail)) {
            String subject =pDetail.findFieldByNameCreate("ASUNTOBPM").getStringValue();
            // The subject falls back to "TorraVio Informa" only when ASUNTOBPM is null. Unlike
            // PrepareNotification, fields with blank values are not skipped here. The message is
            // read before the address.
            this.sendMail(subject != null ? subject:"TorraVio Informa",this.getMessage(f),this.getMail(f).toLowerCase());
        }
        return this.detail;
    }

    private List<Field> getUsersToNotify(Detail pDetail) throws Exception {
        List<Field> l = new ArrayList<>();
        for (Field f : pDetail.getFields()) {
            if (f.getName().indexOf("USUARIOBPM") == 0) {
                l.add(f);
            }
        }
        return l;
    }


    private String getMessage(Field f) throws Exception {
        // findFieldByName, unlike findFieldByNameCreate, expects the field to have been created
        // earlier by PrepareNotification.
        String m = (String) this.detail.findFieldByName("MESSAGE" + f.getName()).getValue();
        this.detail.findFieldByName("MESSAGE" + f.getName()).setValue("");
        return m;
    }

    private String getMail(Field f) throws Exception {
        // execute lower-cases the returned address before sending.
        String m = (String) this.detail.findFieldByName("MAIL" + f.getName()).getValue();
        this.detail.findFieldByName("MAIL" + f.getName()).setValue("");
        return m;
    }

    private String getClassName(Field f) throws Exception {
        String m = (String) this.detail.findFieldByName("CLASSNAME" + f.getName()).getValue();
        this.detail.findFieldByName("CLASSNAME" + f.getName()).setValue("");
        return m;
    }

    /**
     * Logs the subject and address, then builds a MailSender and calls start on it; execute
     * ignores the returned value.
     */
    private boolean sendMail(String subject, String text, String email) throws Exception {
        log.info(" Subject :: " + subject + " mail :: " + email);
        MailSender ms = new MailSender(subject,text,email);
        ms.start();
        return true;
    }

}
