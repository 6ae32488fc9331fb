/*
 * Runs one shooting-and-matching game screen on a board of 12 rows by 10 columns, where odd and
 * even rows are offset by half a cell. The player turns a launcher and fires the queued ball;
 * three or more of one colour pop, and any group no longer linked to the top row falls. All fields
 * are static: beginLevel or loadGame set them up, update advances one tick, keyPressed and
 * keyReleased turn keys into aiming, firing and panel choices, and draw paints the board, HUD and
 * whichever panel flag is set. A shot flows through stepBall and sweepCollision into placeBall,
 * then resolveMatch and removeLoose flood-fill the shared marks grid to decide what pops, drops
 * and scores. saveGame and loadGame keep the whole state in one record in a fixed field order, and
 * high scores live in a separate store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static, so all instances share one game state and the constructor only registers
 * the canvas. gameMode picks one of three rule sets. Mode 1 lowers the board by a cell each time
 * gaugeValue shots reach gaugeMax. Mode 2 has a tick limit and a levelScore target per level. Mode
 * 3 pushes a new top row every dropInterval ticks and moves up a level for every 50 points.
 */
public final class GameScreen {
    /**
     * Ten zeros. They are copied over a marks row with System.arraycopy to clear it; each marks
     * row is also 10 wide.
     */
    public static final byte[] blankRow = new byte[10];
    public static boolean hammerRowShifted;
    public static boolean bonusFlash;
    public static short popupOffset;
    public static short popupY;
    public static short popupX;
    public static byte popupFrame;
    public static byte bgTrack;
    public static boolean paused;
    public static short groundY;
    public static boolean stageCleared;
    public static boolean levelIntro;
    public static short levelIntroTick;
    public static byte animFrameA;
    public static byte animFrameB;
    public static boolean scrolling;
    public static boolean settling;
    public static short scrollOffset;
    public static short settleOffset;
    public static byte animTick;
    /**
     * Per-level tables, indexed by level and clamped at their end. rowsA gives the filled starting
     * rows in mode 2, and rowsC gives them in the other modes. rowsB gives the colour count in
     * mode 2, and rowsD gives it in mode 1, where levels past the table get 6 colours. For
     * example, mode 1 level 3 starts with rowsC[3] = 5 rows in rowsD[3] = 4 colours. Mode 3 always
     * uses 6 colours.
     */
    public static final byte[] rowsA = {3, 3, 4, 4, 5, 5, 6, 6, 6, 6};
    public static final byte[] rowsB = {3, 3, 3, 3, 4, 4, 5, 5, 6, 6};
    public static final byte[] rowsC = {3, 4, 4, 5, 5, 5, 6, 6, 6, 6};
    public static final byte[] rowsD = {3, 3, 4, 4, 5, 5, 5, 5, 5, 5};
    /**
     * Shots allowed in mode 1 before the board is lowered, by level. Past this table the limit is
     * 7 up to level 18 and 6 from level 19. beginLevel sets gaugeMax to 15, and only mode 1
     * replaces it from here.
     */
    public static final byte[] gaugeLimits = {10, 9, 9, 8, 8, 7, 7, 7, 7, 7};
    public static byte topFallingBall;
    public static byte blinkTick;
    /**
     * Floating score texts, held in four parallel arrays of 15 slots. Each text ages by one per
     * tick and is drawn only while its age is positive. It is removed once its age passes 40, so a
     * text that starts at 0 shows for 40 ticks and a drop text that starts at -7 waits 7 ticks
     * first.
     */
    public static short[] textX = new short[15];
    public static short[] textY = new short[15];
    public static short[] textValue = new short[15];
    public static byte[] textAge = new byte[15];
    public static byte textCount;
    /**
     * Counts ticks since prepareDialog opened the current panel and stops at 100. keyPressed hands
     * keys to the panel's screen, and to the continue and extra panels, only once this has reached
     * 5.
     */
    public static byte dialogTicks;
    public static boolean rowShifting;
    public static byte shiftAmount;
    public static int cursorX;
    public static int cursorY;
    public static int targetCol;
    public static int targetRow;
    public static boolean resourcesLoaded;
    public static boolean active;
    public static byte blinkPhase;
    public static boolean blinkUp;
    public static byte panelFrame;
    public static byte panelTick;
    public static boolean boardReady;
    /**
     * One flag per level set, indexed by setIndex. It is set when level 9 is cleared in modes 1
     * and 2, or when levelScore first reaches 500 in mode 3. keyPressed checks groups of these
     * flags to turn on bonusUnlocked.
     */
    public static boolean[] unlockedLevels = new boolean[10];
    public static boolean bonusUnlocked;
    public static ItemListScreen activeScreen;
    public static boolean menuShown;
    public static short dialogX;
    public static short dialogWidth;
    public static short dialogY;
    public static short dialogHeight;
    public static byte dialogScrollbar;
    public static boolean scoreDoubled;
    public static short colorCount;
    public static short thresholdA = 100;
    public static short thresholdB = 200;
    public static Layer gameSprites;
    public static byte newRank;
    public static byte movesLeft;
    public static boolean specialPanel;
    public static short remainingBalls;
    public static short matchedCount = 0;
    public static short droppedCount = 0;
    public static short matchBonusText = 0;
    public static short dropBonusText = 0;
    public static short score;
    public static boolean levelComplete;
    public static boolean hintShown;
    public static boolean loadingScreen;
    public static boolean autoAdvance;
    public static boolean summaryPanel;
    public static boolean unlockPanel;
    public static boolean highScoreEntry;
    public static boolean gameOverPanel;
    public static boolean infoPanelA;
    public static boolean infoPanelC;
    public static boolean infoPanelB;
    public static boolean continuePanel;
    public static boolean overflowLost;
    public static boolean timeLost;
    public static boolean extraPanel;
    public static boolean finishedPanel;
    public static byte loadPhase;
    public static byte loadPhaseCount;
    public static byte gameMode;
    /**
     * levelScore needed to clear a mode 2 level. The table covers levels 0 to 10. After that the
     * target grows by 10 per level from 60, so level 13 needs 60 + 3 * 10 = 90.
     */
    public static final short[] scoreTargets = {15, 20, 25, 30, 35, 40, 40, 45, 45, 50, 60};
    /**
     * timeSeconds is only shown in the mode 2 intro text, while timeLimits holds the limit, in
     * update ticks, that timeElapsed is checked against. Past the tables, both use their
     * second-to-last entry: 60 seconds and 666 ticks.
     */
    public static final short[] timeSeconds = {40, 40, 40, 40, 40, 50, 50, 60, 60, 60};
    public static final short[] timeLimits = {444, 444, 444, 444, 444, 555, 555, 666, 666, 666};
    public static short timeElapsed;
    public static boolean passedRound;
    public static boolean rowParityFlip = false;
    public static volatile int imageLoading;
    public static int frameCounter;
    public static short pendingScore;
    public static int dropInterval;
    /**
     * Ticks between new top rows in mode 3. beginLevel sets the first entry, and play after a
     * continue panel takes the entry for the new level, keeping the last entry, 111, once the
     * level passes the table.
     */
    public static final int[] dropIntervals = {388, 333, 311, 277, 244, 222, 166, 144, 111};
    public static short dropTimer;
    public static byte gaugeValue;
    public static byte gaugeMax;
    public static short scanColumn;
    public static short scanTick;
    public static boolean liveShot;
    public static int flightSteps;
    public static int previewEndX;
    public static Random rng = new Random();
    public static int matchCount;
    public static boolean scrollLeft;
    public static boolean scrollRight;
    public static int scrollTicks;
    public static GameCanvas gameCanvas;
    public static int spareLevel;
    public static int loadingDots;
    public static short levelScore;
    public static boolean speedUp;
    public static byte shotState;
    public static volatile boolean specialActive;
    public static byte[] specialFrames = new byte[3];
    public static short[] specialCols = new short[3];
    public static short[] specialRows = new short[3];
    public static byte specialCount;
    public static boolean bonusShowing;
    public static byte bonusTick;
    public static boolean fallingActive;
    public static byte fallTick;
    public static byte specialTick;
    public static boolean wobbling;
    public static byte wobbleStep;
    public static byte wobbleMod = 2;
    public static boolean wobbleDir;
    public static byte wobbleTick;
    public static byte wobbleThreshold = 1;
    /**
     * Moves for the 3 by 3 cells around the last stored ball while it wobbles, read by draw. -1
     * leaves a cell still, ±3 moves it sideways only, and ±2 and ±4 move it diagonally by the
     * current shift in both x and y. Every entry except -1 is negated at each half swing, so one
     * mask pushes the cells out and then pulls them back.
     */
    public static byte[][] wobbleMask = {{-4, 2, -1}, {-3, -1, 3}, {-2, 4, -1}};
    public static boolean[] specialFlags = new boolean[10];
    /**
     * Special cell types unlocked per level. buildSpawnTypes joins rows 0 to level (every row in
     * mode 3) into spawnQueue, so a level can spawn every type unlocked before it.
     */
    public static final byte[][] ballSpawnTable = {{9}, {8}, {15}, {16}, {10}, {12, 13}, {7}, {11}, {14}, {14}};
    public static byte[] spawnQueue;
    public static byte hammerFrame;
    public static int tickCounter;
    /**
     * Pixel points of the aim line: each wall bounce that stepBall recorded, then the aim end that
     * aim appends last. bounceCount says how many are valid.
     */
    public static short[] bounceX = new short[10];
    public static short[] bounceY = new short[10];
    public static byte bounceCount;
    public static short aimDotCount;
    public static byte cellSize;
    public static byte hammerSpeed;
    public static volatile short hammerX;
    public static short hammerRow;
    public static int boardTop = 8;
    public static int centerX;
    public static int centerY;
    public static boolean longAim = false;
    // sine of 0..90 degrees, scaled by 100000
    public static final int[] sinTable = {0, 1745, 3489, 5233, 6975, 8715, 10452, 12186, 13917, 15643, 17364, 19080,
            20791, 22495, 24192, 25881, 27563, 29237, 30901, 32556, 34202, 35836, 37460, 39073, 40673, 42261, 43837,
            45399, 46947, 48480, 49999, 51503, 52991, 54463, 55919, 57357, 58778, 60181, 61566, 62932, 64278, 65605,
            66913, 68199, 69465, 70710, 71933, 73135, 74314, 75470, 76604, 77714, 78801, 79863, 80901, 81915, 82903,
            83867, 84804, 85716, 86602, 87461, 88294, 89100, 89879, 90630, 91354, 92050, 92718, 93358, 93969, 94551,
            95105, 95630, 96126, 96592, 97029, 97437, 97814, 98162, 98480, 98768, 99026, 99254, 99452, 99619, 99756,
            99862, 99939, 99984, 100000};
    public static int shotSpeed;
    public static byte[] rowTemplate = new byte[10];
    /**
     * Board cells by [row][column], 12 by 10. 0 is empty, -50 is a placeholder in a freshly
     * inserted top row that the scan in update fills, 1 to 6 are plain colours, and 7 and above
     * are special types. Sprite frame cell - 1 draws a cell.
     */
    public static byte[][] board;
    public static boolean landed;
    public static byte level;
    public static int landingY;
    /**
     * Flood-fill state per board cell, shared by placeBall, resolveMatch, removeLoose and the bomb
     * code. 0 means not reached, 2 waiting to be visited, 1 part of the match being popped, and 3
     * found linked to the top row. markCount counts cells still at 2, and each flood loops until
     * it is back to 0.
     */
    public static byte[][] marks = new byte[12][10];
    public static short markCount;
    /**
     * Pool of up to 50 moving balls, shared by falling and popping cells. A ballKind above 0 is a
     * falling ball of that cell type, -100 is a pop animation played in place, and -110 is a
     * finished slot that removeCell reuses first. Positions and speeds use 10 fraction bits.
     */
    public static int[] ballX = new int[50];
    public static int[] ballY = new int[50];
    public static int[] ballDx = new int[50];
    public static int[] ballDy = new int[50];
    public static byte[] ballKind = new byte[50];
    public static byte[] ballFrame = new byte[50];
    public static short ballCount;
    /**
     * The ball in flight, the ball waiting in the launcher, and the next ball shown in the slot
     * below it. Firing moves each one up the line and rolls a new preview.
     */
    public static byte activeBall;
    public static byte queuedBall;
    public static byte previewBall;
    // positions below are fixed point with 10 fraction bits
    public static int boardOriginX;
    public static int boardOriginY;
    public static int ballPosX;
    public static int ballPosY;
    public static int prevPosX;
    public static int prevPosY;
    public static int lastCol;
    public static int lastRow;
    public static int aimEndX;
    public static int aimEndY;
    public static int velY;
    public static int velX;
    public static int lastVelX;
    public static int aimAngle = 90;
    public static Layer ballSprites;
    public static Image backgroundImage;
    public static byte setIndex;
    /**
     * Left x of column 0 in an unshifted row. cellSize is still 0 when this initialiser runs, so
     * the field starts at 64 until loadAssets recomputes it. With cellSize 10 it becomes 64 - 50 +
     * 2 = 16.
     */
    public static int boardLeft = 64 - (cellSize + 0) * 10 / 2 + cellSize / 4;
    public static int boardY;
    public static Image gradientImage;
    /**
     * Fixed-point x and y pairs for up to 250 aim dots. aim fills them and then decodes them into
     * aimDotX and aimDotY in pixels.
     */
    public static int[] trailPoints = new int[500];
    public static int trailCount = 0;
    public static int[] aimDotX = new int[250];
    public static int[] aimDotY = new int[250];
    /**
     * Distinct plain colours (1 to 6) that collectColors found on the board; availableCount says
     * how many are filled.
     */
    public static byte[] availableColors = new byte[6];
    public static int availableCount;
    /**
     * Percent chance for each special type, indexed by type minus 7, that randomCell rolls for
     * every spawnQueue entry. Type 8 gets 3 in 100 and type 16 gets 1 in 100.
     */
    public static final int[] spawnWeights = {1, 3, 2, 1, 1, 2, 2, 2, 3, 1};
    /**
     * Four sub-step lengths that sweepCollision fills for one tick's move.
     */
    public static int[] stepX = new int[4];
    public static int[] stepY = new int[4];
    public static String saveStoreName = "ZwierzulkiGame";

    /**
     * Only registers the canvas and builds the time bar gradient. The board, sprites and level
     * state come later, from beginLevel, resumeGame or loadGame.
     */
    public GameScreen(GameCanvas gameCanvas) {
        cursorY = boardY;
        GameScreen.gameCanvas = gameCanvas;
        createGradient();
    }

    /**
     * Loads in two phases that the loading screen tracks through loadPhase and the ImageBank
     * flags. Phase 0 loads the background for setIndex; phase 1 loads the game sprite layer and
     * derives every size from the ball width. ballSprites must already hold the ball layer, since
     * cellSize is read from its frame 2. For cellSize 10: shotSpeed 15, boardLeft 16, hammerSpeed
     * 6, the launcher at x 54, and groundY 100 pixels below boardTop.
     */
    private static void loadAssets() {
        ImageBank.busy = true;
        loadPhase = 0;
        backgroundImage = null;
        try {
            // The background path is a slash, the set number and "a". If loading fails,
            // backgroundImage stays null, which makes resumeGame call loadAssets again.
            backgroundImage = Image.createImage(new StringBuffer().append("/").append(setIndex).append("a").toString());
        } catch (Exception ex) {
        }
        ImageBank.busy = false;
        ImageBank.loadingSprites = true;
        loadPhase = 1;
        // The sprite phase runs only once per run; later calls reload just the background.
        if (resourcesLoaded) {
            return;
        }
        gameSprites = null;
        gameSprites = new Layer(GameCanvas.midlet, "/gi.ani", "/gi.bgs", null, true, 176, 208);
        ImageBank.loadingSprites = false;
        cellSize = (byte) ballSprites.width(2, 0);
        shotSpeed = cellSize + cellSize / 2;
        boardLeft = 64 - (cellSize + 0) * 10 / 2 + cellSize / 4;
        hammerSpeed = (byte) (cellSize / 4 * 3);
        boardOriginX = (128 - cellSize) / 2 << 10;
        boardTop = GameCanvas.backgroundLayer.height(2, 0);
        // Puts the launcher ball so it is centred in the first slot sprite that paintFrame draws
        // at 127 minus the base height. For example, a slot 14 high and cellSize 10 add 2 pixels.
        boardOriginY = 132 - gameSprites.height(4, 0) - 8 + 3 + (gameSprites.height(5, 0) - cellSize) / 2 << 10;
        // The ground line sits exactly ten cells below the board top. draw paints it, and
        // stepBall, update and the row drop test landings against it.
        groundY = (short) (boardTop + cellSize * 10);
        resourcesLoaded = true;
    }

    /**
     * imageLoading keeps a second call from starting while a load is running. A set number at or
     * past GameCanvas.levelCount is clamped to the last set. A failed load is swallowed and leaves
     * the previous image in place.
     */
    private static void loadBackground(int set) {
        if (imageLoading != 0) {
            return;
        }
        imageLoading = 1;
        if (set >= GameCanvas.levelCount) {
            set = GameCanvas.levelCount - 1;
        }
        ImageBank.loadingSprites = false;
        try {
            backgroundImage = Image.createImage(new StringBuffer().append("/").append(set).append("a").toString());
        } catch (Exception ex) {
        }
        imageLoading = 0;
    }

    /**
     * Re-enters play with the state left by loadGame or by an earlier game. The background loads
     * only if it is missing. prepareDialog rebuilds the text of any panel flag that was restored.
     * aim(0) rebuilds the aim dots. spawnQueue is rebuilt because saveGame does not store it.
     */
    public static void resumeGame() {
        active = true;
        loadingScreen = true;
        loadPhaseCount = !resourcesLoaded ? (byte) 2 : (byte) 1;
        if (backgroundImage == null) {
            loadAssets();
        }
        prepareDialog();
        loadingScreen = false;
        aim(0);
        animFrameA = 0;
        animFrameB = 2;
        if (level >= 10) {
            stageCleared = true;
        }
        buildSpawnTypes();
        GameCanvas.playMusic(bgTrack + 1);
        GameCanvas.musicItem.index = bgTrack + 1;
    }

    /**
     * Starts a new game in the given mode. With restart true it skips loading and intro panels and
     * only resets the counters and the board. loadPhaseCount counts the phases to show: 2 before
     * the sprites exist, 1 after, and one fewer when the same set's background is already loaded.
     * When that reaches 0, no loading is done.
     */
    public static void beginLevel(byte mode, boolean restart) {
        loadPhase = 0;
        ImageBank.progress = 0;
        ImageBank.fadeStep = 0;
        active = true;
        if (!restart) {
            loadingScreen = true;
            loadPhaseCount = !resourcesLoaded ? (byte) 2 : (byte) 1;
            if (GameCanvas.levelIndex == setIndex && backgroundImage != null) {
                loadPhaseCount--;
            } else {
                setIndex = GameCanvas.levelIndex;
            }
            if (loadPhaseCount > 0) {
                loadAssets();
            }
        }
        // beginLevel resets gaugeMax, level and both scores before resetLevel, so the tables are
        // read for level 0.
        gaugeMax = 15;
        gameMode = mode;
        levelScore = 0;
        score = 0;
        level = 0;
        resetLevel(false);
        // Mode 3 allows a single attempt; the other modes allow three. loseLife ends the game when
        // it is called with movesLeft at 1.
        movesLeft = mode == 3 ? (byte) 1 : (byte) 3;
        if (!restart) {
            // Mode 1 and mode 3 get their intro panel here. Mode 2 gets its panel from resetLevel,
            // which shows one at the start of every mode 2 level.
            if (mode == 1) {
                infoPanelA = true;
                prepareDialog();
                menuShown = true;
            } else if (mode == 3) {
                infoPanelB = true;
                prepareDialog();
                menuShown = true;
            }
            loadingScreen = false;
        }
        extraPanel = false;
        // Mode 3 starts at the slowest row interval. stageCleared is cleared so that reaching 500
        // points can open the extra panel once again.
        dropInterval = dropIntervals[0];
        finishedPanel = false;
        stageCleared = false;
        scrollOffset = 0;
        settleOffset = 0;
    }

