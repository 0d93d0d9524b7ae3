/*
 * Stand-in for the phone's WMA (Wireless Messaging API), which MicroEmulator lacks: only the
 * members the app calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message
{

    String getPayloadText();

    void setPayloadText(String text);
}
