/*
 * Runs input checks against the shared app after logging in as alice. It covers Cancel during an
 * account check, an admin username with disallowed characters on the create form, and a user
 * search with only a minimum age.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Cancel on the account check, and the checks on the create and search forms.
 */
public class ChecksTest
{

    @Before
    public void start() throws Exception
    {
        AppDriver.start();
        AppDriver.login("alice", "alicepw");
    }

    @Test
    public void cancelStopsTheAccountCheck() throws Exception
    {
        AppDriver.home();
        // the server answers once the test lets go of it, after Cancel
        synchronized (AppDriver.server)
        {
            AppDriver.select(3);
            AppDriver.press(AppScreens.cancelCommand);
        }
        // Gives a late server reply a second to change the screen; the main menu must still show.
        Thread.sleep(1000);
        assertEquals("List \"vCircles\"", AppDriver.describe(AppDriver.current()));
    }

    @Test
    public void invalidAdminUsernameIsRefused() throws Exception
    {
        AppDriver.createForm();
        AppDriver.type("vCircle:", "Chess Club");
        // The space and the exclamation mark are not alpha-numeric, so Next must be refused.
        AppDriver.type("Admin Username:", "bad name!");
        AppDriver.type("Password:", "pw");
        AppDriver.type("Re-enter Password:", "pw");
        AppDriver.type("Username:", "frank");
        AppDriver.press(CircleController.next);
        assertEquals("Usernames can only contain alpha-numeric characters.", AppDriver.dismiss());
    }

    @Test
    public void searchWithOnlyMinAgeIsSent() throws Exception
    {
        // Cleared so the circle types are fetched again, which shows the alert dismissed after the
        // open.
        CircleController.groups = null;
        AppDriver.open("vCircles", "Public vCircles", "Search vCircles", "User Search");
        AppDriver.dismiss();
        AppDriver.type("Min Age:", "40");
        AppDriver.press(AppScreens.searchCommand);
        AppDriver.dismiss();
        List members = (List) AppDriver.waitFor(List.class, "vCircle Members");
        assertEquals(1, members.size());
        // The first seven characters are "dieter" plus a space, so the row must begin with that
        // exact name.
        assertEquals("dieter ", members.getString(0).substring(0, 7));
    }
}
