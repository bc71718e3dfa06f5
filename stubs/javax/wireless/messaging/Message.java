package javax.wireless.messaging;

/** Stand-in for WMA's javax.wireless.messaging.Message (outside code that can't be had). */
public interface Message {
    void setAddress(String address);
}
