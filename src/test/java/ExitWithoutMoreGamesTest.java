import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitWithoutMoreGamesTest
{

    // With the "more games" pages not loaded, yes on Exit ends the game at once and the host gets
    // its launcher back.
    @Test
    public void exitEndsTheMIDletWithoutThePages() throws Exception
    {
        Emulator.toMainMenu();
        GameCanvas.moreGamesEnabled = false;
        GameCanvas.pageImages = null;
        Emulator.choose(GameCanvas.exitItem);
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof BPGameMIDlet));
        assertFalse(GameCanvas.gameRunning);
    }
}
