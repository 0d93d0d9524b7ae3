/*
 * Drives the circle, contact, messaging, e-mail, photo and blog screens of a MIDP app. Most
 * screens built here set app.screenId, and the two commandAction callbacks route each command by
 * its identity and then by that id to a handler. Handlers read form items by position and check
 * the input. They then either store data through AccountStore, or put request params in a
 * Hashtable for sendRequest. sendRequest adds stored credentials or parks the request behind the
 * login form, then runs a NetworkTask on its own thread behind a progress screen, and
 * onConnectResult chooses the result screen from the task's request type. ContactStore carries the
 * cached lists, selectedIndex, pendingParams and pendingType from one screen or request to the
 * next, so a form must be built before its handler reads it, and params must be parked before the
 * screen that later sends them.
 */
package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Serves as the CommandListener of the screens it builds and as the ItemCommandListener of the
 * circle choice made by buildCircleChoice. The show methods and callbacks that other classes can
 * reach are the public ones; everything else is driven from the two commandAction methods.
 */
public final class CircleController implements CommandListener, ItemCommandListener
{

    /**
     * Shared screen state: screenId, previousScreenId, currentList and currentForm are both read
     * and written here. pushDisplayable is called before a new screen is shown, and
     * setScreen((byte) -1) is used throughout as the Back step.
     */
    private AppScreens app;
    public Display display;
    /**
     * Shared data block. Result arrays, cached lists and the current selection live here, and most
     * detail screens index its parallel arrays with contacts.selectedIndex, so that field must be
     * set before those screens are built.
     */
    private ContactStore contacts;
    /**
     * names and codes are index-aligned. Row 0 of the country choices is never sent as a code:
     * each form here maps that row to an empty string.
     */
    private CountryList countries;
    /**
     * Stored credentials come back as an array whose entries 0, 1 and 2 are used as username,
     * password and circle name. Contacts, the last message and the profile are also loaded and
     * saved through this store.
     */
    private AccountStore accounts;
    /**
     * The last NetworkTask started. onConnectResult and showMessageDetail read its requestType and
     * params after it finishes, so the screens they build follow whichever request was sent last.
     */
    private NetworkTask task;
    /**
     * Kept so that stopTasks can interrupt the running request thread.
     */
    private Thread taskThread;


    // Commands
    public static final Command sendSms = new Command("Send SMS", Command.SCREEN, 1);
    /**
     * Added to both join forms; commandAction tells them apart by screen 123, the plain join form,
     * and screen 35, the join form opened from a circle's detail list.
     */
    public static final Command joinCircle = new Command("Join vCircle", Command.SCREEN, 1);
    public static final Command invite = new Command("Invite", Command.SCREEN, 1);

    /**
     * Shown on member detail; it opens the leave-message form addressed to the selected member.
     */
    public static final Command sendMessage = new Command("Send Message", Command.SCREEN, 1);

    /**
     * send addresses one member, sendToAll the noticeboard; sendMessageForm takes the choice from
     * which of the two fired.
     */
    public static final Command send = new Command("Send", Command.SCREEN, 1);
    public static final Command sendToAll = new Command("Send To All", Command.SCREEN, 1);
    public static final Command reply = new Command("Reply", Command.SCREEN, 1);
    public static final Command addToContacts = new Command("Add to Contacts", Command.SCREEN, 2);
    /**
     * Only the constraints form on screen 5 carries this, and it sends the circle creation
     * request.
     */
    public static final Command create = new Command("Create", Command.ITEM, 1);
    /**
     * Shared by member detail (screen 106) and blog detail (screen 4); commandAction picks the
     * image name array and the image type from the screen id.
     */
    public static final Command getPhoto1 = new Command("Get Photo 1", Command.ITEM, 1);
    public static final Command getPhoto2 = new Command("Get Photo 2", Command.ITEM, 2);
    public static final Command capture = new Command("Capture", Command.ITEM, 1);
    /**
     * The preview offers either Upload or Attach, chosen by photoSource in showPhotoPreview.
     */
    public static final Command upload = new Command("Upload", Command.ITEM, 1);
    /**
     * next, nextStep and nextPage all read "Next" but are separate objects, and commandAction
     * compares by identity. The one added to the e-mail form therefore tells which recipient kind
     * it was built for, while next also serves the create form on screen 123.
     */
    public static final Command next = new Command("Next", Command.ITEM, 1);
    public static final Command nextStep = new Command("Next", Command.ITEM, 1);
    public static final Command nextPage = new Command("Next", Command.ITEM, 1);
    /**
     * Differs from send: it belongs to the message TextBox and hands its text to sendMessageText.
     */
    public static final Command sendText = new Command("Send", Command.ITEM, 1);
    public static final Command attachPicture = new Command("Attach Picture", Command.ITEM, 1);
    public static final Command attach = new Command("Attach", Command.ITEM, 1);
    /**
     * Kept apart from upload so the blog form's button submits the blog rather than a photo.
     */
    public static final Command uploadBlog = new Command("Upload", Command.ITEM, 1);
    public static final Command viewBlog = new Command("View Blog", Command.ITEM, 1);
    /**
     * Used as a screen command on the circle list (34) and the member list (105), and as an item
     * command on the circle choice, which arrives through the Item callback.
     */
    public static final Command refreshList  = new Command("Refresh List", Command.ITEM, 1);
    /**
     * Shown on message detail; it requests the sender's profile.
     */
    public static final Command viewProfile = new Command("View Profile", Command.ITEM, 1);

    // Data
    public static String[] groups;
    /**
     * Index-aligned with groups: groups holds the labels shown and groupValues the value sent for
     * the same row. requestCircleList nulls both together, and the screens check groups for null
     * or empty to decide whether to request them.
     */
    public static String[] groupValues;
    /**
     * The value of the group picked on screen 44, sent with selectedCountryCode.
     */
    public static String selectedGroup = "";
    /**
     * Set by showCircleSearchResults before the group list appears. Row 2 of the public list sets
     * "all", row 3 an empty string, and a country row sets its code.
     */
    public static String selectedCountryCode = "";
    /**
     * Set by submitInvite and read by buildInviteText when the SMS is built.
     */
    public static String circleName = "";
    /** The params of the last circle search, which Refresh List on its results sends again. */
    private Hashtable circleSearch;
    /**
     * Chooses the SMS body in buildInviteText: 2 gives the invitation, 3 gives the profile text,
     * and any other value gives an empty message. submitInvite sets 2 and the SMS Profile menu row
     * sets 3.
     */
    public static byte inviteMode = 0;
    /**
     * Created on the first image source choice and then reused. Its photoBytes is the picture that
     * e-mail, blog and upload send until showContactList (e-mail) or showNewBlogForm clears it.
     */
    private PhotoCapture photoCapture;

    /**
     * Thread of the SMS send started by startSend.
     */
    private Thread sendThread;

    /**
     * Last source given to onImageSourceChosen. 5 stands for the e-mail form and 3 for the blog
     * form; any other value makes the preview offer Upload, which sends this value as the image
     * type.
     */
    private byte photoSource = 0;
    /**
     * Where onConnectResult goes once a group list (type 14) arrives: 0 the create form, 1 the
     * group list, 2 the circle search form, 3 the member search form.
     */
    private byte searchMode = 0;

    /**
     * Only stores its collaborators; nothing is shown until a public show method runs.
     */
    public CircleController(AppScreens app, Display display, ContactStore contacts, CountryList countries, AccountStore accounts)
    {
        super();
        this.app = app;
        this.display = display;
        this.contacts = contacts;
        this.countries = countries;
        this.accounts = accounts;
    }

    /**
     * The command is matched first and the screen id second, because Select, OK, Yes, Refresh List
     * and Attach Picture appear on several screens. A command whose screen id matches no branch
     * does nothing.
     */
    public void commandAction(Command command, Displayable displayable)
    {
        // Cancel on the account check's progress screen (69) stops the task further down.
        if (command == AppScreens.backCommand || command == AppScreens.cancelCommand && app.screenId != 69)
        {
            app.setScreen((byte) -1);
        }
        else if (command == AppScreens.selectCommand || command == List.SELECT_COMMAND)
        {
            // Select only arrives from list screens, so the displayable is cast to List, and the
            // row goes to the handler for the screen that is showing.
            byte selectedIndex = (byte) ((List) displayable).getSelectedIndex();
            if (app.screenId == 117)
            {
                handleCircleMenu(selectedIndex);
            }
            else if (app.screenId == 32)
            {
                handleCreateJoin(selectedIndex);
            }
            else if (app.screenId == 33)
            {
                showCirclesByCountry((short) ((List) displayable).getSelectedIndex(), true);
            }
            else if (app.screenId == 118)
            {
                handleContactMenu(selectedIndex);
            }
            else if (app.screenId == 122)
            {
                handleSmsMenu(selectedIndex);
            }
            else if (app.screenId == 89)
            {
                handleLeaveMessageMenu(selectedIndex);
            }
            else if (app.screenId == 110)
            {
                handleEmailMenu(selectedIndex);
            }
            else if (app.screenId == 105)
            {
                showMemberDetail((short) ((List) displayable).getSelectedIndex());
            }
            else if (app.screenId == 108)
            {
                showMessageDetail(selectedIndex);
            }
            else if (app.screenId == 109)
            {
                handleMessagesMenu(selectedIndex);
            }
            else if (app.screenId == 40)
            {
                handleMessageTypeMenu(selectedIndex);
            }
            else if (app.screenId == 34)
            {
                showCircleDetail((short) ((List) displayable).getSelectedIndex());
            }
            else if (app.screenId == 36)
            {
                handleCircleDetail(selectedIndex);
            }
            else if (app.screenId == 39)
            {
                handleMembersMenu(selectedIndex);
            }
            else if (app.screenId == 42)
            {
                showCountryGroups((short) ((List) displayable).getSelectedIndex());
            }
            else if (app.screenId == 44)
            {
                selectGroup((short) ((List) displayable).getSelectedIndex());
            }
            else if (app.screenId == 114)
            {
                handleBlogMenu(selectedIndex);
            }
            else if (app.screenId == 115)
            {
                showBlogDetail((short) ((List) displayable).getSelectedIndex());
            }
            else if (app.screenId == 9)
            {
                handleSearchMenu(selectedIndex);
            }
        }
        else if (command == sendSms)
        {
            sendSmsToNumber((Form) displayable);
        }
        else if (command == AppScreens.okCommand)
        {
            if (app.screenId == 119)
            {
                // OK on the contact form stores a new contact, while Update below overwrites the
                // contact at contacts.selectedIndex.
                saveContact((Form) displayable, false);
            }
            else if (app.screenId == 52)
            {
                // OK on the login form (52) stores the credentials and resumes whatever asked for
                // them.
                saveCredentialsAndSend((Form) displayable);
            }
        }
        else if (command == AppScreens.updateCommand)
        {
            if (app.screenId == 119)
            {
                saveContact((Form) displayable, true);
            }
        }
        else if (command == AppScreens.editCommand)
        {
            if (app.screenId == 120)
            {
                showContactForm(true);
            }
        }
        else if (command == AppScreens.deleteCommand)
        {
            if (app.screenId == 118)
            {
                // The list is pushed before the confirmation alert so it can be returned to. Row 0
                // is "New Contact", so contact rows are one lower in the arrays, and setting
                // screen 121 lets the alert's Yes reach deleteContact.
                app.pushDisplayable(app.currentList);
                byte selectedIndex = (byte) ((List) displayable).getSelectedIndex();
                if (selectedIndex > 0)
                {
                    contacts.selectedIndex = (short) (selectedIndex - 1);
                    app.showAlert("Delete", "Are you sure you want to delete \"" + contacts.names[contacts.selectedIndex] + "\"?", AlertType.WARNING, true, null, true, this);
                    app.screenId = 121;
                }
            }
        }
        else if (command == AppScreens.yesCommand)
        {
            if (app.screenId == 121)
            {
                // On 121 Yes deletes the contact chosen under Delete. On 104 it starts the member
                // download from the View Members form, and on 43 it confirms a message list
                // request raised by checkLoggedIn.
                deleteContact((byte) contacts.selectedIndex);
            }
            else if (app.screenId == 104)
            {
                checkCircleMembers((Form) displayable);
            }
            else if (app.screenId == 43)
            {
                sendMessageListRequest();
            }
        }
        else if (command == create)
        {
            if (app.screenId == 5)
            {
                submitConstraints((Form) displayable);
            }
        }
        else if (command == joinCircle)
        {
            if (app.screenId == 123)
            {
                // Screen 123 is the plain join form with an editable name and a code field; screen
                // 35 is the join form with the circle name fixed from the selected list row.
                submitCircleForm((Form) displayable, false, false);
            }
            else if (app.screenId == 35)
            {
                submitCircleForm((Form) displayable, false, true);
            }
        }
        else if (command == invite)
        {
            if (app.screenId == 111)
            {
                submitInvite((Form) displayable);
            }
        }
        else if (command == AppScreens.cancelCommand)
        {
            if (app.screenId == 69)
            {
                // The progress screen of the account check set screen 69, so its Cancel stops the
                // task instead of stepping back.
                stopTasks();
            }
        }
        else if (command == sendMessage)
        {
            // byName and reply are both false and the name is empty, so the form addresses
            // memberNames[contacts.selectedIndex].
            showLeaveMessageForm(false, false, "", false);
        }
        else if (command == send)
        {
            sendMessageForm((Form) displayable, false);
        }
        else if (command == sendToAll)
        {
            sendMessageForm((Form) displayable, true);
        }
        else if (command == reply)
        {
            // reply true addresses messageUsernames[contacts.selectedIndex], the user of the
            // message on display.
            showLeaveMessageForm(true, false, "", false);
        }
        else if (command == viewProfile)
        {
            requestMemberProfile();
        }
        else if (command == addToContacts)
        {
            addMemberToContacts();
        }
        else if (command == refreshList)
        {
            if (app.screenId == 34)
            {
                refreshCircles();
            }
            else if (app.screenId == 105)
            {
                refreshMembers();
            }
        }
        else if (command == getPhoto1)
        {
            if (app.screenId == 106)
            {
                // The image type travels in the request params, and onConnectResult uses it to
                // reopen member detail (types 0 to 2) or blog detail (type 3) with the image.
                requestImage(contacts.photoNames0[contacts.selectedIndex], (byte) 0);
            }
            else if (app.screenId == 4)
            {
                requestImage(contacts.blogImageNames[contacts.selectedIndex], (byte) 3);
            }
        }
        else if (command == getPhoto2)
        {
            // Only member detail adds Get Photo 2, so this always requests the member's second
            // photo as type 1.
            requestImage(contacts.photoNames1[contacts.selectedIndex], (byte) 1);
        }
        else if (command == viewBlog)
        {
            showBlogList(false);
        }
        else if (command == capture)
        {
            captureInBackground();
        }
        else if (command == attachPicture)
        {
            if (app.screenId == 112)
            {
                // The source records which form asked for the picture: 5 for the e-mail form (112)
                // and 3 for the blog form (116).
                onImageSourceChosen((byte) 5);
            }
            else if (app.screenId == 116)
            {
                onImageSourceChosen((byte) 3);
            }
        }
        else if (command == attach)
        {
            // photoSource still holds the value from onImageSourceChosen, so Attach returns to the
            // form that asked for the picture.
            handlePhotoAction(photoSource);
        }
        else if (command == upload)
        {
            // For sources other than 5 and 3 the preview shows Upload, and that source goes out as
            // the image type.
            uploadPhoto(photoSource);
        }
        else if (command == next)
        {
            if (app.screenId == 123)
            {
                // On the create form Next leads to the constraints step; on any other screen this
                // command comes from the e-mail form addressed to a member.
                submitCircleForm((Form) displayable, true, false);
            }
            else
            {
                submitEmailForm((Form) displayable, false, false);
            }
        }
        else if (command == nextStep)
        {
            submitEmailForm((Form) displayable, true, false);
        }
        else if (command == nextPage)
        {
            submitEmailForm((Form) displayable, false, true);
        }
        else if (command == sendText)
        {
            // Only the TextBox from showMessageTextBox carries sendText.
            sendMessageText(((TextBox) displayable).getString());
        }
        else if (command == uploadBlog)
        {
            submitBlog((Form) displayable);
        }
        else if (command == AppScreens.searchCommand)
        {
            if (app.screenId == 6)
            {
                // Screen 6 is the circle search form and 7 the member search form; their item
                // layouts differ by one field.
                submitSearch((Form) displayable, false);
            }
            else if (app.screenId == 7)
            {
                submitSearch((Form) displayable, true);
            }
        }
    }

