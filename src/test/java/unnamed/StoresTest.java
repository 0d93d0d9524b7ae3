/*
 * JUnit tests of data kept on the phone: a username and password saved and read back through
 * AccountStore, and a contact added, edited and deleted from the vCircle Contacts list. Each test
 * starts the app and goes to the home menu first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Username/password and contacts, kept on the phone.
 */
public class StoresTest
{

    @Before
    public void start() throws Exception
    {
        AppDriver.start();
        AppDriver.home();
    }

    @Test
    public void usernameAndPasswordAreSavedAndRefusedWhenEmpty() throws Exception
    {
        // A blank password is refused with an alert; home returns to the menu before the second
        // try.
        assertEquals("Please enter both username and password", AppDriver.login("carol", ""));
        AppDriver.home();
        assertEquals("Username & Password saved", AppDriver.login("carol", "secret"));
        AppDriver.waitFor(List.class, "vCircles");
        String[] credentials = new AccountStore(new ContactStore()).getCredentials();
        assertEquals("carol", credentials[0]);
        assertEquals("secret", credentials[1]);
    }

    /**
     * Walks home, vCircles, vCircle Members and vCircle Contacts, ending on a list titled vCircle
     * Members; it is called again later to see the list after changes.
     */
    private static List openContacts() throws Exception
    {
        AppDriver.home();
        AppDriver.select("vCircles");
        AppDriver.select("vCircle Members");
        AppDriver.select("vCircle Contacts");
        return (List) AppDriver.waitFor(List.class, "vCircle Members");
    }

    @Test
    public void contactIsAddedEditedAndDeletedAfterYes() throws Exception
    {
        openContacts();
        AppDriver.select("New Contact");
        AppDriver.type("vCircle:", "Hikers");
        AppDriver.press(AppScreens.okCommand);
        // The doubled space is part of the expected alert text and must match the app exactly.
        assertEquals("Enter a  Member Name.", AppDriver.dismiss());
        AppDriver.type("Member Name:", "zoe");
        AppDriver.type("Mobile:", "+447700900123");
        AppDriver.press(AppScreens.okCommand);
        assertEquals("Contact Saved", AppDriver.dismiss());

        AppDriver.select("zoe");
        assertEquals("+447700900123", AppDriver.shown("Mobile:"));
        AppDriver.press(AppScreens.editCommand);
        AppDriver.waitFor(Form.class, "Edit Contact");
        AppDriver.type("Town:", "Leeds");
        AppDriver.press(AppScreens.updateCommand);
        assertEquals("Contact Saved", AppDriver.dismiss());
        AppDriver.select("zoe");
        assertEquals("Leeds", AppDriver.shown("Town:"));

        List list = openContacts();
        // The new contact is expected as the last row, which is selected before Delete.
        int row = list.size() - 1;
        assertEquals("zoe", list.getString(row));
        list.setSelectedIndex(row, true);
        AppDriver.press(AppScreens.deleteCommand);
        AppDriver.waitFor(Alert.class);
        AppDriver.press(AppScreens.yesCommand);
        // After yes confirms the delete, the list now shown must have no row reading zoe.
        list = (List) AppDriver.changed(AppDriver.current());
        for (int i = 0; i < list.size(); i++)
        {
            assertFalse(list.getString(i).equals("zoe"));
        }
    }
}
