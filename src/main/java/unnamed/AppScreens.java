/*
 * Runs the app: startApp builds the shared ContactStore, CountryList, AccountStore and
 * CircleController once, creates the main menu and shows it through setScreen. Screens are kept on
 * a stack of displayable and screen id pairs: callers push the showing screen with pushDisplayable
 * before moving on, and Back pops with setScreen, which also records the new screen in currentList
 * or currentForm. The country search uses one TextBox in two modes: after showCountrySearch it
 * lists matches as screen 42 for the controller, after Search on the create form's choice it
 * selects the first match and returns to that form. The date, time and name helpers are static.
 */
package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the main menu (screen 31) and keeps the back stack, the shared commands and
 * the screen helpers that CircleController uses.
 */
public class AppScreens extends MIDlet implements CommandListener, ItemCommandListener
{

    /**
     * Listeners compare commands by identity, so screens must add these same objects rather than
     * new Commands with the same label.
     */
    public static final Command backCommand = new Command("Back", Command.BACK, 1);
    public static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
    public static final Command selectCommand = new Command("Select", Command.ITEM, 1);
    public static final Command okCommand = new Command("OK", Command.OK, 1);
    public static final Command updateCommand = new Command("Update", Command.OK, 1);
    public static final Command editCommand = new Command("Edit", Command.SCREEN, 1);
    public static final Command deleteCommand = new Command("Delete", Command.SCREEN, 2);
    public static final Command yesCommand = new Command("Yes", Command.OK, 1);
    public static final Command searchCommand = new Command("Search", Command.ITEM, 1);
    /**
     * Kept private because showAlert hands it on as backCommand.
     */
    private static final Command noCommand = new Command("No", Command.BACK, 1);
    private static final Command exitCommand = new Command("Exit", Command.EXIT, 1);

    /**
     * Indexed by Calendar.MONTH, which runs from 0 to 11.
     */
    private static final String[] MONTHS =
    {
        "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
    };

    /**
     * 31 is the main menu and 42 the country search result list.
     */
    public byte screenId;
    public byte previousScreenId;
    /**
     * Set by setScreen and the country search so callers can reach the list or form that is
     * showing.
     */
    public List currentList;
    public Form currentForm;

    private Display display;
    private CircleController controller;
    private ContactStore contacts;
    private CountryList countries;
    private List mainMenu;
    /** Entries of {Displayable, Byte screenId}. */
    private Vector stack = new Vector();
    /** The create form's country choice while its search text is asked for. */
    private ChoiceGroup searchChoice;

