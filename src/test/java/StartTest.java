import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{

    @Test
    public void startsToTheMainMenuWithContinueDisabled() throws Exception
    {
        Emulator.toMainMenu();
        assertEquals(9, GameCanvas.mainMenu.itemsList.size());
        assertFalse(GameCanvas.musicItem.enabled);
        assertEquals(1, GameCanvas.mainMenu.selectedIndex);
        assertEquals(3, GameCanvas.lifeItem.index);
        Emulator.press(Emulator.DOWN);
        assertEquals(2, GameCanvas.mainMenu.selectedIndex);
        assertTrue(BitmapFont.pageRuns[14][0].length > 0);
    }
}
