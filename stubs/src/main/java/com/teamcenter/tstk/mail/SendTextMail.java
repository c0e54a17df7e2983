// Replacement of the TSTK plain-text mailer (com.teamcenter.tstk.mail.SendTextMail), handing on to Jakarta Mail.
package com.teamcenter.tstk.mail;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;

/**
 * Sends plain-text mails over SMTP (no authentication) to one server.
 */
public class SendTextMail
{
    private static final int DEFAULT_PORT = 25;

    private static final String TIMEOUT_MS = "30000";

    private final Session m_zSession;

    /**
     * @param scSmtpServer the SMTP server as {@code host} or {@code host:port} (default port 25)
     */
    public SendTextMail(String scSmtpServer)
    {
        String scHost = scSmtpServer.trim();
        int iPort = DEFAULT_PORT;
        int iColon = scHost.lastIndexOf(':');
        if (iColon > 0 && scHost.indexOf(':') == iColon)
        {
            iPort = Integer.parseInt(scHost.substring(iColon + 1).trim());
            scHost = scHost.substring(0, iColon);
        }
        Properties zProps = new Properties();
        zProps.put("mail.smtp.host", scHost);
        zProps.put("mail.smtp.port", String.valueOf(iPort));
        zProps.put("mail.smtp.connectiontimeout", TIMEOUT_MS);
        zProps.put("mail.smtp.timeout", TIMEOUT_MS);
        m_zSession = Session.getInstance(zProps);
    }

    /**
     * Sends one mail.
     *
     * @param scFrom    sender address; a text that is no address (or null) becomes the display name
     *                  of {@code dispatcherclient@localhost}
     * @param scTo      recipient address(es), comma separated
     * @param scCc      copy recipient address(es), comma separated, or null
     * @param scSubject subject
     * @param scBody    plain-text body
     * @throws Exception when the mail cannot be built or sent (a {@code jakarta.mail.MessagingException};
     *         declared as Exception so that callers compile without the mail jar)
     */
    public void send(String scFrom, String scTo, String scCc, String scSubject, String scBody) throws Exception
    {
        MimeMessage zMessage = new MimeMessage(m_zSession);
        zMessage.setFrom(sender(scFrom));
        zMessage.setRecipients(Message.RecipientType.TO, InternetAddress.parse(scTo));
        if (scCc != null && !scCc.trim().isEmpty())
        {
            zMessage.setRecipients(Message.RecipientType.CC, InternetAddress.parse(scCc));
        }
        zMessage.setSubject(scSubject, "UTF-8");
        zMessage.setText(scBody == null ? "" : scBody, "UTF-8");
        zMessage.setSentDate(new Date());
        Transport.send(zMessage);
    }

    private static InternetAddress sender(String scFrom) throws UnsupportedEncodingException
    {
        try
        {
            InternetAddress zAddress = new InternetAddress(scFrom == null ? "" : scFrom, true);
            if (zAddress.getAddress().indexOf('@') > 0)
            {
                return zAddress;
            }
        }
        catch (AddressException zEx)
        {
            // not an address: use it as the display name below
        }
        return new InternetAddress("dispatcherclient@localhost", scFrom, "UTF-8");
    }
}
