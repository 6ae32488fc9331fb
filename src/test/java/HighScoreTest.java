import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import javax.microedition.lcdui.Canvas;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

public class HighScoreTest extends OnMainMenu
{

    // A Time game on its last move runs out of time with 30 points: the score ranks, the name is
    // typed by multi-tap (2 twice is B, a pause, 2 again is A, 3 once is D, right soft key deletes
    // it) and confirmed; the table of that mode follows.
    @Test
    public void aRankingGameEndsInNameEntryAndItsTable() throws Exception
    {
        Emulator.timeGame();
        GameScreen.movesLeft = 1;
        GameScreen.levelScore = 30;
        GameScreen.timeElapsed = 440;
        Emulator.waitFor(() -> GameScreen.highScoreEntry);
        Emulator.dialogReady();
        Emulator.press(Emulator.FIRE);
        assertTrue(GameCanvas.inTextInput);
        Emulator.press(Canvas.KEY_NUM2);
        Emulator.press(Canvas.KEY_NUM2);
        Thread.sleep(1000);
        Emulator.press(Canvas.KEY_NUM2);
        Thread.sleep(1000);
        Emulator.press(Canvas.KEY_NUM3);
        assertEquals("BAD", TextInput.buffer.toString());
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(Emulator.showing(GameCanvas.highScoreTable));
        assertEquals(1, GameCanvas.selectedRank);
        assertEquals("BA", GameCanvas.highScoreNames[1][0]);
        assertEquals(30, GameCanvas.highScores[1][0]);
    }

    @Test
    public void theTableSwitchesModesWithLeftAndRight() throws Exception
    {
        Emulator.choose(GameCanvas.highScoresItem);
        assertTrue(Emulator.showing(GameCanvas.highScoreTable));
        GameCanvas.selectedRank = 0;
        Emulator.press(Emulator.LEFT);
        assertEquals(2, GameCanvas.selectedRank);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, GameCanvas.selectedRank);
    }

    // The left soft key on a table asks, then sends its best score through the server stand-in.
    @Test
    public void theBestScoreIsSentAndAccepted() throws Exception
    {
        HttpServer server = ScoreServer.start(0);
        try
        {
            assertEquals(GameCanvas.scoreSentScreen, submit(server.getAddress().getPort()));
            assertTrue(ScoreServer.accepted.contains("Ceil ANN 2 77"));
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void aScoreNobodyTakesShowsTheErrorScreen() throws Exception
    {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = socket.getLocalPort();
        socket.close();
        assertEquals(GameCanvas.sendFailedScreen, submit(port));
    }

    // Sends ANN's 77 points at level 2 of the Ceiling table through a proxy on the port; returns
    // the screen that follows "sending".
    static ListScreen submit(int port) throws Exception
    {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
        GameCanvas.highScores[0][0] = 77;
        GameCanvas.highScoreNames[0][0] = "ANN";
        GameCanvas.highScoreLevels[0][0] = 2;
        GameCanvas.selectedRank = 0;
        Emulator.choose(GameCanvas.highScoresItem);
        Emulator.press(Emulator.SOFT_LEFT);
        assertTrue(Emulator.showing(GameCanvas.submitPrompt));
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor(() -> GameCanvas.currentScreen != GameCanvas.sendingScreen);
        return GameCanvas.currentScreen;
    }

    // Insertion keeps the table sorted, a tie goes below the score it equals, and a score below
    // the last entry changes nothing.
    @Test
    public void insertionKeepsOrderAndTiesGoBelow() throws Exception
    {
        short scores[] = {50, 40, 30, 20, 10};
        for(int i = 0; i < 5; i++)
        {
            GameCanvas.highScores[2][i] = scores[i];
            GameCanvas.highScoreNames[2][i] = "N" + i;
        }
        GameScreen.insertHighScore(2, (short)40, "TIE");
        assertArrayEquals(new short[] {50, 40, 40, 30, 20}, GameCanvas.highScores[2]);
        assertEquals("TIE", GameCanvas.highScoreNames[2][2]);
        GameScreen.insertHighScore(2, (short)60, "TOP");
        assertEquals("TOP", GameCanvas.highScoreNames[2][0]);
        assertEquals(30, GameCanvas.highScores[2][4]);
        GameScreen.insertHighScore(2, (short)5, "LOW");
        assertArrayEquals(new short[] {60, 50, 40, 40, 30}, GameCanvas.highScores[2]);
    }
}