    protected void startApp()
    {
        // startApp runs again on each resume after pauseApp, so the null check builds the objects
        // and the menu only the first time.
        if (display == null)
        {
            display = Display.getDisplay(this);
            contacts = new ContactStore();
            countries = new CountryList();
            AccountStore accounts = new AccountStore(contacts);
            controller = new CircleController(this, display, contacts, countries, accounts);
            String[] labels =
            {
                "vCircles",
                "vCircle Messages",
                "Upload Photo",
                "Check Account",
                "Username/Password"
            };
            String[] icons =
            {
                "circle_s.png",
                "envelope_s.png",
                "person_frame.png",
                "people.png",
                "myitem.png"
            };
            mainMenu = createList("vCircles", labels, icons, new Command[]
            {
                selectCommand,
                exitCommand
            }, false, false, this);
            // The stack is empty here, so -1 falls through to the main menu with id 31.
            setScreen((byte) -1);
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    /**
     * A displayable already on top of the stack keeps its entry, so reopening a detail from its
     * list returns to the list under the list's own id.
     */
    public void pushDisplayable(Displayable displayable)
    {
        // Compared by identity, not equals.
        if (!stack.isEmpty() && ((Object[]) stack.lastElement())[0] == displayable)
        {
            return;
        }
        // Stores the id that is current at push time, so the push must happen before screenId
        // changes to the next screen.
        stack.addElement(new Object[]
        {
            displayable,
            new Byte(screenId)
        });
    }

    /**
     * -1 pops one entry; another id pops down to the entry with that id. An empty stack gives the
     * main menu.
     */
    public Displayable setScreen(byte id)
    {
        // These defaults hold when the stack empties without a match: asking for an id not on the
        // stack discards every entry and lands on the main menu.
        Displayable displayable = mainMenu;
        screenId = 31;
        while (!stack.isEmpty())
        {
            Object[] entry = (Object[]) stack.lastElement();
            stack.removeElementAt(stack.size() - 1);
            // Example: stack [menu/31, list/5, form/7] and setScreen(5) pops the form, then the
            // list matches and is shown with id 5; the menu stays below.
            if (id == -1 || ((Byte) entry[1]).byteValue() == id)
            {
                displayable = (Displayable) entry[0];
                screenId = ((Byte) entry[1]).byteValue();
                break;
            }
        }
        // Any other displayable, such as a TextBox, leaves both fields as they were.
        if (displayable instanceof List)
        {
            currentList = (List) displayable;
        }
        else if (displayable instanceof Form)
        {
            currentForm = (Form) displayable;
        }
        display.setCurrent(displayable);
        return displayable;
    }

    /**
     * The id of the screen Back returns to.
     */
    public byte getBackScreenId()
    {
        // Peeks at the entry setScreen(-1) would pop, without popping it.
        if (stack.isEmpty())
        {
            return 31;
        }
        return ((Byte) ((Object[]) stack.lastElement())[1]).byteValue();
    }

    /**
     * Row i shows labels[i] with /images/icons[i]; the last icon repeats when icons is shorter.
     */
    public List createList(String title, String[] labels, String[] icons, Command[] commands, boolean multiple, boolean wrap, CommandListener listener)
    {
        // An IMPLICIT list fires List.SELECT_COMMAND when a row is chosen, which commandAction
        // treats the same as Select.
        List list = new List(title, multiple ? Choice.MULTIPLE : Choice.IMPLICIT);
        for (int i = 0; i < labels.length; i++)
        {
            Image image = null;
            try
            {
                // Example: three labels with icons {"a.png"} use a.png on every row; an image that
                // fails to load leaves its row text-only.
                image = Image.createImage("/images/" + icons[Math.min(i, icons.length - 1)]);
            }
            catch (IOException e)
            {
            }
            list.append(labels[i], image);
        }
        if (wrap)
        {
            list.setFitPolicy(Choice.TEXT_WRAP_ON);
        }
        for (int i = 0; i < commands.length; i++)
        {
            list.addCommand(commands[i]);
        }
        list.setCommandListener(listener);
        return list;
    }

    /**
     * With confirm the alert carries Yes and No, both handed to listener (No as Back). Otherwise
     * dismissing it shows next, or the screen it covered when next is null.
     */
    public void showAlert(String title, String text, AlertType type, boolean confirm, Displayable next, boolean modal, final CommandListener listener)
    {
        Alert alert = new Alert(title, text, null, type);
        if (modal)
        {
            // Without modal, the alert keeps the device's default timeout.
            alert.setTimeout(Alert.FOREVER);
        }
        if (confirm)
        {
            alert.addCommand(yesCommand);
            alert.addCommand(noCommand);
            alert.setCommandListener(new CommandListener()
            {

                public void commandAction(Command command, Displayable displayable)
                {
                    // The listener sees No as backCommand, so its own Back handling serves as the
                    // refusal.
                    listener.commandAction(command == noCommand ? backCommand : command, displayable);
                }
            });
        }
        // Shown in turn after the screens set before it, over next when one is given.
        if (next != null && !confirm)
        {
            display.setCurrent(next);
        }
        // Display.setCurrent with an alert shows it over the current displayable, which is next
        // when the step above ran.
        display.setCurrent(alert);
    }

    /**
     * The date of seconds: "17 Dec 2026" with the year, "17/12" in numbers without it.
     */
    public static String formatDate(long seconds, boolean withYear, boolean numeric)
    {
        // Calendar.getInstance uses the device's default time zone, so the shown day depends on
        // it.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(seconds * 1000L));
        int month = calendar.get(Calendar.MONTH);
        String separator = numeric ? "/" : " ";
        // Month index 2 gives "Mar", or "3" when numeric; the day has no leading zero.
        String text = calendar.get(Calendar.DAY_OF_MONTH) + separator + (numeric ? String.valueOf(month + 1) : MONTHS[month]);
        if (withYear)
        {
            text += separator + calendar.get(Calendar.YEAR);
        }
        return text;
    }

    /**
     * The time of day of seconds, as "09:05", or "09:05:07" with seconds.
     */
    public static String formatDate(long seconds, boolean withSeconds)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(seconds * 1000L));
        // HOUR_OF_DAY runs 0 to 23, so the result is 24-hour time.
        String text = twoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(calendar.get(Calendar.MINUTE));
        if (withSeconds)
        {
            text += ":" + twoDigits(calendar.get(Calendar.SECOND));
        }
        return text;
    }

