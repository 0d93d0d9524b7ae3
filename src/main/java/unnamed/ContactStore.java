package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * What the screens and NetworkTask share: the contacts loaded from the phone, the member, circle,
 * message and blog rows the server sent, the saved circle list, the selection and the profile.
 */
public class ContactStore
{

    /** Gender 0 is male and 1 female, as the forms show them. */
    public static final String[] GENDERS =
    {
        "Male",
        "Female"
    };

    // Contacts kept on the phone (AccountStore.saveContact with load); contactIds are record ids.
    public String[] names;
    public String[] contactCircles;
    public int[] ages;
    public byte[] genders;
    public String[] towns;
    public String[] mobiles;
    public String[] emails;
    public short[] contactIds;

    // Member rows (requests 4, 5, 21 and 24).
    public String[] memberNames;
    public int[] memberAges;
    public byte[] memberGenders;
    public String[] memberCircles;
    public String[] memberTowns;
    public String[] memberCountries;
    public int[] memberWeights;
    public String[] memberHeights;
    public String[] memberEmails;
    public String[] memberMobiles;
    public boolean[] hiddenFlags;
    public boolean[] hasPhoto;
    public boolean[] hasBlog;
    public String[] photoNames0;
    public String[] photoNames1;
    public String[] photoNames2;

    // Circle rows (requests 9 and 23).
    public String[] vcircleNames;
    public int[] memberCounts;
    public String[] circleCountries;
    public String[] circleDescriptions;

    // Message rows (requests 7, 8, 13 and 15); dates in seconds.
    public String[] messageUsernames;
    public String[] messageCircles;
    public long[] messageDates;
    public String[] messageTexts;

    // Blog rows (request 19); dates in seconds.
    public String[] blogTitles;
    public long[] blogDates;
    public String[] blogTexts;
    public String[] blogImageNames;

    /** The member's saved circles (AccountStore.loadCircleList with load); null when none. */
    public String[] savedCircles;

    // Selection and cache.
    public short selectedIndex;
    public String lastCircle = "";
    public boolean lastCircleIsAll;
    public String currentCircle = "";
    public String lastCountryCode = "";
    public String lastGroupName = "";
    public String selectedPhotoName = "";
    public byte photoType;
    public Image photoImage;
    public String blogAuthor = "";

    /** A request parked until the next step (constraints, message text or login). */
    public Hashtable pendingParams;
    public byte pendingType;

    // The profile (AccountStore.loadProfile); birthDate in seconds.
    public int birthDate;
    public byte gender;
    public String location = "";
    public String mobile = "";
    public String email = "";

    /** Drops the loaded lists. */
    public void clear()
    {
        names = null;
        contactCircles = null;
        ages = null;
        genders = null;
        towns = null;
        mobiles = null;
        emails = null;
        contactIds = null;
        memberNames = null;
        vcircleNames = null;
        messageUsernames = null;
        blogTitles = null;
    }
}
