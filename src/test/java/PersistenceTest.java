/*
 * Builds up saved state in this JVM (an unlocked set, the bonus, volume, language, a high score,
 * and a game left through the pause menu). It then starts a second JVM on the same emulator home
 * and compares the one state line it prints with the expected values.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

public class PersistenceTest
{

    // Settings, unlocks, high scores and the saved game come back in a new JVM on the same record
    // stores, and Continue there resumes the saved game.
    @Test
    public void everythingSavedComesBackAfterARestart() throws Exception
    {
        Emulator.toMainMenu();
        GameScreen.unlockedLevels[0] = true;
        GameScreen.bonusUnlocked = true;
        Emulator.choose(GameCanvas.optionsItem);
        Emulator.choose(GameCanvas.volumeItem);
        // These two left presses set the volume that the restarted JVM must report as 2.
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        Emulator.choose(GameCanvas.specialsItem);
        Emulator.choose(GameCanvas.languageItem);
        Emulator.choose(GameCanvas.languageItems[1]);
        Emulator.backToMainMenu();
        GameScreen.insertHighScore(0, (short)55, "ZED");
        Emulator.newGame(GameCanvas.easyItem, GameCanvas.levelItems[3]);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.choose(GameCanvas.mainMenuItem);

        // The child runs the Emulator class headless on this classpath, with stderr merged into
        // stdout, so one reader drains both streams and the child cannot stall on a full pipe.
        Process restart = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), "Emulator",
            Emulator.home.getPath()).redirectErrorStream(true).start();
        String state = null;
        BufferedReader out = new BufferedReader(new InputStreamReader(restart.getInputStream()));
        // Only the last line that starts with "state: " is kept, and reading to the end waits for
        // the child to close its output.
        for(String line; (line = out.readLine()) != null;)
            if(line.startsWith("state: "))
                state = line;
        assertEquals(0, restart.waitFor());
        assertEquals("state: volume 2 specials 1 language 1 unlocked true bonus true best ZED 55 continue true mode 2 level 0", state);
    }
}
