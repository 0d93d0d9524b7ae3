/*
 * Keeps the app's local data in five named RMS record stores, each record a
 * DataOutputStream-encoded byte array built by record and read back field by field in the same
 * order. The credentials, message and profile stores hold a single record: writeOnly replaces the
 * whole store and readFirst reads it back. The circle and contact stores hold many records
 * addressed by RMS record id; readAll walks the ids in order and write adds, updates or deletes
 * one. The load paths copy what they read into fields of the shared ContactStore instead of
 * returning it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * What the app keeps on the phone, in RMS record stores: the credentials, the saved circles, the
 * contacts, the last message sent and the profile from the account check.
 */
public class AccountStore
{

    /**
     * Each name is a separate record store, so renaming one leaves the data saved under the old
     * name unread.
     */
    private static final String CREDENTIALS = "credentials";
    private static final String CIRCLES = "circles";
    private static final String CONTACTS = "contacts";
    private static final String MESSAGE = "message";
    private static final String PROFILE = "profile";

    /**
     * The load paths of loadCircleList, saveContact and loadProfile write their results into this
     * object's fields.
     */
    private ContactStore contacts;

    public AccountStore(ContactStore contacts)
    {
        this.contacts = contacts;
    }

    /**
     * Returns {username, password, circle}, or null when nothing is stored.
     */
    public String[] getCredentials()
    {
        // Null here covers both an empty store and a store that could not be opened, since readAll
        // swallows RecordStoreException.
        DataInputStream in = readFirst(CREDENTIALS);
        if (in == null)
        {
            return null;
        }
        try
        {
            // Array initializer elements are evaluated left to right, so the reads follow the
            // order saveCredentials wrote them: username, password, circle.
            return new String[]
            {
                in.readUTF(),
                in.readUTF(),
                in.readUTF()
            };
        }
        catch (IOException e)
        {
            // A record too short for three strings is treated the same as no record.
            return null;
        }
    }

    /**
     * Stores the credentials in place of the old ones; delete removes them instead.
     */
    public void saveCredentials(String username, String password, String circle, boolean delete)
    {
        // With delete, writeOnly gets null and only drops the store; otherwise the old store is
        // dropped before the new record is added, so at most one credentials record exists.
        writeOnly(CREDENTIALS, delete ? null : record(new Object[]
        {
            username,
            password,
            circle
        }));
    }

    /**
     * load reads the saved circles into contacts.savedCircles (null when none). update and delete
     * act on record id. Otherwise the circle is added unless it is already saved.
     */
    public void loadCircleList(String circle, short id, boolean update, boolean delete, boolean load)
    {
        // Read on every path, though only load and the duplicate check below use the records.
        Vector records = readAll(CIRCLES, null);
        if (load)
        {
            // Reset first so an empty store leaves null rather than the previous list.
            contacts.savedCircles = null;
            if (records.size() > 0)
            {
                contacts.savedCircles = new String[records.size()];
                for (int i = 0; i < records.size(); i++)
                {
                    // Each circle record holds a single string, so its first UTF string is the
                    // whole circle.
                    contacts.savedCircles[i] = readString((byte[]) records.elementAt(i));
                }
            }
            return;
        }
        // Only plain adds are checked for duplicates, by exact case-sensitive match; for example
        // with saved {"A", "B"}, adding "B" returns without writing, while "b" is added.
        if (!update && !delete)
        {
            for (int i = 0; i < records.size(); i++)
            {
                if (readString((byte[]) records.elementAt(i)).equals(circle))
                {
                    return;
                }
            }
        }
        // For an add, write ignores id and RMS picks the next one; for update and delete id must
        // name an existing record, and a failure is swallowed inside write.
        write(CIRCLES, id, record(new Object[]
        {
            circle
        }), update, delete);
    }

