/*
 * JUnit tests that drive the phone app through AppDriver to check messaging: leaving a message for
 * one member or on a noticeboard, reading it back as the last message sent, in the sent and new
 * lists and as the recipient, then replying and viewing the sender's profile; e-mail to a member,
 * to a typed address and to a whole vCircle; and blog entries. Before every test, start runs
 * AppDriver.start, logs in as dieter and checks the account, so each helper begins from that
 * state. The leaveMessage, messages and email helpers find menu rows, titles and fields by their
 * shown labels, so a renamed label breaks them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

/**
 * Messages, the last message sent, message lists, e-mail and blog.
 */
public class MessagesTest
{

    @Before
    public void start() throws Exception
    {
        AppDriver.start();
        AppDriver.login("dieter", "dieterpw");
        AppDriver.checkAccount();
    }

    /**
     * Opens Leave Messages at the given row, picks Berlin Chess Club as choice 0 and fills the
     * form; a null recipient types no member name and presses Send To All instead of Send.
     */
    private static void leaveMessage(String row, String to, String text) throws Exception
    {
        AppDriver.open("vCircle Messages", "vCircle Messages", "Leave Messages", row);
        AppDriver.waitFor(Form.class, "Leave Message");
        AppDriver.choose(0, "Berlin Chess Club");
        if (to != null)
        {
            AppDriver.type("Member Name:", to);
        }
        AppDriver.type("Message:", text);
        AppDriver.press(to == null ? CircleController.sendToAll : CircleController.send);
    }

    /**
     * Opens a message list row, answers yes to the prompt and dismisses the alert that follows,
     * then waits for the Messages list; callers select rows on the list returned.
     */
    private static List messages(String row) throws Exception
    {
        AppDriver.open("vCircle Messages", "vCircle Messages", row);
        AppDriver.press(AppScreens.yesCommand);
        AppDriver.dismiss();
        return (List) AppDriver.waitFor(List.class, "Messages");
    }

    @Test
    public void messageToMemberIsSentKeptAndListed() throws Exception
    {
        // An empty text is sent first so the form refuses it; the form stays open, so the text is
        // typed into it and sent again.
        leaveMessage("Enter Member Name", "bob", "");
        assertEquals("Enter a message.", AppDriver.dismiss());
        AppDriver.type("Message:", "Chess on Friday?");
        AppDriver.press(CircleController.send);
        assertTrue(AppDriver.dismiss().startsWith("Message sent"));

        AppDriver.open("vCircle Messages", "vCircle Messages", "Last Message Sent");
        assertEquals("bob", AppDriver.shown("To:"));
        assertEquals("Chess on Friday?", AppDriver.shown("Message:"));

        // Rows of the sent list begin with the recipient's name, and the message just sent to bob
        // is expected as the first row.
        assertTrue(messages("Get Last 20 Sent").getString(0).startsWith("bob "));
        AppDriver.select(0);
        assertEquals("bob", AppDriver.shown("To:"));

        // Logging in as bob changes the user for the rest of the test, so the new-messages list is
        // expected to show dieter as sender.
        AppDriver.login("bob", "bobpw");
        assertTrue(messages("Get New Messages").getString(0).startsWith("dieter "));
        AppDriver.select(0);
        assertEquals("Chess on Friday?", AppDriver.shown("Message:"));
        AppDriver.press(CircleController.reply);
        AppDriver.waitFor(Form.class, "Leave Message");
        assertEquals("dieter", AppDriver.shown("To:"));
        // Back leaves the reply form for the message, where View Profile opens the sender's
        // profile after an alert.
        AppDriver.press(AppScreens.backCommand);
        AppDriver.press(CircleController.viewProfile);
        AppDriver.dismiss();
        AppDriver.waitFor(Form.class, "Member");
        assertEquals("Berlin", AppDriver.shown("Town:"));
    }

