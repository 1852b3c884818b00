package com.garletra.redkite.util;

import android.net.MailTo;

/**
 * A mailto: link's addresses, subject and body, read by the platform's MailTo.
 */
public class MailTo2 {

    private final MailTo mailTo;

    private MailTo2(MailTo mailTo) {
        this.mailTo = mailTo;
    }

    public static MailTo2 parse(String url) {
        return new MailTo2(MailTo.parse(url));
    }

    public String getTo() {
        return mailTo.getTo();
    }

    public String getSubject() {
        return mailTo.getSubject();
    }

    public String getBody() {
        return mailTo.getBody();
    }
}