    /**
     * Only Refresh List on the circle choice is handled. The form and its screen id are recorded
     * first, because onConnectResult for request type 22 returns to screen 104, 107 or 112 and
     * replaces the choice there.
     */
    public void commandAction(Command command, Item item)
    {
        if (command == refreshList)
        {
            if (app.screenId == 104 || app.screenId == 107 || app.screenId == 112)
            {
                app.pushDisplayable(app.currentForm);
                app.previousScreenId = app.screenId;
                refreshCircleChoice();
            }
        }
    }

    /**
     * Row order here matches the switch in handleCircleMenu.
     */
    public void showCircleMenu()
    {
        Command[] commands =
        {
            AppScreens.selectCommand,
            AppScreens.backCommand
        };
        String[] labels =
        {
            "Public vCircles",
            "Invite To vCircle",
            "Create vCircles",
            "vCircle Members"
        };
        String[] icons =
        {
            "circle_s.png",
            "circle_s.png",
            "myitem.png",
            "circle_s.png"
        };
        app.currentList = app.createList("vCircles", labels, icons, commands, false, false, this);

        // 117 routes Select on this list to handleCircleMenu.
        app.screenId = 117;
        display.setCurrent(app.currentList);
    }

    private void handleCircleMenu(byte index)
    {
        app.pushDisplayable(app.currentList);
        // The contact data is cleared before any of the four sub screens opens.
        contacts.clear();
        switch (index)
        {
        case 0:
            showPublicCircles();
            break;
        case 1:
            showInviteForm();
            break;
        case 2:
            showCreateOrJoinMenu();
            break;
        case 3:
            showCircleMembers();
            break;
        }
    }

    /**
     * Rows 0 and 1 are actions, row 2 is Top 100, row 3 is Global, and every later row is a
     * country; showCirclesByCountry decodes this layout.
     */
    private void showPublicCircles()
    {
        Command[] commands =
        {
            AppScreens.selectCommand,
            AppScreens.backCommand
        };
        String[] icons =
        {
            "circle_s.png",
        };

        // Three slots come before the loop, and country i lands in row i + 3, which keeps
        // codes[index - 3] in showCirclesByCountry aligned. Row 3 then takes the Global label over
        // country 0, and its handler sends an empty code, as row 0 of the country choices does
        // elsewhere.
        String[] labels = new String[countries.names.length + 3];
        labels[0] = "";
        labels[1] = "";
        for (short i = 0; i < countries.names.length; i++)
        {
            labels[i + 3] = countries.names[i];
        }
        labels[2] = "Top 100 vCircles";
        labels[3] = "Global vCircles";

        app.currentList = app.createList("Public vCircles", labels, icons, commands, false, false, this);
        try
        {
            // Rows 0 and 1 get their text and icon after creation; if the image is missing the
            // IOException is dropped and the list is shown as created.
            app.currentList.set(0, "Search vCircles", Image.createImage("/images/binoc_s.png"));
            app.currentList.set(1, "Search Countries", Image.createImage("/images/binoc_s.png"));
        }
        catch (IOException imageNotFound)
        {
        }

        app.screenId = 33;
        display.setCurrent(app.currentList);
    }

    /**
     * With push false the caller has already recorded the list. Example: row 5 holds country 2, so
     * codes[5 - 3] = codes[2] is used.
     */
    private void showCirclesByCountry(short index, boolean push)
    {
        if (push)
        {
            app.pushDisplayable(app.currentList);
        }
        if (index == 0)
        {
            showSearchMenu();
        }
        else if (index == 1)
        {
            app.showCountrySearch();
        }
        else if (index == 2)
        {
            // Row 2 sends the code "all" and row 3 an empty code, so neither names a country.
            showCircleSearchResults("all");
        }
        else if (index == 3)
        {
            showCircleSearchResults("");
        }
        else
        {
            showCircleSearchResults(countries.codes[index - 3]);
        }
    }

    /**
     * 9 routes Select on this list to handleSearchMenu: row 0 searches circles and row 1 searches
     * users.
     */
    private void showSearchMenu()
    {
        Command[] commands =
        {
            AppScreens.selectCommand,
            AppScreens.backCommand
        };
        String[] labels =
        {
            "vCircle Search",
            "User Search"
        };
        String[] icons =
        {
            "binoc_s.png"
        };
        app.currentList = app.createList("Search vCircles", labels, icons, commands, false, false, this);
        app.screenId = 9;
        display.setCurrent(app.currentList);
    }

    private void handleSearchMenu(byte index)
    {
        app.pushDisplayable(app.currentList);
        if (index == 0)
        {
            showSearchForm(false);
        }
        else
        {
            showSearchForm(true);
        }
    }

    /**
     * Returns null when the groups still have to be fetched. The fetch records mode 2 or 3, and
     * onConnectResult then calls this again and uses the form it returns as the screen under the
     * result alert.
     */
    private Displayable showSearchForm(boolean searchMember)
    {
        if (groups == null || groups.length == 0)
        {
            // the groups are loaded first; the form is shown once they arrive
            byte searchMode = 2;
            if (searchMember)
            {
                searchMode = 3;
            }
            requestCircleList(searchMode);
            return null;
        }
        else
        {
            String title = null;
            if (searchMember)
            {
                title = "Search Users";
            }
            else
            {
                title = "Search vCircles";
            }
            Form form = new Form(title);
            form.append("Enter search criteria.");
            if (searchMember)
            {
                form.append(new TextField("Member Username:", "", 50, TextField.ANY));
            }
            // Item layout: 0 prompt, then for a user search the username at 1, then circle, group,
            // min age, max age, gender, town and country in that order.
            form.append(new TextField("vCircle:", "", 50, TextField.ANY));
            String[] items =
            {
                "No Groups"
            };
            if (groups != null)
            {
                // "All" sits at row 0 ahead of the groups, so submitSearch reads groupValues[row -
                // 1] for the other rows.
                items = new String[groups.length + 1];
                items[0] = "All";
                for (short i = 0; i < groups.length; i++)
                {
                    items[i + 1] = groups[i];
                }
            }

            ChoiceGroup groupChoice = new ChoiceGroup("vCircle Type:", ChoiceGroup.POPUP, items, null);
            groupChoice.setSelectedIndex(0, true);
            form.append(groupChoice);
            form.append(new TextField("Min Age:", "", 5, TextField.NUMERIC));
            form.append(new TextField("Max Age:", "", 5, TextField.NUMERIC));
            // "All" at row 0 again; submitSearch maps it to gender 2.
            items = new String[ContactStore.GENDERS.length + 1];
            items[0] = "All";
            for (byte i = 0; i < ContactStore.GENDERS.length; i++)
            {
                items[i + 1] = ContactStore.GENDERS[i];
            }

            ChoiceGroup genderChoice = new ChoiceGroup("Gender:", ChoiceGroup.POPUP, items, null);
            genderChoice.setSelectedIndex(0, true);
            form.append(genderChoice);
            form.append(new TextField("Town:", "", 30, TextField.ANY));
            // countries.names is shown as it is, so submitSearch indexes codes by the row directly
            // and sends an empty code for row 0.
            ChoiceGroup choice = new ChoiceGroup("Country:", ChoiceGroup.POPUP, countries.names, null);
            choice.setSelectedIndex(0, true);
            form.append(choice);
            form.addCommand(AppScreens.searchCommand);
            form.addCommand(AppScreens.backCommand);
            form.setCommandListener(this);
            app.currentForm = form;
            if (searchMember)
            {
                app.screenId = 7;
            }
            else
            {
                app.screenId = 6;
            }
            display.setCurrent(form);
            return form;
        }
    }

    /**
     * Reads items starting at 1, past the prompt, one further on for a user search. A circle
     * search reads circle at 1, group 2, ages 3 and 4, gender 5, town 6 and country 7; a user
     * search reads the username at 1 and each later field one place on.
     */
    private void submitSearch(Form form, boolean searchMember)
    {
        String searchUsername = "";
        String circle = null;
        String circleType = null;
        String town = null;
        String countryCode = null;
        short row = 0;
        int age1 = 0, age2 = 0;
        // 2 = any gender
        byte gender = 2;
        byte index = 1;
        if (searchMember)
        {
            index++;
            searchUsername = ((TextField) form.get(1)).getString().trim();
        }
        circle = ((TextField) form.get(index++)).getString().trim();
        // Row 0 is "All" and sends an empty type; any other row is shifted by one, so row 3 sends
        // groupValues[2].
        if ((row = (short) ((ChoiceGroup) form.get(index++)).getSelectedIndex()) == 0)
        {
            circleType = "";
        }
        else
        {
            circleType = groupValues[row - 1];
        }
        String ageText = ((TextField) form.get(index++)).getString().trim();
        if (!ageText.equals(""))
        {
            // A blank age stays 0. For the max age that means no upper bound, as the check below
            // allows.
            age1 = Integer.parseInt(ageText);
        }
        ageText = ((TextField) form.get(index++)).getString().trim();
        if (!ageText.equals(""))
        {
            age2 = Integer.parseInt(ageText);
        }
        // Rows map as All to 2, the first gender to 0 and the second to 1, the same codes that
        // contact records use.
        byte genderIndex = (byte) ((ChoiceGroup) form.get(index++)).getSelectedIndex();
        if (genderIndex == 0)
        {
            gender = 2;
        }
        else if (genderIndex == 1)
        {
            gender = 0;
        }
        else if (genderIndex == 2)
        {
            gender = 1;
        }
        town = ((TextField) form.get(index++)).getString().trim();
        if ((row = (short) ((ChoiceGroup) form.get(index)).getSelectedIndex()) == 0)
        {
            countryCode = "";
        }
        else
        {
            countryCode = countries.codes[row];
        }
        // A blank max age counts as 0, no bound, so the ages are compared only when it is given.
        if (age2 != 0 && age1 > age2)
        {
            app.showAlert("Error", "Age 1 is greater than Age 2", AlertType.ERROR, false, null, true, this);
        }
        else
        {
            // The form is pushed before the request so it can be returned to from the results.
            app.pushDisplayable(app.currentForm);
            if (searchMember)
            {
                // The old results are dropped so the result screen shows only what this reply
                // fills in; showCircleMembersCached steps back when the member list stays empty.
                contacts.memberNames = null;
            }
            else
            {
                contacts.vcircleNames = null;
                contacts.circleCountries = null;
                contacts.memberCounts = null;
            }
            Hashtable params = new Hashtable();
            params.put("searchUsername", searchUsername);
            params.put("circle", circle);
            params.put("circleType", circleType);
            params.put("age1", new Integer(age1));
            params.put("age2", new Integer(age2));
            params.put("gender", new Byte(gender));
            params.put("town", town);
            params.put("countryCode", countryCode);
            // 23 is a circle search and 24 a user search. sendRequest lets both go out without a
            // password, and onConnectResult shows the circle list or the member list for them.
            byte requestType = 23;
            if (searchMember)
            {
                requestType = 24;
            }
            else
            {
                // No group browse matches the results now, in the cache test or on refresh.
                circleSearch = params;
                contacts.lastGroupName = null;
            }
            sendRequest(params, requestType);
        }
    }