    @Test
    public void noticeboardPostIsListed() throws Exception
    {
        // The null recipient makes leaveMessage post to the noticeboard with Send To All.
        leaveMessage("To vCircle Noticeboard", null, "Club night moved");
        AppDriver.dismiss();
        messages("View Noticeboard");
        AppDriver.select(0);
        assertEquals("Club night moved", AppDriver.shown("Message:"));
    }

    /**
     * Each row has its own form and command: Enter E-mail types into E-Mail Address: and moves on
     * with nextPage, All My vCircle types no name and uses nextStep, and Enter Member Name uses
     * next; the text then goes into the Message text box before sendText.
     */
    private static void email(String row, String to) throws Exception
    {
        AppDriver.open("vCircle Messages", "E-Mail", row);
        AppDriver.waitFor(Form.class, "Send E-Mail");
        AppDriver.choose(0, "Berlin Chess Club");
        if (to != null)
        {
            AppDriver.type(row.equals("Enter E-mail") ? "E-Mail Address:" : "Member Name:", to);
        }
        AppDriver.type("Subject:", "Tournament");
        AppDriver.press(row.equals("Enter E-mail") ? CircleController.nextPage : row.equals("All My vCircle") ? CircleController.nextStep : CircleController.next);
        ((TextBox) AppDriver.waitFor(TextBox.class, "Message")).setString("See you at the club.");
        AppDriver.press(CircleController.sendText);
    }

    @Test
    public void emailReachesMemberTypedAddressAndAllMembers() throws Exception
    {
        // The outbox is cleared so the three mails of this test sit at indexes 0 to 2 in the order
        // they were sent.
        AppDriver.server.outbox.clear();
        email("Enter Member Name", "bob");
        AppDriver.dismiss();
        email("Enter E-mail", "club@example.org");
        AppDriver.dismiss();
        email("All My vCircle", null);
        AppDriver.dismiss();
        assertEquals(3, AppDriver.server.outbox.size());
        Hashtable mail = (Hashtable) AppDriver.server.outbox.elementAt(0);
        assertEquals("bob@example.org", mail.get("to"));
        assertEquals("dieter@example.org", mail.get("from"));
        assertEquals("See you at the club.", mail.get("text"));
        assertEquals("club@example.org", ((Hashtable) AppDriver.server.outbox.elementAt(1)).get("to"));
        // The mail to a whole vCircle carries all addresses in one to value, so only that bob's
        // address appears among them is checked.
        assertTrue(((String) ((Hashtable) AppDriver.server.outbox.elementAt(2)).get("to")).indexOf("bob@example.org") >= 0);
    }

    @Test
    public void emailNeedsSubjectAndProfileAddress() throws Exception
    {
        AppDriver.open("vCircle Messages", "E-Mail", "Enter Member Name");
        // Next is pressed before any subject is typed, so the subject check is the first to
        // refuse.
        AppDriver.press(CircleController.next);
        assertEquals("Enter a subject.", AppDriver.dismiss());
        // elodie is expected to have no e-mail address in her profile, so her mail is refused for
        // that reason even with a subject.
        AppDriver.login("elodie", "elodiepw");
        AppDriver.checkAccount();
        AppDriver.open("vCircle Messages", "E-Mail", "Enter Member Name");
        AppDriver.type("Subject:", "Hello");
        AppDriver.press(CircleController.next);
        assertEquals("Enter an email address in your Profile.", AppDriver.dismiss());
    }

    @Test
    public void blogEntryIsAddedAndViewed() throws Exception
    {
        AppDriver.open("vCircle Messages", "Mobile Blog", "Add To Mobile Blog");
        AppDriver.type("Title:", "Opening");
        // Upload with a title but no text is refused; postBlog then fills both and leaves the new
        // entry shown, without a picture.
        AppDriver.press(CircleController.uploadBlog);
        assertEquals("Enter some text.", AppDriver.dismiss());
        AppDriver.postBlog("Opening", "Played the Sicilian today.");
        assertEquals("Played the Sicilian today.", AppDriver.shown("Text:"));
        assertEquals("no", AppDriver.shown("Image Available:"));
    }
}
