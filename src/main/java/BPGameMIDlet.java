import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BPGameMIDlet extends MIDlet
{

    protected void startApp()
    {
        // startApp runs again after a pause; the canvas is made only once.
        if(GameCanvas.instance == null)
            new GameCanvas(this);
        Display.getDisplay(this).setCurrent(GameCanvas.instance);
    }

    protected void pauseApp()
    {
    }

    // Called from the game thread before notifyDestroyed.
    protected void destroyApp(boolean unconditional)
    {
        // A confirmed "more games" page hands its link to the device.
        if(GameCanvas.instance != null && GameCanvas.instance.pendingAction)
            try
            {
                platformRequest(GameCanvas.moreGamesUrls[GameCanvas.currentPage]);
            }
            catch(ConnectionNotFoundException e) { }
    }
}
