/*
 * Drives Exit from the main menu: no on the prompt returns to the menu, while yes opens the
 * more-games pages (pageMode 102) with the game still running. The right soft key there stops the
 * game thread with no action left pending.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest
{

    @Test
    public void exitAsksThenShowsMoreGamesThenEnds() throws Exception
    {
        Emulator.toMainMenu();
        Emulator.choose(GameCanvas.exitItem);
        assertTrue(Emulator.showing(GameCanvas.exitPrompt));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(Emulator.showing(GameCanvas.mainMenu));
        Emulator.choose(GameCanvas.exitItem);
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(102, GameCanvas.pageMode);
        assertTrue(GameCanvas.gameRunning);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor(() -> !GameCanvas.instance.gameThread.isAlive());
        assertFalse(GameCanvas.instance.pendingAction);
    }
}
