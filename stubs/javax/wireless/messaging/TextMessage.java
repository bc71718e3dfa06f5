package javax.wireless.messaging;

/** Stand-in for WMA's javax.wireless.messaging.TextMessage (outside code that can't be had). */
public interface TextMessage extends Message {
    void setPayloadText(String text);
}
