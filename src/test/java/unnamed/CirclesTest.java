/*
 * Drives the circle screens end to end against the server's stored data. It covers browsing public
 * circles by type and country, circle and user searches, the create form with its checks and
 * constraints, and joining by code. It also covers downloading a saved circle's members, acting on
 * one, and a member list longer than 127 rows. Each test logs in as alice first, and several tests
 * clear CircleController.groups so the type list is requested again before a type row is picked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

import server.CommunityServer;

/**
 * Public circles, searches, creating and joining circles, members.
 */
public class CirclesTest
{

    @Before
    public void start() throws Exception
    {
        AppDriver.start();
        AppDriver.login("alice", "alicepw");
    }

    /**
     * Opens a public-circles row, dismisses the alert that follows, picks the circle type,
     * dismisses the result alert and returns the Public vCircles list; clearing groups first makes
     * the type list load again on every call.
     */
    private static List publicCircles(String row, String type) throws Exception
    {
        CircleController.groups = null;
        AppDriver.open("vCircles", "Public vCircles", row);
        AppDriver.dismiss();
        AppDriver.select(type);
        AppDriver.dismiss();
        return (List) AppDriver.waitFor(List.class, "Public vCircles");
    }

    @Test
    public void topCirclesShowMembersAndDetails() throws Exception
    {
        List circles = publicCircles("Top 100 vCircles", "Sports");
        // Rows show the circle name with its member count in brackets.
        assertEquals("London Runners (2)", circles.getString(0));
        AppDriver.select(0);
        AppDriver.select("View All Members");
        assertEquals("2 members in London Runners.", AppDriver.dismiss());
        List members = (List) AppDriver.waitFor(List.class, "vCircle Members");
        assertTrue(members.getString(1).startsWith("bob "));
        AppDriver.press(AppScreens.backCommand);
        AppDriver.select(0);
        AppDriver.select("View vCircle Details");
        assertEquals("Weekend runs in the London parks.", AppDriver.shown("Description: "));
        assertEquals("United Kingdom", AppDriver.shown("vCircle Country: "));
    }

    @Test
    public void countrySearchListsThatCountrysCircles() throws Exception
    {
        // A lowercase fragment, "kingdom", must match exactly one country.
        AppDriver.open("vCircles", "Public vCircles", "Search Countries");
        ((TextBox) AppDriver.waitFor(TextBox.class)).setString("kingdom");
        AppDriver.press(AppScreens.okCommand);
        List countries = (List) AppDriver.waitFor(List.class, "Countries");
        assertEquals(1, countries.size());
        // Cleared before the country is picked, so the type list loads again and its alert appears
        // for the dismiss below.
        CircleController.groups = null;
        AppDriver.select(0);
        AppDriver.dismiss();
        AppDriver.select("Study");
        AppDriver.dismiss();
        List circles = (List) AppDriver.waitFor(List.class, "Public vCircles");
        assertEquals("Young Women in Tech (1)", circles.getString(0));
    }

    private static void searchForm(String row) throws Exception
    {
        CircleController.groups = null;
        AppDriver.open("vCircles", "Public vCircles", "Search vCircles", row);
        AppDriver.dismiss();
    }

    @Test
    public void circleAndUserSearch() throws Exception
    {
        searchForm("vCircle Search");
        // A minimum of 40 above a maximum of 30 must be refused with the age message.
        AppDriver.type("Min Age:", "40");
        AppDriver.type("Max Age:", "30");
        AppDriver.press(AppScreens.searchCommand);
        assertEquals("Age 1 is greater than Age 2", AppDriver.dismiss());
        AppDriver.type("vCircle:", "travel");
        // Both ages are emptied, so only the fragment "travel" limits the second search.
        AppDriver.type("Min Age:", "");
        AppDriver.type("Max Age:", "");
        AppDriver.press(AppScreens.searchCommand);
        AppDriver.dismiss();
        assertEquals("World Travellers (4)", ((List) AppDriver.waitFor(List.class, "Public vCircles")).getString(0));

        searchForm("User Search");
        AppDriver.type("Member Username:", "diet");
        AppDriver.press(AppScreens.searchCommand);
        AppDriver.dismiss();
        List members = (List) AppDriver.waitFor(List.class, "vCircle Members");
        assertEquals(1, members.size());
        assertTrue(members.getString(0).startsWith("dieter "));
    }