    /**
     * Flattens rows 0 to level of ballSpawnTable (every row in mode 3) into spawnQueue, in table
     * order. For level 5 in mode 1 that gives 9, 8, 15, 16, 10, 12, 13. The 60-entry work array is
     * larger than the whole table, and the result is copied to an array of exact length because
     * randomCell walks its full length.
     */
    private static void buildSpawnTypes() {
        int written = 0;
        byte[] spawnTypes = new byte[60];
        int maxRow;
        if ((maxRow = level + 1) > ballSpawnTable.length || gameMode == 3) {
            maxRow = ballSpawnTable.length;
        }
        for (int row = 0; row < maxRow; row++) {
            for (int col = 0; col < ballSpawnTable[row].length; col++) {
                spawnTypes[written] = ballSpawnTable[row][col];
                written++;
            }
        }
        spawnQueue = null;
        spawnQueue = new byte[written];
        for (int n = 0; n < written; n++) {
            spawnQueue[n] = spawnTypes[n];
        }
    }

    /**
     * Sets up one level: colour count and gauge limit for the mode, a new random board, the
     * launcher, aim and timers, and it clears every panel flag except the mode 2 intro. The spawn
     * types are rebuilt before the board because randomCell reads spawnQueue. The game is saved
     * each time, so a restored game starts at the latest level start or at a later saveGame.
     */
    private static void resetLevel(boolean reloadBackground) {
        if (gameMode == 3) {
            colorCount = 6;
        } else {
            // In mode 2 the colour count comes from rowsB and in mode 1 from rowsD. Levels past
            // rowsB keep its last value, 6, and levels past rowsD get 6 as well.
            colorCount = gameMode == 2 ? level < rowsB.length ? (short) rowsB[level] : (short) rowsB[rowsB.length - 1]
                    : level < rowsD.length ? (short) rowsD[level] : (short) 6;
            if (gameMode == 1) {
                gaugeMax = level < gaugeLimits.length ? gaugeLimits[level] : level >= 19 ? (byte) 6 : (byte) 7;
            }
        }
        // buildBoard uses the fresh colour count and spawn list, and it also rewrites levelScore
        // and remainingBalls, so those are set again further down.
        buildSpawnTypes();
        buildBoard();
        longAim = false;
        rowShifting = false;
        levelScore = 0;
        textCount = 0;
        ballPosX = boardOriginX;
        ballPosY = boardOriginY;
        prevPosY = ballPosY;
        prevPosX = ballPosX;
        centerX = boardOriginX + (cellSize / 2 << 10);
        centerY = boardOriginY + (cellSize / 2 << 10);
        shotState = 0;
        landed = false;
        landingY = 0;
        aimAngle = 90;
        scrollLeft = false;
        scrollRight = false;
        boardY = boardTop;
        aim(0);
        // New queued and preview balls are rolled only at level 0. Later levels keep the two that
        // were left when the last level ended.
        if (level == 0) {
            queuedBall = randomColor();
            previewBall = randomColor();
        }
        levelScore = 0;
        // Setting scanColumn to the row width (10) switches the top-row scan off, and draw then
        // shows the whole of row 0. Only the mode 3 row drop sets it back to 0.
        scanColumn = (short) board[0].length;
        rowParityFlip = false;
        dropTimer = 0;
        passedRound = false;
        timeElapsed = 0;
        levelComplete = false;
        shotState = 0;
        specialActive = false;
        // buildBoard may have filled the pool with pop entries; emptying it here drops them before
        // they are drawn.
        ballCount = 0;
        specialFlags = new boolean[10];
        hintShown = false;
        autoAdvance = false;
        summaryPanel = false;
        highScoreEntry = false;
        infoPanelA = false;
        infoPanelB = false;
        continuePanel = false;
        gameOverPanel = false;
        gaugeValue = 0;
        timeLost = false;
        overflowLost = false;
        wobbling = false;
        bonusShowing = false;
        bonusFlash = false;
        if (gameMode == 2) {
            infoPanelC = true;
            prepareDialog();
            menuShown = true;
        } else {
            infoPanelC = false;
        }
        // Only this path reloads the background, with the loading screen shown for a single phase.
        if (reloadBackground) {
            loadingScreen = true;
            loadPhaseCount = 1;
            ImageBank.busy = true;
            loadPhase = 0;
            ImageBank.progress = 0;
            ImageBank.fadeStep = 0;
            loadBackground(setIndex);
            ImageBank.busy = false;
            loadingScreen = false;
        }
        animFrameA = 0;
        animFrameB = 2;
        levelIntroTick = 0;
        levelIntro = false;
        saveGame();
        // Picks one of three music tracks at random; Math.abs keeps the remainder in 0 to 2 for
        // almost every value. The track number plus one goes to both the music menu item and the
        // player.
        bgTrack = (byte) (Math.abs(rng.nextInt()) % 3);
        GameCanvas.musicItem.index = bgTrack + 1;
        GameCanvas.playMusic(bgTrack + 1);
    }

    /**
     * Paints one frame in layers: loading screen, frame backdrop and background, aim dots, walls
     * and launcher, board cells (with wobble), bombs and hammer, bonus texts, HUD, the queued,
     * flying and falling balls, panels, then the rising popup and floating score texts. Later
     * layers overwrite earlier ones, so moving a block changes what shows on top.
     */
    public static void draw(Graphics graphics) {
        if (loadingScreen) {
            paintLoading(graphics);
            return;
        }
        // The board keeps its 128x128 layout; the rest of the 176x208 screen shows the menu backdrop.
        GameCanvas.drawMenuFrame(graphics);
        // Anchor 3 is HCENTER plus VCENTER in MIDP Graphics, so the background is centred on the
        // 128 by 128 board area.
        graphics.drawImage(backgroundImage, 64, 64, 3);
        int half = cellSize >> 1;
        // When paused, only the backdrop, the background and a HUD call with the arguments -100
        // and 0 are painted; the board stays hidden.
        if (paused) {
            if (!GameCanvas.drawingOverlay) {
                GameCanvas.drawHud(graphics, -100, 0);
            }
            return;
        }
        graphics.setColor(15505078);
        graphics.fillRect(0, groundY - cellSize + 1, 128, 1);
        // The aim dots are shown only while no shot is flying and no panel is open.
        if (shotState == 0 && !menuShown) {
            graphics.setColor(255);
            int angle = aimAngle;
            if (aimAngle > 90) {
                angle = 180 - aimAngle;
            }
            // Slides the dots along the aim by up to animTick pixels (0, 2 or 4). At angle 60 and
            // animTick 4, dx = 4096 * 49999 / 100000 = 2047, which is 1 pixel, and dy is 3547,
            // which is 3 pixels.
            int dx = (animTick << 10) * sinTable[90 - angle] / 100000;
            int dy = (animTick << 10) * sinTable[angle] / 100000;
            graphics.setClip(17, boardY, 94, 128);
            int dotHalf = gameSprites.width(1, 0) >> 1;
            int endHalf = gameSprites.height(26, 0) >> 1;
            // Dots are clipped to the playfield between the walls (x 17 to 111) from the board top
            // down.
            for (int dot = 0; dot < aimDotCount; dot++) {
                // A positive stored y means the dot lies on a leg moving right, so the slide keeps
                // to that leg's x direction after each bounce.
                int offsetX = aimDotY[dot] > 0 ? dx >> 10 : -(dx >> 10);
                int frame;
                int offsetY;
                int x;
                int y;
                // Dot 4 uses frame 26, centred on its own height, and does not slide.
                if (dot == 4) {
                    frame = 26;
                    offsetX = 0;
                    offsetY = 0;
                    x = aimDotX[dot] - endHalf;
                    y = Math.abs(aimDotY[dot]) - endHalf;
                } else {
                    offsetY = dy;
                    frame = 1;
                    x = aimDotX[dot] - dotHalf;
                    y = Math.abs(aimDotY[dot]) - dotHalf;
                    // Negative y marks a leg after a bounce; with an odd half width those dots are
                    // nudged up and left by one pixel.
                    if (aimDotY[dot] < 0 && dotHalf % 2 == 1) {
                        x--;
                        y--;
                    }
                }
                // Of the first four dots, only those at animFrameA and animFrameB are drawn. These
                // two counters stay two apart, so the lit pair moves along the line. Dots 4 and
                // beyond are always drawn unless they cross the wall margins.
                if ((dot == animFrameA || dot == animFrameB || dot >= 4) && aimDotX[dot] + offsetX >= 17 + half
                        && aimDotX[dot] + offsetX + dotHalf <= 128 - half - 17) {
                    gameSprites.draw(frame, 0, x + offsetX, y - (offsetY >> 10), 0, graphics);
                }
                // Without longAim the line stops at dot 4, so at most five dots show. The longAim
                // bonus from a type 9 cell shows every dot.
                if (!longAim && dot >= 4) {
                    break;
                }
            }
            // At the top of each slide, dot 0 is also drawn unshifted.
            if (animTick == 4) {
                gameSprites.draw(1, 0, aimDotX[0], Math.abs(aimDotY[0]), 0, graphics);
            }
        }
        graphics.setClip(0, 0, 128, 128);
        paintFrame(graphics);
        int wobbleCol = 0;
        int wobbleRow = 0;
        // The wobble moves cells by 0, 1 or 2 pixels. With wobbleMod 2 the four steps give shifts
        // of 0, 1, 2 and 1, since the direction flips after step 2 and the shift then counts back
        // as wobbleMod minus the remainder.
        int shift = wobbleStep % wobbleMod;
        if (wobbling) {
            // The mask's top-left cell is one row above the stored ball. On rows with parity 0 it
            // starts at the same column, and on the other rows at one column to the left, clamped
            // to column 0.
            wobbleCol = rowParity(lastRow) == 0 ? lastCol : lastCol - 1;
            wobbleRow = lastRow - 1;
            if (wobbleCol < 0) {
                wobbleCol = 0;
            }
            if (!wobbleDir) {
                shift = wobbleMod - wobbleStep % wobbleMod;
            }
        }
        for (int row = 0; row < 12; row++) {
            // Odd rows are drawn half a cell to the left; rowParityFlip swaps which rows that is
            // after each mode 3 row insert.
            int parity = rowParityFlip ? 1 - (row & 1) : row & 1;
            int rowY = row * (cellSize + 0) + boardY;
            // In row 0, only columns up to scanColumn are drawn, so a freshly inserted row appears
            // column by column as update fills it.
            for (int col = 0; col < 10 && (row != 0 || col <= scanColumn); col++) {
                byte cell;
                if ((cell = board[row][col]) != 0 && cell != -50) {
                    // Cell x is boardLeft plus whole cells, minus half a cell on shifted rows.
                    // With boardLeft 16 and cellSize 10, row 1 column 3 is at 16 + 30 - 5 = 41.
                    int x = boardLeft + col * cellSize - parity * half + col * 0;
                    int y = rowY;
                    if (wobbling) {
                        int maskCol = col - wobbleCol;
                        int maskRow = row - wobbleRow;
                        // The stored ball's own row is moved one column right in the mask when its
                        // parity is 0, so that the mask's middle entry falls on the stored ball.
                        if (row == lastRow && rowParity(lastRow) == 0) {
                            maskCol++;
                        }
                        if (maskCol >= 0 && maskRow >= 0 && maskCol < wobbleMask[0].length
                                && maskRow < wobbleMask.length) {
                            byte dir;
                            if ((dir = wobbleMask[maskRow][maskCol]) == -3) {
                                x -= shift;
                            } else if (dir == 3) {
                                x += shift;
                            } else if (dir == -4) {
                                x -= shift;
                                y -= shift;
                            } else if (dir == 2) {
                                x += shift;
                                y -= shift;
                            } else if (dir == -2) {
                                x -= shift;
                                y += shift;
                            } else if (dir == 4) {
                                x += shift;
                                y += shift;
                            }
                        }
                    }
                    ballSprites.draw(cell - 1, 0, x, y, 0, graphics);
                }
            }
        }
        paintSpecials(graphics);
        // Big bonus texts for large matches and drops. A match count of 5 to 10 picks text 74 to
        // 79, and above 10 keeps 79; a drop count does the same with 80 to 85. The match text ends
        // at the screen middle and the drop text starts there; when only one of them is shown, it
        // is centred on the middle instead.
        if (bonusShowing && !menuShown) {
            if (matchBonusText > 4 && matchBonusText <= 10) {
                int id = 74 + (matchBonusText - 5);
                int lineY = 64 - BitmapFont.pageRuns[id].length * BitmapFont.getLineSpacing(id);
                if (dropBonusText <= 4) {
                    lineY += BitmapFont.pageRuns[id].length / 2 * BitmapFont.getLineSpacing(id);
                }
                for (int line = 0; line < BitmapFont.pageRuns[id].length; line++) {
                    BitmapFont.drawBlock(id, line, 64, lineY, graphics, 1);
                    lineY += BitmapFont.getLineSpacing(id);
                }
            } else if (matchBonusText > 10) {
                int lineY = 64 - BitmapFont.pageRuns[79].length * BitmapFont.getLineSpacing(79);
                if (dropBonusText <= 4) {
                    lineY += BitmapFont.pageRuns[79].length / 2 * BitmapFont.getLineSpacing(79);
                }
                for (int line = 0; line < BitmapFont.pageRuns[79].length; line++) {
                    BitmapFont.drawBlock(79, line, 64, lineY, graphics, 1);
                    lineY += BitmapFont.getLineSpacing(79);
                }
            }
            if (dropBonusText > 4 && dropBonusText <= 10) {
                int id = 80 + (dropBonusText - 5);
                int lineY = 64;
                if (matchBonusText <= 4) {
                    lineY = 64 - BitmapFont.pageRuns[id].length / 2 * BitmapFont.getLineSpacing(id);
                }
                for (int line = 0; line < BitmapFont.pageRuns[id].length; line++) {
                    BitmapFont.drawBlock(id, line, 64, lineY, graphics, 1);
                    lineY += BitmapFont.getLineSpacing(id);
                }
            } else if (dropBonusText > 10) {
                int lineY = 64;
                if (matchBonusText <= 4) {
                    lineY = 64 - BitmapFont.pageRuns[85].length / 2 * BitmapFont.getLineSpacing(85);
                }
                for (int line = 0; line < BitmapFont.pageRuns[85].length; line++) {
                    BitmapFont.drawBlock(85, line, 64, lineY, graphics, 1);
                    lineY += BitmapFont.getLineSpacing(85);
                }
            }
        }
        paintHud(graphics);
        // Without the reload slide, the queued ball sits exactly in the launcher.
        if (!scrolling) {
            scrollOffset = 0;
        }
        // After firing, the new queued ball is drawn cellSize pixels lower, and update slides it
        // up 3 pixels per tick.
        ballSprites.draw(queuedBall - 1, 0, boardOriginX >> 10, (boardOriginY >> 10) + scrollOffset, 0, graphics);
        if (shotState == 1) {
            ballSprites.draw(activeBall - 1, 0, ballPosX >> 10, ballPosY >> 10, 0, graphics);
        }
        if (fallingActive) {
            // Pop entries (-100) play frames of sprite 18 until the last frame. Finished (-110)
            // and other non-positive kinds are skipped, and falling balls are drawn with their own
            // colour frame.
            for (int n = 0; n < ballCount; n++) {
                int frame;
                byte sub;
                if (ballKind[n] == -100) {
                    if (ballFrame[n] >= ballSprites.frames[18].length) {
                        continue;
                    }
                    frame = 18;
                    sub = ballFrame[n];
                } else {
                    if (ballKind[n] <= 0) {
                        continue;
                    }
                    frame = ballKind[n] - 1;
                    sub = 0;
                }
                ballSprites.draw(frame, sub, ballX[n] >> 10, ballY[n] >> 10, 0, graphics);
            }
        }
        // The HUD is drawn here only when no panel is open, since paintDialogs draws it with its
        // own arguments.
        if (!paintDialogs(graphics) && !GameCanvas.drawingOverlay) {
            GameCanvas.drawHud(graphics, 9, 5);
        }
        if (!menuShown && bonusFlash) {
            BitmapFont.drawBlock(113, 0, popupX, popupY - popupOffset, graphics, 1);
        }
        graphics.setClip(0, 0, 128, 128);
        if (!menuShown) {
            // Each text drifts one pixel right and one pixel up per tick of age, starting from
            // where it was placed.
            for (int n = 0; n < textCount; n++) {
                if (textAge[n] > 0) {
                    BitmapFont.drawText(new StringBuffer().append("+").append(textValue[n]).toString(),
                            textX[n] + textAge[n], textY[n] - textAge[n], 0, 0, graphics, 0);
                }
            }
        }
    }

    /**
     * Phase 0 shows the fade progress and later phases the image loading steps; drawProgressBar
     * also gets the phase number and the phase count.
     */
    private static void paintLoading(Graphics graphics) {
        gameCanvas.progressValue = 0;
        if (loadPhase > 0) {
            gameCanvas.setProgress(ImageBank.progress, ImageBank.imageSteps);
        } else {
            gameCanvas.setProgress(ImageBank.fadeStep, ImageBank.fadeMax);
        }
        gameCanvas.drawProgressBar(graphics, loadPhase, loadPhaseCount);
    }

    private static void paintSpecials(Graphics graphics) {
        // specialFlags[3] marks a running hammer and specialFlags[4] one or more running bombs;
        // both can be active at once.
        if (specialActive) {
            if (specialFlags[3]) {
                graphics.setClip(17, 0, 94, 128);
                // Centres the hammer sprite vertically on hammerRow. The clip keeps it between the
                // walls while it sweeps in from x 128.
                int y = hammerRow * (cellSize + 0) + boardY - (ballSprites.height(17, 0) - cellSize >> 1);
                ballSprites.draw(16, hammerFrame, hammerX, y, 0, graphics);
                graphics.setClip(0, 0, 128, 128);
            }
            if (specialFlags[4]) {
                for (int n = 0; n < specialCount; n++) {
                    // Centres each bomb sprite on its cell, with the same half-cell shift for odd
                    // rows that draw uses.
                    int x = specialCols[n] * (cellSize + 0) + boardLeft - rowParity(specialRows[n]) * (cellSize / 2)
                            + cellSize / 2 - (ballSprites.width(17, 0) >> 1);
                    int y = specialRows[n] * (cellSize + 0) + cellSize / 2 - (ballSprites.height(17, 0) >> 1) + boardY;
                    ballSprites.draw(17, specialFrames[n], x, y, 0, graphics);
                }
            }
        }
    }

