/*
 * Sends one request over HTTP POST in run, meant for its own thread: writeRequest encodes
 * requestType and params, then the reply's success flag and message are read. On success
 * readResult decodes the rows for that request type into ContactStore, AccountStore or
 * CircleController's static group arrays. Each row reader fills the other parallel arrays first
 * and assigns the name array last, once every row has been read. The server message, or a
 * connection error text, goes to controller.onConnectResult unless cancel was called.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Sends one request to the server named by the JAD setting Server-URL and puts its answer where
 * the screens read it, then hands the server's message to controller.onConnectResult.
 *
 * The body is the request type, the number of params and each param as key, tag and value. The
 * answer is a success flag, the message and, on success, the rows of the request type.
 */
public class NetworkTask implements Runnable
{

    /**
     * readResult picks the row layout by this value, so it must match the type the server answers
     * with.
     */
    public byte requestType;
    public Hashtable params;
    /**
     * Written by the thread running run; stays false after any exception, including one while
     * reading the rows.
     */
    public boolean succeeded;

    private AppScreens app;
    private CircleController controller;
    private ContactStore contacts;
    private AccountStore accounts;
    /**
     * volatile so a cancel from another thread is seen by the thread running run.
     */
    private volatile boolean cancelled;

    public NetworkTask(AppScreens app, CircleController controller, ProgressScreen screen, ContactStore contacts, AccountStore accounts, CountryList countries, Hashtable params, byte requestType)
    {
        this.app = app;
        this.controller = controller;
        this.contacts = contacts;
        this.accounts = accounts;
        this.params = params;
        this.requestType = requestType;
    }

    /**
     * The account check (request 0): sends the stored username and password.
     */
    public NetworkTask(AppScreens app, CircleController controller, AccountStore accounts, ContactStore contacts, CountryList countries, ProgressScreen screen, byte action)
    {
        // A new empty Hashtable so params.put below works; action becomes the request type.
        this(app, controller, screen, contacts, accounts, countries, new Hashtable(), action);
        String[] credentials = accounts.getCredentials();
        // Without stored credentials the request goes out with no params.
        if (credentials != null)
        {
            params.put("username", credentials[0]);
            params.put("password", credentials[1]);
        }
    }

    /**
     * After this the task calls nothing back.
     */
    public void cancel()
    {
        // The connection is not aborted; only the row reading and the callback are skipped, and
        // only if they have not started.
        cancelled = true;
    }

    public void run()
    {
        String message;
        HttpConnection connection = null;
        try
        {
            // A missing Server-URL property makes Connector.open fail, which ends in the catch
            // below.
            connection = (HttpConnection) Connector.open(app.getAppProperty("Server-URL"));
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            DataOutputStream out = connection.openDataOutputStream();
            writeRequest(out);
            out.close();
            // The body is closed before the response code is asked for, so the whole request has
            // been written.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            DataInputStream in = connection.openDataInputStream();
            // The reply comes in the order flag, message, rows; a false flag skips the rows but
            // still passes the message on.
            boolean ok = in.readBoolean();
            message = in.readUTF();
            // A cancelled task skips the rows so it does not overwrite shared data.
            if (ok && !cancelled)
            {
                readResult(in);
            }
            in.close();
            succeeded = ok;
        }
        catch (Exception e)
        {
            // Catches every Exception, including a truncated reply (EOFException) or an
            // undecodable image from readResult, and replaces the server message; getMessage may
            // be null, giving "Connection error: null".
            message = "Connection error: " + e.getMessage();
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
            catch (IOException e)
            {
            }
        }
        if (!cancelled)
        {
            controller.onConnectResult(message);
        }
    }

    private void writeRequest(DataOutputStream out) throws IOException
    {
        out.writeByte(requestType);
        // The count is written as a short and the entries follow Hashtable enumeration order, not
        // insertion order.
        out.writeShort(params.size());
        for (Enumeration keys = params.keys(); keys.hasMoreElements();)
        {
            String key = (String) keys.nextElement();
            Object value = params.get(key);
            out.writeUTF(key);
            if (value instanceof Integer)
            {
                out.writeByte('I');
                out.writeInt(((Integer) value).intValue());
            }
            else if (value instanceof Byte)
            {
                out.writeByte('B');
                out.writeByte(((Byte) value).byteValue());
            }
            else if (value instanceof Boolean)
            {
                out.writeByte('Z');
                out.writeBoolean(((Boolean) value).booleanValue());
            }
            else if (value instanceof byte[])
            {
                byte[] bytes = (byte[]) value;
                out.writeByte('A');
                out.writeInt(bytes.length);
                out.write(bytes);
            }
            else
            {
                out.writeByte('S');
                out.writeUTF(value.toString());
            }
        }
    }