    /**
     * The code is stored before anything is shown, because the group list handler reads it later.
     * Without groups the list is fetched with mode 1, and onConnectResult opens the group list
     * once it arrives.
     */
    private void showCircleSearchResults(String code)
    {
        selectedCountryCode = code;
        if (groups != null && groups.length > 0)
        {
            showGroupList();
        }
        else
        {
            requestCircleList((byte) 1);
        }
    }

    /**
     * Nulls the groups so the screen chosen by mode waits for the new list, then requests it as
     * type 14.
     */
    private void requestCircleList(byte mode)
    {
        searchMode = mode;
        groups = null;
        groupValues = null;
        // The params are empty; sendRequest adds stored credentials when there are any.
        sendRequest(new Hashtable(), (byte) 14);
    }

    /**
     * Returned so that onConnectResult can place its alert over the list. The labels are groups
     * itself, so a row index is also a groupValues index.
     */
    private Displayable showGroupList()
    {
        Command[] commands =
        {
            AppScreens.selectCommand,
            AppScreens.backCommand
        };
        String[] labels =
        {
            "No Groups"
        };
        if (groups != null)
        {
            labels = groups;
        }

        String[] icons =
        {
            "circle_s.png"
        };
        app.currentList = app.createList("Public vCircles Groups", labels, icons, commands, false, false, this);

        // 44 routes Select to selectGroup.
        app.screenId = 44;
        display.setCurrent(app.currentList);
        return app.currentList;
    }

    private void selectGroup(short index)
    {
        // The "No Groups" row, shown when no groups arrived, has no value to send.
        if (groupValues != null)
        {
            app.pushDisplayable(app.currentList);
            selectedGroup = groupValues[index];
            requestCirclesByGroup(selectedCountryCode, selectedGroup);
        }
    }

    /**
     * A cached list is reused only when it is non-empty and both the country code and the group
     * equal those of the last fetch. Example: "GB" with group "x" twice in a row shows the list
     * again without a request.
     */
    private void requestCirclesByGroup(String code, String group)
    {
        if (contacts.vcircleNames != null && contacts.vcircleNames.length > 0 && code.equals(contacts.lastCountryCode) && group.equals(contacts.lastGroupName))
        {
            showCircleList();
        }
        else
        {
            contacts.vcircleNames = null;
            // The code and group are recorded before sending, so refreshCircles and the cache test
            // know what the list belongs to.
            contacts.lastCountryCode = code;
            contacts.lastGroupName = group;
            Hashtable params = new Hashtable();
            params.put("countryCode", code);
            params.put("groupName", group);
            sendRequest(params, (byte) 9);
        }
    }

    /**
     * countries.indexes turns a row of the country search list into an index into countries.codes,
     * so a filtered list still sends the right code.
     */
    private void showCountryGroups(short index)
    {
        app.pushDisplayable(app.currentList);
        if (countries.indexes != null && countries.indexes.length > 0)
        {
            showCircleSearchResults(countries.codes[countries.indexes[index]]);
        }
    }

    /**
     * Nulling vcircleNames defeats the cache test in requestCirclesByGroup, so the same country
     * and group are fetched again. Results of a circle search, marked by a null group, repeat
     * the search instead.
     */
    private void refreshCircles()
    {
        contacts.vcircleNames = null;
        if (contacts.lastGroupName == null)
        {
            sendRequest(circleSearch, (byte) 23);
        }
        else
        {
            requestCirclesByGroup(contacts.lastCountryCode, contacts.lastGroupName);
        }
    }

    /**
     * Example label: a circle "Chess" with memberCounts 12 is shown as "Chess (12)". The list is
     * returned for onConnectResult to place its alert over it.
     */
    private Displayable showCircleList()
    {
        Command[] commands =
        {
            AppScreens.selectCommand,
            refreshList,
            AppScreens.backCommand
        };
        String[] labels =
        {
            "No vCircles"
        };
        if (contacts.vcircleNames != null && contacts.vcircleNames.length > 0)
        {
            labels = new String[contacts.vcircleNames.length];
            for (short i = 0; i < contacts.vcircleNames.length; i++)
            {
                labels[i] = contacts.vcircleNames[i] + " (" + contacts.memberCounts[i] + ")";
            }
        }
        String[] icons =
        {
            "circle_s.png"
        };
        app.currentList = app.createList("Public vCircles", labels, icons, commands, false, false, this);

        // 34 routes Select to showCircleDetail and Refresh List to refreshCircles.
        app.screenId = 34;
        display.setCurrent(app.currentList);
        return app.currentList;
    }

    /**
     * With no results the only row is "No vCircles", and this guard keeps it from opening
     * anything. The chosen row is kept in contacts.selectedIndex for the next handler.
     */
    private void showCircleDetail(short index)
    {
        if (contacts.vcircleNames != null)
        {
            app.pushDisplayable(app.currentList);
            contacts.selectedIndex = index;
            Command[] commands =
            {
                AppScreens.selectCommand,
                AppScreens.backCommand
            };
            String[] labels =
            {
                "View All Members",
                "Join vCircle",
                "View vCircle Details"
            };
            String[] icons =
            {
                "circle_s.png"
            };
            app.currentList = app.createList(contacts.vcircleNames[index], labels, icons, commands, false, false, this);

            // 36 routes Select to handleCircleDetail, whose row order matches these labels.
            app.screenId = 36;
            display.setCurrent(app.currentList);
        }
    }

    private void handleCircleDetail(byte index)
    {
        switch (index)
        {
        case 0:
            //View all members
            requestMembers(contacts.vcircleNames[contacts.selectedIndex], (byte) 5);
            break;
        case 1:
            //Join
            showCircleForm(false, true, contacts.vcircleNames[contacts.selectedIndex]);
            break;
        case 2:
            //View Details
            showCircleInfo(contacts.selectedIndex);
            break;
        }
    }

    /**
     * Every field comes from the parallel circle arrays at the same index, and the country code is
     * turned into a name by countries.getCountryName.
     */
    private void showCircleInfo(short index)
    {
        app.pushDisplayable(app.currentList);
        Form form = new Form("vCircle Info");
        form.append(new StringItem("Name: ", contacts.vcircleNames[index]));
        form.append(new StringItem("Members: ", String.valueOf(contacts.memberCounts[index])));
        form.append(new StringItem("vCircle Country: ", countries.getCountryName(contacts.circleCountries[index])));
        form.append(new StringItem("Description: ", contacts.circleDescriptions[index]));
        form.addCommand(AppScreens.backCommand);
        form.setCommandListener(this);
        app.currentForm = form;

        display.setCurrent(form);
    }

    /**
     * 32 routes Select to handleCreateJoin: row 0 creates and row 1 joins.
     */
    private void showCreateOrJoinMenu()
    {
        Command[] commands =
        {
            AppScreens.selectCommand,
            AppScreens.backCommand
        };
        String[] labels =
        {
            "Create vCircle",
            "Join vCircle"
        };
        String[] icons =
        {
            "circle_s.png",
            "circle_s.png"
        };
        app.currentList = app.createList("Create vCircles", labels, icons, commands, false, false, this);

        app.screenId = 32;
        display.setCurrent(app.currentList);
    }

    private void handleCreateJoin(byte index)
    {
        app.pushDisplayable(app.currentList);
        if (index == 0)
        {
            //Create Circle
            showCircleForm(true, false, "");
        }
        else if (index == 1)
        {
            showCircleForm(false, false, "");
        }
    }

    /**
     * The circle field is prefilled with the circle name from the stored credentials, when there
     * are any.
     */
    private void showInviteForm()
    {
        String[] credentials = accounts.getCredentials();
        String circle = "";
        if (credentials != null)
        {
            circle = credentials[2];
        }
        Form form = new Form("Invite to vCircle");
        form.append("Enter the vCircle name and choose \"Invite\" to send an invitation to join the vCircle\n");
        form.append(new TextField("vCircle:", circle, 20, TextField.ANY));
        form.addCommand(invite);
        form.addCommand(AppScreens.backCommand);
        form.setCommandListener(this);
        app.currentForm = form;

        app.screenId = 111;
        display.setCurrent(form);
    }

    /**
     * The form's item 1 is the name field. On success inviteMode 2 makes the SMS text an
     * invitation to that circle, and the SMS contact list (screen 122) chooses the recipients.
     */
    private void submitInvite(Form form)
    {
        String circle = ((TextField) form.get(1)).getString().trim();
        byte error = 0;
        String message = null;
        if (circle.equals(""))
        {
            error = 1;
            message = "Enter a vCircle name";
        }

        if (error != 0)
        {
            app.showAlert("Error", message, AlertType.ERROR, false, null, true, this);
        }
        else
        {
            circleName = circle;
            inviteMode = 2;
            showContactList(true, false, false);
        }
    }

    /**
     * create builds the create form and join the join form with a fixed circle name; with neither
     * it builds the plain join form. Creating needs the group list, so without it this returns
     * null and requests it with mode 0, and onConnectResult calls again once it has arrived.
     */
    private Displayable showCircleForm(boolean create, boolean join, String circle)
    {
        if (create && (groups == null || groups.length == 0))
        {
            requestCircleList((byte) 0);
            return null;
        }
        else
        {
            String title = null;
            String description = null;
            if (create)
            {
                title = "Create vCircle";
                description = "Enter a vCircle name and click Create. A new vCircle account will be created with your vCircle name and password.\n";
            }
            else
            {
                title = "Join vCircle";
                description = "To join a vCircle enter the vCircle name and your username and password for your account.\n";
            }

            // Entry 0 prefills the username, and entry 2 prefills the editable circle name.
            String[] credentials = accounts.getCredentials();
            String username = "";
            String name = "";
            if (credentials != null)
            {
                username = credentials[0];
                name = credentials[2];
            }

            Form form = new Form(title);
            form.append(description);
            // When joining from a list row the name cannot be changed, so submitCircleForm reads
            // it with getText instead of getString.
            if (join)
            {
                form.append(new StringItem("vCircle:", circle));
            }
            else
            {
                form.append(new TextField("vCircle:", name, 20, TextField.ANY));
            }
            if (create)
            {
                form.append(new TextField("Description:", "", 200, TextField.ANY));
                form.append(new TextField("Admin Username:", "", 20, TextField.ANY));
            }
            else
            {
                if (!join)
                {
                    form.append(new TextField("vCircle Code:", "", 10, TextField.ANY));
                }
                form.append(new TextField("Username:", username, 20, TextField.ANY));
            }
            form.append(new TextField("Password:", "", 20, TextField.PASSWORD));
            form.append(new TextField("Re-enter Password:", "", 20, TextField.PASSWORD));
            if (create)
            {
                String[] items =
                {
                    "No Groups"
                };
                if (groups != null)
                {
                    // The choice shows groups with no "All" row, so submitCircleForm reads
                    // groupValues[row] unshifted.
                    items = groups;
                }

                ChoiceGroup groupChoice = new ChoiceGroup("vCircle Type:", ChoiceGroup.POPUP, items, null);
                groupChoice.setSelectedIndex(0, true);
                form.append(groupChoice);
                // Country names are copied so row 0 can be relabelled without changing the shared
                // countries.names array.
                items = new String[countries.names.length];
                for (short i = 0; i < countries.names.length; i++)
                {
                    items[i] = countries.names[i];
                }
                items[0] = "Global vCircle";
                ChoiceGroup choice = new ChoiceGroup("vCircle Country:", ChoiceGroup.POPUP, items, null);
                choice.setSelectedIndex(0, true);
                // This item's Search command goes to app, not to this controller.
                choice.addCommand(AppScreens.searchCommand);
                choice.setItemCommandListener(app);
                form.append(choice);
                // A MULTIPLE choice with one entry serves as a checkbox; both are checked by
                // default.
                choice = new ChoiceGroup("", ChoiceGroup.MULTIPLE, new String[]
                {
                    "make vCircle public."
                }, null);
                choice.setSelectedIndex(0, true);
                form.append(choice);
                choice = new ChoiceGroup("", ChoiceGroup.MULTIPLE, new String[]
                {
                    "allow external vCircles Messages."
                }, null);
                choice.setSelectedIndex(0, true);
                form.append(choice);
                // The Spacer and the heading are two items that submitCircleForm skips before it
                // reads the username.
                form.append(new Spacer(form.getWidth(), 5));
                form.append("Join vCircle");
                form.append(new TextField("Username:", username, 20, TextField.ANY));
                // The create form offers Next, leading to the constraints form, where the join
                // forms offer Join.
                form.addCommand(next);
            }
            else
            {
                form.addCommand(joinCircle);
            }
            form.addCommand(AppScreens.backCommand);
            form.setCommandListener(this);
            app.currentForm = form;

            if (join)
            {
                // 35 and 123 decide which join variant commandAction passes on.
                app.screenId = 35;
            }
            else
            {
                app.screenId = 123;
            }
            display.setCurrent(form);
            return form;
        }
    }

