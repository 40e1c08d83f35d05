package provider

import jakarta.mail.Message
import jakarta.mail.Session
import jakarta.mail.Transport
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeMessage
import java.util.Properties

/** Sends mail over SMTP with the settings mail.smtp.host, mail.smtp.port and mail.from (the sender). */
class MailService(props: Properties) {
    private val session = Session.getInstance(props)
    val mimeMessage = MimeMessage(session)

    /** Sends each content (subject, content, receiver) as one UTF-8 message to its receiver. */
    fun sendMail(mimeMessage: MimeMessage, contents: List<Map<String, String>>) {
        // With no argument, the sender comes from the session's mail.from setting.
        mimeMessage.setFrom()
        for (content in contents) {
            // The one message is reused: each turn overwrites recipients, subject and text before
            // sending.
            mimeMessage.setRecipients(Message.RecipientType.TO, InternetAddress.parse(content["receiver"]))
            mimeMessage.setSubject(content["subject"], "UTF-8")
            mimeMessage.setText(content["content"], "UTF-8")
            // A failed send throws out of the loop, so later contents are not sent.
            Transport.send(mimeMessage)
        }
    }
}
