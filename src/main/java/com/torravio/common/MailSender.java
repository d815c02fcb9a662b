/*
 * Sends one HTML mail on its own thread: run builds a javax.mail session from the "mail"
 * properties, then sets the sender, recipients, subject and body, and hands the message to
 * Transport. Any failure, including bad settings or a bad address, is only logged, so the caller
 * must start() the thread and is never told of an error.
 */
package com.torravio.common;

import com.torravio.common.properties.PropertiesHandler;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.configuration.ConfigurationConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends one HTML mail in its own thread, through the SMTP server that the "mail" settings name
 * (mail.smtp.host, mail.smtp.port, and mail.from as sender). A failure is logged.
 */
public class MailSender extends Thread {

    private static final Logger log = LoggerFactory.getLogger(MailSender.class);

    private final String subject;

    private final String text;

    private final String address;

    public MailSender(String pSubject, String pText, String pAddress) {
        this.subject = pSubject;
        this.text = pText;
        this.address = pAddress;
    }

    @Override
    public void run() {
        try {
            Session session = Session.getInstance(ConfigurationConverter.getProperties(PropertiesHandler.getConfig("mail")));
            MimeMessage message = new MimeMessage(session);
            // With no argument, the sender is taken from the session properties, that is,
            // mail.from.
            message.setFrom();
            // parse accepts a comma-separated list, so one address text can name several
            // recipients.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(address));
            message.setSubject(subject, "UTF-8");
            // The content type fixes HTML in UTF-8, so plain text passed in is rendered as HTML.
            message.setContent(text, "text/html; charset=UTF-8");
            Transport.send(message);
        } catch (Exception e) {
            log.error("No se pudo enviar el correo a " + address, e);
        }
    }
}