    private void submitCircleForm(Form form, boolean create, boolean join)
    {
        String circle = "";
        String code = "";
        String countryCode = "";
        String circleType = "";
        String description = "";
        String username = "";
        String adminUsername = "";
        String password1 = "";
        String password2 = "";
        // for a new vCircle this becomes the "public" option, otherwise it keeps the join flag
        boolean isPublic = join;
        boolean allowExternal = true;
        // Reading starts past the prompt at 0. Create form: circle 1, description 2, admin 3,
        // passwords 4 and 5, group 6, country 7, public 8, external 9, username 12. Plain join:
        // circle 1, code 2, username 3, passwords 4 and 5. Join from a list row: circle 1,
        // username 2, passwords 3 and 4.
        byte index = 1;
        if (join)
        {
            circle = ((StringItem) form.get(index++)).getText().trim();
        }
        else
        {
            circle = ((TextField) form.get(index++)).getString().trim();
        }
        System.out.println("name: " + circle);
        if (create)
        {
            description = ((TextField) form.get(index++)).getString().trim();
            adminUsername = ((TextField) form.get(index++)).getString().trim();
        }
        else
        {
            if (!join)
            {
                code = ((TextField) form.get(index++)).getString().trim();
            }
            username = ((TextField) form.get(index++)).getString().trim();
        }
        System.out.println("username: " + username);
        password1 = ((TextField) form.get(index++)).getString().trim();
        password2 = ((TextField) form.get(index++)).getString().trim();
        if (create)
        {
            byte groupIndex = (byte) ((ChoiceGroup) form.get(index++)).getSelectedIndex();
            circleType = groupValues[groupIndex];
            short countryIndex = (short) ((ChoiceGroup) form.get(index++)).getSelectedIndex();
            if (countryIndex == 0)
            {
                countryCode = "";
            }
            else
            {
                countryCode = countries.codes[countryIndex];
            }
            isPublic = ((ChoiceGroup) form.get(index++)).isSelected(0);
            allowExternal = ((ChoiceGroup) form.get(index++)).isSelected(0);
            // Skips item 10, the Spacer, and item 11, the heading, to reach the username at 12.
            index++;
            index++;
            username = ((TextField) form.get(index++)).getString().trim();
        }
        byte error = 0;
        String message = "";
        // The first failing check sets the message. The name rule applies only while isPublic is
        // false: for a plain join and for a new circle that is not public. A join from a list row
        // and a public new circle skip it.
        if (circle.equals(""))
        {
            error = 1;
            message = "Enter a vCircle Name.";
        }
        else if (!isPublic && !AppScreens.isValidName(circle, true))
        {
            error = 1;
            message = "vCircle names can only contain alpha-numeric characters and spaces.";
        }
        else if (password1.equals(""))
        {
            error = 1;
            message = "Enter a password.";
        }
        else if (password2.equals(""))
        {
            error = 1;
            message = "Re-enter your password.";
        }
        else if (!password1.equals(password2))
        {
            error = 1;
            message = "Passwords do not match";
        }
        else if (username.equals(""))
        {
            error = 1;
            message = "Enter a Username";
        }
        else if (create && adminUsername.equals(""))
        {
            error = 1;
            message = "Enter an Admin Username";
        }
        else if (create && username.equals(adminUsername))
        {
            error = 1;
            message = "Admin username and your username must be different.";
        }
        else if (!AppScreens.isValidName(username, false) || create && !AppScreens.isValidName(adminUsername, false))
        {
            error = 1;
            message = "Usernames can only contain alpha-numeric characters.";
        }
        if (error != 0)
        {
            app.showAlert("Error", message, AlertType.ERROR, false, null, true, this);
        }
        else
        {
            // Credentials are stored before sending, so later forms prefill them and later
            // requests can use them.
            accounts.saveCredentials(username, password1, circle, false);
            Hashtable params = new Hashtable();
            params.put("circle", circle);
            params.put("circleAdminUsername", adminUsername);
            params.put("username", username);
            params.put("password", password1);
            // The code is filled only on the plain join form; the other forms send it empty.
            params.put("code", code);
            if (create)
            {
                params.put("circleType", circleType);
                params.put("countryCode", countryCode);
                params.put("isPublic", new Boolean(isPublic));
                params.put("allowExternalMsgs", new Boolean(allowExternal));
                params.put("description", description);
            }
            // A new circle's params are parked in contacts.pendingParams until submitConstraints
            // adds the constraints and sends them; a join sends type 2 at once, and
            // onConnectResult handles its success.
            if (create)
            {
                contacts.pendingParams = params;
                showConstraintsForm();
            }
            else
            {
                sendRequest(params, (byte) 2);
            }
        }
    }

    /**
     * Item layout: 0 prompt, 1 min age, 2 max age, 3 gender, 4 town, 5 label, 6 the country-only
     * checkbox, read by submitConstraints at these fixed positions.
     */
    private void showConstraintsForm()
    {
        Form form = new Form("vCircle Constraints");
        form.append("Set the criteria for this vCircle. Leave blank if no criteria needed.");
        form.append(new TextField("Min Age:", "", 5, TextField.NUMERIC));
        form.append(new TextField("Max Age:", "", 5, TextField.NUMERIC));
        String[] items = new String[ContactStore.GENDERS.length + 1];
        items[0] = "All";
        for (byte i = 0; i < ContactStore.GENDERS.length; i++)
        {
            items[i + 1] = ContactStore.GENDERS[i];
        }

        ChoiceGroup genderChoice = new ChoiceGroup("Gender:", ChoiceGroup.POPUP, items, null);
        genderChoice.setSelectedIndex(0, true);
        form.append(genderChoice);
        form.append(new TextField("Town:", "", 30, TextField.ANY));
        form.append(new StringItem("", "vCircle Country:"));
        ChoiceGroup option = new ChoiceGroup("", ChoiceGroup.MULTIPLE, new String[]
        {
            "members from vCircle country only."
        }, null);
        // Unlike the options on the create form, this box starts unchecked.
        option.setSelectedIndex(0, false);
        form.append(option);
        form.addCommand(create);
        form.addCommand(AppScreens.backCommand);
        form.setCommandListener(this);
        app.currentForm = form;

        app.screenId = 5;
        display.setCurrent(form);
    }

    /**
     * Adds the constraints to the params that submitCircleForm parked and sends them as type 1.
     * Those params already hold a username and a non-empty password, so sendRequest does not show
     * the login form.
     */
    private void submitConstraints(Form form)
    {
        int age1 = 0, age2 = 0;
        // 2 = any gender
        byte gender = 2;
        // A blank age stays 0.
        String ageText = ((TextField) form.get(1)).getString().trim();
        if (!ageText.equals(""))
        {
            age1 = Integer.parseInt(ageText);
        }
        ageText = ((TextField) form.get(2)).getString().trim();
        if (!ageText.equals(""))
        {
            age2 = Integer.parseInt(ageText);
        }
        // Same mapping as the search form: All to 2, then 0 and 1.
        byte genderIndex = (byte) ((ChoiceGroup) form.get(3)).getSelectedIndex();
        if (genderIndex == 0)
        {
            gender = 2;
        }
        else if (genderIndex == 1)
        {
            gender = 0;
        }
        else if (genderIndex == 2)
        {
            gender = 1;
        }
        String town = ((TextField) form.get(4)).getString().trim();
        boolean countryConstrain = ((ChoiceGroup) form.get(6)).isSelected(0);
        Hashtable params = contacts.pendingParams;
        params.put("age1", new Integer(age1));
        params.put("age2", new Integer(age2));
        params.put("gender", new Byte(gender));
        params.put("town", town);
        params.put("countryConstrain", new Boolean(countryConstrain));
        sendRequest(params, (byte) 1);
    }

    private void showCircleMembers()
    {
        Command[] commands =
        {
            AppScreens.selectCommand,
            AppScreens.backCommand
        };
        String[] labels =
        {
            "Download Members",
            "vCircle Contacts"
        };
        String[] icons =
        {
            "person.png"
        };

        app.currentList = app.createList("vCircle Members", labels, icons, commands, false, false, this);

        // 39 routes Select to handleMembersMenu: row 0 downloads members, row 1 opens the saved
        // contacts.
        app.screenId = 39;
        display.setCurrent(app.currentList);
    }

    private void handleMembersMenu(byte index)
    {
        app.pushDisplayable(app.currentList);
        if (index == 0)
        {
            //Download Members
            showMemberList();
        }
        else if (index == 1)
        {
            //Contacts
            showContactList(false, false, false);
        }
    }

    /**
     * Item 1 is the circle choice: checkCircleMembers reads it there, and onConnectResult for type
     * 22 replaces it there.
     */
    private Displayable showMemberList()
    {
        accounts.getCredentials();
        Form form = new Form("View Members");
        form.append("Download a list of current vCircle members to view their short profiles.");
        form.append(buildCircleChoice());
        form.addCommand(AppScreens.yesCommand);
        form.addCommand(AppScreens.backCommand);
        form.setCommandListener(this);
        app.currentForm = form;

        // 104 makes Yes download the members of the chosen circle.
        app.screenId = 104;
        display.setCurrent(form);
        return form;
    }

    /**
     * contacts.savedCircles is read only after accounts.loadCircleList, and rows line up with it
     * whenever it is non-null. The placeholder row matches no circle, so every handler that reads
     * the choice first checks savedCircles for null or empty.
     */
    private Item buildCircleChoice()
    {
        accounts.loadCircleList("", (short) 0, false, false, true);
        String[] values = contacts.savedCircles;
        if (values == null)
        {
            values = new String[]
            {
                "No vCircles Saved"
            };
        }

        Item choice = new ChoiceGroup("Select vCircle", ChoiceGroup.POPUP, values, null);
        // Refresh List on the item goes to the Item callback, which fetches the circles again as
        // request type 22.
        choice.addCommand(refreshList);
        choice.setItemCommandListener(this);
        return choice;
    }

    private void checkCircleMembers(Form form)
    {
        if (contacts.savedCircles == null || contacts.savedCircles.length == 0)
        {
            app.showAlert("Error", "No vCircles Saved. Click Refresh to download a list of your vCircles.", AlertType.ERROR, false, null, true, this);
        }
        else
        {
            // The row indexes savedCircles directly, as buildCircleChoice built it.
            int choiceIndex = ((ChoiceGroup) form.get(1)).getSelectedIndex();
            String circle = contacts.savedCircles[choiceIndex];
            byte error = 0;
            String message = "";
            if (circle.equals(""))
            {
                error = 1;
                message = "Enter a vCircle Name.";
            }
            else if (!AppScreens.isValidName(circle, true))
            {
                error = 1;
                message = "vCircle names can only contain alpha-numeric characters and spaces.";
            }

            if (error != 0)
            {
                app.showAlert("Error", message, AlertType.ERROR, false, null, true, this);
            }
            else
            {
                // Type 4 marks this as the member list of a saved circle, in contrast to type 5
                // from a public circle's detail list.
                requestMembers(circle, (byte) 4);
            }
        }
    }

    /**
     * The cache is used when a non-empty member list exists and the circle equals
     * contacts.lastCircle. Otherwise the circle is recorded and lastCircleIsAll notes whether this
     * was type 5, so refreshMembers can repeat the same type. currentCircle is the circle that
     * addMemberToContacts stores with a member.
     */
    private void requestMembers(String circle, byte requestType)
    {
        if (contacts.memberNames != null && contacts.memberNames.length > 0 && circle.equals(contacts.lastCircle))
        {
            showCircleMembersCached();
        }
        else
        {
            contacts.memberNames = null;
            contacts.lastCircle = circle;
            if (requestType == 5)
            {
                contacts.lastCircleIsAll = true;
            }
            else
            {
                contacts.lastCircleIsAll = false;
            }
            contacts.currentCircle = circle;
            Hashtable params = new Hashtable();
            params.put("circle", circle);
            sendRequest(params, requestType);
        }
    }

    /**
     * Dropping the list makes the cache test in requestMembers miss, so the same circle is fetched
     * again with the type used before.
     */
    private void refreshMembers()
    {
        contacts.memberNames = null;
        byte requestType = contacts.lastCircleIsAll ? (byte) 5 : (byte) 4;
        requestMembers(contacts.lastCircle, requestType);
    }

    /**
     * Fixed rows come before the contacts: 1 for the contact list, 2 for SMS and for
     * leave-message, 3 for e-mail. The handlers subtract the same offset, so with offset 2 row 4
     * is contact 2. Every caller that sets leaveMessage or sendEmail also sets sendMessage.
     */
    private Displayable showContactList(boolean sendMessage, boolean leaveMessage, boolean sendEmail)
    {
        String title = "vCircle Members";
        int offset = 1;
        if (leaveMessage)
        {
            offset = 2;
            title = "Leave Message";
        }
        else if (sendEmail)
        {
            offset = 3;
            title = "Send E-Mail";
            if (photoCapture != null)
            {
                // A new e-mail starts with no attached picture.
                photoCapture.photoBytes = null;
            }
        }
        else if (sendMessage)
        {
            offset = 2;
            title = "SMS";
        }

        // contacts.names is read only after this call, which passes empty fields and a true last
        // flag.
        accounts.saveContact("", "", 0, (byte) 0, "", "", "", 0, false, false, true);

        short count = 0;
        if (contacts.names != null)
        {
            count = (short) contacts.names.length;
        }
        String[] labels = new String[count + offset];
        String[] icons = new String[count + offset];
        if (sendMessage)
        {
            if (leaveMessage)
            {
                labels[0] = "Enter Member Name";
                labels[1] = "To vCircle Noticeboard";
                icons[0] = "myitem.png";
                icons[1] = "people.png";
            }
            else if (sendEmail)
            {
                labels[0] = "Enter Member Name";
                labels[1] = "Enter E-mail";
                labels[2] = "All My vCircle";
                icons[0] = "myitem.png";
                icons[1] = "myitem.png";
                icons[2] = "people.png";
            }
            else
            {
                labels[0] = "Enter Number";
                labels[1] = "Send to All";
                icons[0] = "myitem.png";
                icons[1] = "people.png";
            }
        }
        else
        {
            labels[0] = "New Contact";
            icons[0] = "myitem.png";
        }
        for (short i = 0; i < count; i++)
        {
            labels[i + offset] = contacts.names[i];
            icons[i + offset] = "person.png";
        }

        Command[] commands = null;
        if (sendMessage)
        {
            commands = new Command[]
            {
                AppScreens.selectCommand,
                AppScreens.backCommand
            };
        }
        else
        {
            commands = new Command[]
            {
                AppScreens.selectCommand,
                AppScreens.backCommand,
                AppScreens.deleteCommand
            };
        }

        app.currentList = app.createList(title, labels, icons, commands, false, false, this);

        // 89 leave-message, 110 e-mail, 122 SMS, 118 the plain contact list where Delete also
        // works.
        if (leaveMessage && sendMessage)
        {
            app.screenId = 89;
        }
        else if (sendEmail && sendMessage)
        {
            app.screenId = 110;
        }
        else if (sendMessage)
        {
            app.screenId = 122;
        }
        else
        {
            app.screenId = 118;
        }

        display.setCurrent(app.currentList);
        return app.currentList;
    }

