import org.junit.Before;
import org.junit.BeforeClass;

// Test classes whose tests share one running game and each start on its main menu.
public abstract class OnMainMenu
{

    @BeforeClass
    public static void start() throws Exception
    {
        Emulator.toMainMenu();
    }

    @Before
    public void backToMainMenu() throws Exception
    {
        Emulator.backToMainMenu();
    }
}
