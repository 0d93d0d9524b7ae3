package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import server.CommunityServer;

/**
 * Starts the server stand-in and the MIDlet headless in MicroEmulator once for all tests, and
 * drives the screens as a user does: rows, typed fields and commands.
 */
public final class AppDriver
{

    public static CommunityServer server;
    public static AppScreens app;
    /** The first screen the MIDlet showed, and its screen id. */
    public static List first;
    public static byte firstScreenId;

    public static synchronized AppScreens start() throws Exception
    {
        if (app == null)
        {
            server = CommunityServer.start(0, "stubs/server-data.txt");
            File jad = File.createTempFile("vcircles", ".jad");
            jad.deleteOnExit();
            FileWriter writer = new FileWriter(jad);
            writer.write("MIDlet-Name: vCircles\nMIDlet-Vendor: vCircles\nMIDlet-Version: 1.0\n" + "MIDlet-1: vCircles, , unnamed.AppScreens\nServer-URL: http://127.0.0.1:" + server.getPort() + "/vcircle\n");
            writer.close();
            Headless.main(new String[]
            {
                "--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad.getPath(), "unnamed.AppScreens"
            });
            app = (AppScreens) MIDletBridge.getCurrentMIDlet();
            first = (List) waitFor(List.class);
            firstScreenId = app.screenId;
        }
        return app;
    }

    public static Displayable current()
    {
        return Display.getDisplay(app).getCurrent();
    }

    /** Waits until a screen of that class and title (null: any) shows, and returns it. */
    public static Displayable waitFor(Class type, String title) throws InterruptedException
    {
        for (int i = 0; i < 400; i++)
        {
            Displayable d = current();
            if (type.isInstance(d) && (title == null || title.equals(d.getTitle())))
            {
                return d;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no " + type.getSimpleName() + " " + title + " but " + describe(current()));
    }

    public static Displayable waitFor(Class type) throws InterruptedException
    {
        return waitFor(type, null);
    }

    public static String describe(Displayable d)
    {
        return d == null ? "nothing" : d.getClass().getSimpleName() + " \"" + d.getTitle() + "\"" + (d instanceof Alert ? ": " + ((Alert) d).getString() : "");
    }

    /** Goes back to the main menu, whatever shows. */
    public static void home() throws Exception
    {
        while (!(current() instanceof List && ((List) current()).size() == 5 && "Username/Password".equals(((List) current()).getString(4))))
        {
            if (current() instanceof Alert)
            {
                dismiss();
            }
            else
            {
                fire("Please Wait".equals(current().getTitle()) ? AppScreens.cancelCommand : AppScreens.backCommand);
            }
            Thread.sleep(50);
        }
    }

    /** Fires command on the current screen, as its soft key does, and waits for the next screen. */
    public static Displayable press(Command command) throws Exception
    {
        Displayable d = current();
        fire(command);
        return changed(d);
    }

    private static void fire(Command command) throws Exception
    {
        Displayable d = current();
        Method method = Displayable.class.getDeclaredMethod("getCommandListener");
        method.setAccessible(true);
        ((CommandListener) method.invoke(d)).commandAction(command, d);
    }

    /** Selects the row of the choice group at item of the current form that shows text. */
    public static void choose(int item, String text) throws Exception
    {
        ChoiceGroup choice = (ChoiceGroup) ((Form) waitFor(Form.class)).get(item);
        for (int i = 0; i < choice.size(); i++)
        {
            if (choice.getString(i).equals(text))
            {
                choice.setSelectedIndex(i, true);
                return;
            }
        }
        throw new AssertionError("no choice " + text);
    }

    /** Fires command on item of the current form. */
    public static void press(Command command, Item item) throws Exception
    {
        Method method = Item.class.getDeclaredMethod("getItemCommandListener");
        method.setAccessible(true);
        ((ItemCommandListener) method.invoke(item)).commandAction(command, item);
    }

    /** Selects a row of the current list, then waits for the screen to change. */
    public static Displayable select(int row) throws Exception
    {
        List list = (List) waitFor(List.class);
        list.setSelectedIndex(row, true);
        return press(List.SELECT_COMMAND);
    }

    /** Selects the first row whose label starts with text. */
    public static Displayable select(String text) throws Exception
    {
        List list = (List) waitFor(List.class);
        for (int i = 0; i < list.size(); i++)
        {
            if (list.getString(i).startsWith(text))
            {
                return select(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + describe(list));
    }

    public static Displayable changed(Displayable old) throws InterruptedException
    {
        for (int i = 0; i < 400 && current() == old; i++)
        {
            Thread.sleep(25);
        }
        return current();
    }

    /** Types text into the text field labelled label of the current form. */
    public static void type(String label, String text) throws Exception
    {
        Form form = (Form) waitFor(Form.class);
        for (int i = 0; i < form.size(); i++)
        {
            if (form.get(i) instanceof TextField && label.equals(form.get(i).getLabel()))
            {
                ((TextField) form.get(i)).setString(text);
                return;
            }
        }
        throw new AssertionError("no field " + label);
    }

    /** The text shown beside label on the current form. */
    public static String shown(String label) throws Exception
    {
        Form form = (Form) waitFor(Form.class);
        for (int i = 0; i < form.size(); i++)
        {
            if (form.get(i) instanceof StringItem && label.equals(form.get(i).getLabel()))
            {
                return ((StringItem) form.get(i)).getText();
            }
        }
        throw new AssertionError("no item " + label);
    }

    /** Waits for an alert, dismisses it and returns its text. */
    public static String dismiss() throws Exception
    {
        Alert alert = (Alert) waitFor(Alert.class);
        String text = alert.getString();
        press(Alert.DISMISS_COMMAND);
        return text;
    }

    /** Saves username and password through the Username/Password row; returns the alert text. */
    public static String login(String username, String password) throws Exception
    {
        home();
        select(4);
        type("Username:", username);
        type("Password:", password);
        press(AppScreens.okCommand);
        return dismiss();
    }

    /** Runs the account check row; returns the result alert's text. */
    public static String checkAccount() throws Exception
    {
        home();
        select(3);
        return dismiss();
    }

    /** From the main menu, selects each row in turn. */
    public static Displayable open(String... rows) throws Exception
    {
        home();
        Displayable d = null;
        for (int i = 0; i < rows.length; i++)
        {
            d = select(rows[i]);
        }
        return d;
    }


    /** Joins a circle by name and code through Create vCircles; returns the result. */
    public static String join(String circle, String code, String username, String password) throws Exception
    {
        open("vCircles", "Create vCircles", "Join vCircle");
        type("vCircle:", circle);
        type("vCircle Code:", code);
        type("Username:", username);
        type("Password:", password);
        type("Re-enter Password:", password);
        press(CircleController.joinCircle);
        return dismiss();
    }

    /** On the new blog form, posts title and text, then opens the entry from View My Mobile Blog. */
    public static void postBlog(String title, String text) throws Exception
    {
        type("Title:", title);
        type("Blog:", text);
        press(CircleController.uploadBlog);
        dismiss();
        open("vCircle Messages", "Mobile Blog", "View My Mobile Blog");
        dismiss();
        select(title);
    }

    /** Opens the create form, once the circle types have been fetched again. */
    public static Form createForm() throws Exception
    {
        CircleController.groups = null;
        open("vCircles", "Create vCircles", "Create vCircle");
        dismiss();
        return (Form) waitFor(Form.class, "Create vCircle");
    }
}
