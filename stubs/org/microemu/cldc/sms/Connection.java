/*
 * Stand-in for the phone's SMS sending (WMA), which MicroEmulator lacks. MicroEmulator's Connector
 * looks up "sms://number" here. Sending prints one line per SMS with the number and the text, and
 * keeps it in sent; a blank number is refused.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection
{

    /** Each SMS sent, as {number, text}. */
    public static final Vector sent = new Vector();

    private String number;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException
    {
        Connection connection = new Connection();
        connection.number = name.substring(name.indexOf("://") + 3).trim();
        return connection;
    }

    public Message newMessage(String type)
    {
        return new TextMessage()
        {

            private String text;

            public String getPayloadText()
            {
                return text;
            }

            public void setPayloadText(String text)
            {
                this.text = text;
            }
        };
    }

    public void send(Message message) throws IOException
    {
        if (number.length() == 0)
        {
            throw new IOException("No recipient number");
        }
        String text = ((TextMessage) message).getPayloadText();
        System.out.println("SMS to " + number + ": " + text);
        sent.addElement(new String[]
        {
            number,
            text
        });
    }

    public void close()
    {
    }
}
