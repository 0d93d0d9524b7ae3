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
        List menu = (List) AppDriver.waitFor(List.class, "vCircles");
        assertEquals(31, AppDriver.app.screenId);
        assertEquals(5, menu.size());
        assertEquals("Username/Password", menu.getString(4));
    }
}