    /**
     * Draws whichever panels are flagged, all inside one dialog frame whose position prepareDialog
     * computed, and returns whether any was drawn. menuShown is rebuilt here every frame, so
     * update and keyPressed see panels as open only after a frame has painted them. When several
     * flags are set, the later ones paint over the earlier ones.
     */
    private static boolean paintDialogs(Graphics graphics) {
        ItemListScreen.hideOverlay = true;
        menuShown = false;
        int keys = 0;
        ItemListScreen.skipAnimation = true;
        if (summaryPanel) {
            paintDialogFrame(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
            keys = 1;
            menuShown = true;
            // The text x is the dialog centre, shifted right by half the scrollbar width plus 3
            // when the dialog has a scrollbar.
            GameCanvas.messageBox.paintList(graphics,
                    dialogX + dialogWidth / 2 + dialogScrollbar * (GameCanvas.backgroundLayer.width(4, 0) + 3) / 2, dialogY + 4,
                    dialogHeight - 8);
        }
        if (extraPanel) {
            paintDialogFrame(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
            keys = 1;
            menuShown = true;
            GameCanvas.messageBox.paintList(graphics,
                    dialogX + dialogWidth / 2 + dialogScrollbar * (GameCanvas.backgroundLayer.width(4, 0) + 3) / 2, dialogY + 4,
                    dialogHeight - 8);
        }
        if (gameOverPanel) {
            paintDialogFrame(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
            keys = 1;
            menuShown = true;
            GameCanvas.messageBox.paintList(graphics,
                    dialogX + dialogWidth / 2 + dialogScrollbar * (GameCanvas.backgroundLayer.width(4, 0) + 3) / 2, dialogY + 4,
                    dialogHeight - 8);
        }
        if (infoPanelA) {
            paintDialogFrame(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
            GameCanvas.ceilingIntroBox.paintList(graphics,
                    dialogX + dialogWidth / 2 + dialogScrollbar * (GameCanvas.backgroundLayer.width(4, 0) + 3) / 2, dialogY + 4,
                    dialogHeight - 8);
            menuShown = true;
            keys = 5;
        }
        if (infoPanelB) {
            paintDialogFrame(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
            menuShown = true;
            GameCanvas.infinityIntroBox.paintList(graphics,
                    dialogX + dialogWidth / 2 + dialogScrollbar * (GameCanvas.backgroundLayer.width(4, 0) + 3) / 2, dialogY + 4,
                    dialogHeight - 8);
            keys = 5;
        }
        if (continuePanel) {
            paintDialogFrame(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
            menuShown = true;
            GameCanvas.continueBox.paintList(graphics,
                    dialogX + dialogWidth / 2 + dialogScrollbar * (GameCanvas.backgroundLayer.width(4, 0) + 3) / 2, dialogY + 4,
                    dialogHeight - 8);
            keys = 5;
        }
        // All of these panels show the text that prepareDialog assembled in the shared message
        // box.
        if (overflowLost || timeLost || finishedPanel || infoPanelC || highScoreEntry || levelComplete) {
            paintDialogFrame(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
            GameCanvas.messageBox.paintList(graphics,
                    dialogX + dialogWidth / 2 + dialogScrollbar * (GameCanvas.backgroundLayer.width(4, 0) + 3) / 2, dialogY + 4,
                    dialogHeight - 8);
            menuShown = true;
            keys = 5;
        }
        if (unlockPanel) {
            paintDialogFrame(graphics, dialogX, dialogY, dialogWidth, dialogHeight);
            menuShown = true;
            GameCanvas.bonusUnlockedBox.paintList(graphics,
                    dialogX + dialogWidth / 2 + dialogScrollbar * (GameCanvas.backgroundLayer.width(4, 0) + 3) / 2, dialogY + 4,
                    dialogHeight - 8);
            keys = 5;
        }
        ItemListScreen.hideOverlay = false;
        ItemListScreen.skipAnimation = false;
        // drawHud then gets 4 as the first argument, with 1 for the summary, extra and game-over
        // panels and 5 for the rest; plain play uses 9 and 5.
        if (menuShown) {
            if (!GameCanvas.drawingOverlay) {
                GameCanvas.drawHud(graphics, 4, keys);
            }
            return true;
        }
        return false;
    }

    /**
     * Paints the fixed frame around the board: the top piece when the board has been lowered,
     * coloured side walls with dark inner edges, tiled wall sprites, corner pieces, the launcher
     * base with two slot sprites, and the preview ball in the lower slot.
     */
    private static void paintFrame(Graphics graphics) {
        int hudHeight = GameCanvas.backgroundLayer.height(13, 0);
        // Once shifting has pushed the board below boardTop, sprite 16 is drawn so that its bottom
        // edge meets the board top and fills the gap above.
        if (boardY > boardTop) {
            gameSprites.draw(16, 0, 0, boardY - gameSprites.height(16, 0), 0, graphics);
        }
        int wallY = hudHeight - 1;
        graphics.setColor(12485609);
        graphics.fillRect(0, 0, 16, 128 - hudHeight);
        graphics.fillRect(112, 0, 16, 128 - hudHeight);
        graphics.setColor(2561376);
        graphics.fillRect(16, 0, 1, 128 - hudHeight);
        graphics.fillRect(111, 0, 1, 128 - hudHeight);
        int wallWidth = GameCanvas.backgroundLayer.width(0, 0);
        // The do-while draws at least one tile on each side and stops once the next tile would
        // start below the HUD line.
        do {
            GameCanvas.backgroundLayer.draw(1, 0, 0, wallY, 0, graphics);
            GameCanvas.backgroundLayer.draw(0, 0, 128 - wallWidth, wallY, 0, graphics);
        } while ((wallY += GameCanvas.backgroundLayer.height(0, 0)) < 128 - hudHeight);
        GameCanvas.backgroundLayer.draw(2, 0, 0, 0, 0, graphics);
        gameSprites.draw(0, 0, 0, 128 - hudHeight - gameSprites.height(0, 0) + 1, 0, graphics);
        gameSprites.draw(2, 0, 128 - gameSprites.width(2, 0), 128 - hudHeight - gameSprites.height(2, 0) + 1, 0,
                graphics);
        GameCanvas.backgroundLayer.draw(13, 0, 0, 128, 0, graphics);
        int baseHeight = gameSprites.height(4, 0) + 8 - 4;
        gameSprites.draw(4, 0, (128 - gameSprites.width(4, 0)) / 2, 128 - baseHeight, 0, graphics);
        gameSprites.draw(5, 0, (128 - gameSprites.width(5, 0)) / 2, 128 - baseHeight + 3, 0, graphics);
        int slotHeight = gameSprites.height(5, 0);
        gameSprites.draw(5, 0, (128 - gameSprites.width(5, 0)) / 2, 128 - baseHeight + 3 + slotHeight, 0, graphics);
        int previewWidth = ballSprites.width(previewBall - 1, 0);
        // The preview ball is hidden while the queued ball is sliding up, then drops into place
        // with settleOffset, which update counts down 3 pixels per tick.
        if (!scrolling) {
            if (!settling) {
                settleOffset = 0;
            }
            ballSprites.draw(previewBall - 1, 0, (128 - previewWidth) / 2,
                    128 - baseHeight + 3 + slotHeight + (slotHeight - previewWidth) / 2 + settleOffset, 0, graphics);
        }
    }

    /**
     * Builds the 84 by 3 strip that paintHud clips to show the bar, in columns two pixels wide
     * whose green and blue grow with x. Column 0 is (0, 60, 150) and column 82 is (0, 224, 232),
     * so the 255 limits are not reached at this width.
     */
    private static void createGradient() {
        gradientImage = Image.createImage(84, 3);
        Graphics graphics = gradientImage.getGraphics();
        for (int x = 0; x < 84; x += 2) {
            int green = x * 2 + 60;
            int blue = x + 150;
            if (green > 255) {
                green = 255;
            }
            if (blue > 255) {
                blue = 255;
            }
            graphics.setColor(0, green, blue);
            graphics.fillRect(x, 0, 2, 3);
        }
    }

    /**
     * Paints the two launcher arrows, which move in and out with blinkPhase, the score, the
     * attempts left, the level number, and one bar whose meaning depends on the mode.
     */
    private static void paintHud(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        int baseHeight = gameSprites.height(4, 0) + 8 - 4;
        int slotHeight = gameSprites.height(5, 0);
        gameSprites.draw(3, 0, (128 + gameSprites.width(5, 0)) / 2 + blinkPhase,
                128 - baseHeight + 3 + slotHeight + (slotHeight - gameSprites.height(3, 0)) / 2 - 4, 0, graphics);
        gameSprites.draw(17, 0, (128 - gameSprites.width(5, 0)) / 2 - gameSprites.width(17, 0) - blinkPhase,
                128 - baseHeight + 3 + slotHeight + (slotHeight - gameSprites.height(3, 0)) / 2 - 4, 0, graphics);
        // levelScore is shown on the right, movesLeft on the left, and the level (counted from 1)
        // between them, with 100 shown as 99.
        BitmapFont.drawText(new StringBuffer().append("").append(levelScore).toString(), 101, 107, 0, 0, graphics, 1);
        BitmapFont.drawText(new StringBuffer().append("").append(movesLeft).toString(), 15, 107, 0, 0, graphics, 1);
        int shownLevel;
        if ((shownLevel = level + 1) == 100) {
            shownLevel = 99;
        }
        BitmapFont.drawText(new StringBuffer().append("").append(shownLevel).toString(), 34, 107, 0, 0, graphics, 1);
        boolean warning = false;
        int barWidth;
        int barX;
        // Mode 2 shows the remaining time shrinking from the right edge, x 121. With limit 444 and
        // 333 ticks gone the bar is 111 * 84 / 444 = 21 pixels wide. The warning blink starts once
        // the elapsed part passes 63 of 84, which is 339 ticks here.
        if (gameMode == 2) {
            gameSprites.draw(28, 0, 20, 6, 0, graphics);
            short limit;
            if (level < timeLimits.length) {
                limit = timeLimits[level];
            } else {
                limit = timeLimits[timeLimits.length - 2];
            }
            barWidth = (limit - timeElapsed) * 84 / limit;
            if (timeElapsed * 84 / limit > 63) {
                warning = true;
            }
            barX = 121 - barWidth;
        } else if (gameMode == 1) {
            gameSprites.draw(27, 0, 20, 6, 0, graphics);
            barWidth = gaugeValue * 84 / gaugeMax;
            if (gaugeValue >= gaugeMax - 3) {
                warning = true;
            }
            barX = 37;
        } else {
            gameSprites.draw(28, 0, 20, 6, 0, graphics);
            barWidth = dropTimer * 84 / dropInterval;
            if (dropTimer * 84 / dropInterval > 63) {
                warning = true;
            }
            barX = 121 - barWidth;
        }
        // The full gradient is always drawn at x 37; only this clip decides how much of it shows.
        graphics.setClip(barX, 0, barWidth, 128);
        boolean visible = true;
        // blinkTick cycles 0 to 7, so a warning bar is hidden for ticks 4 to 7 of each cycle.
        if (warning && blinkTick > 3) {
            visible = false;
        }
        if (visible) {
            graphics.drawImage(gradientImage, 37, 3, 0);
        }
        graphics.setClip(0, 0, 128, 128);
    }

    /**
     * Returns 1 for rows drawn half a cell to the left. Neighbour lookups, hammer columns and text
     * positions use it, so it must match the parity draw uses.
     */
    private static int rowParity(int row) {
        if (rowParityFlip) {
            return 1 - (row & 1);
        }
        return row & 1;
    }

    /**
     * Opens the pause menu with its continue entry enabled. The held turning flags are cleared,
     * because the key release may reach the menu instead of keyReleased.
     */
    public static void openPauseMenu() {
        GameCanvas.continueItem.enabled = true;
        GameCanvas.screenState = 0;
        GameCanvas.showScreen(GameCanvas.pauseMenu, null, 0);
        if (GameCanvas.currentScreen.isFullScreen()) {
            GameCanvas.currentScreen.selectedIndex = 0;
            GameCanvas.currentScreen.reset();
        }
        scrollLeft = false;
        scrollRight = false;
    }

    /**
     * Handles one key press in a fixed order: pause, the timed dialog gate, game over, panel
     * flags, then aiming and firing. Each handled case returns, so only the first matching case
     * acts. Keys are numbered codes whose effect here is the only meaning this method gives them.
     */
    public static void keyPressed(int key) {
        // While paused, every key except 305 is ignored.
        if (paused) {
            if (key == 305) {
                paused = false;
            }
            return;
        }
        // Key 304 pauses only while no panel is open; with a panel open it acts as a panel key
        // below.
        if (!menuShown && key == 304) {
            paused = true;
            return;
        }
        // Only this block waits for dialogTicks to reach 5. The flag checks further down run for
        // every key either way.
        if (menuShown && dialogTicks >= 5) {
            // Both panels first save the game. Keys 299 and 304 continue play, and 305 leaves:
            // from the extra panel to the score result, from the continue panel to the pause menu.
            // Other keys go to the panel's screen.
            if (continuePanel || extraPanel) {
                saveGame();
                if (key != 299 && key != 304) {
                    if (key == 305) {
                        // Leaving the extra panel ends the run: the high-score prompt if score
                        // ranks, the game-over panel if not. landed stops the drop timer.
                        if (extraPanel) {
                            summaryPanel = false;
                            extraPanel = false;
                            newRank = highScoreRank(gameMode - 1, score);
                            if (newRank != -1) {
                                highScoreEntry = true;
                            } else {
                                gameOverPanel = true;
                            }
                            prepareDialog();
                            landed = true;
                            return;
                        }
                        openPauseMenu();
                        return;
                    }
                    activeScreen.handleKey(key);
                    return;
                }
                // Continuing moves the level up to score / 50, so a score of 175 makes the level
                // 3. A level of 99 or more is held at 98 and shows the finished panel instead of
                // going on.
                levelIntroTick = 0;
                byte reached = (byte) (score / 50);
                level = reached - level > 1 && level > 98 && level != 98 ? (byte) 98 : reached;
                if (level >= 99) {
                    level = 98;
                    continuePanel = false;
                    finishedPanel = true;
                    prepareDialog();
                    return;
                }
                // The row interval follows the new level and stays at the last entry past the
                // table.
                if (dropInterval > 100) {
                    if (level < dropIntervals.length) {
                        dropInterval = dropIntervals[level];
                    } else {
                        dropInterval = dropIntervals[dropIntervals.length - 1];
                    }
                }
                levelIntro = false;
                continuePanel = false;
                menuShown = false;
                extraPanel = false;
                return;
            }
            // The key goes to the panel's screen and then also falls through to the flag checks
            // below.
            activeScreen.handleKey(key);
        }
        // On the game-over panel, 304 restarts the same mode, and 305 deletes the save and returns
        // to the main menu.
        if (gameOverPanel) {
            if (key == 304) {
                beginLevel(gameMode, true);
                return;
            }
            if (key == 305) {
                active = false;
                GameCanvas.continueItem.enabled = false;
                deleteSave();
                GameCanvas.screenState = 0;
                GameCanvas.currentScreen = GameCanvas.mainMenu;
                GameCanvas.showScreen(GameCanvas.currentScreen, null, 0);
            }
            return;
        }
        // Every panel except the overflow and time-lost panels is handled here. Those two only
        // take the retry keys at the end of the method.
        if (!overflowLost && !timeLost) {
            if (summaryPanel) {
                if (key == 304) {
                    // 304 on the summary panel starts the next level with the score carried over.
                    level++;
                    if (summaryPanel) {
                        resetLevel(false);
                        return;
                    }
                    extraPanel = false;
                    return;
                }
                // 305 on the summary panel ends the run with the high-score prompt or the
                // game-over panel.
                if (key == 305) {
                    summaryPanel = false;
                    extraPanel = false;
                    newRank = highScoreRank(gameMode - 1, score);
                    if (newRank != -1) {
                        highScoreEntry = true;
                    } else {
                        gameOverPanel = true;
                    }
                    prepareDialog();
                }
                return;
            }
            // 305 opens the pause menu whenever none of the panels above took it.
            if (key == 305) {
                openPauseMenu();
                return;
            }
            // Closing the unlock panel leads straight to the summary panel.
            if (unlockPanel && (key == 304 || key == 299)) {
                unlockPanel = false;
                summaryPanel = true;
                prepareDialog();
                return;
            }
            if (infoPanelA && (key == 304 || key == 299)) {
                infoPanelA = false;
                return;
            }
            if (infoPanelC && (key == 304 || key == 299)) {
                infoPanelC = false;
                return;
            }
            // After the finished panel, a ranking score opens the name entry over the main menu,
            // with the save deleted so the game cannot be continued. Otherwise the main menu is
            // shown.
            if (finishedPanel && (key == 304 || key == 299)) {
                finishedPanel = false;
                newRank = highScoreRank(gameMode - 1, score);
                if (newRank != -1) {
                    active = false;
                    GameCanvas.continueItem.enabled = false;
                    deleteSave();
                    GameCanvas.inTextInput = true;
                    // Prepares the prompt text for the rank (54 plus newRank) and paints the text
                    // input once off-screen, before centring it on the 208-pixel-high screen.
                    BitmapFont.wrapRun(54 + newRank, 166, true);
                    Graphics graphics = Image.createImage(1, 1).getGraphics();
                    GameCanvas.textInput.paint(graphics);
                    ItemListScreen.scrolling = true;
                    ItemListScreen.scrollStep = 0;
                    TextInput.top = (short) ((208 - TextInput.panelHeight) / 2);
                    return;
                }
                GameCanvas.currentScreen = GameCanvas.mainMenu;
                GameCanvas.showScreen(GameCanvas.currentScreen, null, 100);
                GameCanvas.screenState = 0;
                return;
            }
            if (infoPanelB) {
                infoPanelB = false;
                return;
            }
            // Confirming a cleared level normally starts the next one. Level 9 in modes 1 and 2
            // instead marks the set as finished and shows the summary panel, or the unlock panel
            // first.
            if (levelComplete && (key == 304 || key == 299)) {
                levelComplete = false;
                if (level == 9) {
                    if (gameMode == 1 || gameMode == 2) {
                        unlockedLevels[setIndex] = true;
                        // The bonus unlocks once sets 0 to 2 or sets 3 to 5 are all finished, or,
                        // when there are only three sets, once set 0 or set 1 is finished, and
                        // only the first time.
                        if ((unlockedLevels[0] && unlockedLevels[1] && unlockedLevels[2]
                                || unlockedLevels[3] && unlockedLevels[4] && unlockedLevels[5]
                                || unlockedLevels[0] && GameCanvas.levelCount == 3 || unlockedLevels[1] && GameCanvas.levelCount == 3)
                                && !bonusUnlocked) {
                            bonusUnlocked = true;
                            unlockPanel = true;
                            prepareDialog();
                            GameCanvas.saveProgress();
                            return;
                        }
                        summaryPanel = true;
                        prepareDialog();
                        GameCanvas.saveProgress();
                        landed = true;
                        return;
                    }
                } else {
                    // Level 99 is the last. Reaching it shows the finished panel instead of a new
                    // board.
                    level++;
                    if (level >= 99) {
                        level = 99;
                        finishedPanel = true;
                        prepareDialog();
                        return;
                    }
                    resetLevel(false);
                }
                return;
            }
            if (highScoreEntry && (key == 299 || key == 304)) {
                active = false;
                GameCanvas.continueItem.enabled = false;
                deleteSave();
                GameCanvas.inTextInput = true;
                BitmapFont.wrapRun(54 + newRank, 166, true);
                Graphics graphics = Image.createImage(1, 1).getGraphics();
                GameCanvas.textInput.paint(graphics);
                ItemListScreen.scrolling = true;
                ItemListScreen.scrollStep = 0;
                TextInput.top = (short) ((208 - TextInput.panelHeight) / 2);
                return;
            }
            if (autoAdvance && (key == 304 || key == 299)) {
                summaryPanel = true;
                prepareDialog();
            }
            // The arrow codes also move the cursor fields, which play does not read.
            if (key == 302) {
                cursorX++;
            } else if (key == 303) {
                cursorX--;
            } else if (key == 300) {
                cursorY--;
            } else if (key == 301) {
                cursorY++;
            }
            // Aiming and firing need the launcher idle, no open panel, and a level not yet
            // cleared.
            if (shotState == 0 && !menuShown && !landed) {
                // 302 and 303 turn the aim 2 degrees at once and start the hold timer that update
                // uses to keep turning.
                if (key == 302) {
                    scrollLeft = true;
                    scrollTicks = 3;
                    aim(1);
                    return;
                }
                if (key == 303) {
                    scrollRight = true;
                    scrollTicks = 3;
                    aim(-1);
                    return;
                }
                // 299 and 300 fire, but only after the previous reload slide has finished and
                // while no hammer is sweeping.
                if ((key == 299 || key == 300) && !scrolling && !specialFlags[3]) {
                    bounceCount = 0;
                    // Each shot counts toward the mode 1 gauge; update lowers the board once
                    // gaugeValue reaches gaugeMax.
                    gaugeValue++;
                    shotState = 1;
                    wobbleThreshold = 1;
                    // Clears the marks so the flood that follows this shot starts empty.
                    for (int row = 11; row >= 0; row--) {
                        System.arraycopy(blankRow, 0, marks[row], 0, 10);
                    }
                    // The queued ball flies, the preview moves into the launcher, and a new
                    // preview is rolled.
                    activeBall = queuedBall;
                    queuedBall = previewBall;
                    previewBall = randomColor();
                    // The new queued ball starts one cell lower and update slides it up.
                    scrollOffset = (short) cellSize;
                    scrolling = true;
                    prevPosY = ballPosY;
                    prevPosX = ballPosX;
                }
            }
            return;
        }
        // On the overflow and time-lost panels, 304 and 299 retry the level with one fewer
        // attempt, and 305 opens the pause menu.
        if (key != 304 && key != 299) {
            if (key == 305) {
                openPauseMenu();
            }
            return;
        }
        movesLeft--;
        if (movesLeft < 0) {
            movesLeft = 0;
        }
        resetLevel(false);
    }

    /**
     * Turns the launcher by 2 degrees per step and rebuilds everything derived from the angle: the
     * velocity, the bounce points of a simulated shot, and the dot positions. It does nothing
     * while a shot is flying. aim(0) only recomputes, and it is called after anything that moves
     * the board or the launcher.
     */
    private static void aim(int step) {
        if (shotState != 0) {
            return;
        }
        int delta = step * 2;
        int speed = shotSpeed * 100;
        aimAngle += delta;
        // The angle is kept between 10 and 170 degrees, where 90 points straight up.
        if (aimAngle >= 170) {
            aimAngle = 170;
        } else if (aimAngle <= 10) {
            aimAngle = 10;
        }
        // Angles past 90 are folded into the table range and their x speed is negated afterwards,
        // so 120 degrees uses sin 60 with a leftward x.
        int angle = aimAngle <= 90 ? aimAngle : 180 - aimAngle;
        int sin = sinTable[angle];
        int cos = sinTable[90 - angle];
        // speed * sin / 10000 gives about shotSpeed pixels per tick in fixed point. For shotSpeed
        // 15 at 60 degrees, vy = -(1500 * 86602 / 10000) = -12990 and vx = 1500 * 49999 / 10000 =
        // 7499, which is about 12.7 and 7.3 pixels per tick.
        int vy = (int) -(speed * sin / 10000L);
        int vx = (int) (speed * cos / 10000L);
        if (aimAngle > 90) {
            vx = -vx;
        }
        velX = vx;
        velY = vy;
        // computeAimEnd adds one entry per wall bounce, and the end point is appended after them.
        bounceCount = 0;
        computeAimEnd();
        bounceX[bounceCount] = (short) (aimEndX >> 10);
        bounceY[bounceCount] = (short) (aimEndY >> 10);
        bounceCount++;
        trailCount = 0;
        int x = ballPosX + (cellSize >> 1 << 10);
        int y = ballPosY + (cellSize >> 1 << 10);
        // Dots are 5 pixels apart along the aim: 5120 is 5 in fixed point. At 60 degrees each dot
        // moves 2559 in x and 4434 in y.
        int dotStepX = 5120 * cos / 100000;
        boolean positive = true;
        if (aimAngle > 90) {
            dotStepX = -dotStepX;
            positive = false;
        }
        int dotStepY = 5120 * sin / 100000;
        int dotHeight = gameSprites.height(1, 0);
        // Walks each leg from its start point up to its bounce point, laying dots until y reaches
        // the bounce height plus one dot height. Each following leg then starts from the bounce
        // point with the x direction mirrored.
        for (int segment = 0; segment < bounceCount; segment++) {
            int limit = (bounceY[segment] << 10) + dotHeight;
            while (y > limit) {
                trailPoints[trailCount++] = x;
                // the sign of the stored y tells on which leg of the bounce the dot lies
                trailPoints[trailCount++] = positive ? y : -y;
                x += dotStepX;
                y -= dotStepY;
            }
            dotStepX = -dotStepX;
            positive = !positive;
            x = bounceX[segment] << 10;
            y = bounceY[segment] << 10;
        }
        // computeAimEnd has just set aimDotCount to 0, so the launcher centre is stored as the
        // last point here.
        if (aimDotCount == 0) {
            trailPoints[trailCount++] = ballPosX + (cellSize >> 1 << 10);
            trailPoints[trailCount++] = ballPosY + (cellSize >> 1 << 10);
        }
        aimDotCount = (short) (trailCount >> 1);
        for (int dot = 0; dot < aimDotCount; dot++) {
            aimDotX[dot] = trailPoints[dot * 2] >> 10;
            int rawY = trailPoints[dot * 2 + 1];
            // The sign is kept apart from the shift, so a negative y converts to the same pixel
            // value as its positive.
            aimDotY[dot] = rawY > 0 ? rawY >> 10 : -(-rawY >> 10);
        }
    }

    /**
     * Dry-runs the shot: stepBall runs with liveShot false until the ball would stop, which
     * records the bounce points without changing the board. The end is the ball centre at that
     * moment. Position and velocity are restored afterwards, but prevPosX and prevPosY are left at
     * the launcher, which a following live shot also starts from.
     */
    private static void computeAimEnd() {
        int savedX = ballPosX;
        int savedY = ballPosY;
        int savedVelX = velX;
        int savedVelY = velY;
        prevPosY = ballPosY;
        prevPosX = ballPosX;
        liveShot = false;
        flightSteps = 0;
        boolean stopped = false;
        aimDotCount = 0;
        while (!stopped) {
            stopped = stepBall();
        }
        liveShot = true;
        aimEndX = ballPosX + (cellSize >> 1 << 10);
        aimEndY = ballPosY + (cellSize >> 1 << 10);
        ballPosX = savedX;
        ballPosY = savedY;
        velX = savedVelX;
        velY = savedVelY;
    }

    /**
     * Releasing any key stops held turning. With a panel open, its screen is also reset.
     */
    public static void keyReleased(int key) {
        scrollLeft = false;
        scrollRight = false;
        if (menuShown) {
            activeScreen.reset();
        }
    }

    /**
     * Moves the ball one tick and returns true only in a dry run, when it has come to rest. In a
     * live shot it handles wall bounces, contact with a cell, or reaching the board top, then puts
     * the launcher back and re-aims. Wall bounces are recorded in bounceX and bounceY in both
     * kinds of run.
     */
    private static boolean stepBall() {
        topFallingBall = -1;
        lastVelX = velX;
        ballPosX += velX;
        ballPosY += velY;
        flightSteps++;
        // 17408 is x 17 in fixed point: the ball is held at the left wall's inner edge and its x
        // speed is reversed.
        if (ballPosX <= 17408) {
            ballPosX = 17408;
            velX = -velX;
            lastVelX = velX;
            bounceX[bounceCount] = (short) (17 + (cellSize >> 1));
            bounceY[bounceCount] = (short) ((ballPosY >> 10) + (cellSize >> 1));
            bounceCount++;
        } else if (ballPosX >> 10 >= 128 - cellSize - 17) {
            ballPosX = 111 - cellSize << 10;
            velX = -velX;
            lastVelX = velX;
            bounceX[bounceCount] = (short) (128 - (cellSize >> 1) - 17);
            bounceY[bounceCount] = (short) ((ballPosY >> 10) + (cellSize >> 1));
            bounceCount++;
        }
        // A live contact has already stored the ball through checkCollision and placeBall; a dry
        // run only keeps the end x.
        if (sweepCollision()) {
            if (!liveShot) {
                previewEndX = ballPosX;
                return true;
            }
            if (!resolveMatch()) {
                // A stored ball that did not match and reaches groundY with its bottom edge ends
                // the attempt.
                if (landingY >= groundY) {
                    loseLife(false);
                    return true;
                }
                // A type 16 ball is not stored, so it starts no wobble.
                if (activeBall != 16) {
                    wobbling = true;
                    wobbleStep = 0;
                    wobbleDir = true;
                    wobbleMod = 2;
                    // The mask signs flip during a wobble. Any mask not starting at -4 is negated
                    // once more, so every wobble starts from the same pattern.
                    if (wobbleMask[0][0] != -4) {
                        for (int r = 0; r < wobbleMask.length; r++) {
                            for (int c = 0; c < wobbleMask[r].length; c++) {
                                if (wobbleMask[r][c] != -1) {
                                    wobbleMask[r][c] = (byte) -wobbleMask[r][c];
                                }
                            }
                        }
                    }
                }
                wobbleThreshold = 1;
            } else {
                shotState = 0;
            }
            // The middle entry is the stored ball itself; it leans down and right after a leftward
            // shot and down and left after a rightward one.
            wobbleMask[wobbleMask[0].length / 2][wobbleMask.length / 2] = velX < 0 ? (byte) 4 : (byte) -2;
            wobbleDir = true;
            ballPosX = boardOriginX;
            ballPosY = boardOriginY;
            aim(0);
        } else if (ballPosY >> 10 <= boardY) {
            if (!liveShot) {
                previewEndX = ballPosX;
                return true;
            }
            shotState = 0;
            placeBall(targetRow, targetCol, (byte) 0);
            // A ball that reaches the top without matching wobbles only when it has an occupied
            // neighbour in row 0 or row 1.
            if (!resolveMatch() && hasNeighbour(targetCol)) {
                if (activeBall != 16) {
                    wobbling = true;
                    wobbleStep = 0;
                    wobbleDir = true;
                    wobbleMod = 2;
                    if (wobbleMask[0][0] != -4) {
                        for (int r = 0; r < wobbleMask.length; r++) {
                            for (int c = 0; c < wobbleMask[r].length; c++) {
                                if (wobbleMask[r][c] != -1) {
                                    wobbleMask[r][c] = (byte) -wobbleMask[r][c];
                                }
                            }
                        }
                    }
                }
                wobbleThreshold = 1;
            } else {
                shotState = 0;
            }
            ballPosX = boardOriginX;
            ballPosY = boardOriginY;
            aim(0);
        }
        return false;
    }

    /**
     * Ends the current attempt. On the last attempt (movesLeft 1) the game ends: levelScore is
     * added to score and the high-score prompt or the game-over panel is shown. Otherwise the
     * time-lost or overflow panel offers a retry, and the retry key takes one attempt away. With
     * three attempts, the third loss ends the game.
     */
    private static void loseLife(boolean timeUp) {
        if (movesLeft == 1) {
            passedRound = true;
            score += levelScore;
            summaryPanel = false;
            newRank = highScoreRank(gameMode - 1, score);
            if (newRank != -1) {
                highScoreEntry = true;
            } else {
                gameOverPanel = true;
            }
            prepareDialog();
            return;
        }
        if (timeUp) {
            timeLost = true;
        } else {
            overflowLost = true;
        }
        prepareDialog();
    }

    /**
     * Tests the left and right cells in row 0 and the two cells below in row 1; empty cells and
     * placeholders do not count.
     */
    private static boolean hasNeighbour(int col) {
        if (col < board[0].length - 1 && board[0][col + 1] != 0 && board[0][col + 1] != -50
                || col > 0 && board[0][col - 1] != 0 && board[0][col - 1] != -50
                || board[1][col] != 0 && board[1][col] != -50
                || col < board[1].length - 1 && board[1][col + 1] != 0 && board[1][col + 1] != -50) {
            return true;
        }
        return false;
    }

    /**
     * Advances one game tick. While a panel is open only the level intro, the dialog timer, the
     * panel icon and the panel's screen run. Otherwise, in order: popup and blink timers, the mode
     * 2 clock, the reload slide, board shifting, floating texts, the hammer and bombs, the top-row
     * scan, the flying shot, falling balls with the level end checks, row drops, held turning, and
     * the wobble. Several steps return early after opening a panel, which skips the rest of the
     * tick.
     */
    public static void update() {
        if (paused) {
            return;
        }
        if (menuShown) {
            if (levelIntro) {
                int step;
                // The intro runs one step per tick for (128 - 2 * boardTop) / 10 ticks, which is
                // 10 for boardTop 14. In mode 3 this is multiplied by the number of levels that
                // the score has moved ahead of level.
                int limit = step = (128 - boardTop * 2) / 10;
                if (gameMode == 3) {
                    limit *= (byte) (score / 50) - level;
                }
                levelIntroTick++;
                if (levelIntroTick >= limit && level < 9 || level >= 9 && step * level + boardTop - 1 + levelIntroTick > 128) {
                    levelIntro = false;
                }
            }
            if (dialogTicks < 100) {
                dialogTicks++;
            }
            // The post-increment makes the panel icon advance one frame every 7 ticks.
            if (panelTick++ >= 6) {
                panelFrame = gameSprites.nextFrame(15, panelFrame, 0);
                panelTick = 0;
            }
            if (activeScreen != null) {
                activeScreen.tick();
            }
            return;
        }
        if (bonusFlash) {
            if (popupOffset < 30) {
                // popupFrame is reset to 0 every time, so the popup rises one pixel per tick until
                // its offset reaches 30.
                if (popupFrame++ >= 0) {
                    popupFrame = 0;
                    popupOffset++;
                }
            } else {
                bonusFlash = false;
            }
        }
        // blinkPhase runs 0, 2, 4, 6 and back; paintHud moves the launcher arrows by it.
        if (blinkUp) {
            blinkPhase += 2;
            if (blinkPhase >= 6) {
                blinkUp = false;
            }
        } else {
            blinkPhase -= 2;
            if (blinkPhase <= 0) {
                blinkUp = true;
            }
        }
        // The big bonus text stays for 9 ticks after showBonusText resets bonusTick.
        if (bonusShowing && bonusTick++ > 7) {
            bonusShowing = false;
            dropBonusText = 0;
            matchBonusText = 0;
        }
        if (gameMode == 2) {
            short limit;
            if (level < timeLimits.length) {
                limit = timeLimits[level];
            } else {
                limit = timeLimits[timeLimits.length - 2];
            }
            // timeElapsed counts every tick that is not paused and has no panel open. Passing the
            // level limit costs an attempt.
            if (timeElapsed++ >= limit) {
                loseLife(true);
            }
        }
        // The queued ball slides up 3 pixels per tick; when the slide ends, the preview starts its
        // own drop of one cell.
        if (scrolling) {
            scrollOffset -= 3;
            if (scrollOffset <= 0) {
                scrolling = false;
                settling = true;
                settleOffset = (short) cellSize;
            }
        }
        if (settling) {
            settleOffset -= 3;
            if (settleOffset <= 0) {
                settleOffset = 0;
            }
        }
        // Shifting moves the board 2 pixels per tick, and 1 for an odd last pixel. With cellSize
        // 10, a shiftAmount of 10 lowers the board over 5 ticks.
        if (rowShifting) {
            if (shiftAmount > 0) {
                if (shiftAmount > 1) {
                    boardY += 2;
                    shiftAmount = (byte) (shiftAmount - 2);
                } else {
                    boardY++;
                    shiftAmount = (byte) (shiftAmount - 1);
                }
                // While lowering, every occupied row's bottom edge is tested against groundY,
                // starting at the bottom; the first one that reaches it costs an attempt.
                for (int row = board.length - 1; row >= 0; row--) {
                    boolean empty = true;
                    int col = 0;
                    while (col < board[row].length) {
                        if (board[row][col] != 0 && board[row][col] != -50) {
                            empty = false;
                        }
                        if (empty) {
                            col++;
                            continue;
                        }
                        if (boardY + (row + 1) * (cellSize + 0) >= groundY) {
                            loseLife(false);
                            return;
                        }
                        break;
                    }
                }
                aim(0);
            } else if (shiftAmount < 0) {
                // Raising stops at boardTop even with shiftAmount still negative, and shiftAmount
                // is then left where it is.
                if (boardY > boardTop) {
                    if (boardY > boardTop + 1) {
                        boardY -= 2;
                        shiftAmount = (byte) (shiftAmount + 2);
                    } else {
                        boardY--;
                        shiftAmount = (byte) (shiftAmount + 1);
                    }
                    aim(0);
                }
            } else {
                rowShifting = false;
            }
        }
        blinkTick++;
        if (blinkTick > 7) {
            blinkTick = 0;
        }
        int expired = 0;
        // Removes expired texts by moving the later ones down a slot. The n-- revisits the slot
        // that just received the next text, so that text still ages this tick.
        for (int n = 0; n < textCount - expired; n++) {
            textAge[n]++;
            if (textAge[n] > 40) {
                for (int m = n; m < textCount - expired - 1; m++) {
                    textAge[m] = textAge[m + 1];
                    textValue[m] = textValue[m + 1];
                    textX[m] = textX[m + 1];
                    textY[m] = textY[m + 1];
                }
                expired++;
                n--;
            }
        }
        textCount -= expired;
        if (specialActive) {
            if (specialFlags[3]) {
                // The hammer stops once it is fully past the left edge. specialActive then stays
                // on only if another special flag is still set.
                if (hammerX <= -ballSprites.width(16, 0)) {
                    wobbleThreshold = 1;
                    specialActive = false;
                    specialFlags[3] = false;
                    hammerX = 128;
                    for (int n = 0; n < specialFlags.length; n++) {
                        if (specialFlags[n]) {
                            specialActive = true;
                        }
                    }
                    return;
                }
                int col;
                // Turns the hammer's x into a column of hammerRow. x positions left of the board
                // give a negative column and skip removal.
                if ((col = (hammerX - boardLeft - rowParity(hammerRow) * (cellSize / 2)) / (cellSize + 0)) >= 0
                        && col < board[0].length && board[hammerRow][col] != 0 && board[hammerRow][col] != -50) {
                    // The struck cell is popped live, so a special it hits fires. The marks are
                    // then cleared, and the non-live removeLoose call drops anything it leaves
                    // unattached without firing the specials that fall.
                    removeCell(hammerRow, col, true, false);
                    board[hammerRow][col] = 0;
                    markCount = 0;
                    for (int row = 11; row >= 0; row--) {
                        System.arraycopy(blankRow, 0, marks[row], 0, 10);
                    }
                    removeLoose(false);
                    if (ballCount > 0) {
                        fallingActive = true;
                        showBonusText();
                    }
                }
                hammerX -= hammerSpeed;
                hammerFrame++;
                if (hammerFrame > ballSprites.frames[16].length - 1) {
                    hammerFrame = 0;
                }
            }
            // Bomb frames advance every 2 ticks. A bomb whose animation has reached its last frame
            // clears its own cell and its six neighbours, scoring one point per cleared neighbour.
            if (specialFlags[4] && ++specialTick >= 2) {
                specialTick = 0;
                int done = 0;
                for (int n = 0; n < specialCount - done; n++) {
                    if (specialFrames[n] >= ballSprites.frames[17].length - 1) {
                        specialActive = false;
                        // The bomb flag goes off only when the last listed bomb finishes.
                        if (specialCount - done == 1) {
                            specialFlags[4] = false;
                        }
                        for (int k = 0; k < specialFlags.length; k++) {
                            if (specialFlags[k]) {
                                specialActive = true;
                            }
                        }
                        int row = specialRows[n];
                        int col = specialCols[n];
                        board[row][col] = 0;
                        if (col < board[0].length - 1 && board[row][col + 1] != 0) {
                            addPoint(row, col + 1);
                            board[row][col + 1] = 0;
                        }
                        if (col > 0 && board[row][col - 1] != 0) {
                            addPoint(row, col - 1);
                            board[row][col - 1] = 0;
                        }
                        if (row > 0 && board[row - 1][col] != 0) {
                            addPoint(row - 1, col);
                            board[row - 1][col] = 0;
                        }
                        if (row < board.length - 1 && board[row + 1][col] != 0) {
                            addPoint(row + 1, col);
                            board[row + 1][col] = 0;
                        }
                        // Diagonal neighbours are at col + 1 on parity 0 rows and col - 1 on
                        // shifted rows, matching the half-cell offset that draw uses.
                        if (rowParity(row) == 0) {
                            if (col < board[0].length - 1) {
                                if (row > 0 && board[row - 1][col + 1] != 0) {
                                    addPoint(row - 1, col + 1);
                                    board[row - 1][col + 1] = 0;
                                }
                                if (row < board.length - 1 && board[row + 1][col + 1] != 0) {
                                    addPoint(row + 1, col + 1);
                                    board[row + 1][col + 1] = 0;
                                }
                            }
                        } else if (col > 0) {
                            if (row > 0 && board[row - 1][col - 1] != 0) {
                                addPoint(row - 1, col - 1);
                                board[row - 1][col - 1] = 0;
                            }
                            if (row < board.length - 1 && board[row + 1][col - 1] != 0) {
                                addPoint(row + 1, col - 1);
                                board[row + 1][col - 1] = 0;
                            }
                        }
                        // Marks left by a shot that matched nothing would pop as a match.
                        for (int r = 11; r >= 0; r--) {
                            System.arraycopy(blankRow, 0, marks[r], 0, 10);
                        }
                        removeLoose(true);
                        if (ballCount > 0) {
                            fallingActive = true;
                            showBonusText();
                        }
                        // In mode 1 an emptied board clears the level at once when no ball is
                        // still falling; otherwise the falling-ball step below does it.
                        if (remainingBalls == 0 && gameMode == 1) {
                            landed = true;
                            if (ballCount <= 0) {
                                levelComplete = true;
                                score += levelScore;
                                prepareDialog();
                                if (level < 10) {
                                    levelIntro = true;
                                    levelIntroTick = 0;
                                }
                            }
                        }
                        // Removes the finished bomb by moving the rest down, and re-checks the
                        // same slot through n--.
                        for (int k = n; k < specialCount - done - 1; k++) {
                            specialCols[k] = specialCols[k + 1];
                            specialRows[k] = specialRows[k + 1];
                            specialFrames[k] = specialFrames[k + 1];
                        }
                        done++;
                        n--;
                        refreshQueuedColors();
                    } else {
                        specialFrames[n]++;
                    }
                }
                specialCount -= done;
            }
        }
        // Fills the top row from rowTemplate one column every 4 ticks, only where a cell is empty
        // or a placeholder, so 10 columns take 40 ticks. After the last column the board drops
        // whatever is no longer attached.
        if (scanTick++ >= 3 && scanColumn < board[0].length) {
            if (board[0][scanColumn] == 0 || board[0][scanColumn] == -50) {
                board[0][scanColumn] = rowTemplate[scanColumn];
            }
            if (scanColumn == board[0].length - 1) {
                for (int row = 0; row < 12; row++) {
                    for (int col = 0; col < 10; col++) {
                        marks[row][col] = 0;
                    }
                }
                removeLoose(true);
                if (ballCount > 0) {
                    fallingActive = true;
                    showBonusText();
                }
            }
            scanTick = 0;
            scanColumn++;
        }
        tickCounter++;
        // landed stops the drop timer once a level is won.
        if (!landed) {
            dropTimer++;
        }
        // animTick takes 0, 2 and 4, so both dot counters advance every 3 ticks and cycle 0 to 3,
        // staying two apart.
        animTick += 2;
        if (animTick >= 5) {
            animTick = 0;
            if (++animFrameA >= 4) {
                animFrameA = 0;
            }
            if (++animFrameB >= 4) {
                animFrameB = 0;
            }
        }
        // A long aim line lasts 166 ticks from the removeCell call that reset tickCounter.
        if (longAim && tickCounter > 166) {
            tickCounter = 0;
            longAim = false;
        }
        if (shotState == 1) {
            liveShot = true;
            stepBall();
        }
        // Falling balls move every other tick. Each gains cellSize / 2 pixels of downward speed
        // per move and is finished once it leaves the 128-pixel area. A pop entry is finished when
        // its animation ends.
        if (fallingActive && fallTick++ >= 1) {
            fallTick = 0;
            int finished = 0;
            for (int n = 0; n < ballCount; n++) {
                if (ballKind[n] != -100 && ballKind[n] != -110) {
                    ballX[n] += ballDx[n];
                    ballY[n] += ballDy[n];
                    ballDy[n] += cellSize / 2 << 10;
                }
                if (ballKind[n] != -110 && (ballKind[n] != -100 || ballFrame[n] < ballSprites.frames[18].length - 1)
                        && ballX[n] >= 0 && ballX[n] >> 10 <= 128 && ballY[n] >> 10 <= 128) {
                    ballFrame[n] = (byte) (ballFrame[n] + 1);
                } else {
                    finished++;
                    ballKind[n] = -110;
                }
            }
            // Level end checks wait until every falling and popping ball has finished and no
            // hammer is running, so scores from the drop are counted first.
            if (finished == ballCount && !specialFlags[3]) {
                refreshQueuedColors();
                fallingActive = false;
                ballCount = 0;
                aim(0);
                if (landed) {
                    levelComplete = true;
                    score += levelScore;
                    prepareDialog();
                    if (level < 10) {
                        levelIntro = true;
                        levelIntroTick = 0;
                    }
                }
                // Mode 2 clears the level when levelScore reaches the target. For example, level 0
                // needs 15.
                if (gameMode == 2) {
                    int target = level < scoreTargets.length ? (int) scoreTargets[level]
                            : scoreTargets[scoreTargets.length - 1] + (level - 10) * 10;
                    if (levelScore >= target) {
                        score += levelScore;
                        levelComplete = true;
                        prepareDialog();
                        if (level < 10) {
                            levelIntro = true;
                            levelIntroTick = 0;
                        }
                        return;
                    }
                } else if (gameMode == 3 && levelScore >= (level + 1) * 50) {
                    score = levelScore;
                    byte reached = (byte) (score / 50);
                    if (!stageCleared && reached >= 10) {
                        stageCleared = true;
                        unlockedLevels[setIndex] = true;
                        extraPanel = true;
                        if (level < 10) {
                            levelIntro = true;
                            levelIntroTick = 0;
                        }
                        prepareDialog();
                        GameCanvas.saveProgress();
                        return;
                    }
                    continuePanel = true;
                    menuShown = true;
                    activeScreen = GameCanvas.continueBox;
                    prepareDialog();
                    if (level < 10) {
                        levelIntro = true;
                        levelIntroTick = 0;
                    }
                    return;
                }
            }
        }
        // A row drop comes every dropInterval ticks in mode 3 and whenever the gauge is full in
        // mode 1, in both cases only while no shot is flying; mode 1 also waits for specials to
        // finish.
        if (dropTimer > dropInterval && gameMode == 3 && shotState == 0
                || gaugeValue >= gaugeMax && gameMode == 1 && shotState == 0 && !specialActive) {
            dropTimer = 0;
            gaugeValue = 0;
            int lowestRow = 0;
            // In mode 3 each row takes the one above it, so row 11's cells are lost. lowestRow is
            // found on the board after that copy.
            for (int row = board.length - 1; row > 0; row--) {
                for (int col = 0; col < board[0].length; col++) {
                    if (gameMode == 3) {
                        board[row][col] = board[row - 1][col];
                    }
                    if (row > lowestRow && board[row][col] != 0 && board[row][col] != -50) {
                        lowestRow = row;
                    }
                }
            }
            // The new top row is all placeholders, with random cells waiting in rowTemplate for
            // the scan to reveal. The parity flips because every old row moved down by one.
            if (gameMode == 3) {
                if (specialActive && specialFlags[3] && !hammerRowShifted) {
                    hammerRow++;
                    hammerRowShifted = true;
                }
                scanColumn = 0;
                rowParityFlip = !rowParityFlip;
                scanTick = 0;
                for (int col = 0; col < board[0].length; col++) {
                    rowTemplate[col] = randomCell();
                    board[0][col] = -50;
                    hammerRowShifted = false;
                }
                aim(0);
                // If the lowest occupied row now reaches groundY, the attempt ends; scanColumn 1
                // keeps the scan from starting over.
                if (lowestRow * (cellSize + 0) + cellSize + boardY >= groundY) {
                    scanColumn = 1;
                    loseLife(false);
                }
            } else if (gameMode == 1) {
                // In mode 1 the board is lowered by adding one cell to shiftAmount. From 0 that is
                // cellSize pixels, which the shifting step above carries out.
                shiftAmount = (byte) (shiftAmount < 0 && shiftAmount > cellSize + 0 ? -shiftAmount % (cellSize + 0)
                        : shiftAmount + (cellSize + 0));
                rowShifting = true;
            }
        }
        // Holding a turn key repeats after the 3-tick delay at 4 degrees per tick for three ticks,
        // then at 16 degrees per tick. scrollTicks keeps counting down below 0 to tell the two
        // rates apart.
        if (scrollLeft && --scrollTicks <= 0) {
            aim(scrollTicks > -3 ? 2 : 8);
        } else if (scrollRight && --scrollTicks <= 0) {
            aim(scrollTicks > -3 ? -2 : -8);
        }
        // A wobble advances every wobbleThreshold + 1 ticks. At each multiple of wobbleMod it
        // reverses, negates the mask, and slows down by one tick. After 4 steps it stops.
        if (wobbling && wobbleTick++ >= wobbleThreshold) {
            wobbleTick = 0;
            wobbleStep++;
            if (wobbleStep % wobbleMod == 0) {
                wobbleDir = !wobbleDir;
                if (wobbleDir && wobbleMod > 1) {
                    wobbleMod--;
                }
                wobbleThreshold++;
                for (int r = 0; r < wobbleMask.length; r++) {
                    for (int c = 0; c < wobbleMask[r].length; c++) {
                        if (wobbleMask[r][c] != -1) {
                            wobbleMask[r][c] = (byte) -wobbleMask[r][c];
                        }
                    }
                }
            }
            if (wobbleStep >= 4) {
                wobbling = false;
            }
        }
    }

    /**
     * In modes 1 and 2, once 12 or fewer attached balls remain, the preview and a plain queued
     * ball are swapped for a random colour still on the board whenever their colour is gone. A
     * special in the queue is kept.
     */
    private static void refreshQueuedColors() {
        if (gameMode != 3 && remainingBalls <= 12) {
            collectColors();
            if (availableCount > 0) {
                int n;
                for (n = 0; n < availableCount && availableColors[n] != previewBall; n++) {
                }
                if (n >= availableCount) {
                    previewBall = availableColors[Math.abs(rng.nextInt()) % availableCount];
                }
                int m = 0;
                if (queuedBall < 7) {
                    for (; m < availableCount && availableColors[m] != queuedBall; m++) {
                    }
                    if (m >= availableCount) {
                        queuedBall = availableColors[Math.abs(rng.nextInt()) % availableCount];
                    }
                }
            }
        }
    }

    /**
     * Scores one point and places a +1 text on the cell; the bomb code calls it for each neighbour
     * it clears.
     */
    private static void addPoint(int row, int col) {
        textValue[textCount] = 1;
        levelScore++;
        textAge[textCount] = 0;
        textX[textCount] = (short) (col * (cellSize + 0) + boardLeft - rowParity(row) * (cellSize / 2));
        textY[textCount] = (short) (boardY + row * cellSize + cellSize / 2);
        // With 14 texts showing, a new one goes to the last of the 15 slots and is not shown, so
        // no text is written past the arrays.
        textCount = (byte) Math.min(textCount + 1, 14);
    }

    /**
     * Only counts above 4 open the big bonus text. The counts come from the last removeLoose call.
     */
    private static void showBonusText() {
        if (matchedCount > 4) {
            matchBonusText = matchedCount;
            bonusShowing = true;
            bonusTick = 0;
        }
        if (droppedCount > 4) {
            dropBonusText = droppedCount;
            bonusShowing = true;
            bonusTick = 0;
        }
    }

    /**
     * Finds the match started by placeBall, which left the stored cell at mark 2 and markCount at
     * 1. The flood spreads through cells of the shot's colour. Adjacent special cells join the
     * match but do not spread it, and cells of other colours are set back to 0. The match pops
     * only when matchCount is at least 3 plus the specials, which means three cells of one colour.
     * For example, two neighbours of the same colour and one special give 4 against 4, so all four
     * pop.
     */
    private static boolean resolveMatch() {
        centerX = boardOriginX + (cellSize / 2 << 10);
        centerY = boardOriginY + (cellSize / 2 << 10);
        // A type 16 ball is not stored and never matches.
        if (activeBall == 16) {
            return false;
        }
        // A type 7 ball has already popped its colour inside placeBall, so no flood starts from
        // it.
        markCount = activeBall != 7 ? (short) 1 : (short) 0;
        matchCount = 0;
        int specials = 0;
        while (markCount != 0) {
            for (int row = 0; row < marks.length; row++) {
                for (int col = 0; col < marks[row].length; col++) {
                    if (marks[row][col] == 2) {
                        byte cell;
                        if ((cell = board[row][col]) == activeBall) {
                            marks[row][col] = 1;
                            matchCount++;
                            markNeighbours(row, col);
                        } else if (cell >= 7 && cell <= 17) {
                            marks[row][col] = 1;
                            matchCount++;
                            specials++;
                        } else {
                            marks[row][col] = 0;
                        }
                        markCount--;
                    }
                }
            }
        }
        if (matchCount >= 3 + specials) {
            removeLoose(true);
            fallingActive = true;
            showBonusText();
            return true;
        }
        return false;
    }

    /**
     * Splits the board into matched, attached and loose cells, and scores the result. Top-row
     * cells (placeholders included) seed a flood that marks everything still linked. Cells at mark
     * 1 then pop, unreached cells fall, and the rest are counted in remainingBalls. live decides
     * whether the removed specials fire. All marks end at 0.
     */
    private static void removeLoose(boolean live) {
        for (int col = 0; col < marks[0].length; col++) {
            if (board[0][col] != 0 && marks[0][col] != 1) {
                marks[0][col] = 2;
                markCount++;
            }
        }
        // flood from the top row; anything left unmarked is no longer attached
        while (markCount != 0) {
            for (int row = 0; row < marks.length; row++) {
                for (int col = 0; col < marks[row].length; col++) {
                    if (marks[row][col] == 2) {
                        marks[row][col] = 3;
                        markCount--;
                        markNeighbours(row, col);
                    }
                }
            }
        }
        // matchedCount and droppedCount keep this call's counts for showBonusText and the big
        // texts in draw.
        matchedCount = 0;
        droppedCount = 0;
        remainingBalls = 0;
        for (int row = 0; row < marks.length; row++) {
            for (int col = 0; col < marks[row].length; col++) {
                if (board[row][col] != 0 && board[row][col] != -50) {
                    if (marks[row][col] == 1) {
                        removeCell(row, col, live, false);
                        board[row][col] = 0;
                        matchedCount++;
                    } else if (marks[row][col] == 0) {
                        removeCell(row, col, live, true);
                        board[row][col] = 0;
                        droppedCount++;
                    } else {
                        remainingBalls++;
                    }
                }
                marks[row][col] = 0;
            }
        }
        int bonus = 0;
        // Match points: 3 cells score 1, 4 score 3, 5 score 6, and more score (n - 4) * 5, so 7
        // cells score 15. placeBall has already placed this text on the landing cell.
        if (matchedCount >= 3) {
            if (matchedCount == 3) {
                bonus = 1;
                levelScore++;
                textValue[textCount] = 1;
            } else if (matchedCount == 4) {
                bonus = 3;
                levelScore += 3;
                textValue[textCount] = 3;
            } else if (matchedCount == 5) {
                bonus = 6;
                levelScore += 6;
                textValue[textCount] = 6;
            } else if (matchedCount > 5) {
                bonus = (matchedCount - 4) * 5;
                levelScore += bonus;
                textValue[textCount] = (short) ((matchedCount - 4) * 5);
            }
            textAge[textCount] = 0;
            if (scoreDoubled) {
                textValue[textCount] *= 2;
            }
            textCount = (byte) Math.min(textCount + 1, 14);
        }
        // Drop points: 1 or 2 cells score 1 or 2, 3 score 4, 4 score 7, and more score (n - 4) *
        // 10, so 6 cells score 20.
        if (droppedCount >= 1) {
            if (droppedCount != 1 && droppedCount != 2) {
                if (droppedCount == 3) {
                    bonus += 4;
                    levelScore += 4;
                    textValue[textCount] = 4;
                } else if (droppedCount == 4) {
                    bonus += 7;
                    levelScore += 7;
                    textValue[textCount] = 7;
                } else if (droppedCount > 4) {
                    bonus += (droppedCount - 4) * 10;
                    levelScore += (droppedCount - 4) * 10;
                    textValue[textCount] = (short) ((droppedCount - 4) * 10);
                }
            } else {
                bonus += droppedCount;
                levelScore += droppedCount;
                textValue[textCount] = droppedCount;
            }
            // The drop text starts at age -7, so it appears a few ticks later at the highest
            // falling ball, when there is one.
            textAge[textCount] = -7;
            if (topFallingBall >= 0) {
                textX[textCount] = (short) (ballX[topFallingBall] >> 10);
                textY[textCount] = (short) (ballY[topFallingBall] >> 10);
            }
            if (scoreDoubled) {
                textValue[textCount] *= 2;
            }
            textCount = (byte) Math.min(textCount + 1, 14);
        }
        // The double-score bonus adds the points of this call again and is then used up.
        if (scoreDoubled) {
            levelScore += bonus;
            scoreDoubled = false;
        }
        // In mode 1, an empty board wins the level once the falling balls have finished.
        if (remainingBalls == 0 && gameMode == 1) {
            landed = true;
        }
    }

    /**
     * Marks the six neighbours of a cell on the offset grid: left and right, above and below, plus
     * one diagonal pair above and below. That pair is at col + 1 on parity 0 rows and col - 1 on
     * shifted rows. Left and right stay within columns 0 to 9. The diagonal on the left stays
     * inside the board, and so does the one on the right, but the cell below is called for
     * whatever the row.
     */
    private static void markNeighbours(int row, int col) {
        int parity = rowParityFlip ? 1 - (row & 1) : row & 1;
        if (col > 0) {
            markCell(col - 1, row);
        }
        if (col < 9) {
            markCell(col + 1, row);
        }
        if (row > 0) {
            markCell(col, row - 1);
            if (parity == 0) {
                if (col < 9) {
                    markCell(col + 1, row - 1);
                }
            } else if (col > 0) {
                markCell(col - 1, row - 1);
            }
        }
        markCell(col, row + 1);
        if (parity == 0) {
            if (col >= 9) {
                return;
            }
            markCell(col + 1, row + 1);
        } else {
            if (col <= 0) {
                return;
            }
            markCell(col - 1, row + 1);
        }
    }

    /**
     * Takes (col, row), in the opposite order to board and marks. Only unvisited occupied cells,
     * placeholders included, are queued, so no cell is counted twice.
     */
    private static void markCell(int col, int row) {
        if (marks[row][col] == 0 && board[row][col] != 0) {
            marks[row][col] = 2;
            markCount++;
        }
    }

    /**
     * Collects each plain colour present on the board once, in the order found scanning rows from
     * the top. There are at most six, which fits availableColors.
     */
    private static void collectColors() {
        availableCount = 0;
        for (int row = 0; row < 12; row++) {
            for (int col = 0; col < 10; col++) {
                if (board[row][col] != 0 && board[row][col] != -50 && board[row][col] < 7) {
                    int n = 0;
                    while (true) {
                        if (n >= availableCount) {
                            availableColors[availableCount++] = board[row][col];
                            break;
                        }
                        if (availableColors[n] == board[row][col]) {
                            break;
                        }
                        n++;
                    }
                }
            }
        }
    }

    /**
     * In modes 1 and 2 with 1 to 12 attached balls left, only colours still on the board are
     * offered. Otherwise any colour from 1 to colorCount is offered, for example 1 to 4 when
     * colorCount is 4.
     */
    private static byte randomColor() {
        if (gameMode != 3 && remainingBalls <= 12 && remainingBalls > 0) {
            collectColors();
            if (availableCount == 0) {
                return (byte) (Math.abs(rng.nextInt()) % colorCount + 1);
            }
            return availableColors[Math.abs(rng.nextInt()) % availableCount];
        }
        return (byte) (Math.abs(rng.nextInt()) % colorCount + 1);
    }

    /**
     * One roll in six leaves the cell empty. When specials are switched on (specialsItem index 0),
     * each spawnQueue entry in turn gets its spawnWeights chance, and the first that succeeds is
     * used. Types 12, 13 and 14 only appear in modes 1, 2 and 3 respectively; elsewhere they
     * become a plain colour. If no roll succeeds, the cell gets a plain colour from 1 to
     * colorCount.
     */
    private static byte randomCell() {
        if (Math.abs(rng.nextInt()) % 6 == 1) {
            return 0;
        }
        if (GameCanvas.specialsItem.index == 0) {
            for (int n = 0; n < spawnQueue.length; n++) {
                if (Math.abs(rng.nextInt()) % 100 < spawnWeights[spawnQueue[n] - 7]) {
                    byte type;
                    if ((type = spawnQueue[n]) == 12 && gameMode != 1 || type == 13 && gameMode != 2
                            || type == 14 && gameMode != 3) {
                        return (byte) (Math.abs(rng.nextInt() % colorCount) + 1);
                    }
                    return type;
                }
            }
        }
        return (byte) (Math.abs(rng.nextInt() % colorCount) + 1);
    }

    /**
     * Fills the starting rows from the level table with randomCell, then has removeLoose drop any
     * cell left hanging below an empty one. boardReady false makes those removals pop in place
     * instead of falling. The points they would score are discarded by restoring levelScore;
     * resetLevel then clears the texts and the pool.
     */
    private static void buildBoard() {
        byte[] rowTable;
        int index;
        if (gameMode == 2) {
            if (level < rowsA.length) {
                rowTable = rowsA;
                index = level;
            } else {
                rowTable = rowsA;
                index = rowsA.length - 1;
            }
        } else if (level < rowsC.length) {
            rowTable = rowsC;
            index = level;
        } else {
            rowTable = rowsC;
            index = rowsC.length - 1;
        }
        byte startRows = rowTable[index];
        board = new byte[12][10];
        for (int row = 11; row >= 0; row--) {
            System.arraycopy(blankRow, 0, marks[row], 0, 10);
        }
        remainingBalls = 0;
        for (int row = 0; row < startRows; row++) {
            for (int col = 0; col < 10; col++) {
                board[row][col] = randomCell();
                if (board[row][col] != 0 && board[row][col] != -50) {
                    remainingBalls++;
                }
            }
        }
        short savedScore = levelScore;
        boardReady = false;
        ballCount = 0;
        markCount = 0;
        removeLoose(false);
        boardReady = true;
        for (int n = 0; n < ballCount; n++) {
            board[ballDy[n]][ballDx[n]] = 0;
        }
        levelScore = savedScore;
    }

    /**
     * Stores the shot ball in the board and applies shot types that act on landing. 7 clears the
     * hit colour everywhere. 8 takes the hit colour. 16 queues a delayed clear (at most 3
     * pending) and is not stored.
     * 15 recolours its occupied neighbours. When the hit cell is empty, a placeholder or a
     * special, a random colour from 1..colorCount is used. In a dry run only the text position is
     * set.
     */
    private static void placeBall(int row, int col, byte hit) {
        // The text position is set even in a dry run; removeLoose later puts the match text here.
        textX[textCount] = (short) (col * (cellSize + 0) + boardLeft - rowParity(row) * (cellSize / 2));
        textY[textCount] = (short) (row * cellSize + boardY);
        if (liveShot) {
            if (activeBall == 7) {
                // Type 7 clears every cell of the hit colour plus its own cell as one match. With
                // no plain colour to take, it picks a random one.
                if (hit == 0 || hit == -50 || hit >= 7) {
                    hit = (byte) (Math.abs(rng.nextInt()) % colorCount + 1);
                }
                // Type 7 is never stored on the board; its landing cell is marked only so that
                // removeLoose pops whatever it holds.
                marks[row][col] = 1;
                for (int r = 0; r < board.length; r++) {
                    for (int c = 0; c < board[0].length; c++) {
                        if (board[r][c] == hit) {
                            marks[r][c] = 1;
                        }
                    }
                }
                removeLoose(true);
                if (ballCount > 0) {
                    fallingActive = true;
                    showBonusText();
                }
                return;
            }
            // Type 8 becomes the hit colour and is stored below like a plain ball.
            if (activeBall == 8) {
                activeBall = hit;
                if (hit == 0 || hit == -50 || hit >= 7) {
                    activeBall = (byte) (Math.abs(rng.nextInt()) % colorCount + 1);
                }
            } else {
                if (activeBall == 16) {
                    // With three bombs pending, a further type 16 has no effect.
                    if (specialCount >= 3) {
                        return;
                    }
                    specialActive = true;
                    specialFlags[4] = true;
                    specialFrames[specialCount] = 0;
                    specialCols[specialCount] = (short) col;
                    specialRows[specialCount] = (short) row;
                    specialCount++;
                    return;
                }
                if (activeBall == 15) {
                    // Type 15 takes the hit colour when it is plain, otherwise a random colour. It
                    // recolours each occupied neighbour and is stored in that colour, so
                    // resolveMatch floods from it.
                    byte color = hit != 0 && hit < 7 ? hit : (byte) (Math.abs(rng.nextInt()) % colorCount + 1);
                    if (col > 0 && board[row][col - 1] != 0 && board[row][col - 1] != -50) {
                        board[row][col - 1] = color;
                    }
                    if (col < board[0].length - 1 && board[row][col + 1] != 0 && board[row][col + 1] != -50) {
                        board[row][col + 1] = color;
                    }
                    if (rowParity(row) == 0) {
                        if (row > 0) {
                            if (board[row - 1][col] != 0 && board[row - 1][col] != -50) {
                                board[row - 1][col] = color;
                            }
                            if (col < board[0].length - 1 && board[row - 1][col + 1] != 0
                                    && board[row - 1][col + 1] != -50) {
                                board[row - 1][col + 1] = color;
                            }
                        }
                        if (board[row + 1][col] != 0 && board[row + 1][col] != -50) {
                            board[row + 1][col] = color;
                        }
                        if (col < board[0].length - 1 && board[row + 1][col + 1] != 0 && board[row + 1][col + 1] != -50) {
                            board[row + 1][col + 1] = color;
                        }
                    } else {
                        if (row > 0) {
                            if (board[row - 1][col] != 0 && board[row - 1][col] != -50) {
                                board[row - 1][col] = color;
                            }
                            if (col > 0 && board[row - 1][col - 1] != 0 && board[row - 1][col - 1] != -50) {
                                board[row - 1][col - 1] = color;
                            }
                        }
                        if (board[row + 1][col] != 0 && board[row + 1][col] != -50) {
                            board[row + 1][col] = color;
                        }
                        if (col > 0 && board[row + 1][col - 1] != 0 && board[row + 1][col - 1] != -50) {
                            board[row + 1][col - 1] = color;
                        }
                    }
                    board[row][col] = color;
                    marks[row][col] = 2;
                    // landingY is the stored cell's bottom edge, which stepBall compares with
                    // groundY.
                    landingY = boardY + row * (cellSize + 0) + cellSize;
                    lastCol = col;
                    lastRow = row;
                    refreshQueuedColors();
                    return;
                }
            }
            // Mark 2 and the markCount of 1 set in resolveMatch start the match flood at this
            // cell.
            board[row][col] = activeBall;
            marks[row][col] = 2;
            landingY = boardY + row * (cellSize + 0) + cellSize;
            lastCol = col;
            lastRow = row;
        }
    }

    /**
     * Replays this tick's move in four equal sub-steps from the previous position, testing for
     * contact after each one. In a live shot it also updates the target cell from the last free
     * position. If no contact is found, the ball returns to its full-step position and that
     * position becomes the start of the next sweep.
     */
    private static boolean sweepCollision() {
        int half = cellSize >> 1;
        int x = (ballPosX >> 10) + half;
        int y = (ballPosY >> 10) + half;
        int prevX = (prevPosX >> 10) + half;
        int prevY = (prevPosY >> 10) + half;
        int dx;
        int distX = ((dx = prevX - x) > 0 ? dx : -dx) << 10;
        int dy;
        int distY = ((dy = prevY - y) > 0 ? dy : -dy) << 10;
        int savedX = ballPosX;
        int savedY = ballPosY;
        int quarterX = distX >> 2;
        int quarterY = distY >> 2;
        for (int n = 0; n < 3; n++) {
            stepX[n] = quarterX;
            stepY[n] = quarterY;
        }
        // The last sub-step takes any rounding remainder, so the four steps add up to the full
        // distance.
        stepX[3] = distX - 3 * quarterX;
        stepY[3] = distY - 3 * quarterY;
        ballPosX = prevPosX;
        ballPosY = prevPosY;
        // test the move in four sub-steps so a fast ball cannot pass through a cell
        for (int n = 0; n < 4; n++) {
            // The x direction comes from lastVelX, which stepBall has already reversed on a wall
            // bounce. y always moves up by the sub-step, since every shot climbs.
            ballPosX = lastVelX > 0 ? ballPosX + stepX[n] : ballPosX - stepX[n];
            ballPosY -= stepY[n];
            if (checkCollision()) {
                return true;
            }
            prevPosY = ballPosY;
            prevPosX = ballPosX;
            // The target is the cell under the ball centre. With cellSize 10, boardLeft 16, boardY
            // 14 and the ball's top left at (40, 40), the row is (45 - 14) / 10 = 3. Row 3 is
            // shifted, so its left edge is 11, and the column is (45 - 11) / 10 = 3.
            if (liveShot && ballPosY >> 10 >= boardY) {
                targetRow = ((ballPosY >> 10) + half - boardY) / (cellSize + 0);
                targetCol = ((ballPosX >> 10) + half
                        - (boardLeft - (rowParityFlip ? 1 - (targetRow & 1) : targetRow & 1) * half)) / (cellSize + 0);
                if (targetCol > 9) {
                    targetCol = 9;
                }
            }
        }
        ballPosX = savedX;
        ballPosY = savedY;
        return false;
    }

    /**
     * Tests the cells around the ball centre for contact, bottom rows first. A cell counts when
     * the squared distance between the centres is at most (cellSize - 2) squared: 64 for cellSize
     * 10, so centres up to 8 pixels apart touch. Any non-zero cell, placeholders included, stops
     * the ball.
     */
    private static boolean checkCollision() {
        int half = cellSize >> 1;
        int top = ballPosY >> 10;
        int ballCenterX = (ballPosX >> 10) + half;
        int ballCenterY;
        int row = ((ballCenterY = top + half) - boardY - half) / (cellSize + 0);
        int col;
        int firstCol = (col = (ballCenterX - boardLeft + (rowParityFlip ? 1 - (row & 1) : row & 1) - half)
                / (cellSize + 0)) - 1 < 0 ? 0 : col - 0;
        int endCol = col + 1 > 9 ? 9 : col + 1;
        int firstRow = row - 1 < 0 ? 0 : row - 0;
        int endRow = row + 1 > 11 ? 11 : row + 1;
        int limit = (cellSize - 2) * (cellSize - 2);
        for (int r = endRow; r >= firstRow; r--) {
            int shift = (rowParityFlip ? 1 - (r & 1) : r & 1) * half;
            int cellCenterY = r * (cellSize + 0) + boardY + half;
            int distY = (cellCenterY - ballCenterY) * (cellCenterY - ballCenterY);
            for (int c = endCol; c >= firstCol; c--) {
                int cellCenterX;
                if (board[r][c] != 0 && ((cellCenterX = boardLeft + c * (cellSize + 0) - shift + half) - ballCenterX)
                        * (cellCenterX - ballCenterX) + distY <= limit) {
                    // In a live shot, contact stores the ball in the target cell from
                    // sweepCollision and passes along the hit cell's value, which types 7, 8 and
                    // 15 read.
                    if (liveShot) {
                        shotState = 0;
                        placeBall(targetRow, targetCol, board[r][c]);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Serialises the game state into one record, in an order that loadGame reads back field for
     * field. A new field must be added at the same position in both methods, or later fields load
     * wrong. Sections of variable length write their count first. spawnQueue and the sprite layers
     * are not stored.
     */
    public static void saveGame() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        RecordStore store = null;
        try {
            out.writeBoolean(hammerRowShifted);
            out.writeByte(bgTrack);
            out.writeByte(queuedBall);
            out.writeByte(textCount);
            for (int n = 0; n < textCount; n++) {
                out.writeShort(textValue[n]);
                out.writeShort(textX[n]);
                out.writeShort(textY[n]);
                out.writeByte(textAge[n]);
            }
            out.writeBoolean(finishedPanel);
            out.writeBoolean(rowShifting);
            out.writeByte(shiftAmount);
            out.writeBoolean(extraPanel);
            out.writeByte(panelFrame);
            out.writeBoolean(boardReady);
            out.writeBoolean(menuShown);
            out.writeShort(dialogX);
            out.writeShort(dialogY);
            out.writeShort(dialogWidth);
            out.writeShort(dialogHeight);
            out.writeByte(dialogScrollbar);
            out.writeBoolean(scoreDoubled);
            out.writeShort(colorCount);
            out.writeShort(thresholdA);
            out.writeShort(thresholdB);
            out.writeByte(newRank);
            out.writeByte(movesLeft);
            out.writeBoolean(specialPanel);
            out.writeShort(remainingBalls);
            out.writeShort(matchedCount);
            out.writeShort(droppedCount);
            out.writeShort(matchBonusText);
            out.writeShort(dropBonusText);
            out.writeShort(score);
            out.writeBoolean(levelComplete);
            out.writeBoolean(hintShown);
            out.writeBoolean(loadingScreen);
            out.writeBoolean(autoAdvance);
            out.writeBoolean(summaryPanel);
            out.writeBoolean(highScoreEntry);
            out.writeBoolean(gameOverPanel);
            out.writeBoolean(infoPanelA);
            out.writeBoolean(infoPanelC);
            out.writeBoolean(continuePanel);
            out.writeBoolean(overflowLost);
            out.writeBoolean(timeLost);
            out.writeByte(loadPhase);
            out.writeByte(loadPhaseCount);
            out.writeByte(gameMode);
            out.writeShort(timeElapsed);
            out.writeBoolean(passedRound);
            out.writeBoolean(rowParityFlip);
            out.writeInt(imageLoading);
            out.writeInt(frameCounter);
            out.writeShort(pendingScore);
            out.writeByte(gaugeValue);
            out.writeByte(gaugeMax);
            out.writeShort(dropTimer);
            out.writeShort(scanColumn);
            out.writeShort(scanTick);
            out.writeBoolean(liveShot);
            out.writeInt(flightSteps);
            out.writeInt(previewEndX);
            out.writeInt(matchCount);
            out.writeShort(levelScore);
            out.writeBoolean(speedUp);
            out.writeByte(shotState);
            out.writeBoolean(specialActive);
            out.writeByte(specialCount);
            for (int n = 0; n < specialCount; n++) {
                out.writeByte(specialFrames[n]);
                out.writeShort(specialCols[n]);
                out.writeShort(specialRows[n]);
            }
            out.writeBoolean(fallingActive);
            out.writeByte(fallTick);
            out.writeByte(wobbleStep);
            out.writeByte(wobbleMod);
            out.writeBoolean(wobbleDir);
            out.writeByte(wobbleTick);
            out.writeByte(wobbleThreshold);
            for (int r = 0; r < wobbleMask.length; r++) {
                for (int c = 0; c < wobbleMask[r].length; c++) {
                    out.writeByte(wobbleMask[r][c]);
                }
            }
            for (int n = 0; n < specialFlags.length; n++) {
                out.writeBoolean(specialFlags[n]);
            }
            out.writeShort(ballCount);
            // Frames of the pool are written here and positions further down, both for ballCount
            // entries, matching loadGame.
            for (int n = 0; n < ballCount; n++) {
                out.writeByte(ballFrame[n]);
            }
            out.writeByte(hammerFrame);
            out.writeInt(tickCounter);
            out.writeByte(bounceCount);
            for (int n = 0; n < bounceCount; n++) {
                out.writeShort(bounceX[n]);
                out.writeShort(bounceY[n]);
            }
            out.writeShort(hammerX);
            out.writeShort(hammerRow);
            out.writeInt(boardTop);
            out.writeInt(centerX);
            out.writeInt(centerY);
            out.writeBoolean(longAim);
            for (int n = 0; n < rowTemplate.length; n++) {
                out.writeByte(rowTemplate[n]);
            }
            for (int r = 0; r < board.length; r++) {
                for (int c = 0; c < board[r].length; c++) {
                    out.writeByte(board[r][c]);
                }
            }
            out.writeBoolean(landed);
            out.writeByte(level);
            out.writeInt(landingY);
            out.writeShort(markCount);
            out.writeByte(activeBall);
            out.writeByte(previewBall);
            out.writeInt(boardOriginX);
            out.writeInt(boardOriginY);
            out.writeInt(ballPosX);
            out.writeInt(ballPosY);
            out.writeInt(prevPosX);
            out.writeInt(prevPosY);
            out.writeInt(lastCol);
            out.writeInt(lastRow);
            out.writeInt(aimEndX);
            out.writeInt(aimEndY);
            out.writeInt(velY);
            out.writeInt(velX);
            out.writeInt(lastVelX);
            out.writeInt(aimAngle);
            out.writeByte(setIndex);
            out.writeInt(boardY);
            for (int n = 0; n < ballCount; n++) {
                out.writeInt(ballX[n]);
                out.writeInt(ballY[n]);
                out.writeInt(ballDx[n]);
                out.writeInt(ballDy[n]);
                out.writeByte(ballKind[n]);
            }
            out.writeBoolean(wobbling);
            out.writeInt(dropInterval);
            // The store is created if missing and emptied before the new record is added, so it
            // holds one record.
            store = RecordStore.openRecordStore(saveStoreName, true);
            while (store.getNumRecords() != 0) {
                store.deleteRecord(store.getNextRecordID() - 1);
            }
            byte[] data = stream.toByteArray();
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            out.close();
            stream.close();
        } catch (Exception ex) {
            try {
                store.closeRecordStore();
            } catch (Exception ex2) {
            }
            try {
                // Any failure drops the whole store, so loadGame then finds no record at all
                // rather than the previous one. An open store could not be deleted.
                RecordStore.deleteRecordStore(saveStoreName);
            } catch (Exception ex2) {
            }
        }
    }

    /**
     * Deletes the save on a new thread, so the caller does not wait for it. Any failure, such as a
     * missing store, is ignored.
     */
    private static void deleteSave() {
        new Thread() {
            public final void run() {
                try {
                    RecordStore.deleteRecordStore(GameScreen.saveStoreName);
                } catch (Exception ex) {
                }
            }
        }.start();
    }

    /**
     * Restores the state that saveGame wrote, in the same order, and returns false when there is
     * no record or a read fails. On a failed read, fields loaded before the failure keep their new
     * values. The finally block closes the store on every path, including the early return.
     */
    public static boolean loadGame() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(saveStoreName, true);
            if (store.getNumRecords() == 0) {
                return false;
            }
            // Reads the record whose id is one below the next free id, the one that saveGame's
            // single addRecord created.
            byte[] record = store.getRecord(store.getNextRecordID() - 1);
            ByteArrayInputStream stream = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(stream);
            hammerRowShifted = in.readBoolean();
            bgTrack = in.readByte();
            queuedBall = in.readByte();
            textCount = in.readByte();
            for (int n = 0; n < textCount; n++) {
                textValue[n] = in.readShort();
                textX[n] = in.readShort();
                textY[n] = in.readShort();
                textAge[n] = in.readByte();
            }
            finishedPanel = in.readBoolean();
            rowShifting = in.readBoolean();
            shiftAmount = in.readByte();
            extraPanel = in.readBoolean();
            panelFrame = in.readByte();
            boardReady = in.readBoolean();
            menuShown = in.readBoolean();
            dialogX = in.readShort();
            dialogY = in.readShort();
            dialogWidth = in.readShort();
            dialogHeight = in.readShort();
            dialogScrollbar = in.readByte();
            scoreDoubled = in.readBoolean();
            colorCount = in.readShort();
            thresholdA = in.readShort();
            thresholdB = in.readShort();
            newRank = in.readByte();
            movesLeft = in.readByte();
            specialPanel = in.readBoolean();
            remainingBalls = in.readShort();
            matchedCount = in.readShort();
            droppedCount = in.readShort();
            matchBonusText = in.readShort();
            dropBonusText = in.readShort();
            score = in.readShort();
            levelComplete = in.readBoolean();
            hintShown = in.readBoolean();
            loadingScreen = in.readBoolean();
            autoAdvance = in.readBoolean();
            summaryPanel = in.readBoolean();
            highScoreEntry = in.readBoolean();
            gameOverPanel = in.readBoolean();
            infoPanelA = in.readBoolean();
            infoPanelC = in.readBoolean();
            continuePanel = in.readBoolean();
            overflowLost = in.readBoolean();
            timeLost = in.readBoolean();
            loadPhase = in.readByte();
            loadPhaseCount = in.readByte();
            gameMode = in.readByte();
            timeElapsed = in.readShort();
            passedRound = in.readBoolean();
            rowParityFlip = in.readBoolean();
            imageLoading = in.readInt();
            frameCounter = in.readInt();
            pendingScore = in.readShort();
            gaugeValue = in.readByte();
            gaugeMax = in.readByte();
            dropTimer = in.readShort();
            scanColumn = in.readShort();
            scanTick = in.readShort();
            liveShot = in.readBoolean();
            flightSteps = in.readInt();
            previewEndX = in.readInt();
            matchCount = in.readInt();
            levelScore = in.readShort();
            speedUp = in.readBoolean();
            shotState = in.readByte();
            specialActive = in.readBoolean();
            specialCount = in.readByte();
            for (int n = 0; n < specialCount; n++) {
                specialFrames[n] = in.readByte();
                specialCols[n] = in.readShort();
                specialRows[n] = in.readShort();
            }
            fallingActive = in.readBoolean();
            fallTick = in.readByte();
            wobbleStep = in.readByte();
            wobbleMod = in.readByte();
            wobbleDir = in.readBoolean();
            wobbleTick = in.readByte();
            wobbleThreshold = in.readByte();
            for (int r = 0; r < wobbleMask.length; r++) {
                for (int c = 0; c < wobbleMask[r].length; c++) {
                    wobbleMask[r][c] = in.readByte();
                }
            }
            for (int n = 0; n < specialFlags.length; n++) {
                specialFlags[n] = in.readBoolean();
            }
            ballCount = in.readShort();
            for (int n = 0; n < ballCount; n++) {
                ballFrame[n] = in.readByte();
            }
            hammerFrame = in.readByte();
            tickCounter = in.readInt();
            bounceCount = in.readByte();
            for (int n = 0; n < bounceCount; n++) {
                bounceX[n] = in.readShort();
                bounceY[n] = in.readShort();
            }
            hammerX = in.readShort();
            hammerRow = in.readShort();
            boardTop = in.readInt();
            centerX = in.readInt();
            centerY = in.readInt();
            longAim = in.readBoolean();
            for (int n = 0; n < rowTemplate.length; n++) {
                rowTemplate[n] = in.readByte();
            }
            // The board is created here when no level was built in this run.
            if (board == null) {
                board = new byte[12][10];
            }
            for (int r = 0; r < board.length; r++) {
                for (int c = 0; c < board[r].length; c++) {
                    board[r][c] = in.readByte();
                }
            }
            landed = in.readBoolean();
            level = in.readByte();
            landingY = in.readInt();
            markCount = in.readShort();
            activeBall = in.readByte();
            previewBall = in.readByte();
            boardOriginX = in.readInt();
            boardOriginY = in.readInt();
            ballPosX = in.readInt();
            ballPosY = in.readInt();
            prevPosX = in.readInt();
            prevPosY = in.readInt();
            lastCol = in.readInt();
            lastRow = in.readInt();
            aimEndX = in.readInt();
            aimEndY = in.readInt();
            velY = in.readInt();
            velX = in.readInt();
            lastVelX = in.readInt();
            aimAngle = in.readInt();
            setIndex = in.readByte();
            boardY = in.readInt();
            for (int n = 0; n < ballCount; n++) {
                ballX[n] = in.readInt();
                ballY[n] = in.readInt();
                ballDx[n] = in.readInt();
                ballDy[n] = in.readInt();
                ballKind[n] = in.readByte();
            }
            wobbling = in.readBoolean();
            dropInterval = in.readInt();
            in.close();
            stream.close();
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Inserts the entry after every score that is equal or higher, moving the rest down by one and
     * dropping the last. Table [50, 40, 40, 20, 10] with 40 puts the new entry at index 3 and
     * drops the 10. A value too low to enter still saves the tables. levelScore is cleared
     * afterwards.
     */
    public static void insertHighScore(int table, short value, String name) {
        int pos = 0;
        while (pos < GameCanvas.highScores[table].length) {
            if (value <= GameCanvas.highScores[table][pos]) {
                pos++;
                continue;
            }
            for (int n = GameCanvas.highScores[table].length - 1; n > pos; n--) {
                GameCanvas.highScores[table][n] = GameCanvas.highScores[table][n - 1];
                GameCanvas.highScoreNames[table][n] = GameCanvas.highScoreNames[table][n - 1];
                GameCanvas.highScoreLevels[table][n] = GameCanvas.highScoreLevels[table][n - 1];
            }
            GameCanvas.highScores[table][pos] = value;
            GameCanvas.highScoreNames[table][pos] = name;
            GameCanvas.highScoreLevels[table][pos] = level;
            break;
        }
        saveHighScores();
        levelScore = 0;
    }

    /**
     * Returns 1 for a new top score, 0 for any other score that beats an entry, and -1 when it
     * beats none. A tie does not rank. It also sets TextInput.iconIndex to match, and the caller
     * shows prompt text 54 plus the result.
     */
    private static byte highScoreRank(int table, short value) {
        for (int pos = 0; pos < GameCanvas.highScores[table].length; pos++) {
            if (value > GameCanvas.highScores[table][pos]) {
                if (pos == 0) {
                    TextInput.iconIndex = 1;
                    return 1;
                }
                TextInput.iconIndex = 0;
                return 0;
            }
        }
        return -1;
    }

    /**
     * Writes all three tables of five entries each, in order: name, score, level. The last record
     * is replaced. On failure the store is only closed.
     */
    private static void saveHighScores() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        RecordStore store = null;
        try {
            for (int table = 0; table < 3; table++) {
                for (int pos = 0; pos < 5; pos++) {
                    out.writeUTF(GameCanvas.highScoreNames[table][pos]);
                    out.writeShort(GameCanvas.highScores[table][pos]);
                    out.writeByte(GameCanvas.highScoreLevels[table][pos]);
                }
            }
            if ((store = RecordStore.openRecordStore("HighScores", true)).getNumRecords() != 0) {
                store.deleteRecord(store.getNextRecordID() - 1);
            }
            byte[] data = stream.toByteArray();
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            out.close();
            stream.close();
        } catch (Exception ex) {
            try {
                store.closeRecordStore();
            } catch (Exception ex2) {
            }
        }
    }

    public static void loadHighScores() {
        RecordStore store = null;
        try {
            // An empty store gives every entry a default name and leaves the scores and levels as
            // they were.
            if ((store = RecordStore.openRecordStore("HighScores", true)).getNumRecords() == 0) {
                for (int table = 0; table < 3; table++) {
                    for (int pos = 0; pos < 5; pos++) {
                        GameCanvas.highScoreNames[table][pos] = "AA";
                    }
                }
                return;
            }
            byte[] record = store.getRecord(store.getNextRecordID() - 1);
            ByteArrayInputStream stream = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(stream);
            for (int table = 0; table < 3; table++) {
                for (int pos = 0; pos < 5; pos++) {
                    GameCanvas.highScoreNames[table][pos] = in.readUTF();
                    GameCanvas.highScores[table][pos] = in.readShort();
                    GameCanvas.highScoreLevels[table][pos] = in.readByte();
                }
            }
            in.close();
            stream.close();
        } catch (Exception ex) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Draws a text centred on the 176-pixel width with up to three dots after it. The dot count is
     * loadingDots / 2, and loadingDots advances by one per call and wraps after 6, so the dots run
     * 0, 0, 1, 1, 2, 2, 3.
     */
    public static void paintWaiting(Graphics graphics, int textId, int y) {
        try {
            graphics.setClip(0, 0, 176, 208);
            String dots = "";
            for (int n = 0; n < loadingDots / 2; n++) {
                dots = new StringBuffer().append(dots).append(".").toString();
            }
            int halfWidth = BitmapFont.measureRun(textId, 0) >> 1;
            BitmapFont.drawBlockLines(textId, 88 - halfWidth, y, graphics, 0, 0);
            BitmapFont.drawText(dots, 88 + halfWidth, y, 0, 0, graphics, 0);
            if (++loadingDots > 6) {
                loadingDots = 0;
            }
        } catch (Exception ex) {
        }
    }

    public static void paintLoadingText(Graphics graphics) {
        paintWaiting(graphics, 56, 164);
    }

    /**
     * Starts the rising popup at the centre of the given cell; update lifts it by popupOffset.
     */
    private static void showPopup(int row, int col) {
        bonusFlash = true;
        popupOffset = 0;
        popupY = (short) (boardY + cellSize * row + (cellSize >> 1));
        popupX = (short) (boardLeft + col * cellSize - rowParity(row) * (cellSize / 2) + cellSize / 2);
    }

    /**
     * Removes one cell into the ball pool. When live, a special cell fires its effect first.
     * falling picks a falling ball; otherwise, or before the board is ready, the cell pops in
     * place. The caller clears the board cell afterwards.
     */
    private static void removeCell(int row, int col, boolean live, boolean falling) {
        byte cell = board[row][col];
        // A type 10 cell starts the hammer at the right edge on this row, unless a hammer is
        // already sweeping.
        if (live && cell == 10 && (!specialActive || !specialFlags[3])) {
            specialActive = true;
            specialFlags[3] = true;
            hammerX = 128;
            hammerRow = (short) row;
            showPopup(row, col);
        }
        popup: {
            if (live && cell == 9) {
                longAim = true;
                tickCounter = 0;
            } else if (live && cell == 11 && specialCount < 3) {
                specialActive = true;
                specialFlags[4] = true;
                specialFrames[specialCount] = 0;
                specialCols[specialCount] = (short) col;
                specialRows[specialCount] = (short) row;
                specialCount++;
                showPopup(row, col);
                return;
            } else if (live && cell == 12) {
                // A type 12 cell raises the board by one cell, but only when it has been lowered
                // by a cell or is shifting. With cellSize 10, shiftAmount 0 becomes -10, and a
                // lowering with 4 pixels still to go becomes -4.
                if ((boardY - boardTop) / (cellSize + 0) > 0 || rowShifting) {
                    shiftAmount = (byte) (shiftAmount > 0 && shiftAmount < cellSize + 0 ? -(shiftAmount % (cellSize + 0))
                            : shiftAmount - (cellSize + 0));
                    if (shiftAmount != 0) {
                        rowShifting = true;
                    }
                }
            } else if (live && cell == 13) {
                // A type 13 cell gives back 166 ticks in mode 2 (never below 0) and empties the
                // gauge in mode 1.
                if (gameMode == 2) {
                    timeElapsed -= 166;
                    if (timeElapsed < 0) {
                        timeElapsed = 0;
                    }
                } else if (gameMode == 1) {
                    gaugeValue = 0;
                }
            } else if (live && cell == 14) {
                scoreDoubled = true;
            } else if (live && (cell == 16 || cell == 8 || cell == 7 || cell == 15)) {
                queuedBall = cell;
            } else {
                break popup;
            }
            showPopup(row, col);
        }
        // Reuses the first finished slot, or appends a new one.
        int slot = ballCount;
        for (int n = 0; n < ballCount; n++) {
            if (ballKind[n] == -110) {
                slot = n;
                break;
            }
        }
        ballX[slot] = boardLeft + col * (cellSize + 0) - rowParity(row) * (cellSize / 2) << 10;
        ballY[slot] = row * (cellSize + 0) + boardY << 10;
        if (falling && boardReady) {
            ballKind[slot] = cell;
            // Falling balls get a random sideways speed below cellSize / 4 pixels, either way, and
            // start falling at 1.5 cells per move. With cellSize 10 that is under 2 pixels
            // sideways and 15 pixels down.
            ballDx[slot] = rng.nextInt() % (cellSize / 4 << 10);
            ballDy[slot] = cellSize + cellSize / 2 << 10;
            // The highest falling ball is remembered so that removeLoose can place the drop text
            // on it.
            if (topFallingBall < 0 || ballY[topFallingBall] > ballY[slot]) {
                topFallingBall = (byte) slot;
            }
        } else {
            // popped in place: the velocity slots keep the cell position instead
            ballKind[slot] = -100;
            ballDx[slot] = col;
            ballDy[slot] = row;
        }
        ballFrame[slot] = 0;
        // ballCount stops at 49. When no slot is finished, later entries keep reusing slot 49.
        if (slot == ballCount && ballCount < ballKind.length - 1) {
            ballCount++;
        }
    }

    /**
     * Paints a framed box: a light fill, four corner sprites, top and bottom edges tiled across
     * under a clip, and side edges tiled down. The clip is then reset to the full 176 by 208
     * screen.
     */
    public static void paintBox(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(16772853);
        graphics.fillRect(x + gameSprites.width(19, 0), y + gameSprites.height(21, 0),
                width - gameSprites.width(19, 0) << 1, height - (gameSprites.height(21, 0) << 1));
        gameSprites.draw(18, 0, x, y, 0, graphics);
        gameSprites.draw(20, 0, x + width - gameSprites.width(20, 0), y, 0, graphics);
        gameSprites.draw(22, 0, x, y + height - gameSprites.height(22, 0), 0, graphics);
        gameSprites.draw(23, 0, x + width - gameSprites.width(23, 0), y + height - gameSprites.height(23, 0), 0,
                graphics);
        int rightEdge = width - gameSprites.width(18, 0);
        graphics.setClip(x + gameSprites.width(18, 0), y, width - (gameSprites.width(18, 0) << 1), height);
        int offsetX = gameSprites.width(18, 0);
        do {
            gameSprites.draw(19, 0, x + offsetX, y, 0, graphics);
            gameSprites.draw(24, 0, x + offsetX, y + height - gameSprites.height(24, 0), 0, graphics);
        } while ((offsetX += gameSprites.width(19, 0)) < rightEdge);
        int bottomEdge = height - gameSprites.height(18, 0);
        graphics.setClip(x, y + gameSprites.height(18, 0), width, height - (gameSprites.height(18, 0) << 1));
        int offsetY = gameSprites.height(18, 0);
        do {
            gameSprites.draw(21, 0, x, y + offsetY, 0, graphics);
            gameSprites.draw(25, 0, x + width - gameSprites.width(25, 0), y + offsetY, 0, graphics);
        } while ((offsetY += gameSprites.height(21, 0)) < bottomEdge);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Chooses the panel text from the panel flags in a fixed order and sets the dialog size from
     * it. levelComplete comes first, then the result panels (high-score prompt or game over), then
     * the others. Several texts are built in line set 89 from fixed lines with a number added to a
     * chosen line. The dialog starts at 120 by 65 above the panel icon, then fits the widest line
     * and either shrinks to the lines or gains a scrollbar.
     */
    private static void prepareDialog() {
        ItemListScreen.scrolling = false;
        dialogTicks = 0;
        dialogHeight = 65;
        dialogWidth = 120;
        dialogY = (short) (128 - gameSprites.height(15, 0) - 3 - dialogHeight);
        int textId = -1;
        activeScreen = null;
        ItemListScreen box = null;
        // the dialog text is assembled into line set 89 from fixed lines plus numbers
        if (levelComplete) {
            textId = 89;
            BitmapFont.pageRuns[89] = new byte[BitmapFont.pageRuns[69].length + BitmapFont.pageRuns[70].length
                    + BitmapFont.pageRuns[72].length][];
            int line;
            for (line = 0; line < BitmapFont.pageRuns[69].length; line++) {
                BitmapFont.pageRuns[89][line] = new byte[BitmapFont.pageRuns[69][line].length];
                for (int k = 0; k < BitmapFont.pageRuns[69][line].length; k++) {
                    BitmapFont.pageRuns[89][line][k] = BitmapFont.pageRuns[69][line][k];
                }
            }
            // The cleared-level text lists levelScore at the end of text 70 and score at the end
            // of text 72.
            byte[] levelDigits = BitmapFont.toGlyphIndices(new StringBuffer().append("").append(levelScore).toString(), 1);
            int src;
            for (src = 0; src < BitmapFont.pageRuns[70].length; src++) {
                BitmapFont.pageRuns[89][line] = new byte[BitmapFont.pageRuns[70][src].length];
                for (int k = 0; k < BitmapFont.pageRuns[70][src].length; k++) {
                    BitmapFont.pageRuns[89][line][k] = BitmapFont.pageRuns[70][src][k];
                }
                line++;
            }
            int total = BitmapFont.pageRuns[70][src - 1].length + levelDigits.length;
            BitmapFont.pageRuns[89][line - 1] = new byte[total];
            int prefix = BitmapFont.pageRuns[70][src - 1].length;
            for (int k = 0; k < total; k++) {
                BitmapFont.pageRuns[89][line - 1][k] = k < prefix ? BitmapFont.pageRuns[70][src - 1][k]
                        : levelDigits[k - prefix];
            }
            byte[] scoreDigits = BitmapFont.toGlyphIndices(new StringBuffer().append("").append(score).toString(), 1);
            for (src = 0; src < BitmapFont.pageRuns[72].length; src++) {
                BitmapFont.pageRuns[89][line] = new byte[BitmapFont.pageRuns[72][src].length];
                for (int k = 0; k < BitmapFont.pageRuns[72][src].length; k++) {
                    BitmapFont.pageRuns[89][line][k] = BitmapFont.pageRuns[72][src][k];
                }
                line++;
            }
            total = BitmapFont.pageRuns[72][src - 1].length + scoreDigits.length;
            BitmapFont.pageRuns[89][line - 1] = new byte[total];
            prefix = BitmapFont.pageRuns[72][src - 1].length;
            for (int k = 0; k < total; k++) {
                BitmapFont.pageRuns[89][line - 1][k] = k < prefix ? BitmapFont.pageRuns[72][src - 1][k]
                        : scoreDigits[k - prefix];
            }
            activeScreen = GameCanvas.messageBox;
            box = GameCanvas.messageBox;
        } else if (!highScoreEntry && !gameOverPanel) {
            if (summaryPanel) {
                textId = 89;
                // The summary uses text 86 in mode 1 and 88 otherwise, with score added to its
                // last line and text 107 below it.
                int source = gameMode == 1 ? 86 : 88;
                BitmapFont.pageRuns[89] = new byte[BitmapFont.pageRuns[source].length + BitmapFont.pageRuns[107].length][];
                byte[] digits = BitmapFont.toGlyphIndices(new StringBuffer().append("").append(score).toString(), 1);
                int line;
                for (line = 0; line < BitmapFont.pageRuns[source].length; line++) {
                    BitmapFont.pageRuns[89][line] = new byte[BitmapFont.pageRuns[source][line].length];
                    for (int k = 0; k < BitmapFont.pageRuns[source][line].length; k++) {
                        BitmapFont.pageRuns[89][line][k] = BitmapFont.pageRuns[source][line][k];
                    }
                }
                int prefix;
                int total = (prefix = BitmapFont.pageRuns[89][line - 1].length) + digits.length;
                BitmapFont.pageRuns[89][line - 1] = new byte[total];
                for (int k = 0; k < total; k++) {
                    BitmapFont.pageRuns[89][line - 1][k] = k < prefix ? BitmapFont.pageRuns[source][line - 1][k]
                            : digits[k - prefix];
                }
                for (int n = 0; n < BitmapFont.pageRuns[107].length; n++) {
                    BitmapFont.pageRuns[89][line] = new byte[BitmapFont.pageRuns[107][n].length];
                    for (int k = 0; k < BitmapFont.pageRuns[107][n].length; k++) {
                        BitmapFont.pageRuns[89][line][k] = BitmapFont.pageRuns[107][n][k];
                    }
                    line++;
                }
                activeScreen = GameCanvas.messageBox;
                box = GameCanvas.messageBox;
            } else if (infoPanelC) {
                textId = 89;
                BitmapFont.pageRuns[89] = new byte[BitmapFont.pageRuns[92].length + BitmapFont.pageRuns[93].length
                        + BitmapFont.pageRuns[94].length][];
                int line = 0;
                // The mode 2 intro shows the score target after text 92 and the time in seconds
                // after text 93, with the same clamping as update.
                int target = level < scoreTargets.length ? (int) scoreTargets[level]
                        : scoreTargets[scoreTargets.length - 1] + (level - 10) * 10;
                byte[] digits = BitmapFont.toGlyphIndices(new StringBuffer().append("").append(target).toString(), 1);
                int src;
                for (src = 0; src < BitmapFont.pageRuns[92].length; src++) {
                    BitmapFont.pageRuns[89][line] = new byte[BitmapFont.pageRuns[92][src].length];
                    for (int k = 0; k < BitmapFont.pageRuns[92][src].length; k++) {
                        BitmapFont.pageRuns[89][line][k] = BitmapFont.pageRuns[92][src][k];
                    }
                    line++;
                }
                int total = BitmapFont.pageRuns[92][src - 1].length + digits.length;
                BitmapFont.pageRuns[89][line - 1] = new byte[total];
                int prefix = BitmapFont.pageRuns[92][src - 1].length;
                for (int k = 0; k < total; k++) {
                    BitmapFont.pageRuns[89][line - 1][k] = k < prefix ? BitmapFont.pageRuns[92][src - 1][k]
                            : digits[k - prefix];
                }
                short seconds;
                if (level < timeSeconds.length) {
                    seconds = timeSeconds[level];
                } else {
                    seconds = timeSeconds[timeSeconds.length - 2];
                }
                byte[] timeDigits = BitmapFont.toGlyphIndices(new StringBuffer().append("").append(seconds).toString(), 1);
                for (src = 0; src < BitmapFont.pageRuns[93].length; src++) {
                    BitmapFont.pageRuns[89][line] = new byte[BitmapFont.pageRuns[93][src].length];
                    for (int k = 0; k < BitmapFont.pageRuns[93][src].length; k++) {
                        BitmapFont.pageRuns[89][line][k] = BitmapFont.pageRuns[93][src][k];
                    }
                    line++;
                }
                total = BitmapFont.pageRuns[93][src - 1].length + timeDigits.length;
                BitmapFont.pageRuns[89][line - 1] = new byte[total];
                prefix = BitmapFont.pageRuns[93][src - 1].length;
                for (int k = 0; k < total; k++) {
                    BitmapFont.pageRuns[89][line - 1][k] = k < prefix ? BitmapFont.pageRuns[93][src - 1][k]
                            : timeDigits[k - prefix];
                }
                for (int n = 0; n < BitmapFont.pageRuns[94].length; n++) {
                    BitmapFont.pageRuns[89][line + n] = new byte[BitmapFont.pageRuns[94][n].length];
                    for (int k = 0; k < BitmapFont.pageRuns[94][n].length; k++) {
                        BitmapFont.pageRuns[89][line + n][k] = BitmapFont.pageRuns[94][n][k];
                    }
                }
                activeScreen = GameCanvas.messageBox;
                box = GameCanvas.messageBox;
            } else if (overflowLost) {
                textId = 89;
                BitmapFont.pageRuns[89] = new byte[BitmapFont.pageRuns[99].length + BitmapFont.pageRuns[100].length][];
                int line;
                for (line = 0; line < BitmapFont.pageRuns[99].length; line++) {
                    BitmapFont.pageRuns[89][line] = new byte[BitmapFont.pageRuns[99][line].length];
                    for (int k = 0; k < BitmapFont.pageRuns[99][line].length; k++) {
                        BitmapFont.pageRuns[89][line][k] = BitmapFont.pageRuns[99][line][k];
                    }
                }
                for (int n = 0; n < BitmapFont.pageRuns[100].length; n++) {
                    BitmapFont.pageRuns[89][line] = new byte[BitmapFont.pageRuns[100][n].length];
                    for (int k = 0; k < BitmapFont.pageRuns[100][n].length; k++) {
                        BitmapFont.pageRuns[89][line][k] = BitmapFont.pageRuns[100][n][k];
                    }
                }
                activeScreen = GameCanvas.messageBox;
                box = GameCanvas.messageBox;
            } else if (timeLost) {
                textId = 89;
                BitmapFont.pageRuns[89] = new byte[BitmapFont.pageRuns[99].length + BitmapFont.pageRuns[100].length][];
                int line;
                for (line = 0; line < BitmapFont.pageRuns[99].length; line++) {
                    BitmapFont.pageRuns[89][line] = new byte[BitmapFont.pageRuns[99][line].length];
                    for (int k = 0; k < BitmapFont.pageRuns[99][line].length; k++) {
                        BitmapFont.pageRuns[89][line][k] = BitmapFont.pageRuns[99][line][k];
                    }
                }
                for (int n = 0; n < BitmapFont.pageRuns[100].length; n++) {
                    BitmapFont.pageRuns[89][line] = new byte[BitmapFont.pageRuns[100][n].length];
                    for (int k = 0; k < BitmapFont.pageRuns[100][n].length; k++) {
                        BitmapFont.pageRuns[89][line][k] = BitmapFont.pageRuns[100][n][k];
                    }
                }
                activeScreen = GameCanvas.messageBox;
                box = GameCanvas.messageBox;
            } else if (infoPanelA) {
                textId = 91;
                activeScreen = GameCanvas.ceilingIntroBox;
                box = GameCanvas.ceilingIntroBox;
            } else if (infoPanelB) {
                textId = 95;
                activeScreen = GameCanvas.infinityIntroBox;
                box = GameCanvas.infinityIntroBox;
            } else if (extraPanel) {
                textId = 89;
                BitmapFont.pageRuns[89] = new byte[BitmapFont.pageRuns[106].length + BitmapFont.pageRuns[107].length][];
                byte[] digits = BitmapFont.toGlyphIndices(new StringBuffer().append("").append(score).toString(), 1);
                int line;
                for (line = 0; line < BitmapFont.pageRuns[106].length; line++) {
                    BitmapFont.pageRuns[89][line] = new byte[BitmapFont.pageRuns[106][line].length];
                    for (int k = 0; k < BitmapFont.pageRuns[106][line].length; k++) {
                        BitmapFont.pageRuns[89][line][k] = BitmapFont.pageRuns[106][line][k];
                    }
                }
                int prefix;
                int total = (prefix = BitmapFont.pageRuns[89][line - 1].length) + digits.length;
                BitmapFont.pageRuns[89][line - 1] = new byte[total];
                for (int k = 0; k < total; k++) {
                    BitmapFont.pageRuns[89][line - 1][k] = k < prefix ? BitmapFont.pageRuns[106][line - 1][k]
                            : digits[k - prefix];
                }
                for (int n = 0; n < BitmapFont.pageRuns[107].length; n++) {
                    BitmapFont.pageRuns[89][line] = new byte[BitmapFont.pageRuns[107][n].length];
                    for (int k = 0; k < BitmapFont.pageRuns[107][n].length; k++) {
                        BitmapFont.pageRuns[89][line][k] = BitmapFont.pageRuns[107][n][k];
                    }
                    line++;
                }
                activeScreen = GameCanvas.messageBox;
                box = GameCanvas.messageBox;
            } else if (continuePanel) {
                textId = 96;
                activeScreen = GameCanvas.continueBox;
                box = GameCanvas.continueBox;
            } else if (unlockPanel) {
                textId = 87;
                activeScreen = GameCanvas.bonusUnlockedBox;
                box = GameCanvas.bonusUnlockedBox;
            } else if (finishedPanel) {
                // The finished text adds score to its last line, which is replaced by a longer
                // copy.
                BitmapFont.pageRuns[89] = new byte[BitmapFont.pageRuns[110].length][];
                textId = 89;
                byte[] digits = BitmapFont.toGlyphIndices(new StringBuffer().append("").append(score).toString(), 1);
                int line;
                for (line = 0; line < BitmapFont.pageRuns[110].length; line++) {
                    BitmapFont.pageRuns[89][line] = new byte[BitmapFont.pageRuns[110][line].length];
                    for (int k = 0; k < BitmapFont.pageRuns[110][line].length; k++) {
                        BitmapFont.pageRuns[89][line][k] = BitmapFont.pageRuns[110][line][k];
                    }
                }
                line--;
                int total;
                byte[] lastLine = new byte[total = BitmapFont.pageRuns[110][line].length + digits.length];
                for (int k = 0; k < total; k++) {
                    lastLine[k] = k < BitmapFont.pageRuns[110][line].length ? BitmapFont.pageRuns[110][line][k]
                            : digits[k - BitmapFont.pageRuns[110][line].length];
                }
                BitmapFont.pageRuns[89][line] = lastLine;
                activeScreen = GameCanvas.messageBox;
                box = GameCanvas.messageBox;
            }
        } else {
            textId = 89;
            if (gameOverPanel) {
                BitmapFont.pageRuns[89] = new byte[BitmapFont.pageRuns[90].length + BitmapFont.pageRuns[97].length][];
            } else {
                BitmapFont.pageRuns[89] = new byte[BitmapFont.pageRuns[90].length][];
            }
            // The result text shows levelScore in mode 3 and score otherwise; the game-over panel
            // adds text 97 below it.
            short shownScore;
            if (gameMode == 3) {
                shownScore = levelScore;
            } else {
                shownScore = score;
            }
            byte[] digits = BitmapFont.toGlyphIndices(new StringBuffer().append("").append(shownScore).toString(), 1);
            int line;
            for (line = 0; line < BitmapFont.pageRuns[90].length; line++) {
                BitmapFont.pageRuns[89][line] = new byte[BitmapFont.pageRuns[90][line].length];
                for (int k = 0; k < BitmapFont.pageRuns[90][line].length; k++) {
                    BitmapFont.pageRuns[89][line][k] = BitmapFont.pageRuns[90][line][k];
                }
            }
            int total = BitmapFont.pageRuns[90][line - 1].length + digits.length;
            BitmapFont.pageRuns[89][line - 1] = new byte[total];
            int prefix = BitmapFont.pageRuns[90][line - 1].length;
            for (int k = 0; k < total; k++) {
                BitmapFont.pageRuns[89][line - 1][k] = k < prefix ? BitmapFont.pageRuns[90][line - 1][k]
                        : digits[k - prefix];
            }
            if (gameOverPanel) {
                for (int n = 0; n < BitmapFont.pageRuns[97].length; n++) {
                    BitmapFont.pageRuns[89][line + n] = new byte[BitmapFont.pageRuns[97][n].length];
                    for (int k = 0; k < BitmapFont.pageRuns[97][n].length; k++) {
                        BitmapFont.pageRuns[89][line + n][k] = BitmapFont.pageRuns[97][n][k];
                    }
                }
            }
            activeScreen = GameCanvas.messageBox;
            box = GameCanvas.messageBox;
        }
        // No flag matched, so the dialog keeps its size and no screen is set.
        if (textId != -1) {
            box.initScroll(dialogWidth - 12);
            int widest = 0;
            for (int line = 0; line < BitmapFont.pageRuns[textId].length; line++) {
                int width;
                if ((width = BitmapFont.measureRun(textId, line)) > widest) {
                    widest = width;
                }
            }
            dialogWidth = (short) (widest + 12);
            // Centres the dialog in 128 pixels and puts an odd leftover pixel on the left margin.
            // A width of 101 gives x = 13 + 1 = 14.
            dialogX = (short) ((128 - dialogWidth) / 2 + (128 - dialogWidth) % 2);
            dialogScrollbar = 0;
            int height;
            // Height is lines times (spacing + 1) plus 8. Three lines with spacing 9 give 38,
            // which is under 65, so the dialog moves down by 27 to keep its bottom edge. Taller
            // text keeps 65 and widens the dialog for a scrollbar.
            if ((height = BitmapFont.pageRuns[textId].length * (BitmapFont.getLineSpacing(textId) + 1) + 8) < dialogHeight) {
                dialogY += dialogHeight - height;
                dialogHeight = (short) height;
            } else if (height > dialogHeight) {
                dialogScrollbar = 1;
                dialogWidth += 3 + GameCanvas.backgroundLayer.width(4, 0);
                dialogX = (short) ((128 - dialogWidth) / 2 + (128 - dialogWidth) % 2);
            }
            activeScreen.scrollPos = 0;
            // A dialog is never placed above y 2.
            if (dialogY < 2) {
                dialogY = 2;
            }
        }
    }

    /**
     * Paints the dialog frame: the animated panel icon at the bottom right, a white body, edges
     * tiled between the corner sprites, the pointer toward the icon, and a scrollbar when
     * prepareDialog asked for one.
     */
    private static void paintDialogFrame(Graphics graphics, int x, int y, int width, int height) {
        int iconX = 128 - gameSprites.width(15, 0);
        int iconY = 128 - gameSprites.height(15, 0);
        gameSprites.draw(15, panelFrame, iconX, iconY - 3, 0, graphics);
        int innerX = x + gameSprites.width(12, 0);
        int innerY = y + gameSprites.height(12, 0);
        // The top and bottom edges are clipped between the corner sprites, so the last tile cannot
        // overrun them.
        graphics.setClip(innerX, 0, width - 2 * gameSprites.width(12, 0), 128);
        graphics.setColor(16777215);
        graphics.fillRect(innerX, innerY, width - gameSprites.width(12, 0) * 2, height - gameSprites.height(12, 0) * 2);
        do {
            gameSprites.draw(9, 0, innerX, y, 0, graphics);
            gameSprites.draw(7, 0, innerX, y + height - gameSprites.height(7, 0), 0, graphics);
        } while ((innerX += gameSprites.width(9, 0)) < x + width - gameSprites.width(12, 0));
        graphics.setClip(0, innerY, 128, height - 2 * gameSprites.height(12, 0));
        do {
            gameSprites.draw(8, 0, x, innerY, 0, graphics);
            gameSprites.draw(10, 0, x + width - gameSprites.width(10, 0), innerY, 0, graphics);
        } while ((innerY += gameSprites.width(8, 0)) < y + height - gameSprites.width(11, 0));
        graphics.setClip(0, 0, 128, 128);
        gameSprites.draw(12, 0, x, y, 0, graphics);
        gameSprites.draw(11, 0, x, y + height - gameSprites.height(11, 0), 0, graphics);
        gameSprites.draw(13, 0, x + width - gameSprites.width(13, 0), y, 0, graphics);
        gameSprites.draw(14, 0, x + width - gameSprites.width(13, 0), y + height - gameSprites.height(14, 0), 0, graphics);
        gameSprites.draw(6, 0, 128 - gameSprites.width(15, 0) - gameSprites.width(6, 0) + 11, y + height - 7, 0, graphics);
        if (dialogScrollbar > 0) {
            graphics.setClip(0, 0, 128, 128);
            int barTop = y + 4;
            int barHeight = height - 4 - 4;
            GameCanvas.backgroundLayer.draw(6, 0, x + 6, barTop, 0, graphics);
            graphics.setClip(0, barTop, 128, barHeight);
            int segment;
            int offset = -(segment = GameCanvas.backgroundLayer.height(4, 0)) + GameCanvas.backgroundLayer.height(6, 0);
            // The track is the bar height minus both caps, filled with repeated segments.
            int track = barHeight - GameCanvas.backgroundLayer.height(6, 0) * 2;
            do {
                offset += segment;
                GameCanvas.backgroundLayer.draw(4, 0, x + 6, barTop + offset, 0, graphics);
            } while (offset < track);
            graphics.setClip(0, 0, 128, 128);
            GameCanvas.backgroundLayer.draw(7, 0, x + 6, barTop + barHeight - GameCanvas.backgroundLayer.height(6, 0), 0, graphics);
            // The thumb moves by track / (maxScroll + 1) per scroll position. With a track of 40
            // and maxScroll 3 the step is 10, so position 2 puts the thumb at 30 minus its own
            // height below the top cap. Position 0 puts it at the top.
            int step = track / (activeScreen.maxScroll + 1);
            int thumbY;
            if (activeScreen.scrollPos > 0) {
                int rest = track % (activeScreen.maxScroll + 1) % activeScreen.scrollPos;
                thumbY = step * (activeScreen.scrollPos + 1) + rest - GameCanvas.backgroundLayer.height(5, 0);
            } else {
                thumbY = 0;
            }
            GameCanvas.backgroundLayer.draw(5, 0, x + 6, barTop + GameCanvas.backgroundLayer.height(6, 0) + thumbY, 0, graphics);
        }
    }
}
