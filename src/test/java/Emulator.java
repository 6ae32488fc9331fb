import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.j2se.J2SEMutableImage;

// Runs the real MIDlet in MicroEmulator's headless host inside the test JVM (class mode, so the
// game's statics are the ones the tests read). Each test class gets a fresh JVM.
final class Emulator
{
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static File home;

    // Starts the game with its record stores in a new folder and waits for the first screen.
    static void start() throws Exception
    {
        home = Files.createTempDirectory("rms").toFile();
        restart();
    }

    // Starts the game again on the record stores of the last start.
    static void restart() throws Exception
    {
        System.setProperty("user.home", home.getPath());
        final String args[] = {"--rms", "file", "--resizableDevice", "176", "208", "--appclassloader", "system",
            "BPGameMIDlet", "--propertiesjad", new File("target/game.jad").getAbsolutePath()};
        Thread host = new Thread(() -> Headless.main(args));
        host.setDaemon(true);
        host.start();
        waitFor(() -> GameCanvas.instance != null && GameCanvas.frameCounter > 7 && GameCanvas.currentScreen != null);
    }

    // A restart in a new JVM (PersistenceTest): starts the game on the record stores in args[0],
    // takes the sound prompt, chooses Continue when it is enabled, and prints what it loaded.
    public static void main(String args[]) throws Exception
    {
        home = new File(args[0]);
        restart();
        waitFor(() -> showing(GameCanvas.soundPrompt));
        press(FIRE);
        waitFor(() -> showing(GameCanvas.mainMenu));
        String state = "volume " + GameCanvas.volumeItem.index + " specials " + GameCanvas.specialsItem.index
            + " language " + BitmapFont.currentIndex + " unlocked " + GameScreen.unlockedLevels[0]
            + " bonus " + GameScreen.bonusUnlocked + " best " + GameCanvas.highScoreNames[0][0] + " "
            + GameCanvas.highScores[0][0] + " continue " + GameCanvas.continueItem.enabled;
        if(GameCanvas.continueItem.enabled)
        {
            press(FIRE);
            waitFor(() -> GameCanvas.screenState == 1);
            state += " mode " + GameScreen.gameMode + " level " + GameScreen.level;
        }
        System.out.println("state: " + state);
        System.exit(0);
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    // The colour of a pixel of the screen as last painted.
    static int pixel(int x, int y) throws Exception
    {
        Field context = Common.class.getDeclaredField("emulatorContext");
        context.setAccessible(true);
        NoUiDisplayComponent screen = (NoUiDisplayComponent)((EmulatorContext)context.get(MIDletBridge.getMicroEmulator())).getDisplayComponent();
        return ((BufferedImage)((J2SEMutableImage)screen.getDisplayImage()).getImage()).getRGB(x, y) & 0xffffff;
    }

    // Presses and releases a key, each once the game thread has taken the one before.
    static void press(int key) throws Exception
    {
        // Text screens take no keys while they open.
        waitFor(() -> !GameCanvas.keyPending && !GameCanvas.releasePending && !ItemListScreen.scrolling);
        display().keyPressed(key);
        waitFor(() -> !GameCanvas.keyPending);
        // A key that ends the game leaves nothing to release.
        if(!GameCanvas.gameRunning)
            return;
        display().keyReleased(key);
        waitFor(() -> !GameCanvas.releasePending);
        Thread.sleep(200);
    }

    // Moves down the current menu to the item and fires it.
    static void choose(OptionItem item) throws Exception
    {
        for(int i = 0; i < 12 && GameCanvas.currentScreen.selectedItem() != item; i++)
            press(DOWN);
        if(GameCanvas.currentScreen.selectedItem() != item)
            throw new AssertionError("no such item");
        press(FIRE);
    }

    // Back to the main menu with the right soft key.
    static void backToMainMenu() throws Exception
    {
        for(int i = 0; i < 5 && !showing(GameCanvas.mainMenu); i++)
            press(SOFT_RIGHT);
        if(!showing(GameCanvas.mainMenu))
            throw new AssertionError("not on the main menu");
    }

    // From the main menu: New game, the mode, then the level set; waits for the board.
    static void newGame(OptionItem mode, OptionItem set) throws Exception
    {
        choose(GameCanvas.newGameItem);
        choose(mode);
        choose(set);
        // Over a saved game the game asks first.
        if(showing(GameCanvas.overwritePrompt))
            press(SOFT_LEFT);
        waitFor(() -> GameCanvas.screenState == 1 && GameScreen.resourcesLoaded && !GameScreen.loadingScreen);
    }

    // From the main menu: a Time game on set 4, its intro dismissed.
    static void timeGame() throws Exception
    {
        newGame(GameCanvas.easyItem, GameCanvas.levelItems[3]);
        dialogReady();
        press(SOFT_LEFT);
    }

    // Waits until the board's dialog takes keys.
    static void dialogReady() throws Exception
    {
        waitFor(() -> GameScreen.menuShown && GameScreen.dialogTicks >= 5);
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while(!condition.holds())
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out: screen " + GameCanvas.screenState + " " + GameCanvas.currentScreen + " dialog " + GameScreen.menuShown + " " + GameScreen.dialogTicks + " paused " + GameScreen.paused + " loading " + GameScreen.loadingScreen);
            Thread.sleep(20);
        }
    }

    static boolean showing(ListScreen screen)
    {
        return GameCanvas.currentScreen == screen && GameCanvas.screenState == 0 && GameCanvas.pageMode == 0;
    }

    // From a fresh start: English from the language menu, sound on, then the main menu.
    static void toMainMenu() throws Exception
    {
        start();
        waitFor(() -> showing(GameCanvas.languageMenu));
        press(FIRE);
        waitFor(() -> showing(GameCanvas.soundPrompt));
        press(SOFT_LEFT);
        waitFor(() -> showing(GameCanvas.mainMenu));
    }
}
