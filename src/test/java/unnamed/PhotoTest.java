/*
 * JUnit tests of the camera flow through AppDriver: a photo uploaded from the home menu is found
 * again on bob's member page, a picture attached to an e-mail reaches the server outbox at full
 * size, and a blog picture is offered on its entry while a later entry without one has none. Each
 * test begins logged in as bob with a checked account. The camera stub supplies the picture, so
 * the attachment's size is compared with the stubs/camera.png file.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Hashtable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

/**
 * Photo upload, and the pictures of e-mails and blogs.
 */
public class PhotoTest
{

    @Before
    public void start() throws Exception
    {
        AppDriver.start();
        AppDriver.login("bob", "bobpw");
        AppDriver.checkAccount();
    }

    /** From a form's Attach Picture (or the Upload Photo row), takes a picture and previews it. */
    private static void capture() throws Exception
    {
        AppDriver.waitFor(Form.class, "Camera");
        AppDriver.press(CircleController.capture);
        AppDriver.waitFor(Form.class, "Your Photo");
    }

    /**
     * Looks only at item 0 of the current form, so a form that puts its picture elsewhere reads as
     * showing none.
     */
    private static boolean showsImage() throws Exception
    {
        Form form = (Form) AppDriver.waitFor(Form.class);
        return form.get(0) instanceof ImageItem;
    }

    @Test
    public void uploadedPhotoComesBackAsPhotoOne() throws Exception
    {
        AppDriver.home();
        AppDriver.select("Upload Photo");
        capture();
        AppDriver.press(CircleController.upload);
        AppDriver.dismiss();
        CircleController.groups = null;
        AppDriver.open("vCircles", "Public vCircles", "Top 100 vCircles");
        AppDriver.dismiss();
        AppDriver.select("Sports");
        AppDriver.dismiss();
        AppDriver.select("London Runners");
        AppDriver.select("View All Members");
        AppDriver.dismiss();
        AppDriver.select("bob");
        assertEquals("yes", AppDriver.shown("Photo Available:"));
        // getPhoto1 fetches the first photo after an alert, and the form then shown must hold it
        // as its first item.
        AppDriver.press(CircleController.getPhoto1);
        AppDriver.dismiss();
        assertTrue(showsImage());
        // Back shows the member list, where another member still opens.
        AppDriver.press(AppScreens.backCommand);
        AppDriver.select("alice");
        assertEquals("alice", AppDriver.shown("Member Name:"));
    }

    @Test
    public void emailPictureReachesTheOutbox() throws Exception
    {
        AppDriver.open("vCircle Messages", "E-Mail", "Enter Member Name");
        AppDriver.press(CircleController.attachPicture);
        capture();
        AppDriver.press(CircleController.attach);
        Form form = (Form) AppDriver.waitFor(Form.class, "Send E-Mail");
        // Item 3 of the Send E-Mail form is expected to be the note that a picture is attached.
        assertEquals("** Image Attached.", ((StringItem) form.get(3)).getText());
        AppDriver.type("Member Name:", "alice");
        AppDriver.type("Subject:", "Photo");
        AppDriver.press(CircleController.next);
        ((TextBox) AppDriver.waitFor(TextBox.class)).setString("Me at the club.");
        AppDriver.press(CircleController.sendText);
        AppDriver.dismiss();
        Hashtable mail = (Hashtable) AppDriver.server.outbox.lastElement();
        assertEquals("alice@example.org", mail.get("to"));
        // The attachment's byte count must equal the size of the stub picture file, showing the
        // whole image was sent.
        assertEquals(new File("stubs/camera.png").length(), ((byte[]) mail.get("attachment")).length);
    }

    @Test
    public void blogPictureIsOfferedAsPhotoOne() throws Exception
    {
        AppDriver.open("vCircle Messages", "Mobile Blog", "Add To Mobile Blog");
        AppDriver.press(CircleController.attachPicture);
        capture();
        AppDriver.press(CircleController.attach);
        AppDriver.postBlog("Race day", "Finished the 10k.");
        assertEquals("yes", AppDriver.shown("Image Available:"));
        // The blog entry's photo is fetched the same way as a member's, and the Blog form must
        // then show it first.
        AppDriver.press(CircleController.getPhoto1);
        AppDriver.dismiss();
        AppDriver.waitFor(Form.class, "Blog");
        assertTrue(showsImage());
        // the next entry, written without a picture, has none
        AppDriver.open("vCircle Messages", "Mobile Blog", "Add To Mobile Blog");
        AppDriver.postBlog("Rest day", "Legs up.");
        assertEquals("no", AppDriver.shown("Image Available:"));
    }

    @Test
    public void myBlogWithoutCredentialsShowsTheAnswer() throws Exception
    {
        // Empty credentials are saved straight into the store, so opening My Mobile Blog gets the
        // unknown-member answer and the app stays on the Mobile Blog list.
        new AccountStore(new ContactStore()).saveCredentials("", "", "", true);
        AppDriver.open("vCircle Messages", "Mobile Blog", "View My Mobile Blog");
        assertEquals("No such member.", AppDriver.dismiss());
        AppDriver.waitFor(List.class, "Mobile Blog");
    }
}