    /**
     * Row 0 opens an empty form; other rows are contacts shifted by one.
     */
    private void handleContactMenu(byte index)
    {
        app.pushDisplayable(app.currentList);
        if (index == 0)
        {
            //New Contact
            showContactForm(false);
        }
        else
        {
            //Contact: index - 1
            showContactDetail((byte) (index - 1));
        }
    }

    /**
     * When editing, the detail view is pushed and the fields come from the parallel arrays at
     * contacts.selectedIndex. The item order 0 to 6 is what saveContact reads.
     */
    private void showContactForm(boolean edit)
    {
        String title = "";
        String circle = "";
        String name = "";
        String age = "0";
        byte gender = 0;
        String town = "";
        String mobile = "";
        String email = "";
        if (edit)
        {
            app.pushDisplayable(app.currentForm);
            short index = contacts.selectedIndex;
            circle = contacts.contactCircles[index];
            name = contacts.names[index];
            age = String.valueOf(contacts.ages[index]);
            gender = contacts.genders[index];
            town = contacts.towns[index];
            mobile = contacts.mobiles[index];
            email = contacts.emails[index];
            title = "Edit Contact";
        }
        else
        {
            accounts.getCredentials();
            title = "New Contact";
        }
        Form form = new Form(title);
        form.append(new TextField("vCircle:", circle, 30, TextField.ANY));
        form.append(new TextField("Member Name:", name, 30, TextField.ANY));
        form.append(new TextField("Age:", age, 30, TextField.NUMERIC));
        ChoiceGroup choice = new ChoiceGroup("Gender:", ChoiceGroup.EXCLUSIVE, ContactStore.GENDERS, null);
        // A stored gender of 0 selects row 0; any other value selects row 1.
        if (gender == 0)
        {
            choice.setSelectedIndex(0, true);
        }
        else
        {
            choice.setSelectedIndex(1, true);
        }
        form.append(choice);
        form.append(new TextField("Town:", town, 30, TextField.ANY));
        form.append(new TextField("Mobile:", mobile, 30, TextField.PHONENUMBER));
        form.append(new TextField("Email:", email, 30, TextField.EMAILADDR));

        if (edit)
        {
            form.addCommand(AppScreens.updateCommand);
        }
        else
        {
            form.addCommand(AppScreens.okCommand);
        }
        form.addCommand(AppScreens.backCommand);
        form.setCommandListener(this);
        app.currentForm = form;

        app.screenId = 119;
        display.setCurrent(form);
    }

    private void saveContact(Form form, boolean update)
    {
        String circle = ((TextField) form.get(0)).getString().trim();
        String name = ((TextField) form.get(1)).getString().trim();
        String ageText = ((TextField) form.get(2)).getString().trim();
        int age = 0;
        if (ageText != "")
        {
            // A value parseInt rejects leaves the age at 0.
            try
            {
                age = Integer.parseInt(ageText);
            }
            catch (NumberFormatException e)
            {
            }
        }
        // Only row 1 is stored as 1; anything else becomes 0.
        byte gender = (byte) ((ChoiceGroup) form.get(3)).getSelectedIndex();
        if (gender == 1)
        {
            gender = 1;
        }
        else
        {
            gender = 0;
        }
        String town = ((TextField) form.get(4)).getString().trim();
        String mobile = ((TextField) form.get(5)).getString().trim();
        String email = ((TextField) form.get(6)).getString().trim();
        byte error = 0;
        String message = "";
        // Only the circle name and the member name are required; the text is completed as "Enter a
        // ...".
        if (circle.equals(""))
        {
            error = 1;
            message = "vCircle name.";
        }
        else if (name.equals(""))
        {
            error = 1;
            message = " Member Name.";
        }

        if (error != 0)
        {
            app.showAlert("Error", "Enter a " + message, AlertType.ERROR, false, null, true, this);
        }
        else
        {
            if (update)
            {
                // An update passes the stored id of the contact being edited; a new contact passes
                // 0.
                accounts.saveContact(circle, name, age, gender, town, mobile, email, contacts.contactIds[contacts.selectedIndex], true, false, false);
            }
            else
            {
                accounts.saveContact(circle, name, age, gender, town, mobile, email, 0, false, false, false);
            }
            // Steps back off the form, rebuilds the list with the saved data, and shows the
            // confirmation over that list.
            app.setScreen((byte) -1);
            Displayable back = showContactList(false, false, false);
            app.showAlert("Saved", "Contact Saved", AlertType.INFO, false, back, true, this);
        }
    }

    /**
     * selectedIndex is set here so that Edit (screen 120) loads the same contact.
     */
    private void showContactDetail(byte index)
    {
        contacts.selectedIndex = index;
        Form form = new Form("View");
        form.append(new StringItem("vCircle:", contacts.contactCircles[index]));
        form.append(new StringItem("Member Name:", contacts.names[index]));
        form.append(new StringItem("Age:", String.valueOf(contacts.ages[index])));
        String gender = "Male";
        if (contacts.genders[index] == 1)
        {
            gender = "Female";
        }
        form.append(new StringItem("Gender:", gender));
        form.append(new StringItem("Town:", contacts.towns[index]));
        form.append(new StringItem("Mobile:", contacts.mobiles[index]));
        form.append(new StringItem("Email:", contacts.emails[index]));
        form.addCommand(AppScreens.editCommand);
        form.addCommand(AppScreens.backCommand);
        form.setCommandListener(this);
        app.currentForm = form;

        app.screenId = 120;
        display.setCurrent(form);
    }

    /**
     * The contact is removed by its stored id with the delete flag set, and the data is cleared
     * before the list is rebuilt.
     */
    private void deleteContact(byte index)
    {
        short id = contacts.contactIds[index];
        accounts.saveContact("", "", 0, (byte) 0, "", "", "", id, false, true, false);
        app.setScreen((byte) -1);
        contacts.clear();
        showContactList(false, false, false);
    }

    /**
     * Row 0 asks for a number, row 1 sends to every saved mobile, and later rows are contacts
     * shifted by two. The body comes from inviteMode when the send starts.
     */
    private void handleSmsMenu(byte index)
    {
        app.pushDisplayable(app.currentList);
        if (index == 0)
        {
            showChooseContact();
        }
        else if (index == 1)
        {
            sendSmsToAllContacts();
        }
        else
        {
            sendSmsToContact((byte) (index - 2));
        }
    }

    /**
     * Row 0 prefills the name field from the last message's recipient, row 1 addresses the
     * noticeboard, and later rows fix the recipient to the contact's name.
     */
    private void handleLeaveMessageMenu(byte index)
    {
        if (index == 0)
        {
            showLeaveMessageForm(false, true, "", false);
        }
        else if (index == 1)
        {
            showLeaveMessageForm(false, true, "", true);
        }
        else
        {
            showLeaveMessageForm(false, false, contacts.names[(byte) (index - 2)], false);
        }
    }

    /**
     * Offsets match the three fixed rows of the e-mail contact list.
     */
    private void handleEmailMenu(byte index)
    {
        if (index == 0)
        {
            //By member name
            showEmailForm(false, true, "", false);
        }
        else if (index == 1)
        {
            //By e-mail address
            showEmailForm(true, false, "", false);
        }
        else if (index == 2)
        {
            //Send to all vCircle members
            showEmailForm(false, true, "", true);
        }
        else
        {
            //Send to a saved contact
            showEmailForm(false, false, contacts.names[(byte) (index - 3)], false);
        }
    }

    /**
     * Form layout: 0 circle choice, 1 recipient, 2 subject, 3 attachment note. submitEmailForm
     * reads 0 to 2, and refreshEmailAttachmentAction replaces item 3.
     */
    private void showEmailForm(boolean email, boolean circle, String text, boolean toAll)
    {
        // The list is pushed so Back returns to the recipient choice.
        app.pushDisplayable(app.currentList);
        Form form = new Form("Send E-Mail");
        form.append(buildCircleChoice());
        if (toAll)
        {
            form.append(new StringItem("To:", "All vCircle Members"));
        }
        else if (email)
        {
            form.append(new TextField("E-Mail Address:", text, 100, TextField.ANY));
        }
        else if (circle)
        {
            form.append(new TextField("Member Name:", text, 50, TextField.ANY));
        }
        else
        {
            // With an empty name the recipient comes from memberNames at contacts.selectedIndex; a
            // contact row from handleEmailMenu passes its name in.
            short selectedIndex = contacts.selectedIndex;
            String name = null;
            if (text.equals(""))
            {
                name = contacts.memberNames[selectedIndex];
            }
            else
            {
                name = text;
            }
            form.append(new StringItem("To:", name));
        }
        form.append(new TextField("Subject:", "", 250, TextField.ANY));
        // Item 3 reports whether a picture is attached, and refreshEmailAttachmentAction updates
        // it after a capture.
        if (photoCapture != null && photoCapture.photoBytes != null)
        {
            form.append("** Image Attached.");
        }
        else
        {
            form.append("");
        }
        // The Next command added here tells commandAction which recipient kind the form holds.
        if (toAll)
        {
            form.addCommand(nextStep);
        }
        else if (email)
        {
            form.addCommand(nextPage);
        }
        else
        {
            form.addCommand(next);
        }
        form.addCommand(attachPicture);
        form.addCommand(AppScreens.backCommand);
        form.setCommandListener(this);
        app.currentForm = form;

        // 112 sends Attach Picture here with source 5, and tells onConnectResult where the
        // refreshed circle choice goes.
        app.screenId = 112;
        display.setCurrent(form);
    }

    private void refreshEmailAttachmentAction()
    {
        // Returns to the e-mail form and updates item 3 only when a picture was taken.
        app.setScreen((byte) 112);
        if (photoCapture != null && photoCapture.photoBytes != null)
        {
            app.currentForm.set(3, new StringItem("", "** Image Attached."));
        }
    }

    /**
     * toAll ignores item 1. Otherwise item 1 may be a text field or a fixed label, so its kind is
     * tested before it is read. The sender address comes from the stored profile.
     */
    private void submitEmailForm(Form form, boolean toAll, boolean email)
    {
        String username = "";
        String toEmail = "";

        if (contacts.savedCircles == null || contacts.savedCircles.length == 0)
        {
            app.showAlert("Error", "No vCircles Saved. Click Refresh to download a list of your vCircles.", AlertType.ERROR, false, null, true, this);
        }
        else
        {
            int choiceIndex = ((ChoiceGroup) form.get(0)).getSelectedIndex();
            String circle = contacts.savedCircles[choiceIndex];

            Item item = form.get(1);
            if (!toAll)
            {
                if (email)
                {
                    if (item instanceof TextField)
                    {
                        toEmail = ((TextField) item).getString().trim();
                    }
                    else
                    {
                        toEmail = ((StringItem) item).getText();
                    }
                }
                else
                {
                    if (item instanceof TextField)
                    {
                        username = ((TextField) item).getString().trim();
                    }
                    else
                    {
                        username = ((StringItem) item).getText();
                    }
                }
            }

            String subject = ((TextField) form.get(2)).getString().trim();
            // The profile is loaded before contacts.email is read.
            accounts.loadProfile();
            String fromEmail = contacts.email;
            byte error = 0;
            String message = "";
            if (subject.equals(""))
            {
                error = 1;
                message = "Enter a subject.";
            }
            else if (fromEmail.equals(""))
            {
                error = 1;
                message = "Enter an email address in your Profile.";
            }

            if (error != 0)
            {
                app.showAlert("Error", message, AlertType.ERROR, false, null, true, this);
            }
            else
            {
                Hashtable params = new Hashtable();
                // 16 sends to one recipient and 17 to all members; the type waits in
                // contacts.pendingType until the text is sent.
                contacts.pendingType = 16;
                if (toAll)
                {
                    contacts.pendingType = 17;
                }
                else
                {
                    params.put("toUsername", username);
                    params.put("email", toEmail);
                }
                params.put("fromEmail", fromEmail);
                params.put("subject", subject);
                params.put("circle", circle);
                // Both keys are always present: with no picture a one-byte array and an empty file
                // type stand in for the attachment.
                if (photoCapture != null && photoCapture.photoBytes != null)
                {
                    params.put("file_type", photoCapture.fileType);
                    params.put("photo_bytes", photoCapture.photoBytes);
                }
                else
                {
                    params.put("photo_bytes", new byte[1]);
                    params.put("file_type", "");
                }
                contacts.pendingParams = params;
                showMessageTextBox();
            }
        }
    }

