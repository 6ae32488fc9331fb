/*
 * Checks the menus of the running game by pressing keys through Emulator and reading the game's
 * statics after each press. It covers wrap-around and scrolling of the main menu, volume, specials
 * and score reset, language switching, help scrolling, the About text and which gallery sets open.
 * Some tests set statics directly to reach a state, and the gallery test puts its unlock flag back
 * afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.sound.midi.MidiSystem;

import org.junit.Test;

public class MenuTest extends OnMainMenu
{

    @Test
    public void navigationWrapsAroundScrollsAndSkipsTheDisabledContinue() throws Exception
    {
        // The menu opens on index 1. UP from there wraps to the last item, 8, and scrolls the list
        // up (offset below 0). DOWN from 8 wraps past index 0 back to 1 with the scroll reset to
        // 0.
        GameCanvas.showScreen(GameCanvas.mainMenu, null, 0);
        assertEquals(1, GameCanvas.mainMenu.selectedIndex);
        assertTrue(GameCanvas.mainMenu.needsScroll());
        Emulator.press(Emulator.UP);
        assertEquals(8, GameCanvas.mainMenu.selectedIndex);
        assertTrue(GameCanvas.mainMenu.scrollOffset < 0);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, GameCanvas.mainMenu.selectedIndex);
        assertEquals(0, GameCanvas.mainMenu.scrollOffset);
        Emulator.press(Emulator.DOWN);
        assertEquals(2, GameCanvas.mainMenu.selectedIndex);
    }

    @Test
    public void optionsSetVolumeSpecialsAndResetScores() throws Exception
    {
        Emulator.choose(GameCanvas.optionsItem);
        assertTrue(Emulator.showing(GameCanvas.optionsMenu));
        Emulator.choose(GameCanvas.volumeItem);
        // Seven presses each way are enough to pin the volume at its ends: 0, where no player
        // exists, and 5.
        for(int i = 0; i < 7; i++)
            Emulator.press(Emulator.LEFT);
        assertEquals(0, GameCanvas.volumeItem.index);
        assertNull(GameCanvas.player);
        for(int i = 0; i < 7; i++)
            Emulator.press(Emulator.RIGHT);
        assertEquals(5, GameCanvas.volumeItem.index);
        // Above 0 a player is made from the track, a MIDI file of the jar's.
        assertNotNull(GameCanvas.player);
        assertNotNull(MidiSystem.getSequence(GameCanvas.class.getResourceAsStream("/" + GameCanvas.currentTrack + ".mid")));
        Emulator.choose(GameCanvas.specialsItem);
        int specials = GameCanvas.specialsItem.index;
        // Specials is a two-value toggle, so one RIGHT turns 0 into 1 or 1 into 0, hence the
        // expected 1 - specials.
        Emulator.press(Emulator.RIGHT);
        assertEquals(1 - specials, GameCanvas.specialsItem.index);
        // A known score shows whether a reset happened: no on the prompt keeps the 120, and yes
        // clears it to 0 with no HighScores record store left.
        GameCanvas.highScores[0][0] = 120;
        Emulator.choose(GameCanvas.resetScoresItem);
        assertTrue(Emulator.showing(GameCanvas.resetScoresPrompt));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(Emulator.showing(GameCanvas.optionsMenu));
        assertEquals(120, GameCanvas.highScores[0][0]);
        Emulator.choose(GameCanvas.resetScoresItem);
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(Emulator.showing(GameCanvas.optionsMenu));
        assertEquals(0, GameCanvas.highScores[0][0]);
        // listRecordStores returns null when the suite has no record stores, so null counts as the
        // store being absent.
        String stores[] = RecordStore.listRecordStores();
        assertFalse(stores != null && Arrays.asList(stores).contains("HighScores"));
    }

    @Test
    public void languageSwitchesTheNewGameLabel() throws Exception
    {
        Emulator.choose(GameCanvas.optionsItem);
        Emulator.choose(GameCanvas.languageItem);
        assertTrue(Emulator.showing(GameCanvas.languageMenu));
        // Page text block 8 holds the New game label, with a trailing space: Polish after language
        // item 1, English after item 0.
        Emulator.choose(GameCanvas.languageItems[1]);
        assertTrue(Emulator.showing(GameCanvas.optionsMenu));
        assertEquals("Nowa gra ", BitmapFont.getPageText(8));
        Emulator.choose(GameCanvas.languageItem);
        Emulator.choose(GameCanvas.languageItems[0]);
        assertEquals("New game ", BitmapFont.getPageText(8));
        // A language name (block 1000 + i) draws as a wrapped block too, all of its one line.
        assertEquals(0, BitmapFont.drawWrapped(1001, 88, 0, 0, 0, 208, Image.createImage(176, 208).getGraphics(), 1, 0));
    }

    @Test
    public void helpPagesScroll() throws Exception
    {
        Emulator.choose(GameCanvas.helpItem);
        Emulator.choose(GameCanvas.helpTopic2Item);
        assertTrue(Emulator.showing(GameCanvas.helpPage2));
        // The page must have measured its text (maxScroll above 0) and finished opening before it
        // takes keys. Thirty DOWN presses then clamp at maxScroll, and one UP goes back a single
        // step.
        Emulator.waitFor(() -> GameCanvas.helpPage2.maxScroll > 0 && !ItemListScreen.scrolling);
        for(int i = 0; i < 30; i++)
            Emulator.press(Emulator.DOWN);
        assertEquals(GameCanvas.helpPage2.maxScroll, GameCanvas.helpPage2.scrollPos);
        Emulator.press(Emulator.UP);
        assertEquals(GameCanvas.helpPage2.maxScroll - 1, GameCanvas.helpPage2.scrollPos);
    }

    @Test
    public void aboutShowsTheNameAndVersion() throws Exception
    {
        Emulator.choose(GameCanvas.aboutItem);
        assertTrue(Emulator.showing(GameCanvas.aboutScreen));
        assertTrue(BitmapFont.getPageText(14).startsWith("BPGAME Version : 1.0.0"));
    }

    @Test
    public void galleryOpensFinishedSetsOnly() throws Exception
    {
        // An unfinished set opens the locked notice (item group 101). Once unlockedLevels[0] is
        // set, the same choice starts the transition (screenState 2) with its image, and the right
        // soft key returns to the gallery. The flag is cleared at the end because statics last
        // across the tests of this class.
        Emulator.choose(GameCanvas.galleryItem);
        Emulator.choose(GameCanvas.levelItems[0]);
        assertTrue(Emulator.showing(GameCanvas.lockedLevelButton));
        assertEquals(101, GameCanvas.lockedLevelButton.itemGroup);
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(Emulator.showing(GameCanvas.galleryMenu));
        GameScreen.unlockedLevels[0] = true;
        Emulator.choose(GameCanvas.levelItems[0]);
        assertEquals(2, GameCanvas.screenState);
        assertNotNull(GameCanvas.transitionImage);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(0, GameCanvas.screenState);
        assertSame(GameCanvas.galleryMenu, GameCanvas.currentScreen);
        GameScreen.unlockedLevels[0] = false;
    }
}