    /**
     * load fills the contact arrays of ContactStore, update rewrites record id, delete removes it,
     * and otherwise a new contact is added.
     */
    public void saveContact(String circle, String name, int age, byte gender, String town, String mobile, String email, int id, boolean update, boolean delete, boolean load)
    {
        if (load)
        {
            // Receives each record's id at the same position as its record, so contactIds[i]
            // belongs to names[i].
            Vector ids = new Vector();
            Vector records = readAll(CONTACTS, ids);
            int count = records.size();
            // All eight arrays are replaced with the same count, so they stay parallel; an empty
            // store gives empty arrays, not null.
            contacts.names = new String[count];
            contacts.contactCircles = new String[count];
            contacts.ages = new int[count];
            contacts.genders = new byte[count];
            contacts.towns = new String[count];
            contacts.mobiles = new String[count];
            contacts.emails = new String[count];
            contacts.contactIds = new short[count];
            for (int i = 0; i < count; i++)
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) records.elementAt(i)));
                // A record cut short keeps the fields read so far and leaves the rest at their
                // defaults; its id is still filled in after the catch.
                try
                {
                    // The read order must match the record built below: circle, name, age as int,
                    // gender as byte, town, mobile, email.
                    contacts.contactCircles[i] = in.readUTF();
                    contacts.names[i] = in.readUTF();
                    contacts.ages[i] = in.readInt();
                    contacts.genders[i] = in.readByte();
                    contacts.towns[i] = in.readUTF();
                    contacts.mobiles[i] = in.readUTF();
                    contacts.emails[i] = in.readUTF();
                }
                catch (IOException e)
                {
                }
                // readAll stored the id as a Short, so it is unboxed here.
                contacts.contactIds[i] = ((Short) ids.elementAt(i)).shortValue();
            }
            return;
        }
        // Age and gender are boxed so record writes them as a 4-byte int and a single byte; on
        // delete the record is built but write does not use it.
        write(CONTACTS, id, record(new Object[]
        {
            circle,
            name,
            new Integer(age),
            new Byte(gender),
            town,
            mobile,
            email
        }), update, delete);
    }

    /**
     * Stores the last message sent, with the time now in seconds.
     */
    public void saveMessage(String to, String text)
    {
        // The time is kept as decimal text, e.g. 1700000000123 ms becomes "1700000000"; writeOnly
        // keeps only the latest message.
        writeOnly(MESSAGE, record(new Object[]
        {
            String.valueOf(System.currentTimeMillis() / 1000),
            to,
            text
        }));
    }

    /**
     * Returns {time, to, text}, each "" when nothing was sent.
     */
    public String[] getMessageFields()
    {
        String[] fields =
        {
            "",
            "",
            ""
        };
        DataInputStream in = readFirst(MESSAGE);
        try
        {
            // A null stream ends the loop at once; a short record fills the leading fields and
            // leaves the rest as "".
            for (int i = 0; in != null && i < 3; i++)
            {
                fields[i] = in.readUTF();
            }
        }
        catch (IOException e)
        {
        }
        return fields;
    }

    /**
     * Keeps the profile the account check received.
     */
    public void saveProfile(int birthDate, byte gender, String location, String mobile, String email)
    {
        // The Integer and Byte wrappers make record write birthDate as 4 bytes and gender as 1,
        // which loadProfile reads back with readInt and readByte.
        writeOnly(PROFILE, record(new Object[]
        {
            new Integer(birthDate),
            new Byte(gender),
            location,
            mobile,
            email
        }));
    }

    /**
     * Puts the stored profile into contacts ("" and 0 when none).
     */
    public void loadProfile()
    {
        // Reset before reading so a missing or short profile leaves these defaults rather than
        // earlier values.
        contacts.birthDate = 0;
        contacts.gender = 0;
        contacts.location = "";
        contacts.mobile = "";
        contacts.email = "";
        DataInputStream in = readFirst(PROFILE);
        if (in != null)
        {
            try
            {
                contacts.birthDate = in.readInt();
                contacts.gender = in.readByte();
                contacts.location = in.readUTF();
                contacts.mobile = in.readUTF();
                contacts.email = in.readUTF();
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * A record of the fields: strings, Integers and Bytes, in order.
     */
    private static byte[] record(Object[] fields)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            // Any field that is neither Integer nor Byte is cast to String, so other types throw
            // ClassCastException.
            for (int i = 0; i < fields.length; i++)
            {
                if (fields[i] instanceof Integer)
                {
                    out.writeInt(((Integer) fields[i]).intValue());
                }
                else if (fields[i] instanceof Byte)
                {
                    out.writeByte(((Byte) fields[i]).byteValue());
                }
                else
                {
                    out.writeUTF((String) fields[i]);
                }
            }
        }
        catch (IOException e)
        {
        }
        // writeUTF throws for a string over 65535 encoded bytes; the record then keeps only the
        // fields written before it.
        return bytes.toByteArray();
    }

    private static String readString(byte[] record)
    {
        try
        {
            return new DataInputStream(new ByteArrayInputStream(record)).readUTF();
        }
        catch (IOException e)
        {
            return "";
        }
    }

    /**
     * The records of a store in the order they were added; ids, when given, receives their ids.
     */
    private static Vector readAll(String name, Vector ids)
    {
        // Failures opening the store give an empty or partial Vector rather than an exception.
        Vector records = new Vector();
        try
        {
            // With the create flag true, reading a store that does not exist creates it empty.
            RecordStore store = RecordStore.openRecordStore(name, true);
            int next = store.getNextRecordID();
            // RMS ids start at 1 and getNextRecordID is one past the highest given, so walking
            // upward yields addition order; with ids 1, 2, 3 and 2 deleted, records 1 and 3 come
            // back.
            for (int id = 1; id < next; id++)
            {
                try
                {
                    records.addElement(store.getRecord(id));
                    if (ids != null)
                    {
                        ids.addElement(new Short((short) id));
                    }
                }
                catch (InvalidRecordIDException deleted)
                {
                }
            }
            store.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
        }
        return records;
    }

    private static DataInputStream readFirst(String name)
    {
        Vector records = readAll(name, null);
        if (records.size() == 0)
        {
            return null;
        }
        return new DataInputStream(new ByteArrayInputStream((byte[]) records.elementAt(0)));
    }

    /**
     * Keeps record as the store's only record; null leaves the store empty.
     */
    private static void writeOnly(String name, byte[] record)
    {
        try
        {
            // A fresh store starts its ids at 1 again, so the single record added next gets id 1.
            RecordStore.deleteRecordStore(name);
        }
        catch (RecordStoreException none)
        {
        }
        if (record != null)
        {
            // An add, so the id argument is not used.
            write(name, 0, record, false, false);
        }
    }

    /**
     * delete takes precedence over update; record is used only for update and add.
     */
    private static void write(String name, int id, byte[] record, boolean update, boolean delete)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (delete)
            {
                store.deleteRecord(id);
            }
            else if (update)
            {
                store.setRecord(id, record, 0, record.length);
            }
            else
            {
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
        }
    }
}
