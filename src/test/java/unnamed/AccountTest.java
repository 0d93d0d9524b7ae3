/*
 * Checks the account flow end to end on the shared emulator and server. A stored login is checked
 * and its profile and circles are written to the record store, and a wrong password shows the
 * server's message. A request made with no stored password opens the login form first, then runs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The account check, and a request replayed after the login form.
 */
public class AccountTest
{

    @Before
    public void start() throws Exception
    {
        // Launches the server and MIDlet only on the first call, so later tests reuse the running
        // app and what it has stored.
        AppDriver.start();
    }

    @Test
    public void accountCheckSavesProfileAndCircles() throws Exception
    {
        AppDriver.login("bob", "bobpw");
        assertEquals("Welcome, bob.", AppDriver.checkAccount());
        AppDriver.waitFor(List.class, "vCircles");
        assertEquals(31, AppDriver.app.screenId);
        // Fresh stores read back what the app saved, so these asserts check the record store
        // rather than the app's own fields.
        ContactStore contacts = new ContactStore();
        AccountStore accounts = new AccountStore(contacts);
        accounts.loadProfile();
        assertEquals("bob@example.org", contacts.email);
        accounts.loadCircleList("", (short) 0, false, false, true);
        assertTrue(java.util.Arrays.asList(contacts.savedCircles).contains("Berlin Chess Club"));
    }

    @Test
    public void wrongPasswordShowsTheServersRefusal() throws Exception
    {
        AppDriver.login("bob", "wrong");
        assertEquals("Invalid username or password.", AppDriver.checkAccount());
    }

    @Test
    public void accountCheckWithoutPasswordOpensLoginForm() throws Exception
    {
        // A blank username and password make the next request fall through to the login form.
        new AccountStore(new ContactStore()).saveCredentials("", "", "", true);
        AppDriver.home();
        AppDriver.select(3);
        AppDriver.waitFor(Form.class, "Username/Password");
        AppDriver.type("Username:", "alice");
        AppDriver.type("Password:", "alicepw");
        AppDriver.press(AppScreens.okCommand);
        assertEquals("Welcome, alice.", AppDriver.dismiss());
    }

    @Test
    public void requestWithoutPasswordIsReplayedAfterLogin() throws Exception
    {
        new AccountStore(new ContactStore()).saveCredentials("", "", "", true);
        AppDriver.open("vCircle Messages", "vCircle Messages", "Get New Messages");
        AppDriver.waitFor(Form.class, "Username/Password");
        AppDriver.type("Username:", "dieter");
        AppDriver.type("Password:", "dieterpw");
        AppDriver.press(AppScreens.okCommand);
        // After login the held request runs; its result alert ends in "messages." and the Messages
        // list follows.
        assertTrue(AppDriver.dismiss().endsWith("messages."));
        AppDriver.waitFor(List.class, "Messages");
        assertEquals(108, AppDriver.app.screenId);
    }
}
