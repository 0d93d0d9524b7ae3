/*
 * Checks that the app opens on the vCircles menu with screen id 31, five rows and
 * Username/Password last.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest
{

    @Test
    public void opensOnTheMainMenu() throws Exception
    {
        AppDriver.start();
        List menu = AppDriver.first;
        assertEquals("vCircles", menu.getTitle());
        assertEquals(31, AppDriver.firstScreenId);
        assertEquals(5, menu.size());
        assertEquals("Username/Password", menu.getString(4));
    }
}