    private void readResult(DataInputStream in) throws IOException
    {
        switch (requestType)
        {
        case 0:
            // Arguments are evaluated left to right, matching the order the fields arrive:
            // birthDate, gender, location, mobile, email.
            accounts.saveProfile(in.readInt(), in.readByte(), in.readUTF(), in.readUTF(), in.readUTF());
            // The profile is followed in the same reply by the member's circles.
            readCircleList(in);
            break;
        case 22:
            readCircleList(in);
            break;
        case 4:
        case 5:
        case 21:
        case 24:
            readMembers(in);
            break;
        case 7:
        case 8:
        case 13:
        case 15:
            readMessages(in);
            break;
        case 9:
        case 23:
            readCircles(in);
            break;
        case 14:
            // Each group row is two strings, a name and its value, kept in matching positions.
            int count = in.readInt();
            String[] groups = new String[count];
            String[] groupValues = new String[count];
            for (int i = 0; i < count; i++)
            {
                groups[i] = in.readUTF();
                groupValues[i] = in.readUTF();
            }
            // Static fields, so every CircleController reads the latest group list.
            CircleController.groupValues = groupValues;
            CircleController.groups = groups;
            break;
        case 19:
            readBlogs(in);
            break;
        case 20:
            // The image is length-prefixed; readFully blocks until all bytes arrive or throws
            // EOFException.
            byte[] image = new byte[in.readInt()];
            in.readFully(image);
            contacts.photoImage = Image.createImage(image, 0, image.length);
            break;
        }
    }

    /**
     * The member's circles join the saved circle list.
     */
    private void readCircleList(DataInputStream in) throws IOException
    {
        // Each circle goes through loadCircleList's duplicate check, so it is added only if not
        // yet saved and earlier circles stay.
        int count = in.readInt();
        for (int i = 0; i < count; i++)
        {
            accounts.loadCircleList(in.readUTF(), (short) 0, false, false, false);
        }
    }

    private void readMembers(DataInputStream in) throws IOException
    {
        // A count of zero gives empty arrays rather than null.
        int count = in.readInt();
        String[] names = new String[count];
        contacts.memberAges = new int[count];
        contacts.memberGenders = new byte[count];
        contacts.memberCircles = new String[count];
        contacts.memberTowns = new String[count];
        contacts.memberCountries = new String[count];
        contacts.memberWeights = new int[count];
        contacts.memberHeights = new String[count];
        contacts.memberEmails = new String[count];
        contacts.memberMobiles = new String[count];
        contacts.hiddenFlags = new boolean[count];
        contacts.hasPhoto = new boolean[count];
        contacts.hasBlog = new boolean[count];
        contacts.photoNames0 = new String[count];
        contacts.photoNames1 = new String[count];
        contacts.photoNames2 = new String[count];
        for (int i = 0; i < count; i++)
        {
            names[i] = in.readUTF();
            contacts.memberAges[i] = in.readInt();
            contacts.memberGenders[i] = in.readByte();
            contacts.memberCircles[i] = in.readUTF();
            contacts.memberTowns[i] = in.readUTF();
            contacts.memberCountries[i] = in.readUTF();
            contacts.memberWeights[i] = in.readInt();
            contacts.memberHeights[i] = in.readUTF();
            contacts.memberEmails[i] = in.readUTF();
            contacts.memberMobiles[i] = in.readUTF();
            contacts.hiddenFlags[i] = in.readBoolean();
            contacts.hasPhoto[i] = in.readBoolean();
            contacts.hasBlog[i] = in.readBoolean();
            contacts.photoNames0[i] = in.readUTF();
            contacts.photoNames1[i] = in.readUTF();
            contacts.photoNames2[i] = in.readUTF();
        }
        // Assigned last so memberNames changes only once every row has been read.
        contacts.memberNames = names;
    }

    private void readMessages(DataInputStream in) throws IOException
    {
        int count = in.readInt();
        String[] usernames = new String[count];
        contacts.messageCircles = new String[count];
        contacts.messageDates = new long[count];
        contacts.messageTexts = new String[count];
        for (int i = 0; i < count; i++)
        {
            usernames[i] = in.readUTF();
            contacts.messageCircles[i] = in.readUTF();
            // Dates arrive as 8-byte longs in seconds.
            contacts.messageDates[i] = in.readLong();
            contacts.messageTexts[i] = in.readUTF();
        }
        contacts.messageUsernames = usernames;
    }

    private void readCircles(DataInputStream in) throws IOException
    {
        int count = in.readInt();
        String[] names = new String[count];
        contacts.memberCounts = new int[count];
        contacts.circleCountries = new String[count];
        contacts.circleDescriptions = new String[count];
        for (int i = 0; i < count; i++)
        {
            names[i] = in.readUTF();
            contacts.memberCounts[i] = in.readInt();
            contacts.circleCountries[i] = in.readUTF();
            contacts.circleDescriptions[i] = in.readUTF();
        }
        // Assigned last, as in readMembers, once every row has been read.
        contacts.vcircleNames = names;
    }

    private void readBlogs(DataInputStream in) throws IOException
    {
        int count = in.readInt();
        String[] titles = new String[count];
        contacts.blogDates = new long[count];
        contacts.blogTexts = new String[count];
        contacts.blogImageNames = new String[count];
        for (int i = 0; i < count; i++)
        {
            titles[i] = in.readUTF();
            contacts.blogDates[i] = in.readLong();
            contacts.blogTexts[i] = in.readUTF();
            contacts.blogImageNames[i] = in.readUTF();
        }
        // Assigned last so blogTitles changes only after the whole list has been read.
        contacts.blogTitles = titles;
    }
}
