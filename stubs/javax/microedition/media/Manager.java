/*
 * Stand-in for the phone's camera (MMAPI video capture), which MicroEmulator lacks: its own
 * Manager gives no player for "capture://video". This Manager comes first on the class path and
 * gives a camera whose snapshot is the picture file named by the system property camera.picture
 * (default stubs/camera.png, a blank placeholder).
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.StringItem;
import javax.microedition.media.control.VideoControl;

public final class Manager
{

    public static Player createPlayer(String locator) throws IOException, MediaException
    {
        if (!locator.equals("capture://video"))
        {
            throw new MediaException("Not supported: " + locator);
        }
        return new Camera();
    }

    private static final class Camera implements Player, VideoControl
    {

        private int state = UNREALIZED;

        public Object initDisplayMode(int mode, Object arg)
        {
            return new StringItem("", "[camera viewfinder]");
        }

        public byte[] getSnapshot(String imageType) throws MediaException
        {
            try
            {
                // imageType is ignored: the file's bytes come back whatever format was requested,
                // whereas MMAPI's VideoControl encodes to that format or throws MediaException.
                InputStream in = new FileInputStream(System.getProperty("camera.picture", "stubs/camera.png"));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0;)
                {
                    out.write(buffer, 0, n);
                }
                in.close();
                return out.toByteArray();
            }
            catch (IOException e)
            {
                throw new MediaException(e.getMessage());
            }
        }

        public Control getControl(String type)
        {
            return type.endsWith("VideoControl") ? this : null;
        }

        public Control[] getControls()
        {
            return new Control[]
            {
                this
            };
        }

        public void realize()
        {
            state = REALIZED;
        }

        public void prefetch()
        {
            state = PREFETCHED;
        }

        public void start()
        {
            state = STARTED;
        }

        public void stop()
        {
            state = PREFETCHED;
        }

        public void deallocate()
        {
            state = REALIZED;
        }

        public void close()
        {
            state = CLOSED;
        }

        public long setMediaTime(long time)
        {
            return 0;
        }

        public long getMediaTime()
        {
            return 0;
        }

        public int getState()
        {
            return state;
        }

        public long getDuration()
        {
            return TIME_UNKNOWN;
        }

        public String getContentType()
        {
            return "video/x-camera";
        }

        public void setLoopCount(int count)
        {
        }

        /**
         * Listeners are dropped, so no player events are ever sent, unlike MMAPI players, which
         * report events such as started and closed to them.
         */
        public void addPlayerListener(PlayerListener listener)
        {
        }

        public void removePlayerListener(PlayerListener listener)
        {
        }
    }
}
