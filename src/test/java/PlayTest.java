import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class PlayTest extends OnMainMenu
{

    @Override
    @Before
    public void backToMainMenu() throws Exception
    {
        // Out of a running game through its pause menu.
        for(int i = 0; i < 3 && GameCanvas.screenState == 1; i++)
        {
            Emulator.press(Emulator.SOFT_RIGHT);
            if(Emulator.showing(GameCanvas.pauseMenu))
                Emulator.choose(GameCanvas.mainMenuItem);
        }
        Emulator.backToMainMenu();
        GameScreen.bonusUnlocked = false;
        Arrays.fill(GameScreen.unlockedLevels, false);
    }

    // A Ceiling game on set 1, with its intro dismissed.
    static void ceilingGame() throws Exception
    {
        Emulator.newGame(GameCanvas.mediumItem, GameCanvas.levelItems[0]);
        Emulator.dialogReady();
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(() -> !GameScreen.menuShown);
    }

    // Reds at the top, right above the launcher, and a green that hangs from the left red only.
    static void setBoard()
    {
        for(int row = 0; row < GameScreen.board.length; row++)
            Arrays.fill(GameScreen.board[row], (byte)0);
        GameScreen.board[0][3] = GameScreen.board[0][4] = GameScreen.board[0][5] = 1;
        GameScreen.board[1][3] = 2;
        GameScreen.queuedBall = 1;
    }

    static void shoot() throws Exception
    {
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> GameScreen.shotState == 0 && !GameScreen.fallingActive);
    }

    @Test
    public void theThirdModeAndUnfinishedSetsAreLocked() throws Exception
    {
        Emulator.choose(GameCanvas.newGameItem);
        Emulator.choose(GameCanvas.hardItem);
        assertTrue(Emulator.showing(GameCanvas.modeLockedBox));
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(Emulator.showing(GameCanvas.modeMenu));
        Emulator.choose(GameCanvas.mediumItem);
        Emulator.choose(GameCanvas.levelItems[1]);
        assertTrue(Emulator.showing(GameCanvas.setLockedBox));
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(Emulator.showing(GameCanvas.easyMenu));
    }

    // Three reds and the shot pop (3 points), the green they held drops (1 point), the board is
    // empty and the level is done; its dialog leads to the next level. 14 score texts already
    // float, so the two new ones fill the last slot.
    @Test
    public void aMatchPopsDropsWhatItHeldAndCompletesTheLevel() throws Exception
    {
        ceilingGame();
        setBoard();
        Arrays.fill(GameScreen.textAge, (byte)0);
        GameScreen.textCount = 14;
        shoot();
        Emulator.waitFor(() -> GameScreen.levelComplete);
        assertEquals(4, GameScreen.score);
        for(byte row[] : GameScreen.board)
            assertEquals(Arrays.toString(new byte[10]), Arrays.toString(row));
        Emulator.dialogReady();
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(1, GameScreen.level);
        assertFalse(GameScreen.levelComplete);
    }

    // Of two score texts, the one 40 ticks old goes alone.
    @Test
    public void aScoreTextExpiresAlone() throws Exception
    {
        ceilingGame();
        GameScreen.textAge[0] = 40;
        GameScreen.textAge[1] = 10;
        GameScreen.textAge[2] = 40;
        GameScreen.textCount = 2;
        Emulator.waitFor(() -> GameScreen.textCount < 2);
        assertEquals(1, GameScreen.textCount);
    }

    static void queueDelayedClears(int count)
    {
        for(int n = 0; n < count; n++)
        {
            GameScreen.specialRows[n] = 7;
            GameScreen.specialCols[n] = (short)(3 * n);
            GameScreen.specialFrames[n] = 0;
        }
        GameScreen.specialCount = (byte)count;
        GameScreen.specialFlags[4] = GameScreen.specialActive = true;
    }

    // A type 16 shot that lands while three delayed clears are pending queues no fourth; the
    // three then end on one tick and leave no special running. A clear that ends after a shot
    // that matched nothing pops no ball of that shot.
    @Test
    public void delayedClearsKeepToThreeAndEndCleanly() throws Exception
    {
        ceilingGame();
        for(int row = 0; row < 8; row++)
            for(int col = 0; col < 10; col++)
                GameScreen.board[row][col] = (byte)(1 + (row + col) % 2);
        queueDelayedClears(3);
        GameScreen.queuedBall = 16;
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> GameScreen.specialCount == 0 && GameScreen.shotState == 0);
        assertFalse(GameScreen.specialFlags[4]);
        assertFalse(GameScreen.specialActive);
        for(int row = 0; row < GameScreen.board.length; row++)
            Arrays.fill(GameScreen.board[row], (byte)0);
        GameScreen.board[0][4] = 1;
        GameScreen.queuedBall = 1;
        shoot();
        queueDelayedClears(1);
        Emulator.waitFor(() -> GameScreen.specialCount == 0);
        int reds = 0;
        for(byte row[] : GameScreen.board)
            for(byte cell : row)
                reds += cell == 1 ? 1 : 0;
        assertEquals(2, reds);
    }

    // The aim turns 2 degrees a step and stops at 170; a shot at 170 goes left and comes back off
    // the wall.
    @Test
    public void theAimStopsAt170AndTheBallBouncesOffTheWall() throws Exception
    {
        ceilingGame();
        for(int i = 0; i < 45; i++)
            Emulator.press(Emulator.LEFT);
        assertEquals(170, GameScreen.aimAngle);
        for(int row = 0; row < GameScreen.board.length; row++)
            Arrays.fill(GameScreen.board[row], (byte)0);
        GameScreen.board[0][0] = 3;
        assertTrue(GameScreen.velX < 0);
        Emulator.display().keyPressed(Emulator.FIRE);
        Emulator.waitFor(() -> GameScreen.shotState == 1);
        Emulator.display().keyReleased(Emulator.FIRE);
        Emulator.waitFor(() -> GameScreen.velX > 0 || GameScreen.shotState == 0);
        assertEquals(1, GameScreen.shotState);
    }

    // Running out of time costs a move and replays the level; the last move ends the game, and
    // without a ranking score the game over dialog leads back to the main menu.
    @Test
    public void losingCostsAMoveAndTheLastOneEndsTheGame() throws Exception
    {
        Emulator.timeGame();
        GameScreen.timeElapsed = 440;
        Emulator.waitFor(() -> GameScreen.timeLost);
        Emulator.dialogReady();
        // The dialog is drawn over the board: its left wall shows, not the menu backdrop.
        assertEquals(0x6a4fa0, Emulator.pixel(5, 50));
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(2, GameScreen.movesLeft);
        assertEquals(0, GameScreen.level);
        assertTrue(GameScreen.timeElapsed < 100);
        GameCanvas.highScores[1][4] = 100;
        GameScreen.movesLeft = 1;
        Emulator.dialogReady();
        Emulator.press(Emulator.SOFT_LEFT);
        GameScreen.timeElapsed = 440;
        Emulator.waitFor(() -> GameScreen.gameOverPanel);
        Emulator.dialogReady();
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(Emulator.showing(GameCanvas.mainMenu));
        assertFalse(GameCanvas.continueItem.enabled);
    }

    // In mode 1 the board comes down a row when the gauge fills.
    @Test
    public void theCeilingComesDownWhenTheGaugeFills() throws Exception
    {
        ceilingGame();
        int top = GameScreen.boardY;
        GameScreen.gaugeValue = (byte)(GameScreen.gaugeMax - 1);
        shoot();
        Emulator.waitFor(() -> GameScreen.boardY == top + GameScreen.cellSize);
    }

    // Left soft key: frozen with the board hidden until the right soft key. Right soft key: the
    // pause menu over the board; from it Main menu enables Continue, which plays the game on.
    @Test
    public void pauseMenuMainMenuAndContinue() throws Exception
    {
        ceilingGame();
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(GameScreen.paused);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertFalse(GameScreen.paused);
        assertEquals(1, GameCanvas.screenState);
        GameScreen.levelScore = 12;
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(Emulator.showing(GameCanvas.pauseMenu));
        Thread.sleep(300);
        assertEquals(0x6a4fa0, Emulator.pixel(5, 50));
        Emulator.choose(GameCanvas.pauseOptionsItem);
        Emulator.choose(GameCanvas.musicItem);
        int track = GameCanvas.musicItem.index;
        Emulator.press(track < 3 ? Emulator.RIGHT : Emulator.LEFT);
        assertEquals(track < 3 ? track + 1 : track - 1, GameCanvas.musicItem.index);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertSame(GameCanvas.pauseMenu, GameCanvas.currentScreen);
        Emulator.choose(GameCanvas.pauseHelpItem);
        Emulator.choose(GameCanvas.pauseHelpTopic1Item);
        Emulator.waitFor(() -> !ItemListScreen.scrolling);
        Thread.sleep(300);
        // The help page over the board is whole: its text box reaches past the board's x=128.
        assertEquals(0xffffff, Emulator.pixel(168, 100));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertSame(GameCanvas.pauseMenu, GameCanvas.currentScreen);
        Emulator.choose(GameCanvas.pauseExitItem);
        assertTrue(Emulator.showing(GameCanvas.pauseExitPrompt));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertSame(GameCanvas.pauseMenu, GameCanvas.currentScreen);
        Emulator.choose(GameCanvas.mainMenuItem);
        assertTrue(Emulator.showing(GameCanvas.mainMenu));
        assertTrue(GameCanvas.continueItem.enabled);
        assertEquals(0, GameCanvas.mainMenu.selectedIndex);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, GameCanvas.screenState);
        assertEquals(12, GameScreen.levelScore);
    }

    // A game left by Main menu is saved; a new one asks first, and no goes back to the main menu.
    @Test
    public void aNewGameOverASavedOneAsksFirst() throws Exception
    {
        ceilingGame();
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.choose(GameCanvas.mainMenuItem);
        Emulator.choose(GameCanvas.newGameItem);
        Emulator.choose(GameCanvas.mediumItem);
        Emulator.choose(GameCanvas.levelItems[0]);
        assertTrue(Emulator.showing(GameCanvas.overwritePrompt));
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(Emulator.showing(GameCanvas.mainMenu));
    }

    // Finishing level 10 of a set in mode 1 opens that set; the third set finished opens the bonus
    // mode. The summary that follows goes on to level 11.
    @Test
    public void finishingASetUnlocksItAndThreeSetsTheBonus() throws Exception
    {
        GameScreen.unlockedLevels[1] = GameScreen.unlockedLevels[2] = true;
        ceilingGame();
        GameScreen.level = 9;
        setBoard();
        shoot();
        Emulator.waitFor(() -> GameScreen.levelComplete);
        Emulator.dialogReady();
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(GameScreen.unlockedLevels[0]);
        assertTrue(GameScreen.bonusUnlocked);
        assertTrue(GameScreen.unlockPanel);
        Emulator.dialogReady();
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(GameScreen.summaryPanel);
        Emulator.dialogReady();
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(10, GameScreen.level);
    }

    // Once the bonus is won, Infinity opens; with specials off its board holds colours only, and
    // when the drop timer runs out every row moves down one.
    @Test
    public void infinityDropsNewRows() throws Exception
    {
        GameScreen.bonusUnlocked = true;
        GameCanvas.specialsItem.index = 1;
        Emulator.newGame(GameCanvas.hardItem, GameCanvas.levelItems[6]);
        assertEquals(3, GameScreen.gameMode);
        Emulator.dialogReady();
        Emulator.press(Emulator.SOFT_LEFT);
        for(byte row[] : GameScreen.board)
            for(byte cell : row)
                assertTrue(cell == 0 || cell == -50 || cell >= 1 && cell <= 6);
        byte top[] = (byte[])GameScreen.board[0].clone();
        GameScreen.dropTimer = (short)(GameScreen.dropInterval + 1);
        Emulator.waitFor(() -> Arrays.equals(top, GameScreen.board[1]));
        // A score step raises the continue panel, and the keys go to it.
        setBoard();
        GameScreen.levelScore = 50;
        shoot();
        Emulator.waitFor(() -> GameScreen.continuePanel);
        assertSame(GameCanvas.continueBox, GameScreen.activeScreen);
    }
}
