package host;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Stand-in host: the mail notifications of page creation. They wait in the store's mail queue
 * until it is flushed, and are then sent over SMTP to the store's mail server. Nothing is queued or
 * sent while no mail server is set. Callers synchronize on the store.
 */
public final class Notifications {
    static final String FROM = "wiki@127.0.0.1";

    /** A queued message. */
    public record Mail(String to, String subject, String body) {
    }

    private Notifications() {
    }

    /** Queues a notification of the new page to each watcher of its space other than its author. Callers synchronize on the store. */
    public static void pageCreated(Store.Content page) {
        Store store = Store.INSTANCE;
        Store.Space space = store.spaces.get(page.spaceKey);
        if (store.mailServer == null || space == null) {
            return;
        }
        for (String watcher : space.watchers) {
            Store.User user = store.users.get(watcher);
            if (!watcher.equals(page.creator) && user != null && user.email != null && !user.email.isEmpty()) {
                store.mailQueue.add(new Mail(user.email, space.name + " > " + page.title,
                        page.title + " was created in " + space.name + ": " + store.baseUrl
                                + "/pages/viewpage.action?pageId=" + page.id));
            }
        }
    }

    /** Sends the queued mail to the mail server; a message leaves the queue once it is sent. */
    public static void flush() throws MessagingException {
        Store store = Store.INSTANCE;
        if (store.mailServer == null) {
            return;
        }
        Properties properties = new Properties();
        properties.put("mail.smtp.host", store.mailServer.substring(0, store.mailServer.lastIndexOf(':')));
        properties.put("mail.smtp.port", store.mailServer.substring(store.mailServer.lastIndexOf(':') + 1));
        Session session = Session.getInstance(properties);
        while (!store.mailQueue.isEmpty()) {
            Mail mail = store.mailQueue.get(0);
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(FROM));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mail.to()));
            message.setSubject(mail.subject(), "UTF-8");
            message.setText(mail.body(), "UTF-8");
            Transport.send(message);
            store.mailQueue.remove(0);
        }
    }
}
