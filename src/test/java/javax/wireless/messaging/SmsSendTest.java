/*
 * Walks the SMS path a purchase uses, opening a connection, building a text message and sending
 * it, and expects send to throw IOException; finally closes the connection either way. Runs as
 * plain JUnit, without Robolectric.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connector;

import org.junit.Test;

/** The SMS purchase path: open, new text message, address, text, send. */
public class SmsSendTest {

    @Test(expected = IOException.class)
    public void sendFailsUnpaid() throws IOException {
        MessageConnection connection = (MessageConnection) Connector.open("sms://10086");
        TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
        message.setAddress("sms://10086");
        message.setPayloadText("order");
        try {
            connection.send(message);
        } finally {
            connection.close();
        }
    }
}
