package javax.microedition.io;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Stand-in for MIDP's javax.microedition.io.Connector with the wireless-messaging SMS connection
 * ("sms://" addresses; outside code that can't be had). Sending an SMS is carrier billing, which is
 * not rebuilt: send always fails, unpaid.
 * The one switch, {@link #paid}, is for tests alone: only code among the tests sets it, to see what
 * a paid purchase does; nothing in the program sets or reads it elsewhere.
 */
public final class Connector {

    /** Set only by tests: when true, send succeeds. */
    public static boolean paid;

    public static Connection open(String name) throws IOException {
        if (!name.startsWith("sms://")) {
            throw new IOException("no protocol for " + name);
        }
        return new SmsConnection();
    }

    private static final class SmsConnection implements MessageConnection {
        public Message newMessage(String type) {
            if (!TEXT_MESSAGE.equals(type)) {
                throw new IllegalArgumentException(type);
            }
            return new Sms();
        }

        public void send(Message message) throws IOException {
            if (!paid) {
                throw new IOException("SMS not sent: billing unpaid");
            }
        }

        public void close() {
        }
    }

    private static final class Sms implements TextMessage {
        public void setAddress(String address) {
        }

        public void setPayloadText(String text) {
        }
    }
}