    /**
     * The e-mail form is pushed so Back returns to it, and the message may be up to 2048
     * characters.
     */
    private void showMessageTextBox()
    {
        app.pushDisplayable(app.currentForm);
        TextBox form = new TextBox("Message", "", 2048, TextField.ANY);
        form.addCommand(sendText);
        form.addCommand(AppScreens.backCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    /**
     * Adds the text to the params parked by submitEmailForm and sends them with
     * contacts.pendingType (16 or 17).
     */
    private void sendMessageText(String message)
    {
        if (message.equals(""))
        {
            app.showAlert("Error", "Enter a message.", AlertType.ERROR, false, null, true, this);
        }
        else
        {
            Hashtable params = contacts.pendingParams;
            params.put("message", message);
            sendRequest(params, contacts.pendingType);
        }
    }

    private void showChooseContact()
    {
        Form form = new Form("Choose Contact");
        form.append("Enter a contact number below\n");
        form.append(new TextField("Number:", "", 30, TextField.PHONENUMBER));
        form.addCommand(sendSms);
        form.addCommand(AppScreens.backCommand);
        form.setCommandListener(this);
        app.currentForm = form;

        display.setCurrent(form);
    }

    /**
     * Item 1 of the number form holds the number; the text is built from inviteMode at send time.
     */
    private void sendSmsToNumber(Form form)
    {
        String number = ((TextField) form.get(1)).getString();
        String message = buildInviteText();
        startSend(new String[]
        {
            number
        }, message, (byte) 1);
    }

    private void sendSmsToAllContacts()
    {
        // Guards the whole send: with no saved mobiles only a warning is shown.
        if (contacts.mobiles == null || contacts.mobiles.length == 0)
        {
            app.showAlert("No Contacts", "No contacts have been saved.", AlertType.WARNING, false, null, true, this);
        }
        else
        {
            String message = buildInviteText();
            startSend(contacts.mobiles, message, (byte) 1);
        }
    }

    private void sendSmsToContact(byte index)
    {
        String message = buildInviteText();
        startSend(new String[]
        {
            contacts.mobiles[index]
        }, message, (byte) 1);
    }

    /**
     * inviteMode chooses the text, and any other value returns an empty message.
     */
    private String buildInviteText()
    {
        String message = "";
        if (inviteMode == 2)
        {
            // The name is lowercased and a fixed suffix appended before encoding, so the same
            // circle always gives the same code whatever its case.
            String input = circleName.toLowerCase() + "INVITE_SALT";
            String hex = CodeEncoder.toText(CodeEncoder.encode(input.getBytes()));
            System.out.println(hex);
            // the invite code is the first five characters of the encoded circle name
            String code = hex.substring(0, 5).toLowerCase();
            message = "I invite u 2 my vCircle Mobile Community \"" + circleName + "\".\n" + "Code:\"" + code + "\"\n" + "Download vCircle free here: \n" + "http://www.community-app.example/m.jad";
        }
        else if (inviteMode == 3)
        {
            message = buildProfileText();
        }
        System.out.println(message);
        System.out.println("Length: " + message.length());
        return message;
    }

    /**
     * Loads the profile and shows the user's age, gender letter, location, mobile and e-mail, one
     * per line. birthDate is in seconds, hence the factor 1000.
     */
    private String buildProfileText()
    {
        accounts.loadProfile();
        int birth = contacts.birthDate;
        byte gender = contacts.gender;
        String location = contacts.location;
        String mobile = contacts.mobile;
        String email = contacts.email;
        String[] credentials = accounts.getCredentials();
        String username = "";
        if (credentials != null)
        {
            username = credentials[0];
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date((long) birth * 1000L));
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0; both months are raised by one so they compare on the same
        // scale.
        int month = calendar.get(Calendar.MONTH);
        month++;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.setTime(new Date());
        int year2 = calendar.get(Calendar.YEAR);
        int month2 = calendar.get(Calendar.MONTH);
        month2++;
        int day2 = calendar.get(Calendar.DAY_OF_MONTH);
        // The age is the year difference, less one while this year's birthday has not yet come.
        // Example: a difference of 30 with a birthday on month 8, day 15 and today month 8, day 10
        // gives 29.
        int age = year2 - year;
        // one year less while this year's birthday is still ahead
        if (month2 < month)
        {
            age--;
        }
        else if (month2 == month && day2 < day)
        {
            age--;
        }
        String genderLetter = "m";
        if (gender == 1)
        {
            genderLetter = "f";
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append("vCircles Profile: ");
        buffer.append("\n");
        buffer.append("Username: ");
        buffer.append(username);
        buffer.append("\n");
        buffer.append("A/S/L: ");
        buffer.append(age);
        buffer.append("/");
        buffer.append(genderLetter);
        buffer.append("/");
        buffer.append(location);
        buffer.append("\n");
        buffer.append("Mobile: ");
        buffer.append(mobile);
        buffer.append("\n");
        buffer.append("E-mail: ");
        buffer.append(email);
        buffer.append("\n");
        buffer.append("www.community-app.example");
        return buffer.toString();
    }

    /**
     * Every caller passes 1, the SMS send, so the thread always runs a SendTask with the numbers
     * and the text.
     */
    private void startSend(String[] numbers, String message, byte requestType)
    {
        ProgressScreen screen = new ProgressScreen();
        screen.addCommand(AppScreens.cancelCommand);
        screen.setCommandListener(this);
        if (requestType == 1)
        {
            sendThread = new Thread(new SendTask(numbers, message, this, screen));
        }
        // The screen is shown first, so a quick result is not covered by it.
        display.setCurrent(screen);
        sendThread.start();
    }

    /**
     * Steps back off the progress screen and reports the outcome over the screen it returns to.
     */
    public void onSmsResult(boolean result)
    {
        Displayable back = app.setScreen((byte) -1);
        String message = "SMS sent.";
        if (!result)
        {
            message = "SMS not sent.";
        }
        app.showAlert("SMS Result", message, AlertType.INFO, false, back, true, this);
    }

    /**
     * Items: 0 prompt, 1 username prefilled from storage, 2 password, read by
     * saveCredentialsAndSend at those positions.
     */
    public void showLoginForm()
    {
        Form form = new Form("Username/Password");
        String[] credentials = accounts.getCredentials();
        String username = "";
        if (credentials != null)
        {
            username = credentials[0];
        }
        form.append("Please enter your vCircles username and password below\n");
        form.append(new TextField("Username:", username, 30, TextField.ANY));
        form.append(new TextField("Password:", "", 30, TextField.PASSWORD));
        form.addCommand(AppScreens.okCommand);
        form.addCommand(AppScreens.backCommand);
        form.setCommandListener(this);
        app.currentForm = form;

        app.screenId = 52;
        display.setCurrent(form);
    }

    /**
     * Both fields are required, and the stored circle name is kept when the new credentials are
     * saved.
     */
    private void saveCredentialsAndSend(Form form)
    {
        String username = ((TextField) form.get(1)).getString();
        String password = ((TextField) form.get(2)).getString();
        if (username.equals("") || password.equals(""))
        {
            app.showAlert("Username/Password", "Please enter both username and password", AlertType.INFO, false, null, true, this);
        }
        else
        {
            String name = "";
            String[] credentials = accounts.getCredentials();
            if (credentials != null)
            {
                name = credentials[2];
            }
            accounts.saveCredentials(username, password, name, false);
            // The selected row of app.currentList, together with back screen id 31, chooses the
            // outcome. Row 4 only confirms the save, row 3 starts the circle check, and anything
            // else replays the request parked by sendRequest.
            byte row = (byte) app.currentList.getSelectedIndex();
            byte backScreenId = app.getBackScreenId();
            if (row == 4 && backScreenId == 31)
            {
                Displayable back = app.setScreen((byte) -1);
                app.showAlert("Username/Password", "Username & Password saved", AlertType.INFO, false, back, true, this);
            }
            else if (row == 3 && backScreenId == 31)
            {
                showCircleCheckSave((byte) 0);
            }
            else
            {
                // Credentials are read again so the parked params get the values just saved before
                // the request goes out again.
                credentials = accounts.getCredentials();
                Hashtable params = contacts.pendingParams;
                params.put("username", credentials[0]);
                params.put("password", credentials[1]);
                sendRequest(params, contacts.pendingType);
            }
        }
    }

    /**
     * Shows the login form when no credentials are stored or the password is empty; otherwise it
     * starts the account check at once.
     */
    public void checkLoginThenAct()
    {
        String[] credentials = accounts.getCredentials();
        if (credentials == null || credentials[1].equals(""))
        {
            showLoginForm();
        }
        else
        {
            showCircleCheckSave((byte) 0);
        }
    }

    /**
     * Runs a NetworkTask built for action 0 instead of for request params. Screen 69 makes the
     * progress screen's Cancel reach stopTasks.
     */
    private void showCircleCheckSave(byte action)
    {
        ProgressScreen screen = new ProgressScreen();
        screen.addCommand(AppScreens.cancelCommand);
        screen.setCommandListener(this);
        task = new NetworkTask(app, this, accounts, contacts, countries, screen, action);
        app.screenId = 69;
        display.setCurrent(screen);
        taskThread = new Thread(task);
        taskThread.start();
    }

    /**
     * Sends a request, or parks it behind the login form when it needs credentials that are not
     * stored. Types 5, 9, 10, 14, 19, 20, 21, 23 and 24 may go without a password; every other
     * type needs both keys with a non-empty password.
     */
    private void sendRequest(Hashtable params, byte actionCode)
    {
        String[] credentials = null;
        // Stored credentials are added when the params lack a username or a password, or carry an
        // empty password. For the types allowed without one they are added even if the stored
        // password is empty.
        if (!params.containsKey("username") || !params.containsKey("password") || params.containsKey("password") && ((String) params.get("password")).equals(""))
        {
            credentials = accounts.getCredentials();
            if (credentials != null && (!credentials[1].equals("") || actionCode == 24 || actionCode == 23 || actionCode == 9 || actionCode == 5 || actionCode == 10 || actionCode == 21 || actionCode == 20 || actionCode == 19 || actionCode == 14))
            {
                params.put("username", credentials[0]);
                params.put("password", credentials[1]);
            }
        }

        // only these request types may be sent without a password
        if (actionCode != 24 && actionCode != 23 && actionCode != 14 && actionCode != 20 && actionCode != 21 && actionCode != 10 && actionCode != 19 && actionCode != 9 && actionCode != 5 && (!params.containsKey("username") || !params.containsKey("password") || params.containsKey("password") && ((String) params.get("password")).equals("")))
        {
            // The params and type are parked so that OK on the login form can add credentials and
            // send them.
            showLoginForm();
            contacts.pendingParams = params;
            contacts.pendingType = actionCode;
        }
        else
        {
            //Send request
            ProgressScreen screen = new ProgressScreen();
            screen.addCommand(AppScreens.cancelCommand);
            // Cancel on this progress screen goes to app, not to commandAction here.
            screen.setCommandListener(app);
            task = new NetworkTask(app, this, screen, contacts, accounts, countries, params, actionCode);
            app.screenId = 69;
            display.setCurrent(screen);
            taskThread = new Thread(task);
            taskThread.start();
        }
    }

    /**
     * Example label: a member "user1", age 25, gender 1 and a blog gives "user1 25/F/blog";
     * members with a photo get the framed icon. With no members it steps back and returns that
     * screen for the alert.
     */
    private Displayable showCircleMembersCached()
    {
        Command[] commands =
        {
            AppScreens.selectCommand,
            refreshList,
            AppScreens.backCommand
        };
        if (contacts.memberNames == null || contacts.memberNames.length <= 0)
        {
            return app.setScreen((byte) -1);
        }
        else
        {
            String[] labels = new String[contacts.memberNames.length];
            String[] icons = new String[contacts.memberNames.length];
            StringBuffer buffer = new StringBuffer();
            for (short i = 0; i < contacts.memberNames.length; i++)
            {
                buffer.append(contacts.memberNames[i]);
                buffer.append(" ");
                buffer.append(contacts.memberAges[i]);
                buffer.append("/");
                String gender = "M";
                if (contacts.memberGenders[i] == 1)
                {
                    gender = "F";
                }
                buffer.append(gender);
                if (contacts.hasPhoto[i])
                {
                    icons[i] = "person_frame.png";
                }
                else
                {
                    icons[i] = "person.png";
                }
                if (contacts.hasBlog[i])
                {
                    buffer.append("/blog");
                }
                labels[i] = buffer.toString();
                buffer.delete(0, buffer.length());
            }
            app.currentList = app.createList("vCircle Members", labels, icons, commands, false, false, this);

            // 105 routes Select to showMemberDetail and Refresh List to refreshMembers.
            app.screenId = 105;
            display.setCurrent(app.currentList);
            return app.currentList;
        }
    }

    /**
     * The cached photo is shown only if its name equals one of this member's three photo names
     * under the matching type; a photo fetched for another member is left out.
     */
    private Displayable showMemberDetail(short index)
    {
        app.pushDisplayable(app.currentList);
        Form form = new Form("Member");
        if (contacts.photoImage != null && (contacts.selectedPhotoName.equals(contacts.photoNames0[index]) && contacts.photoType == 0 || contacts.selectedPhotoName.equals(contacts.photoNames1[index]) && contacts.photoType == 1 || contacts.selectedPhotoName.equals(contacts.photoNames2[index]) && contacts.photoType == 2))
        {
            form.append(new ImageItem("", contacts.photoImage, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_VCENTER, null));
        }

        String circle = contacts.memberCircles[index];
        // An empty circle entry, as results from a profile request can have, falls back to
        // contacts.lastCircle.
        if (circle.equals(""))
        {
            circle = contacts.lastCircle;
        }

        StringItem item = new StringItem("vCircle:", circle);
        item.setLayout(Item.LAYOUT_DEFAULT);
        form.append(item);
        form.append(new StringItem("Member Name:", contacts.memberNames[index]));
        form.append(new StringItem("Age:", String.valueOf(contacts.memberAges[index])));
        String gender = "Male";
        if (contacts.memberGenders[index] == 1)
        {
            gender = "Female";
        }
        form.append(new StringItem("Gender:", gender));
        form.append(new StringItem("Town:", contacts.memberTowns[index]));
        form.append(new StringItem("Country:", countries.getCountryName(contacts.memberCountries[index])));
        form.append(new StringItem("Weight:", contacts.memberWeights[index] + "kg"));
        form.append(new StringItem("Height:", contacts.memberHeights[index] + "m"));
        String email = contacts.memberEmails[index];
        String mobile = contacts.memberMobiles[index];
        // When the flag is set, e-mail and mobile are replaced by "hidden".
        if (contacts.hiddenFlags[index])
        {
            mobile = "hidden";
            email = "hidden";
        }
        form.append(new StringItem("E-mail:", email));
        form.append(new StringItem("Mobile:", mobile));
        String value = "no";
        // Photo and blog commands are added only when the member has them.
        if (contacts.hasPhoto[index])
        {
            value = "yes";
            form.addCommand(getPhoto1);
            form.addCommand(getPhoto2);
        }
        if (contacts.hasBlog[index])
        {
            form.addCommand(viewBlog);
        }
        form.append(new StringItem("Photo Available:", value));

        // The selection is stored for the commands of this form, which all read
        // contacts.selectedIndex.
        contacts.selectedIndex = index;
        form.addCommand(sendMessage);
        form.addCommand(addToContacts);
        form.addCommand(AppScreens.backCommand);
        form.setCommandListener(this);
        app.currentForm = form;
        app.screenId = 106;
        display.setCurrent(form);
        return form;
    }

    /**
     * The name and type are recorded before sending, because the detail screen rebuilt by
     * onConnectResult matches the photo against them; the old image is dropped first so it cannot
     * be shown in its place.
     */
    private void requestImage(String imageName, byte imageType)
    {
        if (imageName.equals(""))
        {
            app.showAlert("Error", "No image exists", AlertType.ERROR, false, null, true, this);
        }
        else
        {
            contacts.photoImage = null;
            contacts.selectedPhotoName = imageName;
            contacts.photoType = imageType;
            Hashtable params = new Hashtable();
            params.put("imageName", imageName);
            params.put("imageType", new Byte(imageType));
            sendRequest(params, (byte) 20);
        }
    }

    /**
     * Uses the user and circle of the message at contacts.selectedIndex. lastCircle is set so
     * member detail can fill in the circle, and onConnectResult shows member 0 of the reply.
     */
    private void requestMemberProfile()
    {
        short index = contacts.selectedIndex;
        String username = contacts.messageUsernames[index];
        contacts.lastCircle = contacts.messageCircles[index];
        Hashtable params = new Hashtable();
        params.put("memberUsername", username);
        sendRequest(params, (byte) 21);
    }

    /**
     * Item layout: 0 circle choice, 1 recipient, 2 message, read by sendMessageForm. The stored
     * last message supplies the default name and text.
     */
    private Displayable showLeaveMessageForm(boolean reply, boolean byName, String name, boolean toNoticeboard)
    {
        app.pushDisplayable(app.currentList);
        Form form = new Form("Leave Message");
        String[] fields = accounts.getMessageFields();

        form.append(buildCircleChoice());
        if (toNoticeboard)
        {
            form.append(new StringItem("To:", "vCircle Noticeboard"));
        }
        else if (byName && !reply)
        {
            if (name.equals(""))
            {
                // An empty name defaults to the recipient of the last message sent.
                name = fields[1];
            }
            form.append(new TextField("Member Name:", name, 20, TextField.ANY));
        }
        else
        {
            short selectedIndex = contacts.selectedIndex;
            String to = null;
            if (reply)
            {
                to = contacts.messageUsernames[selectedIndex];
            }
            else
            {
                if (name.equals(""))
                {
                    to = contacts.memberNames[selectedIndex];
                }
                else
                {
                    to = name;
                }
            }
            form.append(new StringItem("To:", to));
        }
        // The text field starts with the last message sent.
        form.append(new TextField("Message:", fields[2], 250, TextField.ANY));
        if (toNoticeboard)
        {
            form.addCommand(sendToAll);
        }
        else
        {
            form.addCommand(send);
        }
        form.addCommand(AppScreens.backCommand);
        form.setCommandListener(this);
        app.currentForm = form;
        // 107 tells onConnectResult where the refreshed circle choice goes.
        app.screenId = 107;
        display.setCurrent(form);
        return form;
    }

    /**
     * For one recipient item 1 may be a text field or a fixed label, so its kind is tested.
     * Noticeboard posts are type 12 and direct messages type 6.
     */
    private void sendMessageForm(Form form, boolean toAll)
    {
        String toUsername = "";

        if (contacts.savedCircles == null || contacts.savedCircles.length == 0)
        {
            app.showAlert("Error", "No vCircles Saved. Click Refresh to download a list of your vCircles.", AlertType.ERROR, false, null, true, this);
        }
        else
        {
            int choiceIndex = ((ChoiceGroup) form.get(0)).getSelectedIndex();
            String circle = contacts.savedCircles[choiceIndex];

            Item item = form.get(1);
            if (!toAll)
            {
                if (item instanceof TextField)
                {
                    toUsername = ((TextField) item).getString().trim();
                }
                else
                {
                    toUsername = ((StringItem) item).getText();
                }
            }

            String message = ((TextField) form.get(2)).getString().trim();
            if (message.equals(""))
            {
                app.showAlert("Error", "Enter a message.", AlertType.ERROR, false, null, true, this);
            }
            else
            {
                String currentSendTo = null;
                if (toAll)
                {
                    currentSendTo = "";
                }
                else
                {
                    currentSendTo = toUsername;
                }
                // The message is stored before the request, with an empty recipient for the
                // noticeboard, so Last Message and the next form's defaults show it.
                accounts.saveMessage(currentSendTo, message);
                Hashtable params = new Hashtable();
                byte requestType = 12;
                if (!toAll)
                {
                    requestType = 6;
                    params.put("toUsername", toUsername);
                }
                params.put("message", message);
                params.put("circle", circle);
                sendRequest(params, requestType);
            }
        }
    }

    /**
     * Stores the selected member with the circle of the last member fetch and no mobile or e-mail;
     * id 0 makes it a new contact.
     */
    private void addMemberToContacts()
    {
        short index = contacts.selectedIndex;
        String circle = contacts.currentCircle;
        String name = contacts.memberNames[index];
        int age = contacts.memberAges[index];
        byte gender = contacts.memberGenders[index];
        String town = contacts.memberTowns[index];
        accounts.saveContact(circle, name, age, gender, town, "", "", 0, false, false, false);
        app.showAlert("Added", name + " added to Contact list.", AlertType.INFO, false, null, true, this);
    }

    public void showMessagesMenu()
    {
        Command[] commands =
        {
            AppScreens.selectCommand,
            AppScreens.backCommand
        };
        String[] labels =
        {
            "vCircle Messages",
            "SMS Profile",
            "E-Mail",
            "Mobile Blog"
        };
        String[] icons =
        {
            "envelope_s.png"
        };
        app.currentList = app.createList("vCircle Messages", labels, icons, commands, false, false, this);

        // 109 routes Select to handleMessagesMenu in this row order.
        app.screenId = 109;
        display.setCurrent(app.currentList);
    }

    private void handleMessagesMenu(byte index)
    {
        app.pushDisplayable(app.currentList);
        if (index == 0)
        {
            showMessagesList();
        }
        else if (index == 1)
        {
            // Mode 3 makes the SMS text the user's profile instead of an invitation.
            inviteMode = 3;
            showContactList(true, false, false);
        }
        else if (index == 2)
        {
            showContactList(true, false, true);
        }
        else if (index == 3)
        {
            showBlogMenu();
        }
    }

    private void showMessagesList()
    {
        Command[] commands =
        {
            AppScreens.selectCommand,
            AppScreens.backCommand
        };
        String[] labels =
        {
            "Leave Messages",
            "Last Message Sent",
            "View Noticeboard",
            "Get New Messages",
            "Get Last 20 Received",
            "Get Last 20 Sent"
        };
        String[] icons =
        {
            "myitem.png",
            "envelope_s.png",
            "down.png",
            "down.png",
            "down.png",
            "down.png"
        };
        app.currentList = app.createList("Messages", labels, icons, commands, false, false, this);

        app.screenId = 40;
        display.setCurrent(app.currentList);
    }

    /**
     * Row 0 opens the leave-message list and row 1 the last message; rows 2 to 5 request lists of
     * type 15, 7, 8 and 13.
     */
    private void handleMessageTypeMenu(byte index)
    {
        app.pushDisplayable(app.currentList);
        switch (index)
        {
        case 0:
            showContactList(true, true, false);
            break;
        case 1:
            showLastMessage();
            break;
        case 2:
            requestMessageList((byte) 15);
            break;
        case 3:
            requestMessageList((byte) 7);
            break;
        case 4:
            requestMessageList((byte) 8);
            break;
        case 5:
            requestMessageList((byte) 13);
            break;
        }
    }

    /**
     * Entry 0 is the send time as a number, 1 the recipient and 2 the text; an empty time leaves
     * the date blank.
     */
    private void showLastMessage()
    {
        Form form = new Form("Last Message");
        String[] fields = accounts.getMessageFields();
        String sentTime = fields[0];
        String date = "";
        if (!sentTime.equals(""))
        {
            long dateLong = Long.parseLong(sentTime);
            date = AppScreens.formatDate(dateLong, true, false) + " " + AppScreens.formatDate(dateLong, false);
        }
        form.append(new StringItem("To:", fields[1]));
        form.append(new StringItem("Date:", date));
        form.append(new StringItem("Message:", fields[2]));
        form.addCommand(AppScreens.backCommand);
        form.setCommandListener(this);
        app.currentForm = form;
        display.setCurrent(form);
    }

    /**
     * With stored credentials, a confirmation alert is shown on screen 43, and Yes sends via
     * sendMessageListRequest. Without them the request goes out at once, and sendRequest opens the
     * login form because these types need a password.
     */
    private void requestMessageList(byte requestCode)
    {
        // The type is stored first, because both the direct send and the confirmation's Yes read
        // it from contacts.
        contacts.pendingType = requestCode;
        if (!checkLoggedIn())
        {
            sendMessageListRequest();
        }
    }

    /**
     * The old list is dropped so only the reply fills the message list.
     */
    private void sendMessageListRequest()
    {
        contacts.messageUsernames = null;
        sendRequest(new Hashtable(), contacts.pendingType);
    }

    /**
     * Returns true whenever credentials are stored, even with an empty password, and leaves the
     * request to the alert's Yes on screen 43.
     */
    private boolean checkLoggedIn()
    {
        boolean loggedIn = false;
        String[] credentials = accounts.getCredentials();
        if (credentials != null)
        {
            loggedIn = true;
            String message = "Username: " + credentials[0] + ". Contact vCircles?";
            app.showAlert("Continue?", message, AlertType.INFO, true, null, true, this);
            app.screenId = 43;
        }
        return loggedIn;
    }

    /**
     * Select is added only when there are messages, so the "No Messages" row cannot be opened.
     * Each label is the user followed by two formatDate outputs of the message time.
     */
    private Displayable showMessageList()
    {
        Command[] commands =
        {
            AppScreens.backCommand
        };
        String[] labels =
        {
            "No Messages"
        };
        if (contacts.messageUsernames != null && contacts.messageUsernames.length > 0)
        {
            labels = new String[contacts.messageUsernames.length];
            StringBuffer buffer = new StringBuffer();
            for (short i = 0; i < contacts.messageUsernames.length; i++)
            {
                buffer.append(contacts.messageUsernames[i]);
                buffer.append(" ");
                buffer.append(AppScreens.formatDate(contacts.messageDates[i], false, true));
                buffer.append(" ");
                buffer.append(AppScreens.formatDate(contacts.messageDates[i], false));
                labels[i] = buffer.toString();
                buffer.delete(0, buffer.length());
            }
            commands = new Command[]
            {
                AppScreens.selectCommand,
                AppScreens.backCommand
            };
        }
        String[] icons =
        {
            "myitem.png"
        };
        app.currentList = app.createList("Messages", labels, icons, commands, false, false, this);

        app.screenId = 108;
        display.setCurrent(app.currentList);
        return app.currentList;
    }

    /**
     * The label follows the last request: type 13 lists sent messages, so the name is the
     * recipient; 7, 8 and 15 show the sender.
     */
    private void showMessageDetail(byte index)
    {
        app.pushDisplayable(app.currentList);
        Form form = new Form("Message");
        String label = "User";
        if (task.requestType == 13)
        {
            label = "To";
        }
        else if (task.requestType == 8 || task.requestType == 7 || task.requestType == 15)
        {
            label = "From";
        }
        form.append(new StringItem(label + ":", contacts.messageUsernames[index]));
        form.append(new StringItem("vCircle:", contacts.messageCircles[index]));
        String date = AppScreens.formatDate(contacts.messageDates[index], true, false) + " " + AppScreens.formatDate(contacts.messageDates[index], false);
        form.append(new StringItem("Date:", date));
        form.append(new StringItem("Message:", contacts.messageTexts[index]));
        contacts.selectedIndex = index;
        form.addCommand(reply);
        form.addCommand(viewProfile);
        form.addCommand(AppScreens.backCommand);
        form.setCommandListener(this);
        app.currentForm = form;

        // 106 is also the member detail id; this form adds no photo command, so Get Photo never
        // fires from it.
        app.screenId = 106;
        display.setCurrent(form);
    }

    /**
     * Sources 5 and 3 come from forms that must be returned to, so those forms are pushed. Capture
     * is offered only when the supports.video.capture system property is "true"; otherwise a
     * notice is shown with only Back.
     */
    public void onImageSourceChosen(byte source)
    {
        photoSource = source;
        if (source == 5 || source == 3)
        {
            app.pushDisplayable(app.currentForm);
        }
        Form form = null;
        String videoCaptureSupported = System.getProperty("supports.video.capture");
        if (videoCaptureSupported != null && videoCaptureSupported.equals("true"))
        {
            if (photoCapture == null)
            {
                // One PhotoCapture serves the whole session, so its photoBytes stays until a
                // screen clears it.
                photoCapture = new PhotoCapture(this);
            }
            form = photoCapture.createForm();
            form.addCommand(capture);
        }
        else
        {
            form = new Form("Warning");
            form.append("Your mobile device does not support image capture. Upload your photo online at www.community-app.example");
        }
        form.addCommand(AppScreens.backCommand);
        form.setCommandListener(this);
        app.currentForm = form;

        app.screenId = 37;
        display.setCurrent(form);
    }

    /**
     * Capture runs on its own thread so the command callback returns at once. A failure is
     * printed and shown over the camera form.
     */
    private void captureInBackground()
    {
        Thread thread = new Thread(new Runnable()
        {

            public void run()
            {
                try
                {
                    photoCapture.startCapture();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    app.showAlert("Error", "Image capture failed.", AlertType.ERROR, false, null, true, CircleController.this);
                }
            }
        });
        thread.start();
    }

    /**
     * A null image shows a text notice instead. Source 5 or 3 adds Attach, which returns to the
     * asking form, and any other source adds Upload.
     */
    public void showPhotoPreview(Image image)
    {
        Form form = new Form("Your Photo");
        if (image != null)
        {
            form.append(new ImageItem("", image, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_VCENTER, null));
        }
        else
        {
            form.append("Image cannot be displayed.");
        }
        form.addCommand(AppScreens.backCommand);
        System.out.println("photoSource: " + photoSource);
        if (photoSource == 5 || photoSource == 3)
        {
            form.addCommand(attach);
        }
        else
        {
            form.addCommand(upload);
        }
        form.setCommandListener(this);
        app.currentForm = form;

        app.screenId = 38;
        display.setCurrent(form);
    }

    /**
     * Does nothing when no picture has been taken; otherwise it sends the bytes and file type as
     * type 11.
     */
    private void uploadPhoto(byte imageType)
    {
        if (photoCapture.photoBytes != null)
        {
            Hashtable params = new Hashtable();
            params.put("imageType", new Byte(imageType));
            params.put("photo_bytes", photoCapture.photoBytes);
            params.put("file_type", photoCapture.fileType);
            sendRequest(params, (byte) 11);
        }
    }

    /**
     * Source 5 returns to the e-mail form and 3 to the blog form; other sources have no Attach
     * command.
     */
    private void handlePhotoAction(byte source)
    {
        if (source == 5)
        {
            refreshEmailAttachmentAction();
        }
        else if (source == 3)
        {
            attachBlogImage();
        }
    }

    private void showBlogMenu()
    {
        Command[] commands =
        {
            AppScreens.selectCommand,
            AppScreens.backCommand
        };
        String[] labels =
        {
            "Add To Mobile Blog",
            "View My Mobile Blog"
        };
        String[] icons =
        {
            "myitem.png",
            "envelope_s.png"
        };
        app.currentList = app.createList("Mobile Blog", labels, icons, commands, false, false, this);

        app.screenId = 114;
        // 114 routes Select to handleBlogMenu: row 0 writes and row 1 lists the user's own blog.
        display.setCurrent(app.currentList);
    }

    private void handleBlogMenu(byte index)
    {
        app.pushDisplayable(app.currentList);
        if (index == 0)
        {
            showNewBlogForm();
        }
        else if (index == 1)
        {
            showBlogList(true);
        }
    }

    private void showNewBlogForm()
    {
        // A new blog drops any picture taken earlier; Attach Picture takes its own.
        if (photoCapture != null)
        {
            photoCapture.photoBytes = null;
        }
        Form form = new Form("Mobile Blog");
        form.append("Enter your blog.");
        form.append(new TextField("Title:", "", 30, TextField.ANY));
        form.append(new TextField("Blog:", "", 1024, TextField.ANY));
        // The empty item 3 holds the place that attachBlogImage replaces with the attachment note.
        form.append("");
        form.addCommand(AppScreens.backCommand);
        form.addCommand(uploadBlog);
        form.addCommand(attachPicture);
        form.setCommandListener(this);
        app.currentForm = form;

        app.screenId = 116;
        display.setCurrent(form);
    }

    /**
     * Returns to the blog form (116) and marks item 3 only when a picture exists.
     */
    private void attachBlogImage()
    {
        app.setScreen((byte) 116);
        if (photoCapture != null && photoCapture.photoBytes != null)
        {
            app.currentForm.set(3, new StringItem("", "** Image Attached."));
        }
    }

    private void submitBlog(Form form)
    {
        String title = ((TextField) form.get(1)).getString().trim();
        String blog = ((TextField) form.get(2)).getString().trim();
        byte error = 0;
        String message = null;
        if (title.equals(""))
        {
            error = 1;
            message = "Enter a Title";
        }
        if (blog.equals(""))
        {
            error = 1;
            message = "Enter some text.";
        }

        if (error != 0)
        {
            app.showAlert("Error", message, AlertType.ERROR, false, null, true, this);
        }
        else
        {
            Hashtable params = new Hashtable();
            params.put("title", title);
            params.put("text", blog);
            if (photoCapture != null && photoCapture.photoBytes != null)
            {
                params.put("file_type", photoCapture.fileType);
                params.put("photo_bytes", photoCapture.photoBytes);
            }
            else
            {
                params.put("photo_bytes", new byte[1]);
                params.put("file_type", "");
            }
            sendRequest(params, (byte) 18);
        }
    }

    /**
     * The old list is dropped before the request. Someone else's blog is looked up by the member
     * at contacts.selectedIndex, and the author is kept in blogAuthor for the detail screen.
     */
    private void showBlogList(boolean myBlog)
    {
        contacts.blogTitles = null;
        String[] credentials = accounts.getCredentials();
        String username = "";
        if (myBlog)
        {
            // With no stored credentials no name is sent, and the server's answer is shown.
            if (credentials != null)
            {
                username = credentials[0];
            }
        }
        else
        {
            username = contacts.memberNames[contacts.selectedIndex];
        }
        contacts.blogAuthor = username;
        Hashtable params = new Hashtable();
        params.put("memberUsername", username);
        sendRequest(params, (byte) 19);
    }

    /**
     * Select is added only when blogs exist; entries with an image name get the framed icon.
     */
    private Displayable showBlogListView()
    {
        Command[] commands =
        {
            AppScreens.backCommand
        };
        String[] labels =
        {
            "No Blogs"
        };
        String[] icons =
        {
            "myitem.png"
        };
        if (contacts.blogTitles != null && contacts.blogTitles.length > 0)
        {
            labels = new String[contacts.blogTitles.length];
            icons = new String[contacts.blogTitles.length];
            StringBuffer buffer = new StringBuffer();
            for (short i = 0; i < contacts.blogTitles.length; i++)
            {
                buffer.append(contacts.blogTitles[i]);
                buffer.append(" ");
                buffer.append(AppScreens.formatDate(contacts.blogDates[i], false, true));
                buffer.append(" ");
                buffer.append(AppScreens.formatDate(contacts.blogDates[i], false));
                labels[i] = buffer.toString();
                buffer.delete(0, buffer.length());
                if (contacts.blogImageNames[i].equals(""))
                {
                    icons[i] = "myitem.png";
                }
                else
                {
                    icons[i] = "person_frame.png";
                }
            }
            commands = new Command[]
            {
                AppScreens.selectCommand,
                AppScreens.backCommand
            };
        }

        app.currentList = app.createList("Mobile Blog", labels, icons, commands, false, false, this);

        // 115 routes Select to showBlogDetail.
        app.screenId = 115;
        display.setCurrent(app.currentList);
        return app.currentList;
    }

    /**
     * Returns null when no list is loaded. The image is shown only when the cached photo carries
     * this entry's name and type 3, which Get Photo 1 on screen 4 requests.
     */
    private Displayable showBlogDetail(short index)
    {
        if (contacts.blogTitles == null)
        {
            return null;
        }
        else
        {
            app.pushDisplayable(app.currentList);

            contacts.selectedIndex = index;
            Form form = new Form("Blog");
            if (contacts.photoImage != null && contacts.selectedPhotoName.equals(contacts.blogImageNames[index]) && contacts.photoType == 3)
            {
                form.append(new ImageItem("", contacts.photoImage, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_VCENTER, null));
            }

            form.append(new StringItem("Member Name:", contacts.blogAuthor));
            form.append(new StringItem("Title:", contacts.blogTitles[index]));
            String date = AppScreens.formatDate(contacts.blogDates[index], true, false) + " " + AppScreens.formatDate(contacts.blogDates[index], false);
            form.append(new StringItem("Date:", date));
            form.append(new StringItem("Text:", contacts.blogTexts[index]));
            String hasImage = "no";
            if (!contacts.blogImageNames[index].equals(""))
            {
                hasImage = "yes";
                form.addCommand(getPhoto1);
            }
            form.append(new StringItem("Image Available:", hasImage));
            form.addCommand(AppScreens.backCommand);
            form.setCommandListener(this);
            app.currentForm = form;
            app.screenId = 4;
            display.setCurrent(form);
            return form;
        }
    }

    /**
     * The cached circles are dropped and fetched again as type 22; onConnectResult puts the new
     * choice back into the form that asked.
     */
    private void refreshCircleChoice()
    {
        contacts.savedCircles = null;
        sendRequest(new Hashtable(), (byte) 22);
    }

    /**
     * Picks the screen to return to after a request, based on task.requestType. Types 4/5 and 24
     * go to the member list, 7/8/13/15 to the message list, and 9/23 to the circle list. 10
     * reopens the selected member and 21 shows member 0. 20 reopens the blog or member detail,
     * depending on the image type that was sent. 14 goes to the screen recorded in searchMode,
     * but only the group list takes a failed or empty one; the forms would request it again. 19
     * goes to the blog list, and 22 rebuilds the circle choice. Anything else goes back one
     * screen. The result message is then shown as an alert over that screen.
     */
    public void onConnectResult(String message)
    {
        System.out.println("connect.requestType: " + task.requestType);
        CommandListener listener = this;
        Displayable back = null;
        if (task != null && (task.requestType == 4 || task.requestType == 5))
        {
            back = showCircleMembersCached();
        }
        else if (task != null && (task.requestType == 8 || task.requestType == 7 || task.requestType == 13 || task.requestType == 15))
        {
            back = showMessageList();
        }
        else if (task != null && task.requestType == 9)
        {
            back = showCircleList();
        }
        else if (task != null && task.requestType == 10)
        {
            back = showMemberDetail(contacts.selectedIndex);
        }
        else if (task != null && task.requestType == 21)
        {
            back = showMemberDetail((short) 0);
        }
        else if (task != null && task.requestType == 20)
        {
            byte imageType = ((Byte) task.params.get("imageType")).byteValue();
            if (imageType == 3)
            {
                back = showBlogDetail(contacts.selectedIndex);
            }
            else if (imageType == 0 || imageType == 1 || imageType == 2)
            {
                back = showMemberDetail(contacts.selectedIndex);
            }
        }
        else if (task != null && task.requestType == 14 && (searchMode == 1 || groups != null && groups.length > 0))
        {
            // A failed or empty group fetch leaves groups empty; only searchMode 1 still shows the
            // group list then, and every other case falls to the final branch.
            if (searchMode == 0)
            {
                back = showCircleForm(true, false, "");
            }
            else if (searchMode == 1)
            {
                back = showGroupList();
            }
            else if (searchMode == 2)
            {
                back = showSearchForm(false);
            }
            else if (searchMode == 3)
            {
                back = showSearchForm(true);
            }
        }
        else if (task != null && task.requestType == 19)
        {
            back = showBlogListView();
        }
        else if (task != null && task.requestType == 22)
        {
            // put the refreshed vCircle choice back into the form it came from
            int index = 0;
            if (app.previousScreenId == 107)
            {
                app.setScreen((byte) 107);
            }
            else if (app.previousScreenId == 112)
            {
                app.setScreen((byte) 112);
            }
            else
            {
                app.setScreen((byte) 104);
                index = 1;
            }
            // Screens 107 and 112 hold the circle choice at item 0; the View Members form (104)
            // has its prompt first, so the choice sits at item 1.
            app.currentForm.set(index, buildCircleChoice());
            back = app.currentForm;
        }
        else if (task != null && task.succeeded && task.requestType == 2)
        {
            // After a successful join (type 2) the joined circle's name is passed to
            // accounts.loadCircleList before stepping back.
            accounts.loadCircleList((String) task.params.get("circle"), (short) 0, false, false, false);
            back = app.setScreen((byte) -1);
        }
        else if (task != null && task.requestType == 23)
        {
            back = showCircleList();
        }
        else if (task != null && task.requestType == 24)
        {
            back = showCircleMembersCached();
        }
        else
        {
            back = app.setScreen((byte) -1);
            // When stepping back lands on screen 31, the alert's commands go to app.
            if (app.screenId == 31)
            {
                listener = app;
            }
        }
        // back is the screen the alert is shown over; the collector is requested afterwards.
        app.showAlert("Connect Result", message, AlertType.INFO, false, back, true, listener);
        System.gc();
    }

    /**
     * The task is cancelled and its thread interrupted before both references are dropped, so a
     * late result from that task cannot reach onConnectResult through them; then it steps back off
     * the progress screen.
     */
    private void stopTasks()
    {
        if (task != null)
        {
            task.cancel();
        }

        if (taskThread != null)
        {
            taskThread.interrupt();
        }

        task = null;
        taskThread = null;
        System.gc();
        app.setScreen((byte) -1);
    }

}
