package com.atlassian.crowd.manager.mail;

import javax.mail.internet.InternetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-in for Crowd's MailManager: it writes each mail to the log instead of sending it. */
public class MailManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(MailManager.class);

    public void sendPlainTextEmail(InternetAddress to, String subject, String body) {
        LOGGER.info("Mail to {}, subject: {}\n{}", to, subject, body);
    }
}