    private static String twoDigits(int value)
    {
        // Pads only single digits: 7 gives "07", 12 stays "12".
        return value < 10 ? "0" + value : String.valueOf(value);
    }

    /**
     * Letters and digits only, and spaces too when spaces is set.
     */
    public static boolean isValidName(String name, boolean spaces)
    {
        // An empty name passes; letters outside ASCII, punctuation and tabs fail.
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || spaces && c == ' '))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for a text; the countries whose names hold it are then listed as screen 42.
     */
    public void showCountrySearch()
    {
        // Null makes searchCountries build a result list instead of selecting in a form's choice.
        searchChoice = null;
        showSearchText("Search Countries");
    }

    private void showSearchText(String title)
    {
        // Input is limited to 30 characters of any kind.
        TextBox box = new TextBox(title, "", 30, TextField.ANY);
        box.addCommand(okCommand);
        box.addCommand(backCommand);
        box.setCommandListener(this);
        display.setCurrent(box);
    }

    private void searchCountries(String text)
    {
        // Matching is a case-insensitive substring test, so an empty text matches every country.
        text = text.trim().toLowerCase();
        if (searchChoice != null)
        {
            // Starts at 1, so the form choice's first entry is never matched.
            for (int i = 1; i < searchChoice.size(); i++)
            {
                if (searchChoice.getString(i).toLowerCase().indexOf(text) >= 0)
                {
                    searchChoice.setSelectedIndex(i, true);
                    break;
                }
            }
            // Cleared so the next OK or Back is not taken as a form search.
            searchChoice = null;
            display.setCurrent(currentForm);
            return;
        }
        Vector found = new Vector();
        // Starts at 1 so row 0, the "any" entry, is never listed.
        for (int i = 1; i < countries.names.length; i++)
        {
            if (countries.names[i].toLowerCase().indexOf(text) >= 0)
            {
                found.addElement(new Integer(i));
            }
        }
        String[] labels = new String[found.size()];
        // Maps each list row back to names and codes: a search matching rows 3 and 9 gives indexes
        // {3, 9}, so list row 1 is country 9.
        countries.indexes = new int[found.size()];
        for (int i = 0; i < labels.length; i++)
        {
            countries.indexes[i] = ((Integer) found.elementAt(i)).intValue();
            labels[i] = countries.names[countries.indexes[i]];
        }
        // The controller is the list's listener, so its Select and Back are handled there, not
        // here.
        currentList = createList("Countries", labels, new String[]
        {
            "circle_s.png"
        }, new Command[]
        {
            selectCommand,
            backCommand
        }, false, false, controller);
        // Set directly without a push, so the stack still ends with whatever was pushed before the
        // search.
        screenId = 42;
        display.setCurrent(currentList);
    }

    public void commandAction(Command command, Displayable displayable)
    {
        if (command == exitCommand)
        {
            destroyApp(true);
            notifyDestroyed();
        }
        else if (command == okCommand)
        {
            // okCommand is added in this class only to the search TextBox, so the displayable is
            // that box.
            searchCountries(((TextBox) displayable).getString());
        }
        else if (command == backCommand && searchChoice != null)
        {
            // Back from the form search's TextBox returns straight to the form without touching
            // the stack.
            searchChoice = null;
            display.setCurrent(currentForm);
        }
        else if (command == backCommand || command == cancelCommand)
        {
            setScreen((byte) -1);
        }
        else if (command == selectCommand || command == List.SELECT_COMMAND)
        {
            // Pushed while screenId is still 31, before the controller switches screens, so Back
            // from the next screen returns to this menu.
            pushDisplayable(mainMenu);
            switch (mainMenu.getSelectedIndex())
            {
            case 0:
                controller.showCircleMenu();
                break;
            case 1:
                controller.showMessagesMenu();
                break;
            case 2:
                controller.onImageSourceChosen((byte) 0);
                break;
            case 3:
                controller.checkLoginThenAct();
                break;
            case 4:
                controller.showLoginForm();
                break;
            }
        }
    }

    /**
     * Search on the create form's country choice: asks for a text and selects the first match.
     */
    public void commandAction(Command command, Item item)
    {
        if (command == searchCommand)
        {
            // Kept so searchCountries knows to select within this choice; the cast assumes the
            // item is a ChoiceGroup.
            searchChoice = (ChoiceGroup) item;
            showSearchText("Search Country");
        }
    }
}