    @Test
    public void createCircleWithSearchedCountryAndConstraints() throws Exception
    {
        // The form is kept so that its choice groups can be reached by position later.
        Form form = AppDriver.createForm();
        AppDriver.type("vCircle:", "Chess Lovers");
        AppDriver.type("Admin Username:", "chessadmin");
        AppDriver.type("Password:", "pw1");
        // Mismatched passwords are refused first; a username equal to the admin username is
        // refused next.
        AppDriver.type("Re-enter Password:", "pw2");
        AppDriver.type("Username:", "chessfan");
        AppDriver.press(CircleController.next);
        assertEquals("Passwords do not match", AppDriver.dismiss());
        AppDriver.type("Re-enter Password:", "pw1");
        AppDriver.type("Username:", "chessadmin");
        AppDriver.press(CircleController.next);
        assertEquals("Admin username and your username must be different.", AppDriver.dismiss());
        AppDriver.type("Username:", "chessfan");
        ((ChoiceGroup) form.get(6)).setSelectedIndex(5, true);
        ChoiceGroup country = (ChoiceGroup) form.get(7);
        // Search is fired on the country item itself; the text box's OK returns to the create form
        // with the matching country selected, here Germany from "germ".
        AppDriver.press(AppScreens.searchCommand, country);
        ((TextBox) AppDriver.waitFor(TextBox.class)).setString("germ");
        AppDriver.press(AppScreens.okCommand);
        AppDriver.waitFor(Form.class, "Create vCircle");
        assertEquals("Germany", country.getString(country.getSelectedIndex()));
        // With valid fields, Next opens the constraints form, where only a minimum age of 30 is
        // set before Create.
        AppDriver.press(CircleController.next);
        AppDriver.waitFor(Form.class, "vCircle Constraints");
        AppDriver.type("Min Age:", "30");
        AppDriver.press(CircleController.create);
        assertEquals("vCircle Chess Lovers created.", AppDriver.dismiss());

        // The first row under Global vCircles for Friends must be "No vCircles"; the new circle is
        // found instead through Germany below, with a count of 2.
        List circles = publicCircles("Global vCircles", "Friends");
        assertEquals("No vCircles", circles.getString(0));
        AppDriver.open("vCircles", "Public vCircles", "Search Countries");
        ((TextBox) AppDriver.waitFor(TextBox.class)).setString("germany");
        AppDriver.press(AppScreens.okCommand);
        CircleController.groups = null;
        AppDriver.select(0);
        AppDriver.dismiss();
        AppDriver.select("Friends");
        AppDriver.dismiss();
        assertEquals("Chess Lovers (2)", ((List) AppDriver.waitFor(List.class, "Public vCircles")).getString(0));
    }

    @Test
    public void joinByCodeSavesTheCircle() throws Exception
    {
        // The code 00000 is refused; the second call, with the circle's own code, joins.
        assertEquals("Invalid vCircle code.", AppDriver.join("Berlin Chess Club", "00000", "alice", "alicepw"));
        assertEquals("You have joined Berlin Chess Club.", AppDriver.join("Berlin Chess Club", "7fce7", "alice", "alicepw"));
        ContactStore contacts = new ContactStore();
        // A fresh store re-reads the saved circle list, so the join must have written it to the
        // record store.
        new AccountStore(contacts).loadCircleList("", (short) 0, false, false, true);
        assertTrue(java.util.Arrays.asList(contacts.savedCircles).contains("Berlin Chess Club"));
    }

    @Test
    public void memberOutsideConstraintsIsRefused() throws Exception
    {
        assertEquals("You do not meet the constraints of this vCircle.", AppDriver.join("Young Women in Tech", "27fa0", "bob", "bobpw"));
    }

    @Test
    public void membersOfSavedCircleAndMemberActions() throws Exception
    {
        // The account check runs first, so the saved circles are there for the View Members choice
        // group.
        AppDriver.checkAccount();
        AppDriver.open("vCircles", "vCircle Members", "Download Members");
        Form form = (Form) AppDriver.waitFor(Form.class, "View Members");
        ChoiceGroup choice = (ChoiceGroup) form.get(1);
        for (int i = 0; i < choice.size(); i++)
        {
            if (choice.getString(i).equals("World Travellers"))
            {
                choice.setSelectedIndex(i, true);
            }
        }
        // Yes downloads the selected circle's members, and the alert reports four.
        AppDriver.press(AppScreens.yesCommand);
        assertEquals("4 members in World Travellers.", AppDriver.dismiss());
        AppDriver.select("carol");
        // carol's mobile is shown as "hidden"; adding her to contacts and leaving her a message
        // still work from the member screen.
        assertEquals("hidden", AppDriver.shown("Mobile:"));
        AppDriver.press(CircleController.addToContacts);
        assertEquals("carol added to Contact list.", AppDriver.dismiss());
        AppDriver.press(CircleController.sendMessage);
        AppDriver.waitFor(Form.class, "Leave Message");
        assertEquals("carol", AppDriver.shown("To:"));
    }

    @Test
    public void failedTypeListIsNotRequestedAgain() throws Exception
    {
        AppDriver.login("bob", "wrong");
        CircleController.groups = null;
        AppDriver.open("vCircles", "Create vCircles", "Create vCircle");
        assertEquals("Invalid username or password.", AppDriver.dismiss());
        // Half a second lets a repeated request show itself; the Create vCircles list must still
        // be current.
        Thread.sleep(500);
        assertEquals("List \"Create vCircles\"", AppDriver.describe(AppDriver.current()));
    }

    @Test
    public void memberPastRow127Opens() throws Exception
    {
        // loadRecord is private, so reflection is used to add records directly to the running
        // server.
        Method load = CommunityServer.class.getDeclaredMethod("loadRecord", String[].class);
        load.setAccessible(true);
        // Members crowd0 to crowd129 all match the search "crowd", which puts rows past 127, the
        // largest value a Java byte holds.
        for (int i = 0; i < 130; i++)
        {
            // The cast to Object passes the split array as the one String[] argument instead of
            // spreading it as varargs.
            load.invoke(AppDriver.server, (Object) ("member|crowd" + i + "|pw|2000-01-01|0|Leeds|GB|||70|1.75|false").split("\\|", -1));
        }
        searchForm("User Search");
        AppDriver.type("Member Username:", "crowd");
        AppDriver.press(AppScreens.searchCommand);
        AppDriver.dismiss();
        // Row 129 must open crowd129, the 130th result.
        AppDriver.select(129);
        assertEquals("crowd129", AppDriver.shown("Member Name:"));
    }
}
