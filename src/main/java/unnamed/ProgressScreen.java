package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

/**
 * Shown while a network or SMS task runs; the caller adds Cancel and the listener.
 */
public class ProgressScreen extends Form
{

    public ProgressScreen()
    {
        super("Please Wait");
        append(new Gauge("Connecting...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
    }
}
