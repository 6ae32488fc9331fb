/*
 * Opens the more-games pages from the main menu, checks that paging wraps around, and checks that
 * the left soft key passes the chosen page's link to the host through a message listener.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class MoreGamesTest
{

    @Test
    public void pagesSwitchAndTheChosenLinkGoesToTheHost() throws Exception
    {
        Emulator.toMainMenu();
        Emulator.choose(GameCanvas.moreGamesItem);
        assertEquals(101, GameCanvas.pageMode);
        assertEquals("Game one", GameCanvas.moreGamesLabels[0][0]);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertEquals(2, GameCanvas.currentPage);
        // Pages run 0 to 2, so right from page 2 wraps to 0 and left from 0 wraps back to 2.
        Emulator.press(Emulator.RIGHT);
        assertEquals(0, GameCanvas.currentPage);
        Emulator.press(Emulator.LEFT);
        assertEquals(2, GameCanvas.currentPage);
        StringBuffer shown = new StringBuffer();
        Message.addListener((level, title, text, error) -> shown.append(text));
        Emulator.press(Emulator.SOFT_LEFT);
        // The message arrives after the key press, so the test polls until the listener has seen
        // the link.
        Emulator.waitFor(() -> shown.toString().contains("http://localhost/games/3"));
        assertTrue(GameCanvas.instance.pendingAction);
        assertFalse(GameCanvas.gameRunning);
    }
}
