/*
 * Checks that a fresh start reaches the main menu with Continue disabled and the selection on
 * index 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest
{

    @Test
    public void startsToTheMainMenuWithContinueDisabled() throws Exception
    {
        Emulator.toMainMenu();
        assertFalse(GameCanvas.continueItem.enabled);
        assertEquals(1, GameCanvas.mainMenu.selectedIndex);
    }
}
