package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * The camera: a viewfinder form and a snapshot that feeds uploads, e-mail and blog pictures.
 */
public class PhotoCapture
{

    public byte[] photoBytes;
    public String fileType;

    private CircleController controller;
    private Player player;
    private VideoControl video;

    public PhotoCapture(CircleController controller)
    {
        this.controller = controller;
    }

    /**
     * A form showing the camera's viewfinder.
     */
    public Form createForm()
    {
        Form form = new Form("Camera");
        try
        {
            if (player != null)
            {
                player.close();
            }
            player = Manager.createPlayer("capture://video");
            player.realize();
            video = (VideoControl) player.getControl("VideoControl");
            form.append((Item) video.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null));
            player.start();
        }
        catch (Exception e)
        {
            form.append("Camera not available: " + e.getMessage());
        }
        return form;
    }

    /**
     * Takes a snapshot, keeps it and shows its preview.
     */
    public void startCapture() throws Exception
    {
        byte[] bytes = video.getSnapshot(null);
        photoBytes = bytes;
        // JPEG starts with 0xFF 0xD8; the default snapshot encoding is PNG
        fileType = bytes.length > 1 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8 ? "jpg" : "png";
        controller.showPhotoPreview(Image.createImage(bytes, 0, bytes.length));
    }
}
