/*
 * JUnit tests of the two SMS flows, inviting to a vCircle and sending one's profile, run through
 * AppDriver with bob logged in. Each sent SMS is read back from the SMS stub's sent list as
 * {number, text}, and the invitation code taken from it is used to join as a new member.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/**
 * An invitation and the profile by SMS.
 */
public class SmsTest
{

    @Before
    public void start() throws Exception
    {
        AppDriver.start();
        AppDriver.login("bob", "bobpw");
    }

    private static String sendTo(String number) throws Exception
    {
        AppDriver.select("Enter Number");
        AppDriver.type("Number:", number);
        AppDriver.press(CircleController.sendSms);
        return AppDriver.dismiss();
    }

    private static String[] lastSms()
    {
        return (String[]) Connection.sent.lastElement();
    }

    @Test
    public void invitationCarriesTheCodeTheServerAccepts() throws Exception
    {
        AppDriver.open("vCircles", "Invite To vCircle");
        AppDriver.type("vCircle:", "");
        AppDriver.press(CircleController.invite);
        assertEquals("Enter a vCircle name", AppDriver.dismiss());
        AppDriver.type("vCircle:", "Berlin Chess Club");
        AppDriver.press(CircleController.invite);
        assertEquals("SMS sent.", sendTo("+447700900777"));
        assertEquals("+447700900777", lastSms()[0]);
        String text = lastSms()[1];
        // The code is the five characters after Code:" in the text; indexOf finds where Code:"
        // starts and adding its 6 characters lands on the code's first character.
        int at = text.indexOf("Code:\"") + 6;
        String code = text.substring(at, at + 5);

        assertEquals("You have joined Berlin Chess Club.", AppDriver.join("Berlin Chess Club", code, "newplayer", "np"));
    }

    @Test
    public void profileSmsCarriesTheCheckedProfile() throws Exception
    {
        AppDriver.checkAccount();
        AppDriver.open("vCircle Messages", "SMS Profile");
        assertEquals("SMS sent.", sendTo("+447700900778"));
        String text = lastSms()[1];
        assertTrue(text, text.indexOf("Username: bob\n") > 0);
        assertTrue(text, text.indexOf("/m/Manchester\n") > 0);
        assertTrue(text, text.indexOf("E-mail: bob@example.org") > 0);
    }

    @Test
    public void blankNumberIsRefused() throws Exception
    {
        AppDriver.open("vCircle Messages", "SMS Profile");
        // The SMS stub refuses a blank number by throwing, which the app shows as SMS not sent.
        assertEquals("SMS not sent.", sendTo(""));
    }
}
