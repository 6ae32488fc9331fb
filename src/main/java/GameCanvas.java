/*
 * Drives the whole game from one canvas. A background thread paces frames: it plays a splash
 * animation read from a resource, then runs a series of loading steps that build layers, fonts,
 * menus and saved progress, and from then on feeds each frame's key press to handleKey, calls
 * update and repaints. screenState picks between the menus, the game board (GameScreen) and a
 * level-image transition, and handleKey moves currentScreen between the many static ListScreen and
 * ItemListScreen objects. Settings and unlocks persist in a record store, music plays through a
 * looping MIDI Player, and score submission runs on its own thread, which reports back through
 * setStatus for update to show.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas {

	/**
	 * Level (1, 2 or 3) to start once the overwrite prompt is confirmed; it is set when a saved
	 * game would be replaced.
	 */
	public static byte pendingLevel;
	/**
	 * Set by paint only while an in-game menu is drawn on top of the game board, and cleared at
	 * the start of every paint.
	 */
	public static boolean drawingOverlay;
	/**
	 * When set, each frame of the game thread sleeps an extra 300 ms.
	 */
	public static boolean slowFrame;
	public static Image transitionImage;
	/**
	 * Index of the level picked in the gallery or a difficulty menu; it also selects which level
	 * image the transition shows.
	 */
	public static byte levelIndex;
	/**
	 * True while a level image is being loaded; paint then shows the progress bar instead of the
	 * image.
	 */
	public static boolean transitioning;
	/**
	 * Number of level resources found by probing "/0", "/1", … during loading; capped at 100.
	 */
	public static short levelCount;
	public static Layer backgroundLayer;
	public static Layer overlayLayer;
	/**
	 * Width of the progress bar; replaced in the first loading step by the width of background
	 * layer frame 8, so the fill matches the bar artwork.
	 */
	public static int barWidth = 153;
	/**
	 * Stays false until the sound prompt is answered; playMusic does nothing while it is false, so
	 * no track starts during loading or the first prompts.
	 */
	public static boolean pendingReset = false;
	/**
	 * Vertical offset passed to the current screen's paint.
	 */
	public static int scrollOffset;
	public static int menuSpacing;
	/**
	 * When true, playMusic skips a request for the track that is already current; pause and the
	 * overlay dismissal clear it so the same track is restarted.
	 */
	public static boolean redrawNeeded = true;
	public Thread gameThread = null;
	public static BPGameMIDlet midlet;
	public static GameCanvas instance;

	public static int itemSpacing = 1;
	/**
	 * 0 for normal menus, 101 for the more-games page opened from the main menu (back returns to
	 * the menu), 102 for the same page shown on exit (back quits).
	 */
	public static int pageMode = 0;

	public static int screenState = 0; // 0=menu, 1=game, 2=transition

	public static Image[] hudImages;

	public boolean loading = false;
	/**
	 * True while the splash animation plays; cleared when it ends or when the splash resource
	 * cannot be read.
	 */
	public boolean assetsReady = true;
	/**
	 * Counts loading steps; keys are ignored and the pause overlay is not shown until it passes 6
	 * + menuBaseIndex.
	 */
	public static int frameCounter = 0;
	/**
	 * Fraction (progressValue / progressMax) of the next progress-bar segment drawn ahead of the
	 * completed ones.
	 */
	public int progressValue = 0;
	public int progressMax;
	/**
	 * Volume step read from the saved record; copied into volumeItem when the options are built.
	 */
	public static int savedVolume = 0;

	/**
	 * Offset added to every loading step number after the first.
	 */
	public static int menuBaseIndex = 0;

	/**
	 * Font page of the chosen language; -1 means none has been chosen yet, which makes the first
	 * run show the language menu.
	 */
	public static int selectedLanguage = -1;
	public static byte savedSpecials;
	public static boolean inTextInput = false;
	public static TextInput textInput;
	/**
	 * Key held during text input, passed each frame to TextInput.onKeyRepeat; -100 means no key is
	 * held.
	 */
	public int lastKey = -100;
	public static Image[] pageImages;

	/**
	 * Scroll position on the more-games page, kept between 0 and the page's entry in pageCounts.
	 */
	public static int pageIndex = 0;
	public static boolean moreGamesEnabled = true;
	/**
	 * One URL per more-games page from the application properties; a non-null entry shows the
	 * action soft key and lets fire or left soft trigger it.
	 */
	public static String[] moreGamesUrls;
	public static String[][] moreGamesLabels;
	/**
	 * Number of scroll positions each more-games page needs to show all of its content.
	 */
	public static int[] pageCounts;
	/**
	 * Set when a more-games URL is chosen, just before the application shuts down.
	 */
	public boolean pendingAction = false;
	public static int currentPage = 0;
	public int pageCount = 0;
	public static int hudY = 0;
	public static GameScreen gameState;
	public static int loadingFrame = 0;
	public static long frameStartTime = 0L;

	public static Image[] splashImages;
	public static byte splashFrameCount;
	public static short[] splashDelays;
	public static int[] splashColors;
	public static byte[] splashSpriteCounts;
	public static byte[][] splashSpriteImages;
	public static short[][] splashSpriteX;
	public static short[][] splashSpriteY;
	public static short[][] splashSpriteAnchors;

	public static boolean gameRunning = true;
	public static boolean overlayActive = false;
	public static int savedState;
	public static boolean screenShown;
	/**
	 * Raw code of the first key pressed since the game thread last handled input; -100 means none.
	 */
	public static int keyCode = 0;
	public int releasedKeyCode = 0;
	/**
	 * Volatile because keyPressed sets it on the event thread and the game thread clears it after
	 * handling.
	 */
	public static volatile boolean keyPending = false;
	/**
	 * After handleKey runs for keyCode, it runs again once for each of the first keyQueueLength
	 * entries here, and the length is then reset to 0.
	 */
	public static int[] keyQueue = new int[3];
	public static byte keyQueueLength;
	public static boolean releasePending = false;
	/**
	 * Horizontal position of the scrolling label on the more-games page, moved 3 pixels left per
	 * frame.
	 */
	public static short scrollX;
	/**
	 * Top and height of the more-games frame, recomputed by every drawMoreGames call and read by
	 * the next one for its opening animation.
	 */
	public static short menuY;
	public static short menuHeight;
	public static ListScreen currentScreen;
	public static ItemListScreen soundPrompt;

	public static ListScreen mainMenu;
	public static ListScreen galleryMenu;
	public static ListScreen modeMenu;
	public static ListScreen easyMenu;
	public static ListScreen mediumMenu;
	public static ListScreen hardMenu;
	public static ListScreen creditsMenu;
	public static ListScreen pauseMenu;
	public static ListScreen pauseOptionsMenu;
	public static ListScreen helpMenu;
	public static ListScreen pauseHelpMenu;
	public static ListScreen optionsMenu;
	public static ItemListScreen exitPrompt;
	public static ItemListScreen pauseExitPrompt;
	public static ItemListScreen aboutScreen;
	public static ItemListScreen exitConfirm;
	public static ItemListScreen helpPage1;
	public static ItemListScreen helpPage3;
	public static ItemListScreen pauseHelpPage3;
	public static ItemListScreen helpPage2;
	public static ItemListScreen pauseHelpPage2;
	public static ItemListScreen pauseHelpPage1;
	public static ItemListScreen ceilingIntroBox;
	public static ItemListScreen infinityIntroBox;
	public static ItemListScreen modeLockedBox;
	public static ItemListScreen lockedLevelButton;
	public static ItemListScreen bonusUnlockedBox;
	public static ItemListScreen setLockedBox;

	public static OptionItem newGameItem;
	public static OptionItem galleryItem;
	public static OptionItem[] levelItems;
	public static OptionItem easyItem;
	public static OptionItem mediumItem;
	public static OptionItem hardItem;
	public static OptionItem continueItem;
	public static OptionItem resumeItem;
	public static OptionItem mainMenuItem;
	public static OptionItem optionsItem;
	public static OptionItem pauseOptionsItem;
	public static OptionItem resetScoresItem;
	public static OptionItem pauseResetScoresItem;
	public static OptionItem specialsItem;
	public static OptionItem helpItem;
	public static OptionItem pauseHelpItem;
	public static OptionItem helpTopic1Item;
	public static OptionItem helpTopic3Item;
	public static OptionItem helpTopic2Item;
	public static OptionItem pauseHelpTopic2Item;
	public static OptionItem pauseHelpTopic1Item;
	public static OptionItem pauseHelpTopic3Item;
	public static OptionItem aboutItem;
	public static OptionItem highScoresItem;
	public static OptionItem moreGamesItem;
	public static OptionItem exitItem;
	public static OptionItem pauseExitItem;
	public static OptionItem volumeItem;
	public static OptionItem musicItem;
	public static ListScreen languageMenu;
	public static OptionItem[] languageItems;
	public static OptionItem languageItem;
	public static ItemListScreen highScoreTable;
	public static ItemListScreen overwritePrompt;
	public static ItemListScreen messageBox;
	public static ItemListScreen continueBox;

	public static short[][] highScores = new short[3][5]; // [mode 0=Ceil,1=Time,2=Infinity][rank 0-4]
	public static String[][] highScoreNames = new String[3][5];
	public static byte[][] highScoreLevels = new byte[3][5];
	/**
	 * Despite its name, holds a mode index (0 to 2) choosing which row of highScores the table
	 * shows and which entry is submitted.
	 */
	public static byte selectedRank;
	public static final String[] modeNames = { "Ceil", "Time", "Infinity" };
	public static ItemListScreen submitPrompt;
	public static ItemListScreen sendingScreen;
	public static ItemListScreen scoreSentScreen;
	public static ItemListScreen sendFailedScreen;
	public static ItemListScreen resetScoresPrompt;
	public static ItemListScreen pauseResetScoresPrompt;

	/**
	 * Track number last asked of playMusic; -1 means none, which also makes playMusic start
	 * whatever is asked next.
	 */
	public static byte currentTrack = -1;

	public static Player player = null;
	/**
	 * Monitor held by stopMusic while it tears the player down.
	 */
	public static Object playerLock = new Object();
	public ServerRequest submitter;
	private Thread submitThread;

	public static String statusText;
	/**
	 * Set by setStatus and handled by update on the game thread, which then shows the result
	 * screen.
	 */
	public boolean statusPending = false;

	static {
		short[] ids = { 41, 51, 52, 53, 54, 55, 56 };
		new Random();
	}

	/**
	 * The midlet must be stored before loadSplashData, which reads its resource through it. If the
	 * splash cannot be read, the canvas goes straight to loading; otherwise the splash clock
	 * starts now.
	 */
	public GameCanvas(BPGameMIDlet midlet) {
		currentTrack = -1;
		setFullScreenMode(true);
		final StringBuffer sb = new StringBuffer();
		sb.append(" : ");
		sb.append(midlet.getAppProperty("MIDlet-Version"));
		sb.append(" ");
		sb.toString();
		GameCanvas.midlet = midlet;
		instance = this;

		if (!this.loadSplashData()) {
			this.assetsReady = false;
			this.loading = true;
		} else {
			GameCanvas.frameStartTime = System.currentTimeMillis();
		}

		// HUD images are loaded before the thread starts, since drawHud and the more-games layout
		// index them directly.
		final ImageBank imageBank = new ImageBank(midlet, "/hud.bgs", 0, null, false);
		hudImages = imageBank.images;
		pageMode = 0;
		GameCanvas.inTextInput = false;
		this.gameThread = new Thread() {
			private long stamp;
			public long frameMillis;
			private final GameCanvas canvas;

			{
				this.canvas = GameCanvas.this;
				this.frameMillis = 90L;
			}

			@Override
			public final void run() {
				// stamp holds the start time of the previous frame; starting it 100 ms in the past
				// makes the first frame's elapsed time exceed frameMillis, so the first sleep is
				// the 1 ms minimum.
				this.stamp = System.currentTimeMillis() - 100L;
				GameCanvas.screenShown = true;
				GameCanvas.frameStartTime = System.currentTimeMillis();
				while (GameCanvas.gameRunning) {
					if (this.canvas.isShown()) {
						// stamp now holds the time the last frame took. The sleep tops it up to
						// frameMillis, never less than 1 ms: a 30 ms frame sleeps 60 ms, a 120 ms
						// frame sleeps 1 ms.
						this.stamp = System.currentTimeMillis() - this.stamp;
						try {
							long sleepMs = (this.frameMillis - this.stamp > 1L) ? (this.frameMillis - this.stamp) : 1L;
							if (GameCanvas.slowFrame) {
								sleepMs += 300L;
							}
							Thread.sleep(sleepMs);
						} catch (InterruptedException ex) {
						}
						this.stamp = System.currentTimeMillis();
						GameCanvas.screenShown = true;
						// One loading step per frame, numbered by frameCounter; loading ends once
						// the counter passes 7 + menuBaseIndex. Keys pressed during loading are
						// discarded.
						if (this.canvas.loading) {
							this.canvas.loadStep(GameCanvas.frameCounter);
							if (!this.canvas.assetsReady) {
								ImageBank.progress = 0;
							}
							++GameCanvas.frameCounter;
							if (GameCanvas.frameCounter > 6 + GameCanvas.menuBaseIndex + 1) {
								this.canvas.loading = false;
							}
							GameCanvas.keyPending = false;
							GameCanvas.releasePending = false;
						}
						// Advance the splash animation when the current frame's delay has elapsed.
						// After the last frame, the splash data is freed and loading begins;
						// assetsReady goes false, so this branch never indexes the freed arrays.
						if (this.canvas.assetsReady) {
							final short spriteDelay = GameCanvas.splashDelays[GameCanvas.loadingFrame];
							if (System.currentTimeMillis() - GameCanvas.frameStartTime > spriteDelay) {
								++GameCanvas.loadingFrame;
								GameCanvas.frameStartTime = System.currentTimeMillis();
							}
							if (GameCanvas.loadingFrame >= GameCanvas.splashFrameCount) {
								GameCanvas.releaseResources();
								this.canvas.assetsReady = false;
								this.canvas.loading = true;
								GameCanvas.keyPending = false;
								GameCanvas.releasePending = false;
							}
						}
						// Input and update start on the same pass that ran the final loading step
						// (6 + menuBaseIndex), the step that shows the first screen. The press is
						// handled first, then update, and a release last so it follows its press
						// within a frame.
						if (GameCanvas.frameCounter > 6 + GameCanvas.menuBaseIndex) {
							if (GameCanvas.keyPending) {
								this.canvas.handleKey();
								for (int k = 0; k < GameCanvas.keyQueueLength; ++k) {
									GameCanvas.keyCode = GameCanvas.keyQueue[k];
									this.canvas.handleKey();
								}
								GameCanvas.keyQueueLength = 0;
								GameCanvas.keyPending = false;
							}
							this.canvas.update();
							if (GameCanvas.releasePending) {
								GameCanvas.dispatchKey(GameCanvas.translateKey(this.canvas.releasedKeyCode));
								GameCanvas.releasePending = false;
							}
						}
						this.canvas.repaint();
						this.canvas.serviceRepaints();
					} else {
						// When the canvas is hidden, pause runs once, because it clears
						// screenShown; the thread then polls every 500 ms until the canvas is
						// shown again.
						if (GameCanvas.screenShown) {
							this.canvas.pause(true);
						}
						try {
							Thread.sleep(500L);
						} catch (InterruptedException ex2) {
						}
					}
				}
				// The loop ends only when shutdown clears gameRunning; the midlet is then
				// destroyed from this thread.
				GameCanvas.midlet.destroyApp(true);
				GameCanvas.midlet.notifyDestroyed();
			}
		};

		// GameScreen must exist before the thread starts, since update and paint may reach it on
		// the first frames.
		GameCanvas.gameState = new GameScreen(this);
		this.gameThread.start();
	}

	// Reads the splash images and the per-frame sprite layout of the intro animation.
	// Positions are stored scaled by 128 and converted to the 176x208 screen.
	private static boolean loadSplashData() {
		// Layout: an int image count, then per image an int length followed by that many bytes (a
		// length of zero or less leaves the slot null); then three shorts, of which the middle one
		// is the frame count; then per frame its delay, three colour shorts, a sprite count and,
		// per sprite, image index, x, x offset, y, y offset and anchor, all shorts. For example x
		// = 64 gives 64 * 176 >> 7 = 88, plus its offset. Any read failure returns false, and the
		// constructor then skips the splash.
		DataInputStream in = null;
		try {
			in = new DataInputStream(GameCanvas.midlet.getClass().getResourceAsStream("/splash"));

			final int imageCount = in.readInt();
			GameCanvas.splashImages = new Image[imageCount];
			for (int i = 0; i < imageCount; ++i) {
				final int length;
				if ((length = in.readInt()) > 0) {
					final byte[] bytes = new byte[length];
					in.readFully(bytes);
					GameCanvas.splashImages[i] = Image.createImage(bytes, 0, bytes.length);
				} else {
					GameCanvas.splashImages[i] = null;
				}
			}

			in.readShort();
			GameCanvas.splashFrameCount = (byte) in.readShort(); // number of frames
			in.readShort();
			GameCanvas.splashDelays = new short[GameCanvas.splashFrameCount];
			GameCanvas.splashColors = new int[GameCanvas.splashFrameCount];
			GameCanvas.splashSpriteCounts = new byte[GameCanvas.splashFrameCount];
			GameCanvas.splashSpriteImages = new byte[GameCanvas.splashFrameCount][];
			GameCanvas.splashSpriteX = new short[GameCanvas.splashFrameCount][];
			GameCanvas.splashSpriteY = new short[GameCanvas.splashFrameCount][];
			GameCanvas.splashSpriteAnchors = new short[GameCanvas.splashFrameCount][];

			for (int n = 0; n < GameCanvas.splashFrameCount; ++n) {
				GameCanvas.splashDelays[n] = in.readShort(); // frame duration before advancing to the next splash frame
				// Red, green and blue shorts are packed into one 0xRRGGBB value for
				// Graphics.setColor.
				GameCanvas.splashColors[n] = in.readShort() << 16 | in.readShort() << 8 | in.readShort(); // background color
				GameCanvas.splashSpriteCounts[n] = (byte) in.readShort(); // sprite count per frame
				GameCanvas.splashSpriteImages[n] = new byte[GameCanvas.splashSpriteCounts[n]];
				GameCanvas.splashSpriteX[n] = new short[GameCanvas.splashSpriteCounts[n]];
				GameCanvas.splashSpriteY[n] = new short[GameCanvas.splashSpriteCounts[n]];
				GameCanvas.splashSpriteAnchors[n] = new short[GameCanvas.splashSpriteCounts[n]];
				for (int i = 0; i < GameCanvas.splashSpriteCounts[n]; ++i) {
					GameCanvas.splashSpriteImages[n][i] = (byte) in.readShort();
					final short x = in.readShort();
					final short xOffset = in.readShort();
					GameCanvas.splashSpriteX[n][i] = (short) ((x * 176 >> 7) + xOffset);
					final short y = in.readShort();
					final short yOffset = in.readShort();
					GameCanvas.splashSpriteY[n][i] = (short) ((y * 208 >> 7) + yOffset);
					GameCanvas.splashSpriteAnchors[n][i] = in.readShort();
				}
			}

			in.close();
			in = null;
			System.gc();
			return true;
		} catch (Exception ex) {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex2) {
				}
			}
			return false;
		}
	}

	/**
	 * Drops every splash array so the images can be collected. It is guarded by splashImages, so a
	 * second call only runs the garbage collector.
	 */
	public static void releaseResources() {
		if (GameCanvas.splashImages != null) {
			for (int i = 0; i < GameCanvas.splashImages.length; ++i) {
				GameCanvas.splashImages[i] = null;
			}
			GameCanvas.splashImages = null;
			for (int i = 0; i < GameCanvas.splashFrameCount; ++i) {
				GameCanvas.splashSpriteImages[i] = null;
				GameCanvas.splashSpriteX[i] = null;
				GameCanvas.splashSpriteY[i] = null;
				GameCanvas.splashSpriteAnchors[i] = null;
			}
			GameCanvas.splashDelays = null;
			GameCanvas.splashColors = null;
			GameCanvas.splashSpriteCounts = null;
			GameCanvas.splashSpriteImages = null;
			GameCanvas.splashSpriteX = null;
			GameCanvas.splashSpriteY = null;
			GameCanvas.splashSpriteAnchors = null;
		}
		System.gc();
	}

	/**
	 * Remembers the current track so dismissing the overlay can restart it.
	 */
	private static void showOverlay() {
		GameCanvas.overlayActive = true;
		GameCanvas.savedState = GameCanvas.currentTrack;
	}

	private static void hideOverlay() {
		GameCanvas.overlayActive = false;
	}

	/**
	 * Covers the screen with stripes on every second row, a bordered box, and the wrapped text of
	 * font page run 4 once the font has loaded.
	 */
	private static void drawOverlay(final Graphics g) {
		g.setClip(0, 0, 176, 208);
		g.setColor(11184810);
		for (int i = 0; i < 208; i += 2) {
			g.fillRect(0, i, 176, 1);
		}
		g.setColor(16577228);
		g.fillRect(10, 52, 156, 104);
		g.setColor(0);
		g.drawRect(9, 51, 157, 105);
		if (BitmapFont.pageRuns != null && BitmapFont.pageRuns[4] != null) {
			BitmapFont.drawWrapped(
					4, 78, (104 - BitmapFont.getRunOffset(4, 1)) / 2,
					10, 52, 104, g, 3, 1);
		}
	}

	/**
	 * Called by the game thread when the canvas becomes hidden. Clearing redrawNeeded lets the
	 * later playMusic call restart even the same track. After loading, it shows the overlay, opens
	 * the pause menu if a game is running, releases any held key so nothing stays pressed, and
	 * stops the music when full is set. Finally it clears all key state and sends -100 so the
	 * current screen drops any held input.
	 */
	public final void pause(final boolean full) {
		if (GameCanvas.screenState == 1) {
			GameScreen.active = true;
		}
		redrawNeeded = false;
		if (GameCanvas.frameCounter > 6 + GameCanvas.menuBaseIndex) {
			showOverlay();
		}
		if (GameCanvas.frameCounter > 6 + GameCanvas.menuBaseIndex) {
			if (GameCanvas.screenState == 1) {
				GameScreen.scrollRight = false;
				GameScreen.scrollLeft = false;
				GameScreen.openPauseMenu();
			}
			keyReleased(keyCode);
			if (keyCode != 0) {
				GameCanvas.dispatchKey(GameCanvas.keyCode);
			}
			if (GameCanvas.currentScreen != null) {
				GameCanvas.currentScreen.reset();
			}
			if (full) {
				stopMusic();
			}
		}
		GameCanvas.screenShown = false;
		GameCanvas.keyCode = -100;
		this.releasedKeyCode = -100;
		this.lastKey = -100;
		GameCanvas.keyPending = false;
		GameCanvas.releasePending = false;
		if (GameCanvas.currentScreen != null) {
			GameCanvas.currentScreen.handleKey(-100);
			GameCanvas.currentScreen.reset();
		}
	}

	@Override
	public final void hideNotify() {
	}

	/**
	 * Clears key state and the game's scroll flags so a key held while hidden does not carry over.
	 * Setting screenShown again lets the next hide trigger pause.
	 */
	@Override
	public final void showNotify() {
		if (currentScreen != null) {
			currentScreen.reset();
		}
		GameCanvas.keyCode = -100;
		this.releasedKeyCode = -100;
		GameCanvas.keyPending = false;
		GameCanvas.releasePending = false;
		if (GameCanvas.screenState == 0) {
			if (GameCanvas.currentScreen != null) {
				GameCanvas.currentScreen.reset();
			}
		}
		if (GameCanvas.gameState != null) {
			GameScreen.scrollRight = false;
			GameScreen.scrollLeft = false;
		}
		GameCanvas.screenShown = true;
	}

	/**
	 * Saves before clearing gameRunning, because the game thread destroys the midlet as soon as
	 * its loop sees the flag.
	 */
	private static void shutdown() {
		stopMusic();
		saveProgress();
		GameCanvas.gameRunning = false;
	}

	/**
	 * Nothing updates during a transition. During text input only the held key repeats. A pending
	 * submission status is turned into a result screen before the normal menu tick or game update.
	 */
	public final void update() {
		if (GameCanvas.screenState == 2) {
			return;
		}
		if (GameCanvas.inTextInput) {
			GameCanvas.textInput.onKeyRepeat(this.lastKey);
			return;
		}
		if (this.statusPending) {
			ListScreen returnScreen;
			// Only this exact status text counts as success; any other text shows the failure
			// screen.
			if (GameCanvas.statusText.compareTo("INF/Wynik zostal wprowadzony.") == 0) {
				GameCanvas.scoreSentScreen.rowTotal = 0;
				returnScreen = GameCanvas.scoreSentScreen;
			} else {
				returnScreen = GameCanvas.sendFailedScreen;
			}
			GameCanvas.showScreen(returnScreen, null, 100);
			GameCanvas.keyCode = -100;
			this.releasedKeyCode = -100;
			GameCanvas.keyPending = false;
			GameCanvas.releasePending = false;
			if (GameCanvas.currentScreen != null) {
				GameCanvas.currentScreen.handleKey(-100);
				GameCanvas.currentScreen.reset();
			}
			this.statusPending = false;
		}
		if (GameCanvas.screenState == 0) {
			GameCanvas.currentScreen.tick();
			return;
		}
		GameScreen.update();
	}

	/**
	 * Keeps only the first press between two frames; later presses are dropped until the game
	 * thread handles the pending one.
	 */
	public final void keyPressed(final int keyCode) {
		if (!GameCanvas.keyPending) {
			GameCanvas.keyPending = true;
			GameCanvas.keyCode = keyCode;
		}
		if (GameCanvas.inTextInput) {
			this.lastKey = GameCanvas.keyCode;
		}
	}

	/**
	 * Keeps only the first release between frames. In text input a release also ends the key
	 * repeat.
	 */
	public final void keyReleased(final int releasedKey) {
		if (!GameCanvas.releasePending) {
			this.releasedKeyCode = releasedKey;
			GameCanvas.releasePending = true;
			if (GameCanvas.inTextInput) {
				GameCanvas.textInput.reset();
				this.lastKey = -100;
			}
		}
	}

	/**
	 * Runs on the game thread for the press stored in keyCode. Order matters: the overlay swallows
	 * all keys, then the sending screen, text input, the transition and the game each take the key
	 * before menu handling. Menu actions come from translateKey: 299 fire, 300 to 303 directions,
	 * 304 left soft, 305 right soft.
	 */
	public final void handleKey() {
		if (overlayActive) {
			// Only raw codes 56 and 100000 dismiss the overlay; any other key is consumed.
			// redrawNeeded is cleared around playMusic so the saved track restarts even though it
			// is still the current one.
			if (keyCode == 56 || keyCode == 100000) {
				hideOverlay();
				redrawNeeded = false;
				playMusic(savedState);
				redrawNeeded = true;
			}
			keyCode = 0;
			return;
		}

		// Keys are ignored while a score is being sent; update leaves this screen when the status
		// arrives.
		if (GameCanvas.currentScreen == GameCanvas.sendingScreen && GameCanvas.currentScreen != null) {
			return;
		}

		final int action = GameCanvas.translateKey(GameCanvas.keyCode);
		if (GameCanvas.inTextInput) {
			// Left soft with a non-empty name stores the score. Mode 3 stores levelScore, the
			// others score, and the table then opens on that mode.
			if (action == 304 && GameCanvas.textInput.computeVisible().length() > 0) {
				GameCanvas.inTextInput = false;
				GameScreen.insertHighScore(
						GameScreen.gameMode - 1,
						(GameScreen.gameMode == 3) ? GameScreen.levelScore : GameScreen.score,
						GameCanvas.textInput.computeVisible());
				GameCanvas.selectedRank = (byte) (GameScreen.gameMode - 1);
				GameCanvas.screenState = 0;
				GameCanvas.currentScreen = GameCanvas.highScoreTable;
				showScreen(GameCanvas.currentScreen, null, 100);
				return;
			}
			GameCanvas.textInput.handleKey(GameCanvas.keyCode);
			return;
		}
		if (GameCanvas.screenState == 2) {
			if (action == 305) {
				GameCanvas.transitionImage = null;
				GameCanvas.screenState = 0;
			}
			return;
		}
		if (GameCanvas.screenState != 0) {
			GameScreen.keyPressed(action);
			return;
		}

		// Fire and left soft on the more-games page skip all menu handling and reach the URL
		// action at the end of this method; every other key enters here.
		if ((GameCanvas.pageMode != 101 && GameCanvas.pageMode != 102) || (action != 299 && action != 304)) {
			if (GameCanvas.pageMode == 101 || GameCanvas.pageMode == 102) {
				if (GameCanvas.pageImages[GameCanvas.currentPage] != null) {
					// A page scrolls only when its image plus label lines and two spare lines are
					// taller than 168 pixels; pageIndex stays between 0 and that page's count.
					final int maxY = GameCanvas.pageImages[GameCanvas.currentPage].getHeight()
							+ (GameCanvas.moreGamesLabels[GameCanvas.currentPage].length + 2)
									* BitmapFont.getLineSpacing(22);
					if (maxY > 168) {
						if (action == 300 && GameCanvas.pageIndex > 0) {
							GameCanvas.pageIndex--;
						}
						if (action == 301 && GameCanvas.pageIndex < GameCanvas.pageCounts[GameCanvas.currentPage]) {
							GameCanvas.pageIndex++;
						}
					}
				}
				// Left and right cycle through the pages and wrap: with three pages, left on page
				// 0 goes to page 2. The scroll resets on each change.
				if (action == 302) {
					GameCanvas.pageIndex = 0;
					GameCanvas.currentPage = ((GameCanvas.currentPage > 0) ? GameCanvas.currentPage : this.pageCount)
							- 1;
				}
				if (action == 303) {
					GameCanvas.pageIndex = 0;
					GameCanvas.currentPage = (GameCanvas.currentPage < this.pageCount - 1) ? (GameCanvas.currentPage + 1)
							: 0;
				}
				if (GameCanvas.pageMode == 101) {
					if (action == 305) {
						GameCanvas.pageMode = 0;
						ListScreen.show(GameCanvas.mainMenu);
					}
					return;
				}
				if (GameCanvas.pageMode == 102) {
					if (action == 305) {
						shutdown();
					}
					return;
				}
			}

			if (GameCanvas.inTextInput) {
				if (action == 304) {
					GameCanvas.inTextInput = false;
					GameCanvas.currentScreen = GameCanvas.modeMenu;
					GameCanvas.showScreen(GameCanvas.currentScreen, null, 100);
					return;
				}
				GameCanvas.textInput.handleKey(GameCanvas.keyCode);
				GameCanvas.showScreen(GameCanvas.currentScreen, null, 100);
				return;
			}

			// Left in the options menus: volume steps down and stops the music at 0, specials
			// toggles between 0 and 1, and music moves to the previous track, not below 0. Only
			// volume and specials changes are saved.
			if (action == 302 && (GameCanvas.currentScreen == GameCanvas.optionsMenu
					|| GameCanvas.currentScreen == GameCanvas.pauseOptionsMenu)) {
				boolean changed = false;
				final OptionItem selected = GameCanvas.currentScreen.selectedItem();

				if (selected == GameCanvas.volumeItem) {
					if (--GameCanvas.volumeItem.index <= 0) {
						GameCanvas.volumeItem.index = 0;
						stopMusic();
					} else {
						updateVolume();
					}
					changed = true;
				}
				if (selected == GameCanvas.specialsItem) {
					GameCanvas.specialsItem.index = (GameCanvas.specialsItem.index == 1) ? 0 : 1;
					changed = true;
					GameCanvas.specialsItem.updateLabel();
				}
				if (selected == GameCanvas.musicItem) {
					--GameCanvas.musicItem.index;
					if (GameCanvas.musicItem.index >= 0) {
						GameCanvas.playMusic(GameCanvas.musicItem.index);
					} else {
						GameCanvas.musicItem.index = 0;
					}
				}
				if (changed) {
					GameCanvas.saveProgress();
				}
				return;
			}

			// Right in the options menus: volume steps up to at most 5. Going from 0 to 1 restarts
			// the current track, with currentTrack cleared first so playMusic does not skip it as
			// already playing. Music moves to the next track, not above 3.
			if (action == 303 && (GameCanvas.currentScreen == GameCanvas.optionsMenu
					|| GameCanvas.currentScreen == GameCanvas.pauseOptionsMenu)) {
				final OptionItem selected = GameCanvas.currentScreen.selectedItem();
				boolean changed = false;

				if (selected == GameCanvas.volumeItem) {
					++GameCanvas.volumeItem.index;
					if (GameCanvas.volumeItem.index == 6) {
						--GameCanvas.volumeItem.index;
					} else {
						if (GameCanvas.volumeItem.index == 1) {
							final byte song = GameCanvas.currentTrack;
							GameCanvas.currentTrack = -1;
							GameCanvas.playMusic(song);
						} else {
							updateVolume();
						}
						changed = true;
					}
				}
				if (selected == GameCanvas.specialsItem) {
					GameCanvas.specialsItem.index = (GameCanvas.specialsItem.index == 1) ? 0 : 1;
					changed = true;
					GameCanvas.specialsItem.updateLabel();
				}
				if (selected == GameCanvas.musicItem) {
					++GameCanvas.musicItem.index;
					if (GameCanvas.musicItem.index <= 3) {
						GameCanvas.playMusic(GameCanvas.musicItem.index);
					} else {
						GameCanvas.musicItem.index = 3;
					}
				}
				if (changed) {
					GameCanvas.saveProgress();
				}
				return;
			}

			// Right soft works as back. The sound prompt's back turns the sound off (volume 0) but
			// still marks the prompt as answered.
			if (action == 305) {
				if (GameCanvas.currentScreen == GameCanvas.overwritePrompt) {
					GameCanvas.currentScreen = GameCanvas.mainMenu;
					GameCanvas.currentScreen.activate();
					return;
				}
				if (GameCanvas.currentScreen == GameCanvas.soundPrompt) {
					GameCanvas.pendingReset = true;
					GameCanvas.volumeItem.index = 0;
					GameCanvas.showScreen(GameCanvas.mainMenu, null, 0);
					GameCanvas.playMusic(0);
					return;
				}
				if (GameCanvas.currentScreen == GameCanvas.pauseMenu) {
					GameCanvas.screenState = 1;
					GameCanvas.currentScreen = null;
					return;
				}
				if (GameCanvas.currentScreen == GameCanvas.scoreSentScreen) {
					GameCanvas.showScreen(GameCanvas.highScoreTable, null, 100);
					return;
				}
				// The first-run language menu, whose parent is the sound prompt, cannot be backed
				// out of.
				if (GameCanvas.currentScreen == GameCanvas.languageMenu
						&& GameCanvas.currentScreen.parent == GameCanvas.soundPrompt) {
					return;
				}
				if (GameCanvas.currentScreen == GameCanvas.modeMenu && GameCanvas.volumeItem.index > 0) {
					GameCanvas.playMusic(0);
				}
				// Other screens go back to their parent. Parents in the pause family go through
				// showScreen, keeping the selection; the rest go through ListScreen.show. A screen
				// without a parent is simply re-shown.
				if (GameCanvas.currentScreen != GameCanvas.mainMenu
						&& GameCanvas.currentScreen != GameCanvas.pauseMenu) {
					if (GameCanvas.currentScreen instanceof ItemListScreen) {
						GameCanvas.currentScreen.handleKey(action);
						return;
					}
					final ListScreen parent = GameCanvas.currentScreen.parent;
					if (parent != null) {
						if (parent != GameCanvas.pauseMenu
								&& parent != GameCanvas.pauseOptionsMenu
								&& parent != GameCanvas.pauseHelpPage1
								&& parent != GameCanvas.pauseHelpMenu
								&& parent != GameCanvas.pauseHelpPage3
								&& parent != GameCanvas.pauseHelpPage2) {
							ListScreen.show(parent);
							return;
						}
						GameCanvas.showScreen(parent, null, 100);
						return;
					}
					GameCanvas.showScreen(GameCanvas.currentScreen, null, 100);
					return;
				}
				// Back on the main or pause menu selects the last item, exit. If the list
				// overflows, the offset steps up one row at a time, starting at 0, until the list
				// ends above the bottom bar.
				GameCanvas.currentScreen.selectedIndex = (byte) (GameCanvas.currentScreen.itemsList.size() - 1);
				if (GameCanvas.currentScreen.needsScroll()) {
					int scrollStep = 0;
					while (GameCanvas.currentScreen.scrollOffset
							+ GameCanvas.currentScreen.itemsList.size() * GameCanvas.overlayLayer.height(3, 0)
							+ GameCanvas.scrollOffset > 208 - GameCanvas.backgroundLayer.height(2, 0) - 2) {
						GameCanvas.currentScreen.scrollOffset = (short) (0 - scrollStep
								* GameCanvas.overlayLayer.height(3, 0));
						++scrollStep;
					}
				}
				GameCanvas.showScreen(GameCanvas.currentScreen, null, 100);
				return;
			}

			// Every action except fire and left soft, such as up and down, is handled by the
			// screen itself.
			if (action != 299 && action != 304) {
				GameCanvas.currentScreen.handleKey(action);
				return;
			}

			if (GameCanvas.currentScreen == GameCanvas.lockedLevelButton) {
				GameCanvas.currentScreen = GameCanvas.galleryMenu;
				GameCanvas.showScreen(GameCanvas.currentScreen, null, 100);
				return;
			}
			if (GameCanvas.currentScreen == GameCanvas.modeLockedBox) {
				GameCanvas.currentScreen = GameCanvas.modeMenu;
				GameCanvas.showScreen(GameCanvas.currentScreen, null, 100);
				return;
			}
			if (GameCanvas.currentScreen == GameCanvas.overwritePrompt) {
				GameCanvas.screenState = 1;
				GameScreen.beginLevel(GameCanvas.pendingLevel, false);
				return;
			}
			if (GameCanvas.currentScreen == GameCanvas.setLockedBox) {
				GameCanvas.showScreen(GameCanvas.currentScreen.parent, null, 100);
				return;
			}
			// Choosing a language returns to the options menu when opened from there, keeping its
			// selection; on first run it goes on to the sound prompt.
			if (GameCanvas.currentScreen == GameCanvas.languageMenu) {
				selectLanguage(GameCanvas.currentScreen.selectedIndex);
				ListScreen nextScreen;
				ListScreen parentScreen;
				int index;
				if (GameCanvas.currentScreen.parent != GameCanvas.optionsMenu) {
					nextScreen = GameCanvas.soundPrompt;
					parentScreen = null;
					index = 0;
				} else {
					if (GameCanvas.currentScreen.parent != GameCanvas.optionsMenu) {
						return;
					}
					nextScreen = GameCanvas.currentScreen.parent;
					parentScreen = null;
					index = 100;
				}
				GameCanvas.showScreen(nextScreen, parentScreen, index);
				return;
			}
			if (GameCanvas.currentScreen != GameCanvas.exitPrompt
					&& GameCanvas.currentScreen != GameCanvas.pauseExitPrompt) {
				if (GameCanvas.currentScreen == GameCanvas.submitPrompt) {
					GameCanvas.currentScreen = GameCanvas.sendingScreen;
					submitScore();
					return;
				}
				// The table offers submission only when the selected mode has a non-zero top
				// score.
				if (GameCanvas.currentScreen == GameCanvas.highScoreTable
						&& GameCanvas.highScores[GameCanvas.selectedRank][0] != 0) {
					GameCanvas.submitPrompt.parent = GameCanvas.highScoreTable;
					ListScreen.show(GameCanvas.submitPrompt);
				}
				// Accepting the sound prompt restores the saved volume (3 when none was saved) and
				// starts track 0.
				if (GameCanvas.currentScreen == GameCanvas.soundPrompt) {
					if (action == 304 || action == 299) {
						GameCanvas.pendingReset = true;
						GameCanvas.volumeItem.index = (GameCanvas.savedVolume != 0) ? GameCanvas.savedVolume : 3;
						GameCanvas.playMusic(0);
						GameCanvas.redrawNeeded = true;
					}
					GameCanvas.showScreen(GameCanvas.mainMenu, null, 0);
					return;
				}
				// Both reset-score prompts skip this block and fall to clearHighScores below.
				if (GameCanvas.currentScreen != GameCanvas.resetScoresPrompt
						&& GameCanvas.currentScreen != GameCanvas.pauseResetScoresPrompt) {
					OptionItem selected;
					if ((selected = GameCanvas.currentScreen.selectedItem()) != null && selected.enabled) {
						// With a single level, the gallery item opens that level's image directly.
						// The synchronous repaints draw the progress bar before the blocking image
						// load and the image after it.
						if (GameCanvas.levelCount == 1 && GameCanvas.currentScreen == GameCanvas.mainMenu
								&& selected == GameCanvas.galleryItem) {
							if (GameScreen.unlockedLevels[0]) {
								GameCanvas.transitioning = true;
								GameCanvas.screenState = 2;
								ImageBank.busy = true;
								GameScreen.loadPhase = 0;
								ImageBank.progress = 0;
								ImageBank.fadeStep = 0;
								repaint();
								serviceRepaints();
								GameCanvas.transitionImage = null;
								try {
									GameCanvas.transitionImage = Image.createImage("");
								} catch (Exception ex) {
								}
								ImageBank.busy = false;
								ImageBank.fadeStep = ImageBank.fadeMax;
								repaint();
								serviceRepaints();
								GameCanvas.transitioning = false;
								GameCanvas.levelIndex = 0;
								return;
							}
							GameCanvas.currentScreen = GameCanvas.lockedLevelButton;
							GameCanvas.lockedLevelButton.itemGroup = 101;
							GameCanvas.showScreen(GameCanvas.currentScreen, null, 100);
							return;
						}
						// The hard item stays locked until the bonus is unlocked.
						if (GameCanvas.currentScreen == GameCanvas.modeMenu && selected == GameCanvas.hardItem
								&& !GameScreen.bonusUnlocked) {
							GameCanvas.currentScreen = GameCanvas.modeLockedBox;
							GameCanvas.showScreen(GameCanvas.currentScreen, null, 100);
							return;
						}
						// An unlocked level shows its image resource "/i" through the same
						// transition. A locked one shows the locked box, whose group is 101 + i
						// with three levels or 101 + i / 3 otherwise: with nine levels, level 5
						// gives 102.
						if (GameCanvas.currentScreen == GameCanvas.galleryMenu) {
							for (int i = 0; i < GameCanvas.levelCount; ++i) {
								if (selected == GameCanvas.levelItems[i]) {
									if (GameScreen.unlockedLevels[i]) {
										GameCanvas.transitioning = true;
										GameCanvas.screenState = 2;
										ImageBank.busy = true;
										GameScreen.loadPhase = 0;
										ImageBank.progress = 0;
										ImageBank.fadeStep = 0;
										repaint();
										serviceRepaints();
										GameCanvas.transitionImage = null;
										try {
											GameCanvas.transitionImage = Image.createImage("/" + i + "");
										} catch (Exception ex) {
										}
										ImageBank.busy = false;
										ImageBank.fadeStep = ImageBank.fadeMax;
										repaint();
										serviceRepaints();
										GameCanvas.transitioning = false;
										GameCanvas.levelIndex = (byte) i;
										return;
									}
									GameCanvas.currentScreen = GameCanvas.lockedLevelButton;
									GameCanvas.lockedLevelButton.itemGroup = 101
											+ ((GameCanvas.levelCount == 3) ? i : i / 3);
									GameCanvas.showScreen(GameCanvas.currentScreen, null, 100);
									return;
								}
							}
							return;
						}
						if (GameCanvas.currentScreen == GameCanvas.creditsMenu) {
							return;
						}
						final ListScreen previous = GameCanvas.currentScreen;
						// With at most three levels, the mode menu skips the difficulty menus:
						// easyItem goes to mediumMenu with slot 1, mediumItem to easyMenu with
						// slot 0, and the rest to hardMenu with slot 2. The slot is clamped to the
						// last level, so with two levels hard uses slot 1.
						if (GameCanvas.currentScreen == GameCanvas.modeMenu && GameCanvas.levelCount <= 3) {
							int slot;
							ListScreen target;
							if (selected == GameCanvas.easyItem) {
								slot = 1;
								target = GameCanvas.mediumMenu;
							} else if (selected == GameCanvas.mediumItem) {
								slot = 0;
								target = GameCanvas.easyMenu;
							} else {
								slot = 2;
								target = GameCanvas.hardMenu;
							}
							GameCanvas.currentScreen = target;
							if (slot > GameCanvas.levelCount - 1) {
								slot = GameCanvas.levelCount - 1;
							}
							selected = GameCanvas.levelItems[slot];
						}
						// Each difficulty menu finds the chosen level's index and refuses it when
						// the level before is not unlocked. Medium checks only past index 3 and
						// hard past index 6, so each set's first level stays open. A saved game
						// leads to the overwrite prompt with pendingLevel set; otherwise the level
						// starts and currentScreen goes back to the menu it came from.
						if (GameCanvas.currentScreen == GameCanvas.easyMenu) {
							for (int i = 0; i < GameCanvas.levelItems.length; ++i) {
								if (selected == GameCanvas.levelItems[i]) {
									GameCanvas.levelIndex = (byte) i;
									break;
								}
							}
							if (GameCanvas.levelIndex > 0 && !GameScreen.unlockedLevels[GameCanvas.levelIndex - 1]) {
								GameCanvas.currentScreen = GameCanvas.setLockedBox;
								GameCanvas.showScreen(GameCanvas.currentScreen, GameCanvas.easyMenu, 100);
								return;
							}
							if (GameCanvas.continueItem.enabled) {
								GameCanvas.currentScreen = GameCanvas.overwritePrompt;
								GameCanvas.currentScreen.activate();
								GameCanvas.pendingLevel = 1;
								return;
							}
							GameCanvas.screenState = 1;
							GameScreen.beginLevel((byte) 1, false);
							GameCanvas.currentScreen = previous;
							return;
						}
						if (GameCanvas.currentScreen == GameCanvas.mediumMenu) {
							for (int i = 0; i < GameCanvas.levelItems.length; ++i) {
								if (selected == GameCanvas.levelItems[i]) {
									GameCanvas.levelIndex = (byte) i;
									break;
								}
							}
							if (GameCanvas.levelIndex > 3 && !GameScreen.unlockedLevels[GameCanvas.levelIndex - 1]) {
								GameCanvas.currentScreen = GameCanvas.setLockedBox;
								GameCanvas.showScreen(GameCanvas.currentScreen, GameCanvas.mediumMenu, 100);
								return;
							}
							if (GameCanvas.continueItem.enabled) {
								GameCanvas.currentScreen = GameCanvas.overwritePrompt;
								GameCanvas.currentScreen.activate();
								GameCanvas.pendingLevel = 2;
								return;
							}
							GameCanvas.screenState = 1;
							GameScreen.beginLevel((byte) 2, false);
							GameCanvas.currentScreen = previous;
							return;
						}
						if (GameCanvas.currentScreen == GameCanvas.hardMenu) {
							for (int i = 0; i < GameCanvas.levelItems.length; ++i) {
								if (selected == GameCanvas.levelItems[i]) {
									GameCanvas.levelIndex = (byte) i;
									break;
								}
							}
							if (GameCanvas.levelIndex > 6 && !GameScreen.unlockedLevels[GameCanvas.levelIndex - 1]) {
								GameCanvas.currentScreen = GameCanvas.setLockedBox;
								GameCanvas.showScreen(GameCanvas.currentScreen, GameCanvas.hardMenu, 100);
								return;
							}
							if (GameCanvas.continueItem.enabled) {
								GameCanvas.currentScreen = GameCanvas.overwritePrompt;
								GameCanvas.currentScreen.activate();
								GameCanvas.pendingLevel = 3;
								return;
							}
							GameCanvas.screenState = 1;
							GameScreen.beginLevel((byte) 3, false);
							GameCanvas.currentScreen = previous;
							return;
						}
						GameCanvas.currentScreen = previous;
						// Pause menu selections: main menu and resume switch screenState directly;
						// other items open their sub-screens with the pause menu as parent.
						if (GameCanvas.currentScreen == GameCanvas.pauseMenu) {
							if (selected == GameCanvas.mainMenuItem) {
								GameCanvas.screenState = 0;
								GameCanvas.currentScreen = GameCanvas.mainMenu;
								GameCanvas.showScreen(GameCanvas.currentScreen, null, 0);
								GameCanvas.currentScreen.activate();
								return;
							}
							if (selected == GameCanvas.resumeItem) {
								GameCanvas.screenState = 1;
								GameCanvas.currentScreen = null;
								return;
							}
							selected.activate(GameCanvas.pauseMenu);
							// The pause options are scrolled up one pixel at a time until the list
							// ends 10 pixels above the soft-key images.
							if (selected == GameCanvas.pauseOptionsItem) {
								// scroll up until the whole list fits above the HUD
								ListScreen screen = GameCanvas.currentScreen;
								int offset = 0;
								while (true) {
									screen.scrollOffset = offset;
									if (GameCanvas.currentScreen.scrollOffset + GameCanvas.currentScreen.itemsList.size()
											* GameCanvas.currentScreen.selectedItem().height
											< 208 - GameCanvas.hudImages[0].getHeight() - 10) {
										break;
									}
									screen = GameCanvas.currentScreen;
									offset = screen.scrollOffset - 1;
								}
								GameCanvas.showScreen(GameCanvas.currentScreen, null, 0);
							}
							if (selected == GameCanvas.mainMenuItem) {
								GameCanvas.playMusic(0);
							}
							return;
						}
						if (GameCanvas.currentScreen != GameCanvas.pauseOptionsMenu
								&& GameCanvas.currentScreen != GameCanvas.optionsMenu) {
							if (GameCanvas.currentScreen == GameCanvas.exitConfirm
									|| GameCanvas.currentScreen == GameCanvas.exitPrompt
									|| GameCanvas.currentScreen == GameCanvas.pauseExitPrompt) {
								shutdown();
								return;
							}
						} else {
							// Selecting an options item acts like pressing right on volume and
							// music. Language opens the language menu under the options menu, and
							// reset scores opens the prompt belonging to the menu it was chosen
							// from.
							if (selected == GameCanvas.volumeItem) {
								if (++GameCanvas.volumeItem.index == 6) {
									--GameCanvas.volumeItem.index;
									return;
								}
								if (GameCanvas.volumeItem.index == 1) {
									final byte song = GameCanvas.currentTrack;
									GameCanvas.currentTrack = -1;
									GameCanvas.playMusic(song);
									return;
								}
								updateVolume();
								return;
							}
							if (selected == GameCanvas.musicItem) {
								++GameCanvas.musicItem.index;
								if (GameCanvas.musicItem.index <= 3) {
									GameCanvas.playMusic(GameCanvas.musicItem.index);
									return;
								}
								GameCanvas.musicItem.index = 3;
								return;
							}
							if (selected == GameCanvas.languageItem) {
								GameCanvas.showScreen(GameCanvas.languageMenu, GameCanvas.optionsMenu, 0);
								return;
							}
							if (selected == GameCanvas.resetScoresItem || selected == GameCanvas.pauseResetScoresItem) {
								if (GameCanvas.currentScreen == GameCanvas.pauseOptionsMenu) {
									selected.activate(GameCanvas.pauseOptionsMenu);
									return;
								}
								selected.activate(GameCanvas.optionsMenu);
								return;
							}
						}
						if (GameCanvas.currentScreen == GameCanvas.helpMenu) {
							selected.activate(GameCanvas.helpMenu);
							return;
						}
						// Items whose activate returns false are handled here: continue resumes
						// the saved game, and more games opens the page with its opening
						// animation. The scratch-image pass runs drawMoreGames once so hudY, menuY
						// and menuHeight hold real values before the first paint uses them.
						if (!selected.activate(GameCanvas.mainMenu)) {
							if (selected == GameCanvas.continueItem && GameCanvas.continueItem.enabled) {
								GameCanvas.screenState = 1;
								GameScreen.resumeGame();
								return;
							}
							if (selected == GameCanvas.moreGamesItem) {
								GameCanvas.pageMode = 101;
								ItemListScreen.scrolling = true;
								ItemListScreen.scrollStep = 0;
								// lay the page out once on a scratch image
								drawMoreGames(Image.createImage(1, 1).getGraphics());
								return;
							}
							GameCanvas.currentScreen.handleKey(action);
						}
					}
					return;
				}
				// A confirmed reset clears the scores and returns to the prompt's parent menu,
				// re-linked to that menu's own parent.
				clearHighScores();
				GameCanvas.showScreen(GameCanvas.currentScreen.parent, GameCanvas.currentScreen.parent.parent, 0);
				return;
			}
			// Confirming exit shows the more-games page in exit mode, or quits at once when no
			// pages were loaded.
			if (GameCanvas.moreGamesEnabled) {
				GameCanvas.pageMode = 102;
				ItemListScreen.scrolling = true;
				ItemListScreen.scrollStep = 0;
			} else {
				shutdown();
				return;
			}
			// lay the page out once on a scratch image
			drawMoreGames(Image.createImage(1, 1).getGraphics());
			return;
		}
		// Fire or left soft on a page with a URL flags the action and quits.
		if (GameCanvas.moreGamesUrls[GameCanvas.currentPage] != null) {
			this.pendingAction = true;
			shutdown();
		}
	}

	/**
	 * Handles a key release. The overlay ignores it, menus just reset the current screen, the game
	 * gets keyReleased, and text input does nothing.
	 */
	public static void dispatchKey(final int key) {
		if (GameCanvas.overlayActive) {
			return;
		}
		if (!GameCanvas.inTextInput) {
			if (GameCanvas.screenState == 0) {
				GameCanvas.currentScreen.reset();
				return;
			}
			GameScreen.keyReleased(key);
		}
	}

	// Builds one part of the game per loading step.
	public final void loadStep(final int loadingFrame) {
		// The parameter is the frameCounter value and hides the static field of the same name.
		// Step 0 also matches menuBaseIndex + 0 when menuBaseIndex is 0, so both layers load in
		// that step.
		ImageBank.progress = 0;
		if (loadingFrame == 0) {
			GameCanvas.backgroundLayer = new Layer(GameCanvas.midlet, "/bg.ani", "/bg.bgs", null, true, 176, 208);
			GameCanvas.barWidth = GameCanvas.backgroundLayer.width(8, 0);
		}
		if (loadingFrame == GameCanvas.menuBaseIndex + 0) {
			GameCanvas.overlayLayer = new Layer(GameCanvas.midlet, "/ov.ani", "/ov.bgs", null, true, 176, 208);
		} else if (loadingFrame == GameCanvas.menuBaseIndex + 1) {
			// Saved progress must load before step +5, which copies savedVolume and savedSpecials
			// into the option items.
			loadProgress();
			GameScreen.loadHighScores();
		} else if (loadingFrame == GameCanvas.menuBaseIndex + 2) {
			// The text page of the saved language is loaded, or page 0 on first run.
			BitmapFont.loadFont(GameCanvas.midlet, false);
			int slot = 0;
			if (GameCanvas.selectedLanguage != -1) {
				slot = GameCanvas.selectedLanguage;
			}
			BitmapFont.loadPage(GameCanvas.midlet, slot);
		} else if (loadingFrame == GameCanvas.menuBaseIndex + 3) {
			GameScreen.ballSprites = new Layer(GameCanvas.midlet, "/balls.ani", "/balls.bgs", null, true, 176, 208);
			// The second constructor argument of each screen is its parent, which the back
			// handling in handleKey follows.
			GameCanvas.mainMenu = new ListScreen(GameCanvas.itemSpacing, null);
			GameCanvas.modeMenu = new ListScreen(GameCanvas.itemSpacing, GameCanvas.mainMenu);
			GameCanvas.easyMenu = new ListScreen(GameCanvas.itemSpacing, GameCanvas.modeMenu);
			GameCanvas.hardMenu = new ListScreen(GameCanvas.itemSpacing, GameCanvas.modeMenu);
			GameCanvas.mediumMenu = new ListScreen(GameCanvas.itemSpacing, GameCanvas.modeMenu);
			GameCanvas.galleryMenu = new ListScreen(GameCanvas.itemSpacing, GameCanvas.mainMenu);
			GameCanvas.optionsMenu = new ListScreen(GameCanvas.itemSpacing, GameCanvas.mainMenu);
			GameCanvas.helpMenu = new ListScreen(GameCanvas.itemSpacing, GameCanvas.mainMenu);
			GameCanvas.highScoreTable = new ItemListScreen(0, GameCanvas.mainMenu, GameCanvas.menuSpacing, 1, 5, false);
			GameCanvas.overwritePrompt = new ItemListScreen(53, GameCanvas.mainMenu, GameCanvas.menuSpacing, 1, 5, false);
			GameCanvas.messageBox = new ItemListScreen(89, null, GameCanvas.menuSpacing, 1, 5, false);
			GameCanvas.messageBox.style = GameCanvas.itemSpacing;
			GameCanvas.ceilingIntroBox = new ItemListScreen(91, null, GameCanvas.menuSpacing, 1, 5, false);
			GameCanvas.infinityIntroBox = new ItemListScreen(95, null, GameCanvas.menuSpacing, 1, 5, false);
			GameCanvas.continueBox = new ItemListScreen(96, null, GameCanvas.menuSpacing, 1, 5, false);
			GameCanvas.lockedLevelButton = new ItemListScreen(101, null, GameCanvas.menuSpacing, 1, 5, false);
			GameCanvas.modeLockedBox = new ItemListScreen(104, null, GameCanvas.menuSpacing, 1, 5, true);
			GameCanvas.bonusUnlockedBox = new ItemListScreen(87, null, GameCanvas.menuSpacing, 1, 5, false);
			GameCanvas.setLockedBox = new ItemListScreen(114, null, GameCanvas.menuSpacing, 1, 5, false);
			GameCanvas.pauseMenu = new ListScreen(GameCanvas.itemSpacing, null);
			GameCanvas.pauseOptionsMenu = new ListScreen(GameCanvas.itemSpacing, GameCanvas.pauseMenu);
			GameCanvas.creditsMenu = new ListScreen(GameCanvas.itemSpacing, GameCanvas.modeMenu);
			GameCanvas.pauseHelpMenu = new ListScreen(GameCanvas.itemSpacing, GameCanvas.pauseMenu);
			GameCanvas.soundPrompt = new ItemListScreen(5, GameCanvas.mainMenu, GameCanvas.menuSpacing, 1, 5, false);
			GameCanvas.exitPrompt = new ItemListScreen(15, GameCanvas.mainMenu, GameCanvas.menuSpacing, 1, 5, false);
			GameCanvas.pauseExitPrompt = new ItemListScreen(15, GameCanvas.pauseMenu, GameCanvas.menuSpacing, 1, 5,
					false);
			GameCanvas.submitPrompt = new ItemListScreen(36, GameCanvas.highScoreTable, GameCanvas.menuSpacing, 1, 5,
					false);
			GameCanvas.sendingScreen = new ItemListScreen(41, GameCanvas.highScoreTable, GameCanvas.menuSpacing, 1, 5,
					true);
			GameCanvas.scoreSentScreen = new ItemListScreen(38, GameCanvas.mainMenu, GameCanvas.menuSpacing, 1, 5,
					false);
			GameCanvas.sendFailedScreen = new ItemListScreen(39, GameCanvas.mainMenu, GameCanvas.menuSpacing, 1, 5, true);
			GameCanvas.exitConfirm = new ItemListScreen(15, GameCanvas.exitPrompt, GameCanvas.menuSpacing, 1, 5, true);
			GameCanvas.aboutScreen = new ItemListScreen(14, GameCanvas.mainMenu, GameCanvas.menuSpacing, 1, 5, true);
			GameCanvas.helpPage1 = new ItemListScreen(51, GameCanvas.helpMenu, GameCanvas.menuSpacing, 1, 5, true);
			GameCanvas.helpPage3 = new ItemListScreen(108, GameCanvas.helpMenu, GameCanvas.menuSpacing, 1, 5,
					true);
			GameCanvas.helpPage2 = new ItemListScreen(35, GameCanvas.helpMenu, GameCanvas.menuSpacing, 1, 5, true);
			GameCanvas.pauseHelpPage1 = new ItemListScreen(51, GameCanvas.pauseHelpMenu, GameCanvas.menuSpacing, 1, 5,
					true);
			GameCanvas.pauseHelpPage3 = new ItemListScreen(108, GameCanvas.pauseHelpMenu, GameCanvas.menuSpacing, 1, 5, true);
			GameCanvas.pauseHelpPage2 = new ItemListScreen(35, GameCanvas.pauseHelpMenu, GameCanvas.menuSpacing, 1, 5, true);
			GameCanvas.resetScoresPrompt = new ItemListScreen(49, GameCanvas.optionsMenu, GameCanvas.menuSpacing, 1, 5,
					false);
			GameCanvas.pauseResetScoresPrompt = new ItemListScreen(49, GameCanvas.pauseOptionsMenu, GameCanvas.menuSpacing, 1, 5, false);
		} else if (loadingFrame == GameCanvas.menuBaseIndex + 4) {
			// One item per font page, with ids 1000 + i; the options menu offers the language item
			// only when there is more than one page.
			GameCanvas.languageMenu = new ListScreen(GameCanvas.itemSpacing, GameCanvas.optionsMenu);
			GameCanvas.languageItems = new OptionItem[BitmapFont.getPageCount()];
			for (int i = 0; i < BitmapFont.getPageCount(); ++i) {
				GameCanvas.languageItems[i] = new OptionItem(1000 + i, null);
				GameCanvas.languageMenu.addItem(GameCanvas.languageItems[i]);
			}
		} else if (loadingFrame == GameCanvas.menuBaseIndex + 5) {
			GameCanvas.continueItem = new OptionItem(27, null);
			GameCanvas.resumeItem = new OptionItem(27, null);
			GameCanvas.newGameItem = new OptionItem(8, GameCanvas.modeMenu);
			GameCanvas.galleryItem = new OptionItem(57, GameCanvas.galleryMenu);
			GameCanvas.optionsItem = new OptionItem(9, GameCanvas.optionsMenu);
			GameCanvas.pauseOptionsItem = new OptionItem(9, GameCanvas.pauseOptionsMenu);
			GameCanvas.helpItem = new OptionItem(10, GameCanvas.helpMenu);
			GameCanvas.pauseHelpItem = new OptionItem(10, GameCanvas.pauseHelpMenu);
			GameCanvas.helpTopic3Item = new OptionItem(47, GameCanvas.helpPage3);
			GameCanvas.helpTopic2Item = new OptionItem(34, GameCanvas.helpPage2);
			GameCanvas.helpTopic1Item = new OptionItem(111, GameCanvas.helpPage1);
			GameCanvas.pauseHelpTopic3Item = new OptionItem(47, GameCanvas.pauseHelpPage3);
			GameCanvas.pauseHelpTopic2Item = new OptionItem(34, GameCanvas.pauseHelpPage2);
			GameCanvas.pauseHelpTopic1Item = new OptionItem(111, GameCanvas.pauseHelpPage1);
			GameCanvas.resetScoresItem = new OptionItem(24, GameCanvas.resetScoresPrompt);
			GameCanvas.pauseResetScoresItem = new OptionItem(24, GameCanvas.pauseResetScoresPrompt);
			GameCanvas.specialsItem = new OptionItem(47, 18, 2);
			GameCanvas.specialsItem.index = GameCanvas.savedSpecials;
			GameCanvas.specialsItem.updateLabel();
			GameCanvas.highScoresItem = new OptionItem(26, GameCanvas.highScoreTable);
			GameCanvas.aboutItem = new OptionItem(11, GameCanvas.aboutScreen);
			if (GameCanvas.moreGamesEnabled) {
				GameCanvas.moreGamesItem = new OptionItem(22, null);
			}
			GameCanvas.exitItem = new OptionItem(12, GameCanvas.exitPrompt);
			GameCanvas.pauseExitItem = new OptionItem(12, GameCanvas.pauseExitPrompt);
			GameCanvas.volumeItem = new OptionItem(16, 19, 6);
			GameCanvas.musicItem = new OptionItem(112, 19, 4);
			GameCanvas.volumeItem.index = GameCanvas.savedVolume;
			GameCanvas.languageItem = new OptionItem(20, GameCanvas.languageMenu);
			GameCanvas.mainMenu.addItem(GameCanvas.continueItem);
			// The continue item is enabled only if a saved game loads. Otherwise the main menu
			// starts on item 1, new game, since continue is always item 0.
			if (!GameScreen.loadGame()) {
				GameCanvas.continueItem.enabled = false;
				GameCanvas.mainMenu.selectedIndex = 1;
			} else {
				GameCanvas.continueItem.enabled = true;
			}
			GameCanvas.mainMenu.addItem(GameCanvas.newGameItem);
			GameCanvas.mainMenu.addItem(GameCanvas.galleryItem);
			GameCanvas.mainMenu.addItem(GameCanvas.optionsItem);
			GameCanvas.mainMenu.addItem(GameCanvas.highScoresItem);
			GameCanvas.mainMenu.addItem(GameCanvas.helpItem);
			GameCanvas.mainMenu.addItem(GameCanvas.aboutItem);
			GameCanvas.helpMenu.addItem(GameCanvas.helpTopic1Item);
			GameCanvas.helpMenu.addItem(GameCanvas.helpTopic2Item);
			GameCanvas.helpMenu.addItem(GameCanvas.helpTopic3Item);
			GameCanvas.pauseHelpMenu.addItem(GameCanvas.pauseHelpTopic1Item);
			GameCanvas.pauseHelpMenu.addItem(GameCanvas.pauseHelpTopic2Item);
			GameCanvas.pauseHelpMenu.addItem(GameCanvas.pauseHelpTopic3Item);
			// Runs before the more-games item is added, because it clears moreGamesEnabled when no
			// page images load.
			this.loadMoreGames();
			if (GameCanvas.moreGamesEnabled) {
				GameCanvas.mainMenu.addItem(GameCanvas.moreGamesItem);
			}
			GameCanvas.mainMenu.addItem(GameCanvas.exitItem);
			new OptionItem(10, GameCanvas.pauseHelpPage1);
			GameCanvas.mainMenuItem = new OptionItem(45, GameCanvas.mainMenu);
			GameCanvas.pauseMenu.addItem(GameCanvas.resumeItem);
			GameCanvas.pauseMenu.addItem(GameCanvas.pauseOptionsItem);
			GameCanvas.pauseMenu.addItem(GameCanvas.pauseHelpItem);
			GameCanvas.pauseMenu.addItem(GameCanvas.mainMenuItem);
			GameCanvas.pauseMenu.addItem(GameCanvas.pauseExitItem);
			GameCanvas.easyItem = new OptionItem(52, GameCanvas.mediumMenu);
			GameCanvas.mediumItem = new OptionItem(41, GameCanvas.easyMenu);
			GameCanvas.hardItem = new OptionItem(68, GameCanvas.hardMenu);
			GameCanvas.modeMenu.addItem(GameCanvas.mediumItem);
			GameCanvas.modeMenu.addItem(GameCanvas.easyItem);
			GameCanvas.modeMenu.addItem(GameCanvas.hardItem);
			GameCanvas.optionsMenu.addItem(GameCanvas.volumeItem);
			GameCanvas.pauseOptionsMenu.addItem(GameCanvas.volumeItem);
			GameCanvas.pauseOptionsMenu.addItem(GameCanvas.musicItem);
			if (BitmapFont.getPageCount() > 1) {
				GameCanvas.optionsMenu.addItem(GameCanvas.languageItem);
			}
			GameCanvas.optionsMenu.addItem(GameCanvas.resetScoresItem);
			GameCanvas.optionsMenu.addItem(GameCanvas.specialsItem);
			GameCanvas.pauseOptionsMenu.addItem(GameCanvas.pauseResetScoresItem);
			final int textWidth = BitmapFont.measureText("WWWWWW", 0, 0);
			// The name field is as wide as six W glyphs and centred on x = 88.
			GameCanvas.textInput = new TextInput(88 - (textWidth >> 1), textWidth, 20);
			GameCanvas.levelCount = 0;
			InputStream in;
			// Level resources are counted by opening "/0", "/1", … until one is missing, closing
			// each stream at once.
			while ((in = GameCanvas.midlet.getClass().getResourceAsStream("/" + GameCanvas.levelCount + "")) != null) {
				try {
					in.close();
				} catch (final Exception ex) {
				}
				++GameCanvas.levelCount;
				if (GameCanvas.levelCount >= 100) {
					break;
				}
			}
			GameCanvas.levelItems = new OptionItem[GameCanvas.levelCount];
			for (int i = 0; i < GameCanvas.levelCount; ++i) {
				GameCanvas.levelItems[i] = new OptionItem(58 + i, null);
				GameCanvas.galleryMenu.addItem(GameCanvas.levelItems[i]);
			}
			// Each difficulty menu gets levelCount / 3 levels in order, so any remainder appears
			// only in the gallery: with 10 levels, levels 0-2, 3-5 and 6-8 are shared out and
			// level 9 is gallery only.
			int third = GameCanvas.levelCount / 3;
			int next = 0;
			for (int i = 0; i < third; ++i) {
				GameCanvas.easyMenu.addItem(GameCanvas.levelItems[next++]);
			}
			for (int i = 0; i < third; ++i) {
				GameCanvas.mediumMenu.addItem(GameCanvas.levelItems[next++]);
			}
			for (int i = 0; i < third; ++i) {
				GameCanvas.hardMenu.addItem(GameCanvas.levelItems[next++]);
			}
		} else if (loadingFrame == GameCanvas.menuBaseIndex + 6) {
			ListScreen nextScreen;
			ListScreen parentScreen;
			// First run with several languages opens the language menu, parented to the sound
			// prompt so it cannot be backed out of. Otherwise the saved page is reloaded and the
			// sound prompt opens directly.
			if (GameCanvas.selectedLanguage == -1) {
				if (BitmapFont.getPageCount() > 1) {
					nextScreen = GameCanvas.languageMenu;
					parentScreen = GameCanvas.soundPrompt;
				} else {
					nextScreen = GameCanvas.soundPrompt;
					parentScreen = GameCanvas.mainMenu;
				}
			} else {
				BitmapFont.loadPage(GameCanvas.midlet, GameCanvas.selectedLanguage);
				nextScreen = GameCanvas.soundPrompt;
				parentScreen = GameCanvas.mainMenu;
			}
			GameCanvas.showScreen(nextScreen, parentScreen, 0);
		}
	}

	/**
	 * parentScreen replaces the parent only when non-null. selectedIndex 100 keeps the current
	 * selection, and the main menu never selects item 0 while continue is disabled. Key state is
	 * cleared and -100 sent so no press carries over to the new screen.
	 */
	public static void showScreen(final ListScreen nextScreen, final ListScreen parentScreen,
			final int selectedIndex) {
		if (parentScreen != null) {
			nextScreen.parent = parentScreen;
		}
		if (selectedIndex != 100) {
			nextScreen.selectedIndex = (byte) selectedIndex;
			if (nextScreen == GameCanvas.mainMenu && !GameCanvas.continueItem.enabled) {
				nextScreen.selectedIndex = 1;
			}
		}
		if (nextScreen.selectedIndex == 0) {
			nextScreen.scrollOffset = 0;
		}
		GameCanvas.currentScreen = nextScreen;
		GameCanvas.currentScreen.activate();
		GameCanvas.keyCode = -100;
		GameCanvas.keyPending = false;
		GameCanvas.releasePending = false;
		if (GameCanvas.currentScreen != null) {
			GameCanvas.currentScreen.handleKey(-100);
			GameCanvas.currentScreen.reset();
		}
	}

	/**
	 * The choice is saved even when unchanged. On a change, the screens whose text was already
	 * laid out are refreshed with the new page.
	 */
	private static void selectLanguage(final int slot) {
		GameCanvas.selectedLanguage = slot;
		saveProgress();
		if (slot == BitmapFont.currentIndex) {
			return;
		}
		BitmapFont.loadPage(GameCanvas.midlet, slot);
		GameCanvas.mainMenu.update();
		GameCanvas.pauseMenu.update();
		GameCanvas.exitConfirm.update();
		GameCanvas.soundPrompt.update();
		GameCanvas.sendFailedScreen.update();
		GameCanvas.submitPrompt.update();
		GameCanvas.scoreSentScreen.update();
		GameCanvas.sendingScreen.update();
	}

	/**
	 * Same layout as the splash images: an int count, then a length and bytes per image. b counts
	 * each image into ImageBank.progress, and b2 stops after the first image. A bad image leaves
	 * its slot null; a failed stream returns what was read, or null when the count itself could
	 * not be read, for example when the resource is missing.
	 */
	private Image[] loadImages(final String s, final boolean b, final boolean b2) {
		InputStream stream2 = null;
		DataInputStream dataInputStream = null;
		Image[] array = null;
		try {
			stream2 = this.getClass().getResourceAsStream(s);
			dataInputStream = new DataInputStream(stream2);
			int n = 0;
			int i = dataInputStream.readInt(); // image count

			if (b || this.loading) {
				ImageBank.progress = 0;
			}

			array = new Image[i];
			for (int j = 0; j < i; ++j) {
				if (b2 && j == 1) {
					break;
				}
				if (b) {
					++ImageBank.progress;
				}
				// read the entry size, then load that many bytes as an Image
				if ((n = dataInputStream.readInt()) > 0) {
					final byte[] b3 = new byte[n];
					dataInputStream.readFully(b3);
					try {
						array[j] = Image.createImage(b3, 0, b3.length);
					} catch (Exception ex3) {
					}
				} else {
					array[j] = null;
				}
			}
			dataInputStream.close();
			dataInputStream = null;
			stream2 = null;

		} catch (Exception ex4) {
			if (stream2 != null) {
				try {
					stream2.close();
				} catch (Exception ex5) {
				}
			}
			if (dataInputStream != null) {
				try {
					dataInputStream.close();
				} catch (Exception ex6) {
				}
			}
		}
		return array;
	}

	/**
	 * Each of three slots takes its URL from application property "1", "2" or "3" and its label
	 * from "MoreGames-n". A missing label gets font text 50, and lastValid tracks the last slot
	 * that had one.
	 */
	private void loadMoreGames() {
		this.pageCount = 0;
		GameCanvas.moreGamesUrls = new String[3];
		GameCanvas.pageCounts = new int[3];
		GameCanvas.moreGamesLabels = new String[3][10];
		int lastValid = 0;
		for (int i = 0; i < 3; ++i) {
			GameCanvas.moreGamesUrls[i] = GameCanvas.midlet.getAppProperty("" + (i + 1));
			GameCanvas.moreGamesLabels[i][0] = GameCanvas.midlet.getAppProperty("MoreGames-" + (i + 1));
			if (GameCanvas.moreGamesLabels[i][0] != null) {
				lastValid = i;
			} else {
				GameCanvas.moreGamesLabels[i][0] = BitmapFont.getPageText(50);
			}
		}

		// check label first character - does it match our game font?
		// If no match, try uppercase/lowercase variant
		int fontMatch = 0;
		int isUpper = 0;
		// If the font has no glyph for the first character of that label, uppercase is tried, then
		// lowercase, and the case that matched is applied to every label; isUpper is set only by
		// the uppercase test. When neither case matches, that label stays lowercased.
		if (GameCanvas.moreGamesLabels[lastValid][0] != null) {
			char firstLetter = GameCanvas.moreGamesLabels[lastValid][0].charAt(0);
			for (int i = 0; i < BitmapFont.glyphChars.length; ++i) {
				for (int j = 0; j < BitmapFont.glyphChars[i].length; ++j) {
					if (BitmapFont.glyphChars[i][j] == firstLetter) {
						fontMatch = 1;
					}
				}
			}
			if (fontMatch == 0) {
				// Try uppercase label
				GameCanvas.moreGamesLabels[lastValid][0] = GameCanvas.moreGamesLabels[lastValid][0]
						.toUpperCase();
				char upperFirst = GameCanvas.moreGamesLabels[lastValid][0].charAt(0);
				for (int i = 0; i < BitmapFont.glyphChars.length; ++i) {
					for (int j = 0; j < BitmapFont.glyphChars[i].length; ++j) {
						if (BitmapFont.glyphChars[i][j] == upperFirst) {
							isUpper = 1;
							fontMatch = 1;
						}
					}
				}
				if (fontMatch == 0) {
					// Try lowercase label
					GameCanvas.moreGamesLabels[lastValid][0] = GameCanvas.moreGamesLabels[lastValid][0]
							.toLowerCase();
					char lowerFirst = GameCanvas.moreGamesLabels[lastValid][0].charAt(0);
					for (int i = 0; i < BitmapFont.glyphChars.length; ++i) {
						for (int j = 0; j < BitmapFont.glyphChars[i].length; ++j) {
							if (BitmapFont.glyphChars[i][j] == lowerFirst) {
								fontMatch = 1;
							}
						}
					}
				}
				if (fontMatch != 0) {
					// Apply case adjustment to all labels
					for (int i = 0; i < GameCanvas.moreGamesLabels.length; ++i) {
						if (GameCanvas.moreGamesLabels[i][0] != null) {
							GameCanvas.moreGamesLabels[i][0] = (isUpper != 0)
									? GameCanvas.moreGamesLabels[i][0].toUpperCase()
									: GameCanvas.moreGamesLabels[i][0].toLowerCase();
						}
					}
				}
			}
		}

		GameCanvas.pageImages = loadImages("/more.bgs", true, false);

		if (GameCanvas.pageImages == null) {
			GameCanvas.moreGamesEnabled = false;
		} else {
			this.pageCount = GameCanvas.pageImages.length;
			// Each page's content is moved up one line at a time from y = 15 until it fits above
			// the page indicator: content 25 pixels too tall with 10-pixel lines takes 3 moves,
			// giving a count of 4.
			for (int i = 0; i < 3; ++i) {
				// number of scroll positions needed to show the whole page
				int y = 15;
				int count = 0;
				final int limit = 183;
				while (y + GameCanvas.pageImages[i].getHeight()
						+ (GameCanvas.moreGamesLabels[i].length + 1) * BitmapFont.getLineSpacing(22) > limit
								- GameCanvas.hudImages[3].getHeight() - 2) {
					y -= BitmapFont.getLineSpacing(22);
					++count;
				}
				count++;
				GameCanvas.pageCounts[i] = count;
			}
		}
	}

	/**
	 * Clears the in-memory scores and names, then deletes the stored table; any failure, such as a
	 * missing store, is ignored.
	 */
	private static void clearHighScores() {
		try {
			for (int i = 0; i < highScores.length; i++) {
				for (int j = 0; j < highScores[i].length; j++) {
					highScores[i][j] = 0;
					highScoreNames[i][j] = "";
				}
			}

			RecordStore.deleteRecordStore("HighScores");
		} catch (Exception e) {
		}
	}

	/**
	 * Layering: a transition draws alone; otherwise text input, menus or the game draw once
	 * loading is done, the progress bar or splash frame draw before that, and the overlay is
	 * always drawn last on top.
	 */
	public final void paint(final Graphics g) {
		drawingOverlay = false;
		g.setClip(0, 0, 176, 208);

		// Transition screen: progress while loading, then the loaded image
		if (screenState == 2) {
			if (transitioning) {
				drawProgressBar(g, ImageBank.fadeStep, ImageBank.fadeMax);
			} else {
				g.drawImage(transitionImage, 88, 104, 3);
				drawHud(g, -100, 0);
			}
			if (overlayActive)
				drawOverlay(g);
			return;
		}

		if (inTextInput) {
			textInput.paint(g);
		} else if (!assetsReady && !loading) {
			if (screenState == 0) {
				if (pageMode != 101 && pageMode != 102) {
					if (pageMode == 0) {
						if (currentScreen == sendingScreen) {
							drawMenuFrame(g);
							// The top overlay part is centred, (176 - width) >> 1. The waiting
							// text sits halfway between the top and bottom overlay parts: heights
							// 20 and 20 with a line spacing of 10 give ((208 - 40) >> 1) - 5 + 20
							// = 99.
							overlayLayer.draw(0, 0, 176 - overlayLayer.width(0, 0) >> 1, 0, 0, g);
							ItemListScreen.scrolling = false;
							ItemListScreen.drawFrame(g, 6,
									(208 - overlayLayer.height(0, 0) - overlayLayer.height(4, 0) >> 1)
											- BitmapFont.getLineSpacing(37) / 2 + overlayLayer.height(0, 0),
									BitmapFont.getLineSpacing(0));
							GameScreen.paintWaiting(g, 37,
									(208 - overlayLayer.height(0, 0) - overlayLayer.height(4, 0) >> 1)
											- BitmapFont.getLineSpacing(37) / 2 + overlayLayer.height(0, 0));
						} else if (currentScreen != pauseMenu && currentScreen != pauseOptionsMenu
								&& currentScreen != pauseHelpPage1 && currentScreen != pauseResetScoresPrompt
								&& currentScreen != pauseExitPrompt && currentScreen != pauseHelpMenu
								&& currentScreen != pauseHelpPage3 && currentScreen != pauseHelpPage2) {
							g.setClip(0, 0, 176, 208);
							currentScreen.paint(g, 88, GameCanvas.scrollOffset);
						} else {
							// in-game menus are drawn over the game
							drawingOverlay = true;
							GameScreen.draw(g);
							// The board leaves its 128x128 clip; the text screens drawn over it use the whole screen.
							g.setClip(0, 0, 176, 208);
							currentScreen.paint(g, 88, GameCanvas.scrollOffset);
						}
					}
				} else {
					drawMoreGames(g);
				}
			} else {
				GameScreen.draw(g);
			}
		} else {
			if (loading && !assetsReady) {
				drawProgressBar(g, frameCounter, 8);
			}
			// Splash frame: background color, then the frame's sprites
			if (assetsReady && !loading) {
				try {
					g.setColor(splashColors[loadingFrame]);
					g.fillRect(0, 0, 176, 208);
					for (int i = 0; i < splashSpriteCounts[loadingFrame]; ++i) {
						if (splashImages[splashSpriteImages[loadingFrame][i]] != null) {
							g.drawImage(
								splashImages[splashSpriteImages[loadingFrame][i]],
								splashSpriteX[loadingFrame][i],
								splashSpriteY[loadingFrame][i],
								splashSpriteAnchors[loadingFrame][i]);
						}
					}
				} catch (final Exception ignored) {
				}
			}
		}

		if (overlayActive) {
			drawOverlay(g);
		}
	}

	/**
	 * Draws the soft-key images for two HUD indices, with -100 skipping a side. Both sit on the
	 * bottom row, centred at x 22 (left) and 153 (right), using anchor 17, Graphics.TOP | HCENTER.
	 */
	public static final void drawHud(final Graphics g, final int i2, final int i3) {
		if (GameCanvas.overlayActive) {
			return;
		}
		// The soft keys sit at the foot of the 176x208 screen, below the 128x128 board's clip.
		g.setClip(0, 0, 176, 208);
		if (i3 != -100) {
			g.drawImage(GameCanvas.hudImages[i3], 153,
					207 - GameCanvas.hudImages[i3].getHeight(), 17);
		}
		if (i2 != -100) {
			g.drawImage(GameCanvas.hudImages[i2], 22,
					207 - GameCanvas.hudImages[i2].getHeight(), 17);
		}
	}

	/**
	 * The fill counts whole steps of n2 and adds part of the next step from progressValue: with
	 * step 3 of 8 and a width of 153, 3 * 100 / 8 = 37 gives 56 pixels; halfway to step 4 (76
	 * pixels) gives 66. n2 of 0 returns early, avoiding the division.
	 */
	public final void drawProgressBar(final Graphics g, int i2, final int n2) {
		if (GameCanvas.backgroundLayer == null || n2 == 0) {
			return;
		}
		GameCanvas.backgroundLayer.draw(9, 0, 0, 0, 0, g);
		final int n3 = 88 - (GameCanvas.barWidth >> 1);
		if (i2 > n2) {
			i2 = n2;
		}
		int n4 = i2 * 100 / n2 * GameCanvas.barWidth / 100;
		if (i2 < n2 && this.progressValue > 0) {
			final int n5 = (i2 + 1) * 100 / n2 * GameCanvas.barWidth / 100;
			final int n6 = n5 - n4;
			n4 = ((n4 + n6 > n5) ? n5 : (n4 + n6 * (this.progressValue * 100 / this.progressMax) / 100));
		}
		// The clip reveals only the filled width of a gradient that runs across the whole bar,
		// green rising 2 and blue 1 per column, both capped at 255.
		g.setClip(n3, 0, n4, 208);
		final int n7 = 176 - GameCanvas.barWidth >> 1;
		for (int i3 = 0; i3 < GameCanvas.barWidth; ++i3) {
			int n8 = i3 * 2 + 60;
			int n9 = i3 + 150;
			if (n8 > 255) {
				n8 = 255;
			}
			if (n9 > 255) {
				n9 = 255;
			}
			g.setColor(0, n8, n9);
			g.fillRect(n7 + i3, 106, 1,
					GameCanvas.backgroundLayer.height(8, 0) - 4);
		}
		g.setClip(0, 0, 176, 208);
		GameCanvas.backgroundLayer.draw(8, 0, n7, 104, 0, g);
		GameScreen.paintLoadingText(g);
		g.setColor(0);
	}

	// Draws the menu background and the bottom bar.
	public static void drawMenuFrame(final Graphics g) {
		// The bottom bar layer is anchored at y 208. The two black lines mark its top edge under
		// the left and right soft keys.
		GameCanvas.backgroundLayer.draw(9, 0, 0, 0, 0, g);
		GameCanvas.backgroundLayer.draw(11, 0, 0, 0, 0, g);
		GameCanvas.backgroundLayer.draw(12, 0, 176, 0, 0, g);
		GameCanvas.backgroundLayer.draw(3, 0, 0, 208, 0, g);
		final int layerHeight = GameCanvas.backgroundLayer.height(3, 0);
		g.setColor(0);
		g.fillRect(0, 208 - layerHeight + 1, 22, 1);
		g.fillRect(154, 208 - layerHeight + 1, 22, 1);
	}

	// Draws the "more games" page with its image and scrolling label.
	private static void drawMoreGames(final Graphics g) {
		GameCanvas.hudY = 0;
		drawMenuFrame(g);

		// Opening animation: the frame grows from the centre of the previous frame's box, 12
		// pixels taller per call, until it exceeds the stored height plus 24; after that the full
		// frame is drawn.
		if (ItemListScreen.scrolling) {
			final int n = ItemListScreen.scrollStep * 2;
			if (n * 2 > GameCanvas.menuHeight + 24) {
				ItemListScreen.scrolling = false;
			} else {
				g.setClip(0, GameCanvas.menuY - 12 + (GameCanvas.menuHeight + 24) / 2 - n
						- GameCanvas.overlayLayer.height(2, 0) - 2,
						176,
						n * 2 + GameCanvas.overlayLayer.height(2, 0) * 2 + 4);
				ItemListScreen.drawFrame(g, 8,
						GameCanvas.menuY - 12 + (GameCanvas.menuHeight + 24) / 2 - n, n * 2);
				ItemListScreen.scrollStep += 3;
				g.setClip(0, GameCanvas.menuY - 12 + (GameCanvas.menuHeight + 24) / 2 - n,
						176, n * 2);
			}
		}
		if (!ItemListScreen.scrolling) {
			ItemListScreen.drawFrame(g, 8, GameCanvas.menuY - 12, GameCanvas.menuHeight + 24);
		}

		if (GameCanvas.pageImages[GameCanvas.currentPage] != null) {
			// hudY is the top of the page image, centred on y 104 raised by the soft-key height;
			// the label line sits one line below the image.
			GameCanvas.hudY = 104 - (GameCanvas.pageImages[GameCanvas.currentPage].getHeight() >> 1)
					- GameCanvas.hudImages[0].getHeight();
			g.drawImage(GameCanvas.pageImages[GameCanvas.currentPage], 88,
					104 - GameCanvas.hudImages[0].getHeight(), 3);
		}
		GameCanvas.menuY = (short) GameCanvas.hudY;
		int labelY = 0;
		if (GameCanvas.moreGamesLabels[GameCanvas.currentPage][0] != null) {
			try {
				labelY = GameCanvas.hudY + GameCanvas.pageImages[GameCanvas.currentPage]
						.getHeight() + BitmapFont.getLineSpacing(22);
				final int width = GameCanvas.overlayLayer.width(2, 0);
				g.setClip((176 - width) / 2, g.getClipY(), width, g.getClipHeight());
				BitmapFont.drawText(GameCanvas.moreGamesLabels[GameCanvas.currentPage][0],
						8 + GameCanvas.scrollX + 5, labelY, 0, 0, g, 0);
				// The label scrolls as a marquee; once it has moved its full width off to the
				// left, it restarts at x 147.
				GameCanvas.scrollX -= 3;
				if (-GameCanvas.scrollX > BitmapFont.measureText(
						GameCanvas.moreGamesLabels[GameCanvas.currentPage][0], 0, 0)) {
					GameCanvas.scrollX = 147;
				}
			} catch (final Exception ex) {
			}
			// The height stored here is read by the next call's opening animation.
			GameCanvas.menuHeight = (short) (labelY - GameCanvas.menuY);
			g.setClip(0, 0, 176, 208);
			// The action key shows only when the page has a URL; the other soft key differs
			// between the menu mode and the exit mode.
			if (GameCanvas.pageMode == 101) {
				drawHud(g, (GameCanvas.moreGamesUrls[GameCanvas.currentPage] != null) ? 2 : -100, 0);
			} else if (GameCanvas.pageMode == 102) {
				drawHud(g, (GameCanvas.moreGamesUrls[GameCanvas.currentPage] != null) ? 2 : -100, 1);
			}
		}
		g.setClip(0, 0, 176, 208);
		g.drawImage(GameCanvas.hudImages[3], 83 - GameCanvas.hudImages[3].getWidth(),
				207 - GameCanvas.hudImages[3].getHeight(), 0);
		g.drawImage(GameCanvas.hudImages[6], 93,
				207 - GameCanvas.hudImages[6].getHeight(), 0);
	}

	/**
	 * The maximum is raised to the value when needed, so the partial segment never exceeds one
	 * step.
	 */
	public final void setProgress(final int progressValue, final int progressMax) {
		this.progressValue = progressValue;
		this.progressMax = progressMax;
		if (this.progressValue > this.progressMax) {
			this.progressMax = this.progressValue;
		}
	}

	// Maps device key codes to menu actions: 304/305/306 soft keys,
	// 299 fire, 300 up, 301 down, 302 left, 303 right.
	public static int translateKey(final int amount) {
		// Comparing absolute values matches a code of either sign, so 6 and -6 are both left soft.
		// Codes 53, 50, 56, 52 and 54 are the MIDP KEY_NUM5, 2, 8, 4 and 6. During text input only
		// the soft keys translate, so digits reach TextInput unchanged; any other code is returned
		// as it is.
		if (Math.abs(amount) == Math.abs(-6)) {
			return 304;
		}
		if (Math.abs(amount) == Math.abs(-7)) {
			return 305;
		}
		if (Math.abs(amount) == Math.abs(-8)) {
			return 306;
		}
		if (!GameCanvas.inTextInput) {
			if (Math.abs(amount) == Math.abs(-5) || amount == -5 || amount == 53) {
				return 299;
			}
			if (Math.abs(amount) == Math.abs(-1) || amount == -1 || amount == 50) {
				return 300;
			}
			if (Math.abs(amount) == Math.abs(-2) || amount == -2 || amount == 56) {
				return 301;
			}
			if (Math.abs(amount) == Math.abs(-3) || amount == -3 || amount == 52) {
				return 302;
			}
			if (Math.abs(amount) == Math.abs(-4) || amount == -4 || amount == 54) {
				return 303;
			}
		}
		return amount;
	}

	// Writes settings and progress to the record store, replacing the last record.
	public static void saveProgress() {
		// The write order must match loadProgress exactly: volume, language, specials, two text
		// strings, cursor offset, bonus flag, then one flag per level. The newest record is
		// deleted and the new one added. On failure the store is closed; a store that never opened
		// makes that close throw, and the inner catch absorbs it.
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		RecordStore recordStore = null;
		try {
			dataOutputStream.writeInt(GameCanvas.volumeItem.index);
			dataOutputStream.writeInt(GameCanvas.selectedLanguage);
			dataOutputStream.writeByte(GameCanvas.specialsItem.index);
			dataOutputStream.writeUTF(TextInput.buffer.toString());
			dataOutputStream.writeUTF(TextInput.visibleText);
			dataOutputStream.writeInt(TextInput.cursorOffset);
			dataOutputStream.writeBoolean(GameScreen.bonusUnlocked);

			for (int unlockIndex = 0; unlockIndex < GameScreen.unlockedLevels.length; ++unlockIndex) {
				dataOutputStream.writeBoolean(GameScreen.unlockedLevels[unlockIndex]);
			}
			recordStore = RecordStore.openRecordStore("", true);
			if (recordStore.getNumRecords() != 0) {
				recordStore.deleteRecord(recordStore.getNextRecordID() - 1);
			}
			final byte[] byteArray = byteArrayOutputStream.toByteArray();
			recordStore.addRecord(byteArray, 0, byteArray.length);
			recordStore.closeRecordStore();
			dataOutputStream.close();
			byteArrayOutputStream.close();
		} catch (final Exception ex) {
			try {
				recordStore.closeRecordStore();
			} catch (final Exception ex2) {
			}
		}
	}

	/**
	 * Reads the newest record. With no record the defaults remain: volume 0 and language -1, which
	 * leads to first-run screens. Any Exception or Error, such as a short record, is swallowed and
	 * keeps whatever fields were already read.
	 */
	private static void loadProgress() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("", true);
			if (recordStore.getNumRecords() != 0) {
				final byte[] array = recordStore.getRecord(recordStore.getNextRecordID() - 1);
				final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array);
				final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
				GameCanvas.savedVolume = dataInputStream.readInt();
				GameCanvas.selectedLanguage = dataInputStream.readInt();
				GameCanvas.savedSpecials = dataInputStream.readByte();
				TextInput.buffer = new StringBuffer(dataInputStream.readUTF());
				TextInput.visibleText = dataInputStream.readUTF();
				TextInput.cursorOffset = dataInputStream.readInt();
				TextInput.caret = TextInput.visibleText.length();
				GameScreen.bonusUnlocked = dataInputStream.readBoolean();

				for (int savedIndex = 0; savedIndex < GameScreen.unlockedLevels.length; ++savedIndex) {
					GameScreen.unlockedLevels[savedIndex] = dataInputStream.readBoolean();
				}
				dataInputStream.close();
				byteArrayInputStream.close();
			}
		} catch (final Exception ex) {
		} catch (final Error error) {
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (final Exception ex2) {
			}
		}
	}

	/**
	 * Returns without change when the track is already current and redrawNeeded is set, before the
	 * sound prompt is answered, or for -1. The track is recorded even at volume 0, so raising the
	 * volume later can start it. It loops "/n.mid" forever at 20 per volume step, so step 3 gives
	 * level 60.
	 */
	public static void playMusic(final int currentTrack) {
		if (GameCanvas.currentTrack == currentTrack && GameCanvas.redrawNeeded
				|| !GameCanvas.pendingReset || currentTrack == -1) {
			return;
		}
		try {
			stopMusic();
			GameCanvas.currentTrack = (byte) currentTrack;
			if (GameCanvas.volumeItem.index <= 0) {
				return;
			}
			GameCanvas.player = null;
			InputStream stream = GameCanvas.midlet.getClass().getResourceAsStream("/" + currentTrack + ".mid");
			GameCanvas.player = Manager.createPlayer(stream, "audio/midi");
			GameCanvas.player.setLoopCount(-1); // infinite
			GameCanvas.player.realize();
			final VolumeControl volumeControl = (VolumeControl) GameCanvas.player.getControl("VolumeControl");
			if (volumeControl != null) {
				volumeControl.setLevel(20 * GameCanvas.volumeItem.index);
			}
			GameCanvas.player.start();
		} catch (final Exception ex) {
		}
	}

	/**
	 * With no player, as after volume 0 stopped the music, the current track is started instead of
	 * adjusted.
	 */
	private static void updateVolume() {
		if (GameCanvas.player == null) {
			playMusic(GameCanvas.currentTrack);
			return;
		}
		VolumeControl volumeControl = (VolumeControl) GameCanvas.player.getControl("VolumeControl");
		if (volumeControl != null) {
			volumeControl.setLevel(20 * GameCanvas.volumeItem.index);
		}
	}

	/**
	 * Tears the player down while holding playerLock. A MediaException ends the teardown early and
	 * is ignored.
	 */
	private static void stopMusic() {
		if (GameCanvas.player == null) {
			return;
		}
		try {
			synchronized (GameCanvas.playerLock) {
				while (GameCanvas.player != null) {
					GameCanvas.player.stop();
					GameCanvas.player.deallocate();
					GameCanvas.player.close();
					GameCanvas.player = null;
				}
				GameCanvas.playerLock.notify();
			}
		} catch (MediaException e) {
		}
	}

	// Builds the score request from the best entry of the selected mode and sends it on a new thread.
	private void submitScore() {
		// Index 0 re-shows the sending screen, already set as current, from its first row before
		// the request thread starts.
		GameCanvas.showScreen(GameCanvas.currentScreen, null, 0);
		final String buf1 = highScoreNames[selectedRank][0];
		String buffer = "" + GameCanvas.highScores[selectedRank][0];
		// The request is built from the top entry of the selected mode: its name, level, the mode
		// name and the score.
		buffer = "MAXX/R/" + buf1 + "_" + GameCanvas.highScoreLevels[selectedRank][0] + "" + modeNames[selectedRank] + "/" + buffer;
		this.submitter = new ServerRequest(buffer);
		(this.submitThread = new Thread(this.submitter)).start();
	}

	/**
	 * Only stores the text and raises the flag; update turns it into a result screen on the next
	 * frame of the game thread.
	 */
	public final synchronized void setStatus(final String statusText) {
		GameCanvas.statusText = statusText;
		this.statusPending = true;
	}

}
