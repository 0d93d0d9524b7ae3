/*
 * Sends one message text as an SMS to every number in turn, opening and closing a separate WMA
 * connection for each number, then reports a single success flag to the controller. A failure on
 * one number does not stop the rest: for numbers A, B and C where B fails, A and C are still sent
 * and the result is false.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one text to each number as an SMS through WMA, then reports to the controller.
 */
public class SendTask implements Runnable
{

    private String[] numbers;
    private String message;
    private CircleController controller;

    public SendTask(String[] numbers, String message, CircleController controller, ProgressScreen screen)
    {
        this.numbers = numbers;
        this.message = message;
        this.controller = controller;
    }

    public void run()
    {
        // Stays true only if no number failed, so an empty array sends nothing and reports true.
        boolean sent = true;
        for (int i = 0; i < numbers.length; i++)
        {
            MessageConnection connection = null;
            try
            {
                connection = (MessageConnection) Connector.open("sms://" + numbers[i]);
                TextMessage sms = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                sms.setPayloadText(message);
                connection.send(sms);
            }
            catch (Exception e)
            {
                sent = false;
            }
            finally
            {
                try
                {
                    if (connection != null)
                    {
                        connection.close();
                    }
                }
                catch (Exception e)
                {
                }
            }
        }
        controller.onSmsResult(sent);
    }
}
