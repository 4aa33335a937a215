import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Main canvas and game loop.
 * Game canvas. paint dispatches every screen on gameVars[3], switching soft keys only when that
 * state changes and drawing directly to the display Graphics.
 * Game canvas: drawing of the board and status rows, and key handling.
 */
public final class LocaleSource extends Canvas implements Runnable {
	/**
	 * Cut-scene state holder built once the localized strings exist, in run and again after a
	 * language change; updateState sets its scene and sceneStep when a cut-scene starts, and paint
	 * case 13 reads and advances its scene, sceneStep and slotValues every frame.
	 */
	private ScreenLayout engine;
	/**
	 * Set in loadSaveData when the X-Game-Cheats-Enable property is exactly the string "true";
	 * checkGhostCollisions then treats touching any mode-1 actor like touching one whose [9]
	 * pellet flag is still set.
	 */
	private static boolean cheatsEnabled = false;
	private static boolean buttonConsumed;
	private static boolean finished;
	private boolean dirty;
	/**
	 * Localized strings for the chosen language; it stays null until run or selectLanguage builds
	 * it, and selectLanguage keeps looping while it is null, which is why optionsFrame clears it
	 * before asking for a new language.
	 */
	private Localizer resources;
	/**
	 * Built in run from five app properties; run then waits while its state is -3, shows an error
	 * message pair and holds for states up to 0, or shows the new-version lines for state 2.
	 */
	private AuthSession authSession;
	/**
	 * Two message lines that run rewraps to 128 pixels before the menu images load.
	 */
	private String[] suspendMessages = { "GAME IS SUSPENDED.", "PLEASE REVERT PHONE DISPLAY TO DEFAULT ORIENTATION TO RESUME." };
	/**
	 * Caption drawn by paintFrame above actors that disabled marks as having no player.
	 */
	private static char[] comLabel;
	/**
	 * Sound manager.
	 */
	private Listener sound;
	/**
	 * Flag indicating that the game loop is running.
	 */
	private boolean running = true;
	/**
	 * True only when the auth property is exactly "Y"; run then shows the two waiting lines on
	 * screen 19 while the auth check runs.
	 */
	private boolean authEnabled;
	/**
	 * High-score threshold from the app property divided by 10, because scores are kept in tens
	 * (gameVars[11] and gameVars[47] are drawn times 10); updateState compares the raw score with
	 * it, and resetSaveData seeds save slot 0 with it when uploads are on.
	 */
	private int highScoreThreshold;
	/**
	 * Raw upload property text; run only looks at its first character.
	 */
	private String statusText;
	/**
	 * Enables marking a new high score for upload in saveBuffer[33] and seeding the first save
	 * slot with highScoreThreshold.
	 */
	private boolean scoreUploadEnabled;
	/**
	 * The Command fields from here on are created in createCommands from localized strings, so
	 * they are null until a language exists; only okCommand is made earlier in run, which matters
	 * because the language page (state 0) puts it on the left soft key.
	 */
	private Command backCommand;
	private Command pauseCommand;
	/**
	 * Command that stops the game loop when chosen.
	 */
	private Command exitCommand;
	private Command menuCommand;
	private Command startCommand;
	/**
	 * Blank-labelled command used to fill a soft-key slot that has no action.
	 * Placeholder command with a blank label.
	 */
	private Command blankCommand = new Command(" ", Command.SCREEN, 2);
	/**
	 * Command chosen with the last soft key press.
	 */
	private Command activeCommand;
	/**
	 * Created in createCommands but not placed on a soft key by paint; clearCommands still removes
	 * it.
	 */
	private Command helpCommand;
	private Command playCommand;
	/**
	 * Left soft key on most menu screens; chosenItem and run treat choosing it like pressing fire
	 * (bit 256), and keyPressed turns it into a real fire key code in states 34 and 38.
	 */
	private Command selectCommand;
	/**
	 * Created in run before the language page so that selectLanguage can act when it is the
	 * activeCommand; nameEntryFrame also waits for it.
	 */
	private Command okCommand;
	/**
	 * Only created when audioEnabled is set, with a label taken from Storage; it is the left soft
	 * key of page 74, where textFrame submits a Storage request when it is chosen.
	 */
	private Command cancelCommand2;
	/**
	 * Values 7 to 10 hold the offset and size of the marker drawn on the
	 * board overview.
	 */
	private static byte[] spriteOffsets;
	/**
	 * Source rectangles of the tiles, four values each.
	 */
	static final short[] frameTable;
	/**
	 * Number of board columns.
	 */
	private static int mazeWidth;
	/**
	 * Number of board rows.
	 */
	private static int boardRows;
	/**
	 * Pixel size of the board image at three screen pixels per cell: a 28-column maze gives 84.
	 * loadLevel sets both, and paintFrame clips the board drawing to them.
	 */
	private static int screenWidth;
	/**
	 * Board image height, boardRows * 3; the icon rows under the board are placed at gameVars[71]
	 * plus this value.
	 */
	private static int screenHeight;
	/**
	 * Number of cells whose packed code is 1, 2 or 7, read as a big-endian 16-bit value from the
	 * maze file; packState and restoreNextPlayer walk exactly this many such cells, one snapshot
	 * bit each.
	 */
	private static int totalDots;
	/**
	 * Per-maze header rows read by loadLevel: row 0 holds one value, rows 1 to 5 pairs and rows 6
	 * to 10 four values. By use, row 2 is the cell returning actors head for and the marker
	 * position, row 3 the two dot counts that start the bonus item, row 4 the player start cell,
	 * row 5 the text rows, row 6 the left, right, top and bottom of the blinking pellets, and rows
	 * 9 and 10 the actors' start columns and rows.
	 */
	private static short[][] mazeHeader;
	private int pacmanX;
	private int pacmanY;
	private int frameCounter;
	/**
	 * Source rectangles of the backgrounds, four values each.
	 */
	private static short[] backgroundRegions;
	/**
	 * Source rectangles of the icons, four values each.
	 */
	private static short[] iconRects;
	/**
	 * Time limits in ms for the three cut-scenes; updateState case 27 loads one into gameVars[85],
	 * and processGame ends the scene when that countdown reaches 0.
	 */
	private static int[] cutSceneTimes;
	/**
	 * Entry routes of the bonus item indexed [maze][route][waypoint][x cell, y cell, direction];
	 * loadSaveData sizes and fills them from /data1.dat, and a waypoint whose x is 0 marks the end
	 * of a route.
	 */
	private int[][][][] frameBuffers = new int[4][4][][];
	/**
	 * Exit routes in the same layout as frameBuffers, followed after the item has finished
	 * circling.
	 */
	private int[][][][] tileMaps = new int[4][4][][];
	/**
	 * Per maze, the number of entry routes [0] and exit routes [1]; both are used as % divisors
	 * when a route is rolled, so neither may be 0 for a maze that shows the item.
	 */
	private int[][] bonusRouteCounts = new int[4][2];
	/**
	 * Moving bonus item: [1] and [2] its position in the 8-units-per-cell space, [3] its
	 * direction, [4] the route, [5] the next waypoint, [7] the stage (0 entry route, 1 circling, 2
	 * exit route), [8] the circling countdown, [9] the step accumulator and [10] the steps taken
	 * in the current call.
	 */
	private int[] bonusState = new int[13];
	/**
	 * Bonus item phase: 0 none, 1 requested by a dot threshold, 2 moving along its routes, 3
	 * touched. checkPathTouch and moveGhosts only test for a touch in phases 1 and 2.
	 */
	private static int bonusPhase;
	/**
	 * Current index into the per-level tables (levelImageIds, levelMazeIds).
	 */
	private static int levelTableIndex;
	/**
	 * Number of boxes on the level-select screen; levelColors needs at least this many entries.
	 */
	private int levelCount = 6;
	private int[] thresholds = { 0, 3, 5, 9, 13, 17 };
	/**
	 * Routes rolled once per board in decodeTileGrid when more than one player is active, indexed
	 * [bonusNumber][0 entry, 1 exit]; single play rolls a fresh route each time the item starts or
	 * leaves instead.
	 */
	private byte[][] bonusRoutePicks = new byte[2][2];
	/**
	 * 0 when the first dot threshold of mazeHeader[3] started the item, 1 for the second; it
	 * selects the row of bonusRoutePicks.
	 */
	private byte bonusNumber = 0;
	/**
	 * Frames since the last arrow size change on the level-select screen; together with blinkState
	 * it makes the arrows swap size every third frame.
	 */
	private int blinkCounter = 0;
	private boolean blinkState = false;
	private boolean listening = false;
	/**
	 * Image of each level (/mN.png), which is also its row of the cell sheet.
	 */
	private int[] levelImageIds = { 0, 0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5 };
	/**
	 * Maze data file (/mN.dat) used for each level index; indexes 13 to 20 reuse mazes 2 and 3
	 * with the other images listed in levelImageIds. currentMaze, taken from here, also selects
	 * the bonus routes.
	 */
	private int[] levelMazeIds = { 0, 0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 2, 2, 2, 2, 3, 3, 3, 3 };
	/**
	 * Player sprite sheet: one row of square frames, twelve across.
	 */
	private Image playerSheet = null;
	/**
	 * Width and height of a single player frame.
	 */
	private static int playerFrameSize;
	/**
	 * Player frames per direction, indexed by gameVars[20]; each row runs frames n, n+1, n+2, n+1
	 * so the sequence swings back, and paintFrame steps through the columns with gameVars[61].
	 */
	private static int[][] animTable;
	/**
	 * Colour of each level-select box, at least levelCount entries.
	 */
	private static int[] levelColors;
	/**
	 * The 50 bytes written at the front of the record: [0] the sound setting (gameVars[40]), bytes
	 * 1 to 16 four 4-byte high scores, bytes 25 and 26 a level, [33] the waiting-upload mark, [35]
	 * the language index (-1 for none) and bytes 36 to 49 seven 2-byte name characters. playerName
	 * follows as a UTF string.
	 */
	private static byte[] saveBuffer;
	/**
	 * Maze cells as loaded, two 4-bit codes per byte with the even cell in the high nibble; it
	 * only grows, so it can be longer than the current maze needs.
	 */
	private static byte[] packedCells;
	/**
	 * Per-level parameter rows in use; initGame points it at levelParams, and rows are always read
	 * with the level clamped to 20.
	 */
	private byte[][] activeLevelParams;
	/**
	 * Eight parameters for each of 21 levels, filled from /data.dat.
	 */
	private byte[][] levelParams = new byte[21][8];
	/**
	 * Alternative table whose row 0 alone is a private copy with byte 6 set to 1; rows 1 to 20 are
	 * the same arrays as in levelParams.
	 */
	private byte[][] levelParamsCopy = new byte[21][];
	/**
	 * Small tables from /data.dat: rows 7 and 8 are the x and y step for each direction (0 right,
	 * 1 down, 2 left, 3 up, as updateDirection maps the keys), and row 9 is the start direction of
	 * each actor.
	 */
	private byte[][] frameBytes = new byte[11][4];
	/**
	 * Speed values added to 32-unit step accumulators; the row comes from counts[6] and the column
	 * is a speed index (gameVars[33] for the player, 1 + gameVars[14] or 3 and up for actors). A
	 * value of 16 gives one step every second call.
	 */
	private byte[][] speedTable = new byte[7][8];
	/**
	 * Aliases of frameBytes rows 7 and 8, set in run; tileInDirection and the chase targets read
	 * them.
	 */
	private byte[] stepX;
	private byte[] stepY;
	/**
	 * Shared game state values.
	 */
	static int[] gameVars;
	/**
	 * Four actors of 16 ints: [0],[1] position in 8-units-per-cell space, [2] x folded for drawing
	 * across the tunnel, [3],[4] drawn copies, [5] direction, [6] sprite frame, [7] mode (1
	 * normal, 2 while the [12] countdown runs, 3 after being caught), [8] movement state, [9] and
	 * [10] reverse requests, [11] release phase, [12] countdown in ms, [13] step accumulator, [14]
	 * 1 while in the start-area states, [15] boost countdown.
	 */
	private int[][] ghosts = new int[4][16];
	/**
	 * Length of the last frame in ms, measured in run after the frame sleep; countdowns are
	 * lowered by it, and gaps of 3000 ms or more are not counted.
	 */
	private int timer;
	/**
	 * Time the last frame started; showNotify pulls it back if the clock went backwards.
	 */
	private long lastFrameTime;
	/**
	 * Left shift applied to every movement step, from an app property; with a shift of 1 a table
	 * step of 1 moves 2 units.
	 */
	private int difficultyShift;
	/**
	 * 1 << difficultyShift: how far updatePlayer pulls the player back toward the lane centre per
	 * step.
	 */
	private int level;
	public Pacman midlet;
	/**
	 * Board cells; the low four bits hold the cell type.
	 */
	private int[] boardCells;
	/**
	 * Message lines drawn centred on screens 19 and -1.
	 */
	private String messageLine1;
	private String messageLine2;
	/**
	 * Graphics of the off-screen board image; cells are drawn into it once and paintFrame copies
	 * the image each frame, so an eaten dot only needs its one cell redrawn here.
	 */
	private Graphics graphics;
	/**
	 * Graphics the status numbers are drawn into.
	 */
	private Graphics backGraphics;
	/**
	 * The image of the tileset.
	 */
	private Image mainSheet;
	/**
	 * Sheet the icons are drawn from.
	 */
	private Image ghostSprite;
	/**
	 * The image of the different backgrounds.
	 */
	private Image backgroundSheet;
	/**
	 * Label image used when the language is not English.
	 */
	private Image cbImage;
	/**
	 * Label image used when the language is English.
	 */
	private Image cbEnImage;
	/**
	 * Off-screen board image, recreated only when the board size changes.
	 */
	private Image background;
	private Image gameOverImage;
	private int scrollOffset = 0;
	private int animCounter = 0;
	/**
	 * Sheet the board cells are drawn from.
	 */
	private Image cellSheet;
	/**
	 * The width and height of a single cell.
	 */
	private int cellSize;
	/**
	 * Logo files shown at start; fadeTimes, holdTimes, backgroundColors and enabledFlags need one
	 * entry per name, and logoOffsets two.
	 */
	private String[] logoFileNames = { "BNG_logo.png" };
	private int[] fadeTimes = { 800, 800, 800 };
	private int[] holdTimes = { 1000, 1000, 1000 };
	private int[] backgroundColors = { 16777215, 16777215, 16777215 };
	private int[] logoOffsets = { 0, 0, 5, 0, 0, 0 };
	/**
	 * Per logo, whether fire may shorten its fade-in.
	 */
	private boolean[] enabledFlags = { true, true, true };
	/**
	 * Logo PNG bytes, loaded one at a time; drawFadedLogo rewrites their palette in place each
	 * frame and restores it afterwards.
	 */
	private byte[][] logoPngData;
	/**
	 * Untouched palette bytes of each logo, used to restore the PNG after drawing.
	 */
	private byte[][] logoPlteData;
	/**
	 * CRC-32 lookup table built by buildCrcTable and used to re-sign the changed palette chunk.
	 */
	private int[] crc32Table;
	/**
	 * Logo and phase found by updateLogoFade; fadePhase is 0 fading in, 1 holding, 2 fading out,
	 * fadeLevel runs 0 to 255 and phaseElapsed is the ms spent in the phase.
	 */
	private int logoIndex;
	private int fadePhase;
	private int fadeLevel;
	private int phaseElapsed;
	/**
	 * Milliseconds added to the logo clock when fire skips ahead; updateLogoFade starts its walk
	 * at minus this value.
	 */
	private int logoSkip;
	/**
	 * Loading animation frames; run loads three and makes slot 3 repeat slot 1, so the four-step
	 * cycle shows s1, s3, s2, s3.
	 */
	private Image[] frameImages = new Image[4];
	private int frameIndex = 0;
	/**
	 * Direction or fire bits of the last key press.
	 */
	private int keyBits;
	/**
	 * Key bits saved when the left soft key is used.
	 */
	private int savedKeyBits;
	/**
	 * Font of the soft key labels.
	 */
	private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Source of the bonus kind past level 7, of bonus routes, of demo corners and of the
	 * multiplayer route picks.
	 */
	private Random random;
	/**
	 * The activeLevelParams row of the current level, shared rather than copied: [0] bonus item
	 * kind 0 to 6, [4] times 600 gives the pellet countdown in ms, [5] the bonus score factor, [6]
	 * the speedTable row.
	 */
	private byte[] counts;
	/**
	 * Requested directions: [0] to [3] per actor, [4] the player, [5] to [9] the multiplayer
	 * entries. Values are 0 right, 1 down, 2 left, 3 up, 4 for fire, with 8 added in fire mode.
	 */
	private int[] counters = new int[10];
	/**
	 * Colors for player statistics.
	 */
	private int[] colors = {0xFFFF0000, 0xFFFFB8DE, 0xFF00FFDE, 0xFFFFB847, 0xFF00FE00};
	/**
	 * Per actor, true when resolveIndex finds no player for it; moveGhosts lets such actors pick
	 * their own directions and paintFrame labels them with comLabel.
	 */
	private boolean[] disabled = new boolean[4];
	/**
	 * Actor whose caption and two detail lines are shown while play is stopped;
	 * checkGhostCollisions sets it together with line1 and hintText.
	 */
	private int detailActor;
	private String line1;
	private String hintText;
	/**
	 * Number of player slots.
	 */
	private int activeCount;
	/**
	 * Index of the currently focused slot.
	 */
	private int focusIndex;
	/**
	 * counters slot that updateDirection writes, set from mapCursor(0) in initFocus.
	 */
	private int activeIndex;
	private int mapWidth;
	private int cycle;
	/**
	 * startNewGame sets it to Integer.MAX_VALUE; the run loop only advances countdowns, and paint
	 * only leaves the pause screen, while it holds that value.
	 */
	private int bestTimeLimit;
	/**
	 * Level chosen on the select screen; it also picks the 4-byte save slot at 1 + selectedLevel *
	 * 4 for a new high score.
	 */
	private int selectedLevel;
	/**
	 * Maze and image mode last loaded; -1 makes the first loadLevel read everything.
	 */
	private int currentMaze = -1;
	private int currentMode = -1;
	/**
	 * Five per-player snapshots of 98 bytes: 18 header bytes and one bit per dot, so a maze may
	 * hold at most (98 - 18) * 8 = 640 dots.
	 */
	private byte[][] dotMaps = new byte[5][];
	/**
	 * Set by showNotify and hideNotify; the run loop then calls handleSelect, which clears it.
	 */
	private boolean visibilityChanged = false;
	/**
	 * From Settings flag 1; enables the online ranking menu item and its relabelling in run and
	 * updateState.
	 */
	private boolean rankingEnabled;
	private boolean hasLinkOption;
	private byte pacmanState = (byte) 0;
	/**
	 * From Settings flag 3; when set, maxScore limits the level reached and createCommands builds
	 * cancelCommand2.
	 */
	private static boolean audioEnabled;
	/**
	 * When true, initGame shows text page 74 instead of starting play.
	 */
	private static boolean demoMode;
	/**
	 * Level at which updateState stops play and shows page 74; only read when audioEnabled is set.
	 */
	private static int maxScore;
	/**
	 * Asks the run loop to request a full redraw (gameVars[0] = 2) before the next frame.
	 */
	private boolean needsFullRedraw = false;
	private int precisionLoopCount;
	/**
	 * When the loading animation last changed frame; 0 forces a change on the first paint.
	 */
	private long frameTime = 0;
	/**
	 * Copy of isShown() for the current pass of the main loop.
	 */
	private boolean canvasShown = true;
	/**
	 * Entry of cornerTargets the demo player is steering to.
	 */
	private int cornerIndex;
	/**
	 * The four corners that the player heads for in the demo (state 68).
	 */
	private int[][] cornerTargets = {{12, 0xD4}, {12, 12}, {0xD4, 12}, {0xD4, 0xD4}};
	/**
	 * Start of the title-screen idle time; titleFrame starts the attract mode 10 s after it.
	 */
	private long startTime;
	/**
	 * Set by any key and by handleSelect; the intro and the demo end when they see it.
	 */
	private boolean leaveDemo;
	private boolean introFinished;
	/**
	 * Screen positions of the actors from the last frame, reused by paintFrame for their captions.
	 */
	private int[] actorX = new int[4];
	private int[] actorY = new int[4];
	/**
	 * Bounce step of the moving bonus item, advanced at most once every 50 ms through bonusBounce.
	 */
	private static int animFrame;
	private static int[] bonusBounce;
	private static long lastAnimTime;
	/**
	 * Screen and menu page to return to from the pause screen 59.
	 */
	private int savedState;
	private int savedPage;
	/**
	 * Parts of the last parsed list.
	 */
	private Vector listParts = new Vector(10, 1);
	/**
	 * First entry of the last parsed list.
	 */
	private String cheatCode = "";
	/**
	 * Width of the widest entry label of the parsed list.
	 */
	private int labelWidth = 0;
	/**
	 * Code of the last pressed key.
	 */
	private int lastKeyCode = 9999;
	/**
	 * Bits of the keys held during text input.
	 */
	private int actionBits;
	/**
	 * Set when a fire press counts as an action; updateDirection then adds 8 to the next direction
	 * and clears keyBits.
	 */
	private boolean actionPending;
	/**
	 * keyCodeRead is set by readKeys and cleared by keyPressed; releasedBeforeRead records a
	 * release that came before readKeys saw the key, so the key is still reported once.
	 */
	private boolean keyCodeRead = false;
	private boolean releasedBeforeRead = false;
	/**
	 * Command list.
	 */
	public Vector commandList = new Vector(5, 1);
	/**
	 * Two-letter codes from the languages property, in menu order.
	 */
	private String[] languageCodes;
	/**
	 * Triples of code, language name and the word for language; loadLanguages searches it by code
	 * and selectLanguage by name.
	 */
	private String[] languageTable = {"en", "ENGLISH", "LANGUAGE", "de", "DEUTSCH", "SPRACHE", "es", "ESPA\u00d1OL", "IDIOMA", "fr", "FRAN\u00c7AIS", "LANGUE", "it" , "ITALIANO", "LINGUA", "nl", "NEDERLANDS", "TAAL", "da", "DANSK", "?!?!", "pt" , "PORTUGU\u00caS", "IDIOMA", "ru", "\u0420\u0423\u0421\u0421\u041a" + "\u0418\u0419", "\u042f\u0417\u042b\u041a", "cz", "\u010cE\u0160TINA", "JAZYK", "tr" , "T\u00dcRK\u00c7E", "D\u0130L", "gr", "\u0395\u039b\u039b\u0397\u039d" + "\u0399\u039a\u0391", "\u0393\u039b\u03a9\u03a3\u03a3\u0391", "pl", "POLSKI" , "J\u0118ZYK", "cr", "CROATIAN", "JEZIK"};
	/**
	 * Screen for which the soft keys were last set; 9999 and -999 match no real state, so the
	 * first paint and the first loop pass always act.
	 */
	private int softKeyState = 9999;
	private int previousState = -999;
	/**
	 * When paint last renewed its backlight request.
	 */
	private long lastFlashTime;
	private String[] languageCache = null;
	/**
	 * Name kept in the record after the 50 save bytes, set by onNameEntered.
	 */
	private String playerName = "";
	/**
	 * Result passed to onNameEntered; rankingRequest treats 1 as success.
	 */
	private byte requestResult = (byte) 0;
	private boolean dirty2 = false;
	/**
	 * Source rectangles of the labels.
	 */
	private static int[][] regionRects;
	/**
	 * Attract-mode intro: phase, ms spent in the phase (50 per drawn frame), frame count and the
	 * actor being walked in.
	 */
	private int introPhase;
	private int introTime;
	private int introFrame;
	private int introGhost;
	/**
	 * String index of each actor's name in the intro.
	 */
	private static final int[] ghostNameIds;
	/**
	 * Colour of each actor's name in the intro.
	 */
	private static final int[] colorPalette;


	static {
		String[] progressFrames = { "%C%*-----", "%C%-*----", "%C%--*---", "%C%---*--", "%C%----*-", "%C%-----*" };
		comLabel = new char[] { '(', 'C', 'O', 'M', ')' };
		spriteOffsets = new byte[12];
		// 100 tiles of four shorts, filled from /g.dat in run.
		frameTable = new short[400];
		mazeHeader = new short[11][];
		backgroundRegions = new short[8];
		// Four values per icon (x, y, width, height on the ghostSprite sheet); icon 17 is 8 wide,
		// so drawLevelIcons steps 9 pixels, and icon 30 is 12 by 7.
		iconRects = new short[] { 64, 33, 8, 7, 72, 33, 8, 7, 80, 33, 8, 7, 88,
				34, 8, 7, 96, 34, 8, 7, 104, 34, 7, 7, 103, 20, 14, 14, 117, 20,
				14, 14, 51, 20, 13, 13, 64, 20, 13, 13, 77, 20, 13, 13, 111, 0,
				20, 20, 51, 20, 13, 13, 64, 20, 13, 13, 77, 20, 13, 13, 0, 0,
				51, 30, 103, 20, 14, 14, 0, 31, 8, 8, 8, 31, 8, 8, 16, 31, 8, 8,
				24, 31, 8, 8, 32, 31, 8, 8, 40, 31, 8, 8, 48, 33, 8, 8, 56, 33,
				8, 8, 105, 34, 6, 7, 112, 34, 6, 7, 4, 41, 100, 104, 0, 145, 112,
				112, 114, 41, 17, 11, 119, 34, 12, 7 };
		cutSceneTimes = new int[] { 12500, 12000, 12000 };
		bonusPhase = 0;
		levelTableIndex = 0;
		playerFrameSize = 0;
		// Rows are directions; each runs frames n, n+1, n+2, n+1.
		animTable = new int[][] { { 0, 1, 2, 1 }, { 3, 4, 5, 4 }, { 6, 7, 8, 7 }, { 9, 10, 11, 10 } };
		levelColors = new int[] { 16561812, 4506308, 14984772, 2368196, 14993092,
				16562836 };
		saveBuffer = new byte[50];
		// Shared game variables, indices 0 to 100.
		gameVars = new int[101];
		demoMode = false;
		animFrame = 0;
		bonusBounce = new int[] { 0, 1, 2, 3, 2, 1 };
		lastAnimTime = 0L;
		// Label rectangles on the cbImage and cbEnImage sheets; rows left null have no label and
		// must not be passed to drawLabel.
		regionRects = new int[][] { { 0, 0, 19, 12 }, { 19, 0, 21, 10 },
				{ 40, 0, 21, 10 }, { 64, 0, 29, 5 }, { 61, 0, 3, 5 },
				{ 39, 12, 9, 8 }, { 64, 5, 30, 5 }, { 61, 5, 3, 5 },
				{ 64, 10, 21, 5 }, { 61, 10, 3, 5 }, { 0, 12, 17, 12 },
				{ 17, 12, 17, 12 }, { 34, 12, 5, 6 }, { 34, 18, 5, 5 },
				{ 48, 15, 9, 9 }, { 57, 15, 9, 9 }, { 66, 15, 9, 9 },
				{ 75, 15, 9, 9 }, { 84, 15, 9, 9 }, { 93, 15, 9, 9 },
				{ 102, 15, 9, 9 }, { 0, 24, 10, 10 }, { 10, 24, 10, 10 },
				{ 20, 24, 10, 10 }, { 30, 24, 10, 10 }, { 40, 24, 10, 10 },
				{ 50, 24, 10, 10 }, { 60, 24, 10, 10 }, { 70, 24, 10, 10 },
				{ 80, 24, 10, 10 }, null, null, null, null, { 0, 34, 10, 10 },
				{ 10, 34, 10, 10 }, null, null, { 20, 34, 10, 10 },
				{ 30, 34, 10, 10 }, { 40, 34, 10, 10 }, { 50, 34, 10, 10 },
				null, null, { 60, 34, 10, 10 }, { 70, 34, 10, 10 } };
		ghostNameIds = new int[] { 135, 136, 137, 138 };
		colorPalette = new int[] { 16711680, 16694270, 63743, 16689408 };
	}


	/**
	 * Loads a resource file in a byte array
	 */
	private byte[] loadResource(String name) {
		// Reads the whole resource into memory in 1 KB chunks. A missing resource gives a null
		// stream, so the first read throws and null is returned; any later failure also returns
		// null, since data is only set after the last read.
		byte[] data = null;
		try {
			InputStream in = getClass().getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			int read;
			// read returns -1 at the end of the stream; a zero-length read would also end the
			// loop.
			while ((read = in.read(chunk)) > 0) {
				out.write(chunk, 0, read);
			}
			data = out.toByteArray();
			out.close();
			in.close();
		} catch (Exception e) {
		}
		return data;
	}


	/**
	 * Constructs the CRC32 table
	 */
	private void buildCrcTable() {
		// Table for the reflected CRC-32 with polynomial 0xEDB88320, the checksum PNG puts after
		// every chunk: each entry is its index run through eight shift steps, XOR-ing in the
		// polynomial whenever the low bit is 1.
		crc32Table = new int[256];
		for (int index = 0; index < 256; index++) {
			int value = index;
			for (int bit = 0; bit < 8; bit++) {
				if ((value & 1L) != 0L) {
					value = 0xedb88320 ^ value >>> 1;
				} else {
					value >>>= 1;
				}
			}
			crc32Table[index] = value;
		}
	}


	/**
	 * Return the position of the PLTE chunk in the array byte
	 */
	private static int findPlteChunk(byte[] data) {
		// Scans for the first "PLTE" chunk type and returns the index of its 'P'; the 4-byte chunk
		// length sits just before that index. The result is 0 when no palette chunk exists, so the
		// logos must be palette PNGs.
		int position = 0;
		for (int index = 0; index < data.length - 4; index++) {
			if (data[index] == 'P' && data[index + 1] == 'L' && data[index + 2] == 'T'
					&& data[index + 3] == 'E') {
				position = index;
				break;
			}
		}
		return position;
	}


	/**
	 * Extracts the information contained into the PLTE chunk of the argument
	 */
	private byte[] extractPlteData(byte[] data) {
		int plteStart = findPlteChunk(data);
		int paletteStart = plteStart + 4;
		// The chunk length is the big-endian int before the type; a 16-colour palette gives 48
		// bytes, three per colour, copied from just after the type.
		int paletteLength = ((data[plteStart - 4] & 0xff) << 24)
				| ((data[plteStart - 3] & 0xff) << 16)
				| ((data[plteStart - 2] & 0xff) << 8)
				| (data[plteStart - 1] & 0xff);
		byte[] palette = new byte[paletteLength];
		for (int index = 0; index < paletteLength; index++) {
			palette[index] = data[paletteStart + index];
		}
		return palette;
	}


	/**
	 * Works out which logo and fade phase apply at the given time and loads the logo if needed
	 */
	private boolean updateLogoFade(int time) {
		// Times are measured from logoStart in run. Each logo fades in for fadeTimes, holds for
		// holdTimes and fades out for fadeTimes. With 800 and 1000, the fade-in runs 0-800, the
		// hold 800-1800 and the fade-out 1800-2600.
		int phaseStart = -logoSkip;
		// Walks the logos in order, moving phaseStart through each fade-in, hold and fade-out
		// until it finds the phase that contains time; it returns false once the last fade-out is
		// over, which ends the logo loop in run.
		int logoCount;
		if ((logoCount = logoFileNames.length) == 0) {
			return false;
		}
		for (int index = 0; index < logoCount; index++) {
			logoIndex = index;
			// fadeTimes, holdTimes, backgroundColors and logoPngData are indexed by logo, so each
			// needs at least one entry per file name.
			if (phaseStart + fadeTimes[index] > time) {
				fadePhase = 0;
				break;
			}
			if ((phaseStart += fadeTimes[index]) + holdTimes[index] > time) {
				fadePhase = 1;
				break;
			}
			if ((phaseStart += holdTimes[index]) + fadeTimes[index] > time) {
				fadePhase = 2;
				break;
			}
			if (index != logoCount - 1) {
				phaseStart += fadeTimes[index];
			} else if (phaseStart + (fadeTimes[index] << 1) + holdTimes[index] < time) {
				return false;
			}
		}
		// phaseStart now marks the start of the phase found, so this is the time spent in it.
		phaseElapsed = time - phaseStart;
		if (logoIndex == logoCount - 1 && fadePhase == 2 && phaseElapsed > fadeTimes[logoIndex]) {
			return false;
		}
		// Each logo is loaded on first use and the previous one is dropped, so only one logo PNG
		// is held at a time.
		if (logoPngData[logoIndex] == null) {
			if (logoIndex != 0) {
				logoPngData[logoIndex - 1] = null;
				logoPlteData[logoIndex - 1] = null;
				System.gc();
			}
			logoPngData[logoIndex] = loadResource(new StringBuffer().append("/").append(logoFileNames[logoIndex]).toString());
			logoPlteData[logoIndex] = extractPlteData(logoPngData[logoIndex]);
		}
		if (fadePhase == 0) {
			// Linear ramp: 400 ms into an 800 ms fade-in gives 400 * 255 / 800 = 127; the fade-out
			// runs the same ramp downward.
			fadeLevel = (time - phaseStart) * 255 / fadeTimes[logoIndex];
		}
		if (fadePhase == 1) {
			fadeLevel = 255;
		}
		if (fadePhase == 2) {
			fadeLevel = 255 - (time - phaseStart) * 255 / fadeTimes[logoIndex];
		}
		return true;
	}


	/**
	 * Draws the logo with its fade effects
	 */
	private boolean drawFadedLogo(Graphics g) {
		// Repeats the end check of updateLogoFade so nothing is drawn once the last fade-out is
		// over.
		if (logoFileNames.length == 0) {
			return false;
		}
		if (logoIndex == logoFileNames.length - 1 && fadePhase == 2 && phaseElapsed > fadeTimes[logoIndex]) {
			return false;
		}

		// Blends every palette entry toward the background colour by fadeLevel, writes a new chunk
		// CRC, decodes the changed PNG and then puts the saved palette back so the next frame
		// starts from the original colours.
		int backColor = backgroundColors[logoIndex];

		int backRed = (backColor >> 16) & 0xff;
		int backGreen = (backColor >> 8) & 0xff;
		int backBlue = backColor & 0xff;

		g.setClip(0, 0, 128, 128);
		g.setColor(backColor);
		g.fillRect(0, 0, 128, 128);
		byte[] png = logoPngData[logoIndex];
		byte[] originalPalette = logoPlteData[logoIndex];
		// logoOffsets holds an x, y pair per logo, so it needs twice as many entries as
		// logoFileNames.
		int offsetX = logoOffsets[logoIndex << 1];
		int offsetY = logoOffsets[(logoIndex << 1) + 1];
		int level = fadeLevel;

		int plteStart = findPlteChunk(png);
		int paletteStart = plteStart + 4;
		int paletteLength = (png[plteStart - 4] & 0xFF) << 24 | (png[plteStart - 3] & 0xFF) << 16
				| (png[plteStart - 2] & 0xFF) << 8 | png[plteStart - 1] & 0xFF;

		if (level > 255) {
			level = 255;
		}
		if (level < 0) {
			level = 0;
		}
		// Background weights: at level 127 on white each channel gets 255 * 128 = 32640, so a
		// black palette entry becomes 32640 / 255 = 128, halfway to white.
		int redBase = backRed * (255 - level);
		int greenBase = backGreen * (255 - level);
		int blueBase = backBlue * (255 - level);

		// blend the palette toward the background colour
		for (int index = 0; index < paletteLength; index += 3) {
			int value;
			if ((value = ((png[paletteStart + index] & 0xFF) * level + redBase) / 255) > 255) {
				value = 255;
			}
			png[paletteStart + index] = (byte) value;
			if ((value = ((png[paletteStart + index + 1] & 0xFF) * level + greenBase) / 255) > 255) {
				value = 255;
			}
			png[paletteStart + index + 1] = (byte) value;
			if ((value = ((png[paletteStart + index + 2] & 0xFF) * level + blueBase) / 255) > 255) {
				value = 255;
			}
			png[paletteStart + index + 2] = (byte) value;
		}

		// recompute the CRC of the PLTE chunk (type and data)
		int crcStart = paletteStart - 4;
		int crcLength = paletteLength + 4;
		// Table-driven CRC over chunk type and data: start with all ones, fold in each byte,
		// invert at the end, and store the result big-endian right after the palette data, where
		// PNG keeps the chunk CRC.
		long crc = 4294967295L;
		for (int index = 0; index < crcLength; index++) {
			crc = (crc32Table[(int) (crc ^ png[crcStart + index] & 0xffL) & 0xff] & 0xffffffffL) ^ crc >> 8;
		}
		long checksum = crc ^ 0xffffffffL;
		png[paletteStart + paletteLength] = (byte) (checksum >>> 24 & 0xffL);
		png[paletteStart + paletteLength + 1] = (byte) (checksum >>> 16 & 0xffL);
		png[paletteStart + paletteLength + 2] = (byte) (checksum >>> 8 & 0xffL);
		png[paletteStart + paletteLength + 3] = (byte) (checksum & 0xffL);

		try {
			// A decoding failure is ignored, leaving only the background colour for that frame.
			Image image = Image.createImage(png, 0, png.length);
			// Centres the image in the 128 by 128 area, then applies the logo's x, y offset pair.
			g.drawImage(image, (128 - image.getWidth() >> 1) + offsetX, (128 - image.getHeight() >> 1) + offsetY, 0);
		} catch (Exception e) {
		}
		// restore the original palette for the next frame
		if (paletteLength > originalPalette.length) {
			paletteLength = originalPalette.length;
		}
		for (int index = 0; index < paletteLength; index++) {
			png[paletteStart + index] = originalPalette[index];
		}
		return true;
	}


    /**
     * State -2 makes paint return at once until run has loaded enough to draw anything;
     * full-screen mode gives the canvas the whole display.
     */
    public LocaleSource(Pacman midlet) {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        setFullScreenMode(true);
        gameVars[3] = -2;
        this.midlet = midlet;
    }


    /**
     * Loads maze file /m<level>.dat and background image /m<imageIndex>.png. The maze data is only
     * reread when the maze changes, and the image when the maze changes or before the sprite
     * sheets have loaded (currentMode becomes 3 after they have). All failures are swallowed,
     * leaving the earlier data in place.
     */
    private void loadLevel(int level, int imageIndex) {
        try {
            if (level != currentMaze) {
                // The header arrays are allocated once; mazeHeader[10] is the last one created, so
                // its presence means all are there.
                if (mazeHeader[10] == null) {
                    mazeHeader[0] = new short[1];
                    mazeHeader[1] = new short[2];
                    mazeHeader[2] = new short[2];
                    mazeHeader[3] = new short[2];
                    mazeHeader[4] = new short[2];
                    mazeHeader[5] = new short[2];
                    mazeHeader[6] = new short[4];
                    mazeHeader[7] = new short[4];
                    mazeHeader[8] = new short[4];
                    mazeHeader[9] = new short[4];
                    mazeHeader[10] = new short[4];
                }
                InputStream  inputStream;
                inputStream = getClass().getResourceAsStream(new StringBuffer().append("/m").append(level).
                                                             append(".dat").toString());
                // Header: one byte each for columns and rows, the dot count as a big-endian 16-bit
                // value, then the header rows one byte per value.
                mazeWidth = inputStream.read();
                boardRows = inputStream.read();
                totalDots = inputStream.read() << 8 | inputStream.read();
                for (int row = 0; row <= 10; row++) {
                    for (int col = 0; col < mazeHeader[row].length; col++) {
                        mazeHeader[row][col] = (short) inputStream.read();
                        // row 8 holds signed bytes
                        if (row == 8 && (mazeHeader[row][col] & 0x80) != 0) {
                            mazeHeader[row][col]
                                = (short) (mazeHeader[row][col] | 0xffffff00);
                        }
                    }
                }
                // two 4-bit cells per byte
                int packedSize = (mazeWidth + 2 >> 1) * boardRows;
                // Rows of mazeWidth + 2 cells: 28 columns and 31 rows give 15 * 31 = 465 bytes and
                // 930 boardCells. Both arrays are only replaced when too small.
                if (packedCells == null || packedCells.length < packedSize) {
                    packedCells = new byte[packedSize];
                    boardCells   = new int[packedSize << 1];
                }
                // A single read call, so the stream must deliver all packed bytes at once.
                inputStream.read(packedCells, 0, packedSize);
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException ioexception) {
                } catch (Throwable throwable) {
                    throw throwable;
                }
            }
            screenWidth  = mazeWidth * 3;
            screenHeight = boardRows * 3;
            if (level != currentMaze || 3 != currentMode) {
                backgroundSheet = null;
                backgroundSheet = Image.createImage(new StringBuffer().append("/m").append
                         (imageIndex).append
                         (".png").toString());
                // Two background regions side by side in the image, each the board size: region 0
                // at x 0 and region 1 at x screenWidth; drawBoard picks one, which is how the
                // level-end flash swaps halves.
                backgroundRegions[2] = backgroundRegions[4] = backgroundRegions[6] = (short)
                                                                                    screenWidth;
                backgroundRegions[3] = backgroundRegions[7] = (short) screenHeight;
            }
            currentMaze = level;
            // Recreated only when the size changes; gameVars[70] then centres the board
            // horizontally, e.g. (128 - 84) >> 1 = 22.
            if (background == null || background.getWidth() != screenWidth
                || background.getHeight() != screenHeight) {
                background = Image.createImage(screenWidth, screenHeight);
                graphics   = background.getGraphics();
                gameVars[70] = gameVars[59] - screenWidth >> 1;
            }
        } catch (Exception exception) {
        }
        System.gc();
    }


    // Stores the game variables and one bit per dot cell of the board into the snapshot
    private void packState(byte[] snapshot) {
        // Layout: [0] state gameVars[1], [1-2] dots eaten, [3-4] dots since the last release, [5]
        // next state, [6-8] score, [9] packed small fields, [10] level, [11-12] countdown
        // gameVars[85], [13] three caption flags, [14-17] the player step accumulator, then the
        // dot bits from byte 18. restoreNextPlayer reads the same layout.
        snapshot[0] = (byte) gameVars[1];
        writeBigEndian(gameVars[4], snapshot, 1, 2);
        writeBigEndian(gameVars[5], snapshot, 3, 2);
        snapshot[5] = (byte) gameVars[15];
        writeBigEndian(gameVars[11], snapshot, 6, 3);
        snapshot[9] = (byte) gameVars[23];
        // Byte 9 holds gameVars[23] in bits 0-1, the lives gameVars[28] in bits 2-3, gameVars[37]
        // in bit 4 and gameVars[38] in bits 5-6; the first three are not masked, so they must stay
        // within their widths.
        snapshot[9] |= gameVars[28] << 2;
        snapshot[9] |= gameVars[37] << 4;
        snapshot[9] |= (gameVars[38] & 0x3) << 5;
        snapshot[10] = (byte) gameVars[25];
        writeBigEndian(gameVars[85], snapshot, 11, 2);
        snapshot[13] = (byte) gameVars[72];
        snapshot[13] |= gameVars[73] << 1;
        snapshot[13] |= gameVars[75] << 2;
        writeBigEndian(gameVars[35], snapshot, 14, 4);
        int offset = 18;
        int bits = 0;
        int cell = 0;
        // One bit per cell whose tile is 1, 2 or 7, taken in cell order; other cells are skipped,
        // so the board must have totalDots such cells or the scan runs past packedCells.
        for (int dot = 0; dot < totalDots; dot++) {
            int tile;
            do {
                tile = packedCells[cell >> 1];
                if ((cell & 0x1) == 0) {
                    tile >>= 4;
                }
                tile &= 0xf;
                cell++;
            } while (tile != 1 && tile != 2 && tile != 7);
            // A cell still holding its dot (low nibble 1 or 2) sets the top bit; the byte is
            // shifted right after each dot, so dot 0 of each group of eight ends in bit 0.
            int state;
            if ((state = boardCells[cell - 1] & 0xf) == 1 || state == 2) {
                bits |= 0x80;
            }
            // A short last byte is shifted down to start at bit 0 as well: with 10 dots, dots 8
            // and 9 end in bits 0 and 1.
            if (dot == totalDots - 1 && (totalDots - 1 & 0x7) != 7) {
                bits >>>= 7 - (totalDots - 1 & 0x7);
            }
            if ((dot & 0x7) == 7 || dot == totalDots - 1) {
                snapshot[offset++] = (byte) (0xff & bits);
                bits = 0;
            } else {
                bits >>>= 1;
            }
        }
    }


    // Saves the current snapshot and restores the next one in turn
    private void restoreNextPlayer() {
        // Saves the current player, then steps focusIndex round the players and loads each
        // snapshot until one whose state is not 26; if every state is 26 the loop ends on the
        // player it started from with gameVars[1] still 26, which updateState case 26 checks.
        packState(dotMaps[focusIndex]);
        for (int remaining = activeCount - 1; remaining >= 0; remaining--) {
            focusIndex++;
            if (focusIndex >= activeCount) {
                focusIndex = 0;
            }
            byte[] snapshot = dotMaps[focusIndex];
            gameVars[1] = snapshot[0];
            gameVars[4] = readBigEndian(snapshot, 1, 2);
            gameVars[5] = readBigEndian(snapshot, 3, 2);
            gameVars[15] = snapshot[5];
            gameVars[11] = readBigEndian(snapshot, 6, 3);
            gameVars[23] = snapshot[9] & 0x3;
            gameVars[28] = snapshot[9] >> 2 & 0x3;
            gameVars[37] = snapshot[9] >> 4 & 0x1;
            gameVars[38] = snapshot[9] >> 5 & 0x3;
            gameVars[25] = 0xff & snapshot[10];
            gameVars[85] = readBigEndian(snapshot, 11, 2);
            gameVars[72] = snapshot[13] & 0x1;
            gameVars[73] = snapshot[13] >> 1 & 0x1;
            gameVars[75] = snapshot[13] >> 2 & 0x1;
            gameVars[35] = readBigEndian(snapshot, 14, 4);
            int offset = 18;
            int bits = 0;
            int cell = 0;
            for (int dot = 0; dot < totalDots; dot++) {
                // A new byte is read as each group of eight dots starts; bit 0 is the group's
                // first dot, matching packState.
                if ((dot & 0x7) == 0) {
                    bits = snapshot[offset++];
                } else {
                    bits >>>= 1;
                }
                int tile;
                do {
                    tile = packedCells[cell >> 1];
                    if ((cell & 0x1) == 0) {
                        tile >>= 4;
                    }
                    tile &= 0xf;
                    cell++;
                } while (tile != 1 && tile != 2 && tile != 7);
                int state = boardCells[cell - 1] & 0xf;
                // A set bit puts the dot back: code 2 cells get state 2, codes 1 and 7 state 1; a
                // clear bit drops the low two bits, keeping the rest of the cell value.
                if ((bits & 0x1) != 0) {
                    if (tile == 2) {
                        state |= 2;
                    } else {
                        state |= 1;
                    }
                } else {
                    state &= -4;
                }
                boardCells[cell - 1]
                    = boardCells[cell - 1] & -16 | state;
            }
            gameVars[34] = gameVars[25];
            // Capped at 20, so activeLevelParams needs at least 21 rows.
            if (gameVars[34] > 20) {
                gameVars[34] = 20;
            }
            // counts follows the restored level.
            counts = activeLevelParams[gameVars[34]];
            // Full redraw of the restored board on the next frame.
            gameVars[0] = 2;
            Display.redrawFrames = 1;
            if (gameVars[1] != 26) {
                break;
            }
        }
        // initFocus recomputes which actors belong to players for the new focusIndex.
        initFocus();
    }


    // Reads a big-endian unsigned value of count bytes
    private static int readBigEndian(byte[] bytes, int offset, int count) {
        // Bytes 0x01, 0x2C give 300; results are unsigned for up to 3 bytes, while 4 bytes can
        // give a negative int.
        int value = 0;
        for (; count > 0; count--) {
            value = value << 8 | 0xff & bytes[offset++];
        }
        return value;
    }


    // Writes the value big-endian into count bytes
    private static void writeBigEndian(int value, byte[] bytes, int offset, int count) {
        // Writes from the last byte backwards, reusing count as the index; 300 in two bytes gives
        // 0x01, 0x2C, and bits above count bytes are dropped.
        for (count = offset + count - 1; count >= offset; count--) {
            bytes[count] = (byte) value;
            value >>>= 8;
        }
    }


    public final void showNotify() {
        // If the clock moved back while hidden, frame timing restarts from now rather than waiting
        // out the gap.
        if (System.currentTimeMillis() < lastFrameTime) {
            lastFrameTime = System.currentTimeMillis();
        }
        visibilityChanged = true;
        Display.redrawFrames = 3;
        canvasShown    = true;
        // handleBack asks for a full redraw of play and in-game menus and stops sound where
        // needed.
        handleBack();
    }


    public final void hideNotify() {
        // visibilityChanged makes the run loop call handleSelect, which sends single play to the
        // in-game menu; flashBacklight(0) ends the backlight request that paint keeps renewing.
        visibilityChanged = true;
        canvasShown    = false;
        try {
            javax.microedition.lcdui.Display.getDisplay(midlet).flashBacklight(0);
        } catch (Exception exception) {
        }
    }


    /**
     * Overwrites record 1 with the 50 save bytes followed by playerName as UTF; run adds record 1
     * on first launch, so setRecord has a record to replace. Any failure is ignored and the old
     * record stays.
     */
    private void saveRecord() {
        RecordStore  store = null;
        DataOutputStream stream = null;
        try {
            store = RecordStore.openRecordStore("vs_pacman", true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            stream = new DataOutputStream(buffer);
            stream.write(saveBuffer, 0, 50);
            stream.writeUTF(playerName);
            byte[] data
                = buffer.toByteArray();
            store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception exception) {
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception exception) {
            }
        }
    }


    /**
     * Reads the bonus routes from /data1.dat, then sets the play area to 128 pixels wide and 128
     * minus the text line height tall, reads the settings flags and checks the cheat property; run
     * must already have stored the line height in gameVars[92].
     */
    private void loadSaveData() {
        try {
            InputStream inputStream = getClass().getResourceAsStream("/data1.dat");
            byte[]      data        = new byte[751];
            // Layout: four (entry, exit) route-count pairs, one per maze, then 16 entry counts for
            // frameBuffers and 16 for tileMaps, then 3 signed bytes per entry. This allows at most
            // 237 entries in 751 bytes.
            inputStream.read(data);
            inputStream.close();
            int pos = 0;
            // Counts are signed bytes, so each must be 0 to 127.
            for (int maze = 0; maze < 4; maze++) {
                bonusRouteCounts[maze][0] = data[pos++];
                bonusRouteCounts[maze][1] = data[pos++];
            }
            for (int group = 0; group < 4; group++) {
                for (int dir = 0; dir < 4; dir++) {
                    frameBuffers[group][dir] = new int[data[pos++]][3];
                }
            }
            for (int group = 0; group < 4; group++) {
                for (int dir = 0; dir < 4; dir++) {
                    tileMaps[group][dir] = new int[data[pos++]][3];
                }
            }
            for (int group = 0; group < 4; group++) {
                for (int dir = 0; dir < 4; dir++) {
                    for (int entry = 0; entry < frameBuffers[group][dir].length; entry++) {
                        for (int k = 0; k < 3; k++) {
                            frameBuffers[group][dir][entry][k] = data[pos++];
                        }
                    }
                }
            }
            for (int group = 0; group < 4; group++) {
                for (int dir = 0; dir < 4; dir++) {
                    for (int entry = 0; entry < tileMaps[group][dir].length; entry++) {
                        for (int k = 0; k < 3; k++) {
                            tileMaps[group][dir][entry][k] = data[pos++];
                        }
                    }
                }
            }
        } catch (IOException ioexception) {
        }
        // The line below the play area is left for the soft-key labels that drawMenu writes at
        // gameVars[60] + 1.
        gameVars[60] = 128 - gameVars[92];
        gameVars[59] = 128;
        rankingEnabled = Settings.current.getFlag(1);
        hasLinkOption = getAppProperty("NAMCO-WAP-LINK") != null;
        if (audioEnabled = Settings.current.getFlag(3)) {
            maxScore = (int) Settings.current.getValue(3, 0);
        }
        if ("true".equals(Pacman.canvas.midlet.getAppProperty("X-Game-Cheats-Enable"))) {
            cheatsEnabled = true;
        }
    }


    /**
     * Hands the URL to the platform; a refused or unknown request leaves the game running.
     */
    public final void openUrl(String url) {
        try {
            // the platform asks the MIDlet to exit before handling the request
            if (midlet.platformRequest(url)) {
                quit();
            }
        } catch (ConnectionNotFoundException exception) {
        } catch (SecurityException exception) {
        }
    }


    /**
     * Completion callback of a ranking request (see rankingRequest): the name is only kept for
     * result 1, while requestResult always records the outcome.
     */
    public final void onNameEntered(int id, int result, String playerName) {
        if (result == 1) {
            this.playerName = playerName;
        }
        requestResult = (byte) result;
    }


    private void resetSaveData() {
        // Language index -1 makes the next start ask for a language again.
        saveBuffer[35] = -1;
        char[] name = new char[7];
        for (int k = 6; k >= 0; k--) {
            name[k] = ' ';
        }
        for (int k = 0; k < 4; k++) {
            // Four 4-byte slots at bytes 1-16 are cleared. When score upload is on, slot 0 is then
            // set to highScoreThreshold.
            writeBigEndian(0, saveBuffer, 1 + (k << 2), 4);
        }
        if (scoreUploadEnabled) {
            writeBigEndian(highScoreThreshold, saveBuffer, 1, 4);
        }
        // Clears the waiting-upload mark and the byte after it, then blanks the seven name
        // characters.
        saveBuffer[33] = 0;
        saveBuffer[34] = 0;
        writeNameChars(name, 0, saveBuffer, 36);
    }


    public final void run() {
        // Load global resources
        repaint();
        // paint returns at once while gameVars[3] is still -2, so these early repaints draw
        // nothing until the logo screen is selected.
        serviceRepaints();
        // Storage parts 0 and 1 are loaded before anything else; the Localizer, the menus and
        // createCommands read texts from it later.
        Storage.instance.init(this);
        Storage.instance.load(0);
        Storage.instance.load(1);
        sound = new Listener();

        // The font loads in steps with a repaint after each; finishLoading returns the text line
        // height, kept in gameVars[92].
        TextRenderer.font.loadStep(1);
        repaint();
        serviceRepaints();
        TextRenderer.font.loadStep(2);
        repaint();
        serviceRepaints();
        TextRenderer.font.loadStep(3);
        repaint();
        serviceRepaints();
        gameVars[92] = TextRenderer.font.finishLoading((byte) 1);

        // parseInt throws on a missing property and nothing here catches it, so these properties
        // must be present.
        difficultyShift = Integer.parseInt(getAppProperty("NAMCO-DDSS"));
        level = (1 << difficultyShift);
        precisionLoopCount = Integer.parseInt(getAppProperty("NAMCO-PRECISION-LACK-LOOP-COUNT"));
        statusText = getAppProperty("NAMCO-UPSCORE-HTML");
        if (statusText != null) {
            // Only the first character counts: anything but 'n' or 'N' turns score upload on, and
            // an absent property leaves scoreUploadEnabled false.
            char c = statusText.charAt(0);
            scoreUploadEnabled = c != 'n' && c != 'N';
        }

        // equals is called on the property value, so the auth property must be present.
        authEnabled = getAppProperty("NAMCO-AUTHON").equals("Y");
        authSession = new AuthSession(getAppProperty("NAMCO-AUTHON"), getAppProperty("NAMCO-URL"), getAppProperty("NAMCO-AUTH-HTML") + "&v=" + getAppProperty("MIDlet-Version"), getAppProperty("NAMCO-AUTH-CMAX"), getAppProperty("NAMCO-AUTH-TMAX"));
        highScoreThreshold = (Integer.parseInt(getAppProperty("NAMCO-HISCORE")) / 10);
        // Five snapshots, one per possible player slot, as the loop counts down from 4.
        for (int i = 4; i >= 0; dotMaps[i] = new byte[98], --i) ;
        // stepX and stepY share rows 7 and 8 of frameBytes, which are only filled later from
        // /data.dat; because the arrays are shared, that later fill shows through here.
        stepX = frameBytes[7];
        stepY = frameBytes[8];

        // Frame timing starts now; the main loop measures timer against it.
        lastFrameTime = System.currentTimeMillis();
        random = new Random();
        messageLine2 = messageLine1 = "";

        okCommand = new Command("OK", Command.OK, 2);
        repaint();
        serviceRepaints();
        loadSaveData();

        repaint();
        serviceRepaints();
        // An empty record store means first launch: sound on (2), default save data, and a new
        // record added so saveRecord can later replace record 1. Otherwise record 1 is read back
        // into saveBuffer and playerName.
        int size = 0;
        try {
            RecordStore rs;
            size = (rs = RecordStore.openRecordStore("vs_pacman", true)).getNumRecords();
            rs.closeRecordStore();
        } catch (Exception ignore) {
        }
        if (size == 0) {
            saveBuffer[0] = 2;
            gameVars[40] = 2;
            resetSaveData();
            DataOutputStream dataOutputStream = null;
            try {
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                (dataOutputStream = new DataOutputStream(byteArrayOutputStream)).write(saveBuffer, 0, 50);
                dataOutputStream.writeUTF(playerName);
                final byte[] byteArray = byteArrayOutputStream.toByteArray();
                RecordStore rs;
                (rs = RecordStore.openRecordStore("vs_pacman", true)).addRecord(byteArray, 0, byteArray.length);
                rs.closeRecordStore();
            } catch (Exception ex) {
            } finally {
                try {
                    if (dataOutputStream != null) {
                        dataOutputStream.close();
                    }
                } catch (Exception ex2) {
                }
            }
        } else {
            DataInputStream dataInputStream = null;
            try {
                RecordStore rs;
                final byte[] record = (rs = RecordStore.openRecordStore("vs_pacman", true)).getRecord(1);
                rs.closeRecordStore();
                if (record != null) {
                    final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
                    (dataInputStream = new DataInputStream(byteArrayInputStream)).read(saveBuffer, 0, 50);
                    playerName = dataInputStream.readUTF();
                }
            } catch (Exception ex) {
            } finally {
                try {
                    if (dataInputStream != null) {
                        dataInputStream.close();
                    }
                } catch (Exception ex2) {
                }
            }
            // The sound setting comes from byte 0 of the saved data.
            gameVars[40] = saveBuffer[0];
        }
        repaint();
        serviceRepaints();

        try {
            int length;
            // Only the first logo is loaded here; updateLogoFade loads the rest when their turn
            // comes, and the CRC table is built once.
            if ((length = logoFileNames.length) != 0) {
                logoPngData = new byte[length][];
                logoPlteData = new byte[length][];
                logoPngData[0] = loadResource("/" + logoFileNames[0]);
                logoPlteData[0] = extractPlteData(logoPngData[0]);
                buildCrcTable();
            }
        } catch (Exception ex) {
        }
        repaint();
        serviceRepaints();

        // The previous screen state is kept while the logo screen (2) runs and put back
        // afterwards; readKeys first drops any pending key.
        final int show = gameVars[3];
        gameVars[3] = 2;
        readKeys();
        gameVars[9] = gameVars[7] = gameVars[8] = 0;
        // Logo time is measured from here in int milliseconds; the loop ends when updateLogoFade
        // returns false or running is cleared.
        int logoStart = (int) System.currentTimeMillis();
        while (running) {
            if (!updateLogoFade((int) System.currentTimeMillis() - logoStart)) {
                break;
            }
            repaint();
            serviceRepaints();
            Thread.yield();
            gameVars[8] = gameVars[7];
            gameVars[7] = (readKeys() | actionBits);
            gameVars[9] = ((gameVars[7] ^ gameVars[8]) & gameVars[7]);
            // Bit 0x100 is the same bit the select command is turned into below; pressing it
            // pushes logoSkip forward to skip part of the logo.
            if ((gameVars[9] & 0x100) != 0x0) {
                buttonConsumed = false;
                // Skipping in the fade-in jumps to the mirror point of the fade-out: 300 ms into
                // an 800 ms fade-in with a 1000 ms hold adds 1000 + 2 * 500 = 2000 ms, so time 300
                // becomes 2300, 500 ms into the fade-out at about the same brightness (95 versus
                // 96). A fade-in still at level 15 or below is not skipped.
                if (fadePhase == 0 && enabledFlags[logoIndex]) {
                    if (fadeLevel > 15) {
                        logoSkip += holdTimes[logoIndex] + (fadeTimes[logoIndex] - phaseElapsed << 1);
                    }
                }
                if (fadePhase == 1) {
                    // Skipping during the hold jumps straight to the start of the fade-out.
                    logoSkip = logoSkip + holdTimes[logoIndex] - phaseElapsed;
                }
            }
        }
        gameVars[3] = show;
        gameVars[9] = gameVars[7] = gameVars[8] = 0;
        actionBits = 0;
        gameVars[42] = 0;
        // Screen 50 shows the loading animation while images load; gameVars[42] counts loading
        // progress toward 100.
        gameVars[3] = 50;
        try {
            // read all image frames
            final String[] imageNames = {"/s1.png", "/s3.png", "/s2.png"};
            for (int i = 0; i < imageNames.length; ++i) {
                frameImages[i] = Image.createImage(imageNames[i]);
                gameVars[42] += 10;
                frameIndex = i;
                repaint();
                serviceRepaints();
            }
            frameImages[3] = frameImages[1];
        } catch (final Exception ex) {
        }
        final long currentTimeMillis = System.currentTimeMillis();
        gameVars[9] = gameVars[7] = gameVars[8] = 0;
        repaint();
        serviceRepaints();
        // Each loading step checks running again, so an exit during loading skips the remaining
        // steps.
        if (running) {
            try {
                if (running) {
                    try {
                        suspendMessages = Localizer.wrapLines(suspendMessages, 128);
                        Display.itemTile = Image.createImage("/menu_buttons.png");
                        Display.frameImage = Image.createImage("/menu_header.png");
                        repaint();
                        serviceRepaints();
                        Display.leftBarImage = Image.createImage("/menu_left_border.png");
                        Display.rightBarImage = Image.createImage("/menu_right_border.png");
                        repaint();
                        serviceRepaints();
                        Display.bottomBarImage = Image.createImage("/menu_softkeys.png");
                        Display.topBarImage = Image.createImage("/menu_top.png");
                        repaint();
                        serviceRepaints();
                        Display.scrollArrows = Image.createImage("/scroll_arrows.png");
                        Display.titleImage = Image.createImage("/tilte_screen.png");
                        repaint();
                        serviceRepaints();
                        Display.logoImage = Image.createImage("/NAMCO_logo.png");
                    } catch (final Exception ex) {
                    }
                    gameVars[42] += 10;
                    repaint();
                    serviceRepaints();
                }
                if (running) {
                    ghostSprite = Image.createImage("/mp.png");
                    gameVars[42] += 10;
                    repaint();
                    serviceRepaints();
                }
                if (running) {
                    cbImage = Image.createImage("/cb.png");
                    cbEnImage = Image.createImage("/cb_en.png");
                    gameVars[42] += 5;
                    repaint();
                    serviceRepaints();
                }
                if (running) {
                    try {
                        // g.dat holds the sprite offsets followed by the frame table
                        byte[] frameTableBytes = new byte[frameTable.length << 1];
                        InputStream inputStream;
                        (inputStream = getClass().getResourceAsStream("/g.dat")).read(spriteOffsets);
                        inputStream.read(frameTableBytes);
                        try {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        } catch (IOException ex) {
                        }
                        // Each frame-table value is two big-endian bytes, so 800 bytes give the
                        // 400 shorts.
                        for (int i = 0; i < frameTable.length; ++i) {
                            frameTable[i] = (short) readBigEndian(frameTableBytes, i << 1, 2);
                        }
                        mainSheet = Image.createImage("/g.png");
                        playerSheet = Image.createImage("/ms.png");
                        // The player sheet is twelve frames wide: a 240-pixel sheet gives 20-pixel
                        // frames.
                        playerFrameSize = playerSheet.getWidth() / 12;
                        cellSheet = Image.createImage("/dot.png");
                        // The cell sheet holds three cell types side by side, matching the codes 0
                        // to 2 that drawBoard draws; a 9-pixel-wide sheet gives 3-pixel cells.
                        cellSize = cellSheet.getWidth() / 3;
                        // From now on loadLevel only reloads the background image when the maze
                        // changes.
                        currentMode = 3;
                    } catch (final Exception ex) {
                    }
                }
                gameVars[42] += 10;
                repaint();
                serviceRepaints();
                if (running) {
                    // /data.dat holds 44 bytes for frameBytes, 56 for speedTable and 168 for
                    // levelParams, 268 in all.
                    final byte[] data = new byte[268];
                    final InputStream resourceAsStream;
                    (resourceAsStream = getClass().getResourceAsStream("/data.dat")).read(data);
                    resourceAsStream.close();
                    int offset = 0;
                    for (int i = 0; i < 11; ++i) {
                        for (int j = 0; j < 4; ++j) {
                            frameBytes[i][j] = data[offset++];
                        }
                    }
                    for (int i = 0; i < 7; ++i) {
                        for (int j = 0; j < 8; ++j) {
                            speedTable[i][j] = data[offset++];
                        }
                    }
                    // levelParams is filled column by column: parameter 0 of all 21 levels first,
                    // then parameter 1, and so on.
                    for (int i = 0; i < 8; ++i) {
                        for (int j = 0; j < 21; ++j) {
                            levelParams[j][i] = data[offset++];
                        }
                    }
                    // Rows 1 to 20 share their arrays with levelParams; row 0 is a separate copy,
                    // so setting its byte 6 leaves levelParams[0] unchanged.
                    System.arraycopy(levelParams, 1, levelParamsCopy, 1, 20);
                    levelParamsCopy[0] = new byte[8];
                    System.arraycopy(levelParams[0], 0, levelParamsCopy[0], 0, 8);
                    levelParamsCopy[0][6] = 1;
                    gameVars[42] += 10;
                    repaint();
                    serviceRepaints();

                    // Eight tracks named snd/p0.mid to snd/p7.mid, each loaded once from position
                    // 0.
                    final String[] extensions = {".mid", ".mid", ".mid", ".mid", ".mid", ".mid", ".mid", ".mid"};
                    final int[] soundKinds = {3, 2, 3, 4, 4, 4, 4, 4};
                    final int[] soundRepeats = {1, 1, 1, 1, 1, 1, 1, 1};
                    final int[] soundStarts = {0, 0, 0, 0, 0, 0, 0, 0};
                    final String[] soundFiles = new String[soundKinds.length];
                    repaint();
                    serviceRepaints();

                    for (int i = 0; i < soundKinds.length; ++i) {
                        soundFiles[i] = new StringBuffer().append("snd/p").append(i).append(extensions[i]).toString();
                    }
                    repaint();
                    serviceRepaints();
                    sound.load(soundFiles, soundStarts, soundKinds, soundRepeats);
                    repaint();
                    serviceRepaints();

                    // loadStep is called until it reports nothing left; each pass adds 3 to the
                    // progress counter, which stops rising at 100.
                    int remaining = 1;
                    while (running && remaining > 0) {
                        try {
                            remaining = sound.loadStep();
                        } catch (final Exception ex) {
                        }
                        if (gameVars[42] < 100) {
                            gameVars[42] += 3;
                        }
                        repaint();
                        serviceRepaints();
                    }
                    repaint();
                    serviceRepaints();
                }
            } catch (final Exception ex) {
            }

            if (running) {
                gameVars[42] = 100;
                // Busy-waits with repaints until two seconds have passed since the images started
                // loading, so the loading screen stays up at least that long.
                while (System.currentTimeMillis() - currentTimeMillis < 2000L) {
                    repaint();
                    serviceRepaints();
                }
                TextInput.initSlots(26);
                TextInput.hasTextEntry[6] = true;
                loadLanguages();
                final String localize = getAppProperty("NAMCO-RUNTIME-LOCALIZE");
                // The device locale is only used when the localize property starts with 'Y', and
                // only its first two letters count, so "de-DE" gives "de".
                final String deviceLocale = (localize != null && localize.charAt(0) == 'Y') ? System.getProperty("microedition.locale") : null;

                String languageCode = null;
                if (deviceLocale != null) {
                    languageCode = deviceLocale.substring(0, 2);
                }
                // A locale not listed in the available-languages property falls back to the
                // default-language property.
                if (languageCode == null || getAppProperty("NAMCO-AVAILABLE-LANGUAGES").indexOf(languageCode) == -1) {
                    languageCode = getAppProperty("NAMCO-DEFAULT-LANGUAGE");
                }
                // Order of choice: the device or default language; else the saved language index;
                // else the language page (state 0), where selectLanguage blocks until one is
                // picked.
                if (languageCode != null) {
                    this.resources = new Localizer(languageCode, Storage.instance.load(0), rankingEnabled, audioEnabled);
                } else if (saveBuffer[35] < languageCodes.length && saveBuffer[35] != -1) {
                    this.resources = new Localizer(languageCodes[saveBuffer[35]], Storage.instance.load(0), rankingEnabled, audioEnabled);
                } else {
                    gameVars[3] = 0;
                    selectLanguage();
                }
                if (this.engine != null) {
                    this.engine = null;
                }
                this.engine = new ScreenLayout(this, 70, gameVars[59], gameVars[60], sound);
                createCommands();
                // With the ranking on, page 1 gets a fresh set of eight disable flags, and its
                // item labelled by string 128 (or 60 when absent) is relabelled with strings[60].
                if (rankingEnabled) {
                    final int pageBeforeLookup = Display.currentPage;
                    Display.currentPage = 1;
                    Display.indexOfLabel(60);
                    Display.currentPage = pageBeforeLookup;
                    Display.disabledItems[1] = new boolean[8];
                    final int pageBeforeRelabel = Display.currentPage;
                    Display.currentPage = 1;
                    int index;
                    if ((index = Display.indexOfLabel(128)) == -1) {
                        index = Display.indexOfLabel(60);
                    }
                    Display.menuItems[1][index] = Localizer.strings[60];
                    Display.currentPage = pageBeforeRelabel;
                    Display.resetScroll();
                }

                if (running) {
                    if (authEnabled) {
                        messageLine1 = Localizer.strings[62];
                        messageLine2 = Localizer.strings[63];
                        // the screen that shows the two message lines
                        gameVars[3] = 19;
                        repaint();
                    }
                    // wait until the authentication leaves its pending state
                    while (authSession.state == -3) {
                        if (!authSession.flag.equals("Y")) {
                            // When the auth flag is anything but "Y" the wait ends at once by
                            // forcing state 1; otherwise the loop spins until the session changes
                            // its state.
                            authSession.state = 1;
                        }
                    }
                    // States -2, -1 and 0 show an error pair and then hold here until running is
                    // cleared, so play never starts; state 2 shows the new-version lines for four
                    // seconds and carries on.
                    if (authSession.state <= 0) {
                        switch (authSession.state) {
                            case -2: {
                                messageLine1 = Localizer.strings[68];
                                messageLine2 = Localizer.strings[69];
                                break;
                            }
                            case -1: {
                                messageLine1 = Localizer.strings[70];
                                messageLine2 = Localizer.strings[71];
                                break;
                            }
                            case 0: {
                                messageLine1 = Localizer.strings[64];
                                messageLine2 = Localizer.strings[67];
                                break;
                            }
                            default:
                                break;
                        }
                        repaint();
                        serviceRepaints();
                        while (running) {
                            Thread.yield();
                        }
                    } else if (authSession.state == 2) {
                        messageLine1 = resources.newVersion1;
                        messageLine2 = resources.newVersion2;
                        repaint();
                        serviceRepaints();
                        try {
                            Thread.sleep(4000L);
                        } catch (final InterruptedException ex) {
                        }
                    }
                    final int screenWidth = gameVars[59];
                    final int screenHeight = gameVars[60];
                    // Menus are laid out two pixels narrower than the play area, and the title
                    // lines are rewrapped 14 pixels narrower than the screen.
                    Display.refreshPages(font, screenWidth - 2, screenHeight);
                    Localizer.stringArrays[4] = Localizer.wrapLines(Localizer.stringArrays[4], screenWidth - 14);
                    Localizer.stringArrays[5] = Localizer.wrapLines(Localizer.stringArrays[5], screenWidth - 14);
                    messageLine1 = Localizer.strings[76];
                    messageLine2 = getAppProperty("NAMCO-AUTHON");
                    if (messageLine2 != null && messageLine2.charAt(0) == 'Y') {
                        messageLine2 = Localizer.strings[53];
                    } else {
                        messageLine2 = "";
                    }
                }

                // Page 14 asks whether to play with sound: item 1 turns sound on (2), anything
                // else turns it off (1), and the choice is stored in saveBuffer[0].
                Display.currentPage = 14;
                Display.selectedIndex = 0;
                gameVars[3] = 51;
                Display.redrawFrames = 3;
                Thread.yield();
                System.currentTimeMillis();

                lastKeyCode = 9999;
                readKeys();
                while (running) {
                    repaint();
                    serviceRepaints();
                    Thread.yield();
                    gameVars[8] = gameVars[7];
                    gameVars[7] = (readKeys() | actionBits);
                    gameVars[9] = ((gameVars[7] ^ gameVars[8]) & gameVars[7]);
                    int keys = gameVars[9];
                    // The select command counts as a press of bit 0x100.
                    if (activeCommand == selectCommand) {
                        keys = 256;
                    }
                    if (!Display.handleKey(keys)) {
                        continue;
                    }
                    activeCommand = null;
                    if (Display.selectedIndex == 1) {
                        gameVars[40] = 2;
                        Display.menuItems[15][0] = Localizer.strings[104];
                        sound.setEnabled(true);
                        saveBuffer[0] = (byte) gameVars[40];
                    } else {
                        gameVars[40] = 1;
                        Display.menuItems[15][0] = Localizer.strings[105];
                        sound.setEnabled(false);
                        saveBuffer[0] = (byte) gameVars[40];
                    }
                    break;
                }
                lastKeyCode = 9999;
                gameVars[9] = gameVars[7] = gameVars[8] = 0;
                finished = true;
                gameVars[6] = 0;
                // startNewGame moves to the title screen (3) and reads the shown high score; the
                // loading frames are released after it.
                startNewGame();

                if (frameImages != null) {
                    for (int q = 0; q < frameImages.length; ++q) {
                        frameImages[q] = null;
                    }
                }

                frameImages = null;

                System.gc();
            }
        }

        // Main loop: each pass runs one frame of logic and painting, then sleeps in 10 ms slices
        // until gameVars[86] ms have passed since lastFrameTime.
        startTime = System.currentTimeMillis();
        while (running) {
            // While Storage is busy, as during rankingRequest, frames stop and keys are drained;
            // the menu is fully redrawn once it is done.
            if (Storage.instance.isBusy()) {
                try {
                    Thread.sleep(10L);
                } catch (Exception ignore) {
                }
                readKeys();
                Display.listScroll = 0;
                Display.redrawFrames = 2;
                continue;
            }
            // canvasShown holds isShown(); the frame work below runs only while it is true.
            canvasShown = isShown();
            // This groups as (not busy and not canvasShown) or visibilityChanged.
            if (!Storage.instance.isBusy() && !canvasShown || visibilityChanged) {
                handleSelect();
            }
            if (canvasShown) {
                if (needsFullRedraw) {
                    gameVars[0] = 2;
                    Display.redrawFrames = 1;
                    needsFullRedraw = false;
                }
                step();
                readKeys();

                // react to a change of the game state
                if (previousState != gameVars[3]) {
                    // On entering a new screen, list scrolling is reset and the frames are
                    // redrawn; entering the title restarts its idle timer.
                    switch (gameVars[3]) {
                        case 0:
                        case 4:
                        case 6:
                        case 11:
                        case 14:
                        case 16:
                        case 18:
                        case 22:
                        case 23:
                        case 24:
                        case 27:
                        case 28:
                        case 30:
                        case 38:
                        case 51:
                        case 52:
                        case 53:
                        case 54:
                        case 55:
                        case 56:
                        case 69:
                        case 70:
                        case 71:
                        case 72:
                        case 73:
                        case 74:
                        case 75:
                        case 76:
                            Display.listScroll = 0;
                            Display.redrawFrames = 2;
                            break;
                        case 3:
                            startTime = System.currentTimeMillis();
                            break;
                        case 5:
                        case 7:
                        case 17:
                        case 25:
                        case 26:
                        case 29:
                        case 31:
                        case 32:
                        case 57:
                        case 60:
                            TextListPanel.scrollOffset = 0;
                            Display.redrawFrames = 2;
                            break;
                        case 12:
                        case 34:
                            Display.listScroll = 0;
                            Display.redrawFrames = 2;
                            break;
                        case 59:
                            Display.listScroll = 0;
                            Display.redrawFrames = 2;
                            try {
                                // Entering the pause screen 59 also ends the backlight request,
                                // and paint does not renew it there.
                                javax.microedition.lcdui.Display.getDisplay(midlet).flashBacklight(0);
                            } catch (Exception ignore) {
                            }
                            break;
                        default:
                            break;
                    }
                }
                previousState = gameVars[3];
                repaint();
                serviceRepaints();
                do {
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException ignore) {
                    }
                } while ((System.currentTimeMillis() - lastFrameTime) < gameVars[86]);

                int ghostIndex = 0;
                // Countdowns only run while bestTimeLimit holds Integer.MAX_VALUE, and a frame of
                // 3000 ms or more, such as after a suspension, is not counted.
                if (bestTimeLimit == Integer.MAX_VALUE) {
                    gameVars[98] = 0;
                    gameVars[49] = 0;
                    if (timer < 3000) {
                        switch (gameVars[3]) {
                            case 12:
                            case 13:
                            case 25:
                            case 26:
                            case 29:
                            case 33:
                            case 34:
                            case 35:
                            case 36:
                                // On screens 12, 13, 25, 26, 29 and 33 to 36 only gameVars[85]
                                // counts down, clamped at 0.
                                if (gameVars[85] > 0) {
                                    gameVars[85] -= timer;
                                }
                                if (gameVars[85] < 0) {
                                    gameVars[85] = 0;
                                }
                                break;
                            case 68:
                            case 10:
                                // In play and the demo the timers only run outside a catch pause:
                                // actor countdowns [12], the bonus timer gameVars[24], the idle
                                // release timer gameVars[29] while fewer than three actors are
                                // out, the scatter/chase timer gameVars[32] through phase 6,
                                // gameVars[97] in state 24, and each actor's [15] boost.
                                if (gameVars[13] == 0) {
                                    ghostIndex = 0;
                                    do {
                                        if (ghosts[ghostIndex][12] > 0) {
                                            ghosts[ghostIndex][12] -= timer;
                                        }
                                        if (ghosts[ghostIndex][12] < 0) {
                                            ghosts[ghostIndex][12] = 0;
                                        }
                                    } while (++ghostIndex < 4);

                                    if (gameVars[24] > 0) {
                                        gameVars[24] -= timer;
                                    }
                                    if (gameVars[24] < 0) {
                                        gameVars[24] = 0;
                                    }
                                    if (gameVars[12] < 3) {
                                        gameVars[29] += timer;
                                    }
                                    if (gameVars[31] < 7) {
                                        gameVars[32] += timer;
                                    }
                                    if (gameVars[1] == 24 && gameVars[97] > 0) {
                                        gameVars[97] -= timer;
                                    }
                                    for (ghostIndex = 3; ghostIndex >= 0; --ghostIndex) {
                                        ghosts[ghostIndex][15] -= timer;
                                        if (ghosts[ghostIndex][15] < 0) {
                                            ghosts[ghostIndex][15] = 0;
                                        }
                                    }
                                }
                                if (gameVars[85] > 0) {
                                    gameVars[85] -= timer;
                                }
                                if (gameVars[85] < 0) {
                                    gameVars[85] = 0;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // The frame length is taken after the sleep, so it includes the wait and feeds
                    // the next pass's countdowns.
                    timer = (int) (System.currentTimeMillis() - lastFrameTime);
                    lastFrameTime = System.currentTimeMillis();
                    ++gameVars[6];
                }
            }
        }
        midlet.notifyDestroyed();
    }



    /**
     * Starts a level for a new game: clears scores and counters, points counts at the level's
     * parameters, loads and decodes the maze, places actors and player, and sets the play screen
     * (10) with three lives in gameVars[28], one of which updateState case 1 takes for the first
     * round.
     */
    private void initLevel(int mazeIndex, int imageIndex) {
        gameVars[100] = 0;
        gameVars[1] = 0;
        gameVars[35] = 0;
        gameVars[75] = 0;
        gameVars[6] = 0;
        gameVars[4] = 0;
        gameVars[25] = 0;
        gameVars[34] = 0;
        gameVars[52] = 0;
        gameVars[11] = 0;
        gameVars[37] = 0;
        gameVars[23] = 0;
        focusIndex = 0;                  
        // counts refers to the same array as activeLevelParams[mazeIndex], so writes through counts
        // change that row.
        counts = activeLevelParams[mazeIndex];         

        gameVars[34] = mazeIndex; 
        gameVars[25] = mazeIndex; 
        levelTableIndex = mazeIndex;              
        
        // Order matters: loadLevel fills mazeHeader and packedCells, which resetRound, initGhosts
        // and decodeTileGrid then read.
        loadLevel(mazeIndex, imageIndex);        
        initFocus();          
        resetRound();   
        initGhosts(0); 
        decodeTileGrid();   
        
        gameVars[28] = 3;
        gameVars[21] = 0;
        gameVars[3] = 10;       
        gameVars[0] = 2;
        Display.fromMainMenu = true;         
        
        // Every player's snapshot starts from this fresh board.
        for(int i = activeCount - 1; i >= 0; i--) {
            packState(dotMaps[i]);
        }
        
        // For example, with gameVars[60] = 240, screenHeight = 50, iconRects[71] = 10 and one
        // player: width 62, pad 8, (240 - 70) >> 1 = 85, plus 11 gives 96.
        int scoreRowWidth = screenHeight + iconRects[71] + 2;
        int scoreRowPad = (activeCount == 1) ? 8 : 40;
        gameVars[71] = ((( gameVars[60] - (scoreRowWidth + scoreRowPad)) >> 1) + 3) + 8;
    }


    // State machine driven by gameVars[1]
    private void updateState() {
        // Steps the in-play state machine once per frame; nothing advances during a catch pause.
        // Timed states set gameVars[85] and the state to enter next in gameVars[15], then go to
        // 23, which waits for the run loop to count gameVars[85] down to 0.
        if (gameVars[13] != 0) return; 
        switch (gameVars[1]) {
            case 0: // Init
                gameVars[73] = 1;
                gameVars[72] = 1;
                sound.play(0, true);
                gameVars[38] = 0;
                gameVars[15] = 1;   // Next state 1
                gameVars[85] = 3500;
                gameVars[1] = 23;   // WAIT_ACTION
                // In the demo (68) the opening wait and captions are skipped.
                if (gameVars[3] == 68) { gameVars[85] = 0; gameVars[72] = 0; gameVars[73] = 0; }
                return;
                
            case 1: // Level Setup
                gameVars[73] = 0;
                initGhosts(1);
                resetRound();
                gameVars[27] = 1;
                gameVars[72] = 1;
                
                // gameVars[38] says why setup runs: 0 at the start of a game takes one life for
                // the first round, 1 after a cleared level moves on a level, and 2 after a lost
                // life keeps the board and only resets positions and releases.
                if (gameVars[38] == 2) {
                    gameVars[12] = 0;
                    gameVars[0] = 2;
                } else {
                    gameVars[4] = 0;
                    gameVars[14] = 0;
                    gameVars[23] = 0;
                    gameVars[0] = 16;
                    
                    // Ghost count based on level, at most 3
                    gameVars[12] = gameVars[25] + 1;
                    if (gameVars[12] > 3) gameVars[12] = 3;
                    
                    // Level 0 releases actor 1 at once, level 1 actors 1 and 2, and later levels
                    // actors 1 to 3; the rest follow through the dot and idle rules in
                    // processGame.
                    for (int i = 1; i <= gameVars[12]; i++) {
                        ghosts[i][11] = 1;
                    }
                    
                    if (gameVars[38] == 0) {
                        gameVars[28]--;             
                        gameVars[0] = 16;
                    } else { // won level
                        gameVars[0] = 2;
                        if (activeCount == 1) {
                            gameVars[25]++;
                            gameVars[34] = gameVars[25];
                            if (audioEnabled) {
                                // With the level limit on, reaching maxScore ends play on text
                                // page 74.
                                if (gameVars[25] >= maxScore) {
                                    if (TextListPanel.rows[15] != null)  TextListPanel.rows[15] = null;
                                    TextListPanel.rows[15] = Localizer.splitLines(Storage.instance.getText(3, 0));
                                    TextListPanel.wrapped[15] = false;
                                    TextListPanel.currentIndex = 15; 
                                    gameVars[3] = 74;
                                    TextListPanel.scrollOffset = 0;   
                                    return;
                                }
                            }
                            levelTableIndex = gameVars[25];

                        }
                        // Past the last table entry the level wraps into 5..20 with period 16: 21
                        // gives 5, 36 gives 20, 37 gives 5 again. This keeps levelTableIndex inside
                        // the 21-entry tables.
                        if (levelTableIndex > 20) {
                            levelTableIndex = 5 + ((levelTableIndex - 21) & 15);
                        }
                        loadLevel(levelMazeIds[levelTableIndex], levelImageIds[levelTableIndex]);
                        decodeTileGrid();
                        // Clamped because it indexes activeLevelParams.
                        if (gameVars[34] > 20) gameVars[34] = 20;
                        // counts refers to the same array as the activeLevelParams row, so the
                        // writes below change that row.
                        counts = activeLevelParams[gameVars[34]];
                        if (activeCount == 1) {
                            // The bonus kind follows the level for the first seven levels and is
                            // random 0 to 6 after that; its score factor follows the kind, e.g.
                            // kind 3 gives 7, worth 70 score units (shown as 700) in
                            // checkPathTouch.
                            counts[0] = (byte) ((levelTableIndex<7) ? levelTableIndex : Math.abs(random.nextInt())%7);
                            switch (counts[0]) {
                                case 0: counts[5] = 1; break; case 1: counts[5] = 2; break;
                                case 2: counts[5] = 5; break; case 3: counts[5] = 7; break;
                                case 4: counts[5] = 10; break; case 5: counts[5] = 20; break;
                                case 6: counts[5] = 50; break;
                            }
                        }
                        sound.levelLoaded();
                    }
                }
                // Fresh round: keys cleared and requests reset to 2 (left), except counters[2] and
                // counters[7], which get 0 (right); the player entries [4] and [9] get 2.
                keyBits = 0;
                for (int i = 3; i >= 0; i--) {
                    counters[i] = counters[5+i] = (i==2) ? 0 : 2;
                } counters[9] = counters[4] = 2;
                gameVars[5] = gameVars[13] = 0;
                // 2.5 s before play starts (state 2); the demo skips the wait.
                gameVars[85] = 2500;
                gameVars[15] = 2;
                gameVars[1] = 23; // WAIT_ACTION
                if (gameVars[3] != 68) gameVars[3] = 10;
                if (gameVars[3] == 68) { gameVars[85] = 0;gameVars[72] = 0;}
                gameVars[0] = 2;
                return;

            // Play starts: gameVars[27] = 2 lets updatePlayer move the player, actor 0 moves
            // freely (state 1), actor 1 climbs out (state 7), actors 2 and 3 wait in state 5, and
            // gameVars[1] becomes 24, the running state.
            case 2:
                gameVars[72] = 0;
                gameVars[27] = 2;                 
                ghosts[0][8] = 1;                
                ghosts[0][14] = 0;
                ghosts[1][8] = 7;
                ghosts[2][8] = ghosts[3][8] = 5;
    
                    // In multiplayer the last 16 dots set gameVars[97] to 1800, which the run loop
                    // counts down in state 24.
                    if (activeCount > 1 && gameVars[4] > totalDots-16) {
                        gameVars[97] = 1800;
                    }

                gameVars[1] = 24;                 
                gameVars[31] = gameVars[32] = gameVars[62] = gameVars[29] = 0;
                return;

            // Level cleared: the bonus item goes, every actor stops (state 0 does not move) and
            // after 2 s the flashing states follow.
            case 3:
                bonusPhase = 0;
                gameVars[88] = 0;
                gameVars[27] = 1; 
                ghosts[0][8] = ghosts[1][8] = ghosts[2][8] = ghosts[3][8] = 0;
                gameVars[85] = 2000;
                gameVars[15] = 4;
                gameVars[1] = 23; // WAIT_ACTION
                return;

            case 4:
                gameVars[21] = 0;
                initGhosts(0);
                // falls through
            case 5: case 6: case 7: case 8: case 9: case 10: case 11:
                // States 4 to 11 alternate the board background without cells: even states ask for
                // region 1 (gameVars[0] = 4), odd ones region 0 (5), 500 ms each, so eight steps
                // give 4 s of flashing before state 12.
                gameVars[0] = 4 + (gameVars[1] & 1);
                gameVars[85] = 500;
                gameVars[15] = gameVars[1] + 1;
                gameVars[1] = 23; // WAIT_ACTION
                return;

            // A cut-scene follows level indexes 1, 4, 8, 12 and 16 of gameVars[25] (counting from
            // 0) in single play: through the fall-through gameVars[76] ends as 1 for level 1, 2
            // for 4 and 3 for the others; any other level goes straight to setup with gameVars[38]
            // = 1.
            case 12: // Level completed
                if (activeCount == 1) { // Single player only
                    gameVars[76] = 0;
                    switch (gameVars[25]) {
                        case 1: break;
                        case 8: case 12: case 16: gameVars[76]++;
                        case 4: gameVars[76]++;
                            break;
                        default: 
                    gameVars[38] = 1;
                    gameVars[1] = 1;
                    gameVars[0] = 2;
                    return;
                    }
                    gameVars[76]++;
                    gameVars[38] = 1;
                    gameVars[1] = 27;                 
                    // engine.scene gets 0..2, and case 27 indexes cutSceneTimes with the same
                    // value, so cutSceneTimes needs at least three entries.
                    engine.scene = gameVars[76] - 1; 
                    engine.sceneStep = 1;
                } else {
                    gameVars[38] = 1;
                    gameVars[1] = 1;
                    gameVars[0] = 2;
                }
                return;

            // Caught: one second of freeze, then the losing sequence starts at state 14.
            case 13:
                gameVars[85] = 1000;
                gameVars[15] = 14;
                gameVars[1] = 23; // WAIT_ACTION
                return;

            // The player frame spins through the directions: state 15 is re-entered every 100 ms,
            // turning one step each time, and after ten turns a 200 ms wait leads to state 19.
            case 14:
                bonusPhase = 0;
                gameVars[88] = 0;
                gameVars[99] = 0;
                gameVars[21] = animTable[1][1];
                ghosts[0][7] = ghosts[1][7] = ghosts[2][7] = ghosts[3][7] = 0;
                gameVars[24] = 0;
                gameVars[85] = 200;
                gameVars[15] = 15;
                gameVars[1] = 23; // WAIT_ACTION
                gameVars[0] = 2;
                sound.play(3, true);
                return;

            case 15: case 16: case 17: case 18:
                gameVars[99]++;
                gameVars[21] = animTable[(1+gameVars[99]) % 4][1];
                gameVars[85] = 100;
                if (gameVars[99] >= 10) {
                    gameVars[85] += 100;
                    gameVars[15] = 19;
                }
                else gameVars[15] = gameVars[1];
                gameVars[1] = 23; // WAIT_ACTION
                return;

            // A caught player ends the demo; otherwise a life is taken, and going below zero means
            // game over.
            case 19: // PLAYER_OUT
                if (gameVars[3] == 68) {
                    leaveDemo = true;
                    return;
                }
                
                gameVars[27] = 0;
                bonusPhase = 0;
                gameVars[28]--; // Decrement lives
                if (gameVars[28] < 0) {
                    gameVars[27] = 0;
                    this.initGhosts(0);
                    gameVars[1] = 20; 
                    gameVars[28] = 0;
                    return;
                } else {
                    // Lives remain: the board is kept ([38] = 2) and the next player's snapshot is
                    // loaded; with several players the screen-35 message is shown for 4 s.
                    gameVars[38] = 2;
                    gameVars[1] = 1;
                    restoreNextPlayer();
                    if (activeCount > 1) {
                        showGameOver();
                        return;
                    }
                    return;
                }

            // A new best single-player score is saved into its slot; when uploads are on, it
            // reaches highScoreThreshold and selectedLevel is 0, it is also marked for upload with
            // the level at bytes 25-26. The banner (gameVars[100]) then shows for about 3.2 s
            // before state 31; otherwise the game-over caption shows for 2 s before state 26.
            case 20: // GAME_OVER
                    gameVars[27] = 0;
                    gameVars[0] = 9;

                    int curPacScore = gameVars[11];
                    if (gameVars[47] < curPacScore && activeCount <= 1) { // New High Score (Single Player Only)
                        gameVars[47] = curPacScore;
                        if (scoreUploadEnabled) {
                            if (curPacScore >= highScoreThreshold) {
                            if (selectedLevel == 0)  {
                            saveBuffer[33] = 1;
                            saveBuffer[34] = 0;
                            if (rankingEnabled) {
                            int origPage = Display.currentPage; 
                            Display.currentPage = 1; 
                            int codesIdx = Display.indexOfLabel(128);
                            if (codesIdx == -1) codesIdx = Display.indexOfLabel(60);
                            Display.menuItems[1][codesIdx] = Localizer.strings[60];
                            Display.currentPage = origPage; 
                            }
                            Display.resetScroll();
                            writeBigEndian(gameVars[25],saveBuffer,25,2);
                            }
                            }
                        }
                        // With selectedLevel 0 this writes at offset 1, the same place startNewGame
                        // reads the high score from.
                        writeBigEndian(curPacScore,saveBuffer,1+(selectedLevel << 2),4);
                        saveRecord();
                        gameVars[100] = 1;
                        gameVars[85] = 3249;
                        gameVars[15] = 31;
                        gameVars[1] = 23; // WAIT_ACTION
                        return;
                    }
                    gameVars[75] = 1;
                    gameVars[85] = 2000;
                    gameVars[15] = 26;
                    gameVars[1] = 23;
                    return;
                
            // gameVars[2] is a frame countdown; on reaching 0 the stored next state is taken.
            case 22: // Countdown
                gameVars[2]--;
                if (gameVars[2] == 0) {
                    gameVars[1] = gameVars[15];
                    return;
                }
                break;

                case 23: // WAIT_ACTION
                    if (gameVars[85] == 0) {
                        gameVars[1] = gameVars[15];
                        return;
                    }
                    break;

            // With one player the game returns to the title; with several, once every snapshot is
            // finished, the players are ranked and results screen 37 follows.
            case 26:
                restoreNextPlayer();
                // Continues only if the state is still 26 after restoreNextPlayer.
                if (gameVars[1] == 26) { 
                    if (activeCount <= 1) {
                        startNewGame();
                        return;
                    } else {
                        // Pack the player order by ascending score, 3 bits per player
                        gameVars[10] = 0;
                        int[] scores = new int[activeCount];
                        for (int i = activeCount - 1; i >= 0; i--) {
                            scores[i] = readBigEndian(dotMaps[i], 6, 3);
                        }
                        // Each pass shifts the packed value left three bits and appends the index
                        // of the lowest remaining score, so the highest score ends in the low
                        // bits: scores 30, 10, 20 give indices 1, 2, 0 and the value (1 << 6) | (2
                        // << 3) | 0 = 80.
                        int lowestIndex = 0, lowestScore = Integer.MAX_VALUE;
                        for (int i = activeCount - 1; i >= 0; i--) {
                            gameVars[10] <<= 3;
                            lowestScore = Integer.MAX_VALUE;
                            for (int j = activeCount - 1; j >= 0; j--) {
                                if (scores[j] < lowestScore) { lowestIndex = j; lowestScore = scores[j]; }
                            }
                            gameVars[10] |= lowestIndex;
                            scores[lowestIndex] = Integer.MAX_VALUE;
                        }
                        gameVars[3] = 37;
                        keyBits = 0;
                        actionPending = true;
                        return;
                    }
                }
                if (activeCount > 1) {
                    showGameOver();
                    return;
                } 
                break;
                // Cut-scene: the frame wait switches to the cut-scene property and is restored in
                // case 29; gameVars[85] limits the scene and screen 13 draws it.
                case 27:                
                    gameVars[46] = gameVars[86];
                    gameVars[86] = Integer.parseInt(getAppProperty("NAMCO-CBWT"));
                    gameVars[85] = cutSceneTimes[gameVars[76]-1];
                    gameVars[1] = 29; 
                    gameVars[77] = 0;
                    gameVars[3] = 13;
                    gameVars[0] = 2;
                    return;

                // The scene is over when sceneStep returns to 0, through its own last step or
                // through the time limit in processGame.
                case 29: 
                if (engine.sceneStep == 0) {
                    gameVars[1] = 1;
                    gameVars[86]=gameVars[46];
                }
                break;

            // After the high-score banner: hide it, show the game-over caption for 2 s, then state
            // 26.
            case 31:
                gameVars[75] = 1;
                gameVars[100] = 0;
                gameVars[85] = 2000;
                gameVars[15] = 26;
                gameVars[1] = 23;
                return;
        }
    }

    private static void showGameOver() {
        // Screen 35 for 4 s; the run loop counts gameVars[85] down on that screen too.
        gameVars[85] = 4000;
        gameVars[3] = 35;  
    }


    private void startNewGame() {
        // Resets to one player and the title screen; the movement sub-steps per frame
        // (gameVars[87]) and the frame wait (gameVars[86]) come from app properties, and the shown
        // high score from save slot 0.
        activeCount = 1;
        savedKeyBits = -1;
        actionPending = false;
        bestTimeLimit = Integer.MAX_VALUE;
            gameVars[87] = Integer.parseInt(getAppProperty("NAMCO-LOOP"));
            gameVars[86] = Integer.parseInt(getAppProperty("NAMCO-WAIT"));
            TextListPanel.scrollStep = 512;
        gameVars[1] = 0;
        gameVars[3] = 3;
        sound.reset();
        gameVars[27] = 0;
        gameVars[0] = 1;
        Display.redrawFrames = 1;
        gameVars[35] = 0;
        activeCommand = null;
        Display.fromMainMenu = true;
        Display.largeMode = true;
        gameVars[47] = readBigEndian(saveBuffer,1,4); // hiscore
    }



    private void decodeTileGrid() {
        // packedCells must hold at least (cellCount + 1) / 2 bytes and boardCells at least
        // cellCount entries.
        int cellCount = (mazeWidth + 2) * boardRows;
        
        for (int index = 0; index < cellCount; index++) {
            // Two 4-bit cells are packed per byte, the even index in the high nibble; byte 0x5A
            // gives cell 0 = 5 and cell 1 = 10. Because packedCells is a byte array the value is
            // sign-extended, so the mask below is also what clears the high bits after the shift.
            int packedValue = packedCells[index >> 1];
            if ((index & 1) == 0) {
                packedValue >>= 4;
            }
            packedValue &= 0x0F;
            
            // Remap special tile codes
            if (packedValue == 5) {
                packedValue = 16;
            }
            if (packedValue == 6) {
                packedValue = 32;
            }
            if (packedValue == 7) {
                packedValue = 33;
            }
            boardCells[index] = packedValue;
        }
        
        // Random targets in multiplayer
        if (activeCount > 1) {
            // Both entries of bonusRouteCounts[currentMaze] must be nonzero, or the % throws
            // ArithmeticException.
            bonusRoutePicks[0][0] = (byte) (Math.abs(random.nextInt()) % bonusRouteCounts[currentMaze][0]);
            bonusRoutePicks[0][1] = (byte) (Math.abs(random.nextInt()) % bonusRouteCounts[currentMaze][1]);
            bonusRoutePicks[1][0] = (byte) (Math.abs(random.nextInt()) % bonusRouteCounts[currentMaze][0]);
            bonusRoutePicks[1][1] = (byte) (Math.abs(random.nextInt()) % bonusRouteCounts[currentMaze][1]);
        }
    }


  private void initGhosts(int initialMode) {
		for(int ghost = 0; ghost < 4; ghost++) { 
			this.ghosts[ghost][0] = (this.mazeHeader[9][ghost] << 3) + 4 + 4; 
			this.ghosts[ghost][1] = (this.mazeHeader[10][ghost] << 3) + 4; 
			this.ghosts[ghost][2] = this.ghosts[ghost][0]; 
			this.ghosts[ghost][3] = this.ghosts[ghost][2]; 
			this.ghosts[ghost][4] = this.ghosts[ghost][1]; 
			this.ghosts[ghost][5] = this.frameBytes[9][ghost];
			// The sprite base is 32 for the highlighted ghost unless activeCount is 1, else 8
			// per ghost. Two frames per direction follow, so ghost 2 facing 3 uses 22.
			this.ghosts[ghost][6] = 0 + ((this.activeCount != 1 && ghost == this.focusIndex) ? 32 : ghost << 3);
			this.ghosts[ghost][6] += this.ghosts[ghost][5] << 1;
			this.ghosts[ghost][7] = initialMode; 
			this.ghosts[ghost][8] = 0; 
			this.ghosts[ghost][11] = 0; 
			this.ghosts[ghost][10] = 0; 
			this.ghosts[ghost][9] = 0; 
			this.ghosts[ghost][12] = 0; 
			this.ghosts[ghost][13] = 0; 
			this.ghosts[ghost][14] = 1; 
			this.ghosts[ghost][15] = 0; 
		}
    
    this.gameVars[90] = 0;
    this.gameVars[90] += 21;
    this.gameVars[89] = this.gameVars[90];
  }
		
    
  private void moveGhosts() {
    for(int ghost = 0; ghost < 4; ghost++) {
    boolean blocked = false;
    int tile = 0;
    boolean computerControlled = this.disabled[ghost];
    if(this.gameVars[13] == 0 || this.ghosts[ghost][7] == 3) { 
     if(this.ghosts[ghost][8] == 11) {
      this.ghosts[ghost][8] = 4;
      this.ghosts[ghost][7] = 3;
     }
    else { 
     tile = this.tileAt(this.ghosts[ghost][0], this.ghosts[ghost][1]); 
     // speed accumulates until a full step of 32 is reached
     int speed = 0;
     if(this.ghosts[ghost][7] == 3) speed = 32;
     else {
     if(ghost == 0 && this.gameVars[14] != 0 && this.ghosts[ghost][7] != 2) speed = 1 + this.gameVars[14];
     else if(this.ghosts[ghost][15] > 0 && this.ghosts[ghost][7] != 2) speed = 3;
     else  speed = 3 + this.ghosts[ghost][7];
     int speedRow = this.counts[6];
     // Player-steered ghosts keep counts[6] as their row; other ghosts use the next row up,
     // capped at row 3.
     if(computerControlled && ++speedRow > 3) speedRow = 3; 
     speed = this.speedTable[speedRow][speed];
     if(this.ghosts[ghost][15] > 0 && this.ghosts[ghost][7] == 2) speed += 2;
     }
     this.ghosts[ghost][13] += speed;
     if(this.ghosts[ghost][13] >= 32) {
      this.ghosts[ghost][13] -= 32;
      if(this.ghosts[ghost][9] == 1) { 
       this.ghosts[ghost][9] = 0;
       this.ghosts[ghost][10] = 0;
       if(this.ghosts[ghost][7] != 3) {
        // A zero from counts[4] gives no timer, so the ghost keeps its mode and state.
        this.ghosts[ghost][12] = this.counts[4] * 600; 
        if((this.ghosts[ghost][8] >= 1) && (this.ghosts[ghost][8] <= 3)) {
         if(this.ghosts[ghost][12] != 0) this.ghosts[ghost][8] = 3; 
         if(this.ghosts[ghost][14] == 0) if(this.ghosts[ghost][7] != 3) if(computerControlled) this.ghosts[ghost][5] ^= 2; 
        }
        if(this.ghosts[ghost][12] != 0) this.ghosts[ghost][7] = 2;
       }
      }
      else if(this.ghosts[ghost][10] == 1){ 
       this.ghosts[ghost][10] = 0;
       if((this.ghosts[ghost][8] == 1) || (this.ghosts[ghost][8] == 2)) if(this.ghosts[ghost][14] == 0) if(this.ghosts[ghost][7] != 3) if(computerControlled) this.ghosts[ghost][5] ^= 2; 
      }
      if(this.ghosts[ghost][8] != 0) { 
       if(this.ghosts[ghost][14] != 1) { 
       if(!computerControlled && this.ghosts[ghost][8] > 0 && this.ghosts[ghost][8] < 4) blocked = this.applyRequestedDirection(ghost);
       // new directions are only chosen at the centre of a cell
       else if((this.ghosts[ghost][0] & 7) == 4 && (this.ghosts[ghost][1] & 7) == 4) {
       switch(this.ghosts[ghost][8]) {
        case 4:
         if(this.ghosts[ghost][0] == (this.mazeHeader[2][0] << 3) + 4 && this.ghosts[ghost][1] == (this.mazeHeader[2][1] - 1 << 3) + 4) {
          this.ghosts[ghost][8] = 8;
          this.ghosts[ghost][5] = 1;
          this.ghosts[ghost][14] = 1;
          this.ghosts[ghost][0] += 2;
         }
         else {
          this.ghosts[ghost][5] = this.chooseDirectionToward(this.ghosts[ghost][0], this.ghosts[ghost][1], this.mazeHeader[2][0] << 3, this.mazeHeader[2][1] - 1 << 3, this.ghosts[ghost][5], tile);
         }     
        break;
         
        case 1:
         this.ghosts[ghost][5] = this.pickRandomDirection(ghost, 0);
        break;
         
        case 2:
         switch(ghost) {
          case 0:
           this.ghosts[ghost][5] = this.chooseDirectionToward(this.ghosts[ghost][0], this.ghosts[ghost][1], this.gameVars[16], this.gameVars[17], this.ghosts[ghost][5], tile);
          break;
          case 1:
           this.ghosts[ghost][5] = this.chooseDirectionToward(this.ghosts[ghost][0], this.ghosts[ghost][1], this.gameVars[16] + ((this.stepX[this.gameVars[20]] * 3) << 3), this.gameVars[17] + ((this.stepY[this.gameVars[20]] * 3) << 3), this.ghosts[ghost][5], tile);
          break;
          case 2:
           this.ghosts[ghost][5] = this.chooseDirectionToward(this.ghosts[ghost][0], this.ghosts[ghost][1], (this.gameVars[16] << 1) - this.ghosts[0][0], (this.gameVars[17] << 1) - this.ghosts[0][1], this.ghosts[ghost][5], tile);
          break;
          case 3: {
           // Within 64 pixels (eight cells) on both axes, ghost 3 stops chasing and picks its
           // direction through pickRandomDirection instead.
           if((this.ghosts[ghost][0] - this.gameVars[16] > -64 && this.ghosts[ghost][0] - this.gameVars[16] < 64) && (this.ghosts[ghost][1] - this.gameVars[17] > -64 && this.ghosts[ghost][1] - this.gameVars[17] < 64)) this.ghosts[ghost][5] = this.pickRandomDirection(ghost, (tile & 32));
           else this.ghosts[ghost][5] = this.chooseDirectionToward(this.ghosts[ghost][0], this.ghosts[ghost][1], this.gameVars[16], this.gameVars[17], this.ghosts[ghost][5], tile);
          }
         }
        break;
          
        case 3:
         this.ghosts[ghost][5] = this.pickRandomDirection(ghost, 0);
        }
       }
       }
       else {
        switch(this.ghosts[ghost][8]) {
         case 5:
          if(this.ghosts[ghost][11] == 1 && (this.mazeHeader[2][1] + 2 << 3) + 4 == this.ghosts[ghost][1]) { 
           this.ghosts[ghost][11] = 2;
           this.ghosts[ghost][8] = 6;
            switch(ghost) {
             case 2: this.ghosts[ghost][5] = 0; break;
             case 3: this.ghosts[ghost][5] = 2;
            }
          }
          else {
           if(this.ghosts[ghost][1] < this.mazeHeader[2][1] + 2 << 3) this.ghosts[ghost][5] = 1;
           else if(this.ghosts[ghost][1] > this.mazeHeader[2][1] + 3 << 3) this.ghosts[ghost][5] = 3;
          }
         break;
          
          
         case 6:
          if((this.mazeHeader[2][0] << 3) + 4 + 2 == this.ghosts[ghost][0]) {
           this.ghosts[ghost][8] = 7;
					 this.ghosts[ghost][5] = 3;
          }
        break;
          
         case 7: 
          if(this.ghosts[ghost][11] != 0) {
           if(this.ghosts[ghost][11] < 3) this.ghosts[ghost][5] = 3;
           this.ghosts[ghost][11] = 3;
           if(this.ghosts[ghost][1] <= (this.mazeHeader[2][1] - 1 << 3) + 4) {
            this.ghosts[ghost][1] = (this.mazeHeader[2][1] - 1 << 3) + 4;
            this.ghosts[ghost][11] = 0;
            this.ghosts[ghost][14] = 0;
            this.setGhostAnimation(ghost, false);
            this.ghosts[ghost][0] -= 2;
            if(computerControlled || (this.counters[ghost] & 1) != 0) this.ghosts[ghost][5] = 2;
            else applyRequestedDirection(ghost);
           }
          }
          else {
           if(this.ghosts[ghost][1] < (this.mazeHeader[2][1] + 1 << 3) + 4 + 2) this.ghosts[ghost][5] = 1;
           else if(this.ghosts[ghost][1] > (this.mazeHeader[2][1] + 3 << 3) + 4 - 2) this.ghosts[ghost][5] = 3;
          }
         break;
          
          
         case 8:
          if(this.ghosts[ghost][1] == (this.mazeHeader[2][1] + 2 << 3) + 4) {
           switch(ghost) {
            case 0:
            case 1:{
             this.ghosts[ghost][8] = 7;
             this.ghosts[ghost][7] = 1;
             this.ghosts[ghost][11] = 1;
            }
            break;
            case 2: 
             this.ghosts[ghost][5] = 2; 
             this.ghosts[ghost][8] = 9;
            break;
            case 3: 
             this.ghosts[ghost][5] = 0; 
             this.ghosts[ghost][8] = 10;
           }
          }
         break;
          
          
         case 9:
          if(this.ghosts[ghost][0] == (this.mazeHeader[2][0] - 2 << 3) + 4 + 2) {
           this.ghosts[ghost][8] = 5;
           this.ghosts[ghost][7] = 1;
           this.ghosts[ghost][5] = 0;
           this.ghosts[ghost][11] = 1;
          }
         break;
          
         case 10:
          if(this.ghosts[ghost][0] == (this.mazeHeader[2][0] + 2 << 3) + 4 + 2) { 
           this.ghosts[ghost][8] = 5;
           this.ghosts[ghost][7] = 1;
           this.ghosts[ghost][5] = 2;
           this.ghosts[ghost][11] = 1;
          }
        }            
       }
      }                    
      switch(this.ghosts[ghost][7]){ 
       case 1:
        this.ghosts[ghost][6] = 0 + ((this.activeCount != 1 && ghost == this.focusIndex) ? 32 : ghost << 3);
        this.ghosts[ghost][6] += this.ghosts[ghost][5] << 1; 
       break;
        
       case 2: { 
        if(this.ghosts[ghost][12] < 3000 && ((int)System.currentTimeMillis() & 512) == 0 && this.gameVars[1] == 24) this.ghosts[ghost][6] = 50;
        else this.ghosts[ghost][6] = 48; 
        if(this.ghosts[ghost][12] == 0) {
         this.ghosts[ghost][7] = 1; 
         if(this.ghosts[ghost][8] == 3) this.setGhostAnimation(ghost, false);
        }
       }
       break;
  
       case 3:
        this.ghosts[ghost][6] = 40 + (this.ghosts[ghost][5] << 1); 
      }
      if(((!blocked) && this.gameVars[1] == 24) || (this.gameVars[1] == 23 && this.gameVars[15] == 14)) this.ghosts[ghost][6] += this.gameVars[6] & 1; 
      if(this.ghosts[ghost][8] != 0 && !blocked) { 
       // frameBytes rows 7 and 8 give the x and y step for each direction, shifted left by
       // difficultyShift.
       this.ghosts[ghost][0] += this.frameBytes[7][this.ghosts[ghost][5]] << this.difficultyShift;
       this.ghosts[ghost][1] += this.frameBytes[8][this.ghosts[ghost][5]] << this.difficultyShift;
       // keep player-steered ghosts centred on the lane
       if(!computerControlled) if(this.ghosts[ghost][14] == 0) {
        if((this.ghosts[ghost][5] & 1) == 0) this.ghosts[ghost][1] -= (this.ghosts[ghost][1] & 7) - 4;
        else this.ghosts[ghost][0] -= (this.ghosts[ghost][0] & 7) - 4;     
       }
      }                    
      // horizontal wrap-around through the side tunnel
      if(this.ghosts[ghost][0] - 8 >= ((mazeWidth + 2) << 3)) this.ghosts[ghost][0] -= (mazeWidth + 2) << 3;
      if(this.ghosts[ghost][0] - 8 < 0) this.ghosts[ghost][0] += (mazeWidth + 2) << 3;
      if(this.ghosts[ghost][0] - 8 > (mazeWidth << 3)) this.ghosts[ghost][2] = this.ghosts[ghost][0] - ((mazeWidth + 2) << 3);
      else this.ghosts[ghost][2] = this.ghosts[ghost][0];
      if(!computerControlled) {
       if((bonusPhase == 1) || (bonusPhase == 2)) {
        if(Math.abs(this.ghosts[ghost][0] - this.bonusState[1]) < 3 && Math.abs(this.ghosts[ghost][1] - this.bonusState[2]) < 3) if(this.ghosts[ghost][7] != 3) {
         bonusPhase = 3;
         this.gameVars[24] = 600 * 5;
         this.gameVars[88] = 1;
         int playerIndex = this.resolveIndex(ghost);
         this.writeBigEndian(this.readBigEndian(this.dotMaps[playerIndex], 6, 3) + (10 * this.counts[5]), this.dotMaps[playerIndex], 6, 3); 
         this.gameVars[0] = 2;
         this.ghosts[ghost][15] = 400 * 30; 
		 this.sound.play(1, true);
        }
       }
      }
     }
     }
    }      
   }
  }
      
      
  private void resetRound() {
    System.gc();
    this.gameVars[24] = 0;
    this.gameVars[88] = 0;
    bonusPhase = 0;
    this.bonusState[1] = 0;
    this.bonusState[2] = 0;
    this.gameVars[33] = 0;
    this.gameVars[16] = (this.mazeHeader[4][0] << 3) + 4 + 4;
    this.gameVars[17] = (this.mazeHeader[4][1] << 3) + 4;
    this.gameVars[22] = this.gameVars[16];
    this.gameVars[18] = this.gameVars[22];
    this.gameVars[19] = this.gameVars[17];
    this.gameVars[20] = 1 + 1;
    this.gameVars[21] = 0;
    this.gameVars[43] = 0;
    this.gameVars[29] = 0;
    this.gameVars[36] = 0;
    this.gameVars[63] = 0;
    this.gameVars[30] = 1;
  }

      
  
  // returns true when the ghost cannot move on in its current direction
  private boolean applyRequestedDirection(int actor) {
		boolean blocked = false;
    int[] ghost = this.ghosts[actor];
    int requested = this.counters[actor];
    if(requested >= 0) {
			int tile = this.tileInDirection(ghost[0], ghost[1], requested) & 15;
			if(tile < 3) ghost[5] = requested;
				
			if(requested != ghost[5]) tile = this.tileInDirection(ghost[0], ghost[1], ghost[5]) & 15;
			if(tile >= 3) blocked = true;
    }
    return blocked;
  }


    private void updatePlayer()
    {
        gameVars[35] += speedTable[counts[6]][gameVars[33]];

        if (gameVars[35] < 32)
        {
            return;
        }

        gameVars[35] -= 32;

        if (gameVars[13] != 0)
        {
            gameVars[21] = 0;
            return;
        }

        if (gameVars[27] == 2)
        {
            int requested = counters[4];

            if (gameVars[3] == 68 && (gameVars[16] & 7) == 4 && (gameVars[17] & 7) == 4)
            {
                if ((gameVars[16] & 65528) == (cornerTargets[cornerIndex][0] & 65528) && (gameVars[17] & 65528) == (cornerTargets[cornerIndex][1] & 65528))
                {
                    cornerIndex = Math.abs(random.nextInt()) % cornerTargets.length;
                }

                requested          = chooseDirectionToward(gameVars[16], gameVars[17], cornerTargets[cornerIndex][0], cornerTargets[cornerIndex][1], gameVars[20], 0);
                counters[4] = requested;
            }

            if (requested >= 0 && (tileInDirection(gameVars[16], gameVars[17], requested) & 0xf) < 3)
            {
                gameVars[20] = requested;
            }

            int tileAhead = tileInDirection(gameVars[16], gameVars[17], gameVars[20]) & 0xf;

            if ((gameVars[20] & 1) != 0)
            {
                if (tileAhead < 3 || (gameVars[17] & 7) != 4)
                {
                    gameVars[17] += frameBytes[8][gameVars[20]] << difficultyShift;
                }

                if ((gameVars[16] & 7) != 4)
                {
                    if ((gameVars[16] & 7) < 4)
                    {
                        gameVars[16] += level;
                    }
                    else
                    {
                        gameVars[16] -= level;
                    }
                }
            }
            else
            {
                if (tileAhead < 3 || (gameVars[16] & 7) != 4)
                {
                    gameVars[16] += frameBytes[7][gameVars[20]] << difficultyShift;
                }

                if ((gameVars[17] & 7) != 4)
                {
                    if ((gameVars[17] & 7) < 4)
                    {
                        gameVars[17] += level;
                    }
                    else
                    {
                        gameVars[17] -= level;
                    }
                }
            }

            if ((gameVars[16] - 8) >= (mazeWidth + 2) << 3)
            {
                gameVars[16] -= (mazeWidth + 2) << 3;
            }

            if ((gameVars[16] - 8) < 0)
            {
                gameVars[16] += (mazeWidth + 2) << 3;
            }

            if ((gameVars[16] - 8) > (mazeWidth) << 3)
            {
                gameVars[22] = gameVars[16] - ((mazeWidth + 2) << 3);
            }
            else
            {
                gameVars[22] = gameVars[16];
            }

            int c;

            if (((c = tileAt(gameVars[16], gameVars[17])
                ) & 0xf) == 1
                || (c
                    & 0xf) == 2)
            {
                gameVars[4]++;

                if (activeCount > 1 && gameVars[4] > (totalDots - 16))
                {
                    gameVars[97] = 1800;
                }

                gameVars[5]++;
                gameVars[29] = 0;
                gameVars[52] = 1;
                int cx = gameVars[16] >> 3;
                int cy = gameVars[17] >> 3;

                if (cx >= mazeWidth + 2)
                {
                    cx = 0;
                }

                if (cx < 0)
                {
                    cx = mazeWidth + 1;
                }

                boardCells[cy * (mazeWidth + 2) + cx] = c & 0xf0;
                drawCell(graphics, 0, cx * 3, cy * 3);

                if ((c & 0xf) == 1)
                {
                    gameVars[11]++;
                    gameVars[36] = 2;
                }
                else if ((c & 0xf) == 2)
                {
                    gameVars[11] += 5;
                    // A power pellet resets the capture flag and the chain counter gameVars[30],
                    // and marks all four ghosts through [9].
                    gameVars[43] = 0;
                    gameVars[30] = 0;
                    gameVars[33] = 1;
                    gameVars[36] = 7;
                    ghosts[0][9] = 1;
                    ghosts[1][9] = 1;
                    ghosts[2][9] = 1;
                    ghosts[3][9] = 1;
                }
            }

            int     p = currentMaze;

            // Each threshold in mazeHeader[3] fires once, because gameVars[23] is bumped in
            // phase 1. Phase 1 or 2 already running is not restarted.
            if ((gameVars[23] == 0 && mazeHeader[3][0] == gameVars[4]) || (gameVars[23] == 1 && mazeHeader[3][1] == gameVars[4]))
            {
                if (bonusPhase == 3 || bonusPhase == 0)
                {
                    bonusPhase = 1;
                }

                bonusNumber = (mazeHeader[3][0] == gameVars[4]) ? (byte)0 : (byte)1;
            }

            if (bonusPhase != 0)
            {
                if (bonusPhase == 1)
                {
                    bonusState[0] = Math.abs(random.nextInt()) % 7;

                    if (activeCount > 1)
                    {
                        bonusState[4] = bonusRoutePicks[bonusNumber][0];
                    }
                    else
                    {
                        bonusState[4] = Math.abs(random.nextInt()) % bonusRouteCounts[p][0];
                    }

                    bonusState[1]  = frameBuffers[p][bonusState[4]][0][0] << 3;
                    bonusState[2]  = frameBuffers[p][bonusState[4]][0][1] << 3;
                    bonusState[3] = frameBuffers[p][bonusState[4]][0][2];
                    bonusState[5] = 1;
                    bonusState[6] = 0;
                    bonusState[7] = 0;
                    bonusState[8] = 40;
                    bonusState[9] = 0;
                    gameVars[24] = 10000;
                    gameVars[88] = 2;
                    gameVars[23]++;
                    bonusPhase++;
                }
                else if (bonusPhase == 2)
                {
                    bonusState[10] = 0;
                    bonusState[9]++;

                    // The lure advances one step per 8 player steps, and each step moves 2 pixels
                    // along frameBytes[7] and [8]. Because bonusState[9] only grows by 1, this loop
                    // runs at most once per call.
                    while (bonusState[9] >= 8)
                    {
                        bonusState[9] -= 8;
                        bonusState[10]++;
                        bonusState[1] += frameBytes[7][bonusState[3]] << 1;
                        bonusState[2] += frameBytes[8][bonusState[3]] << 1;

                        if ((bonusState[1] - 8) >= 240)
                        {
                            bonusState[1] -= 240;
                        }

                        if ((bonusState[1] - 8) < 0)
                        {
                            bonusState[1] += 240;
                        }

                        if (bonusState[10] != 0)
                        {
                            if (bonusState[7] == 0)
                            {
                                if (Math.abs(bonusState[1] - (frameBuffers[p][bonusState[4]][bonusState[5]][0] << 3)) <= 1
                                    && Math.abs(bonusState[2] - (frameBuffers[p][bonusState[4]][bonusState[5]][1] << 3)) <= 1)
                                {
                                    bonusState[3] = frameBuffers[p][bonusState[4]][bonusState[5]][2];
                                    bonusState[5]++;

                                    if (frameBuffers[p][bonusState[4]][bonusState[5]][0] == 0)
                                    {
                                        bonusState[7]++;
                                    }
                                }
                            }
                            else if (bonusState[7] == 1)
                            {
                                // In stage 1 the lure turns at four fixed tiles, (9,11), (9,17),
                                // (18,11) and (18,17), which keeps it circling until bonusState[8]
                                // counts down from 40.
                                if (Math.abs(bonusState[1] - (9 << 3)) <= 1)
                                {
                                    if (Math.abs(bonusState[2] - (11 << 3)) <= 1)
                                    {
                                        bonusState[3] = 0;
                                    }

                                    if (Math.abs(bonusState[2] - (17 << 3)) <= 1)
                                    {
                                        bonusState[3] = 3;
                                    }
                                }

                                if (Math.abs(bonusState[1] - (18 << 3)) <= 1)
                                {
                                    if (Math.abs(bonusState[2] - (11 << 3)) <= 1)
                                    {
                                        bonusState[3] = 1;
                                    }

                                    if (Math.abs(bonusState[2] - (17 << 3)) <= 1)
                                    {
                                        bonusState[3] = 2;
                                    }
                                }

                                if (bonusState[8] != 0)
                                {
                                    bonusState[8]--;

                                    if (bonusState[8] == 0)
                                    {
                                        if (activeCount > 1)
                                        {
                                            bonusState[4] = bonusRoutePicks[bonusNumber][1];
                                        }
                                        else
                                        {
                                            bonusState[4] = Math.abs(random.nextInt()) % bonusRouteCounts[p][1];
                                        }
                                    }
                                }
                                else if (Math.abs(bonusState[1] - (tileMaps[p][bonusState[4]][0][0] << 3)) <= 1
                                         && Math.abs(bonusState[2] - (tileMaps[p][bonusState[4]][0][1] << 3)) <= 1)
                                {
                                    bonusState[3] = tileMaps[p][bonusState[4]][0][2];
                                    bonusState[5] = 1;
                                    bonusState[7]++;
                                }
                            }
                            else if (Math.abs(bonusState[1] - (tileMaps[p][bonusState[4]][bonusState[5]][0] << 3)) <= 1
                                     && Math.abs(bonusState[2] - (tileMaps[p][bonusState[4]][bonusState[5]][1] << 3)) <= 1)
                            {
                                bonusState[3] = tileMaps[p][bonusState[4]][bonusState[5]][2];
                                bonusState[5]++;

                                if (tileMaps[p][bonusState[4]][bonusState[5]][0] == 0)
                                {
                                    bonusPhase        = 0;
                                    gameVars[88] = 0;
                                }
                            }
                        }

                        checkPathTouch(bonusState[1], bonusState[2]);
                    }
                } /* bonusPhase == 2 */

                checkPathTouch(bonusState[1], bonusState[2]);
            }

            gameVars[63] = tileAhead;
        } /* gameVars[27] == 2 */
    }


    private void checkPathTouch(int x, int y)
    {
        if (bonusPhase != 0 && bonusPhase != 3)
        {
            int dx  = Math.abs(x - gameVars[16]);
            int dy  = Math.abs(y - gameVars[17]);

            int touched = 0;

            if (dx >= 0 && dx < 9 && dy >= 0 && dy < 9)
            {
                touched = 1;
            }

            if ((x >> 4) == (gameVars[16] >> 4) && (y >> 4) == (gameVars[17] >> 4))
            {
                touched = 1;
            }

            if (touched == 1)
            {
                bonusPhase = 3;
                gameVars[24] = (60 * 50);
                gameVars[88] = 1;
                gameVars[52] = 1;
                gameVars[11] += counts[5] * 10;
                sound.play(1, true);
            }
            return;
        }
    }


    private void checkGhostCollisions()
    {
        if (gameVars[13] != 0)
        {
            return;
        }

        for (int i = 0; i < 4; i++)
        {
            int[] o  = ghosts[i];
            int   dx  = Math.abs(o[0] - gameVars[16]);
            int   dy  = Math.abs(o[1] - gameVars[17]);
            int   touching = 0;

            if (dx >= 0 && dx < 9 && dy >= 0 && dy < 9)
            {
                touching = 1;
            }

            if ((o[0] >> 3) == (gameVars[16] >> 3) && (o[1] >> 3) == (gameVars[17] >> 3))
            {
                touching = 1;
            }

            if (touching == 1 && o[14] == 0)
            {
                if (o[7] == 2 || (o[7] == 1 && (o[9] == 1 || cheatsEnabled)))
                {
                    gameVars[85] = 1000;
                    gameVars[13]      = 1;

                    if (gameVars[30] > 7)
                    {
                        gameVars[30] = 1;
                    }
                    else
                    {
                        gameVars[30]++;
                    }

                    if (!disabled[i])
                    {
                        gameVars[30]++;
                    }

                    gameVars[11] += (20 << (gameVars[30] - 1));
                    gameVars[52] = 1;
                    o[8]    = 11;
                    o[12]    = 0;
                    o[7]    = 0;
                    sound.play(2, true);
                }
                else if (o[7] == 1 && gameVars[43] == 0)
                {
                    gameVars[43] = 1;

                    if ((detailActor = resolveIndex(i)) == -1)
                    {
                        line1 = Localizer.strings[65];
                        hintText = Localizer.strings[18];
                    }
                    else
                    {
                        int hintCost = (((totalDots - gameVars[4]) * 5) / 10) + counts[5] * 10;
                        byte[] m = dotMaps[detailActor];
                        writeBigEndian(readBigEndian(m, 6, 3) + hintCost, m, 6, 3);

                        line1 = Localizer.strings[39];
                        hintText = new StringBuffer().append(Integer.toString(hintCost)).append("0!").toString();
                        gameVars[0]    = 2;
                    }

                    // detailActor is read above before it is overwritten with the actor index.
                    detailActor = i;
                }
            }

            if (gameVars[13] != 0)
            {
                break;
            }
        }

        if (gameVars[43] > 0)
        {
            gameVars[43]++;
        }

        if (gameVars[43] > 1 && gameVars[1] == 24)
        {
            gameVars[1] = 13;
            gameVars[27] = 3;
            ghosts[0][8]    = 0;
            ghosts[1][8]    = 0;
            ghosts[2][8]    = 0;
            ghosts[3][8]    = 0;
        }
    }


    private int tileInDirection(int x, int y, int direction)
    {
        int tx  = (x >> 3) + stepX[direction];

        if (tx >= mazeWidth + 2)
        {
            tx = 0;
        }

        if (tx < 0)
        {
            tx = mazeWidth + 1;
        }

        int ty  = (y >> 3) + stepY[direction];
        return boardCells[ty * (mazeWidth + 2) + tx];
    }


    private int tileAt(int x, int y)
    {
        int tx = x >> 3;

        if (tx >= mazeWidth + 2)
        {
            tx = 0;
        }

        if (tx < 0)
        {
            tx = mazeWidth + 1;
        }

        return boardCells[(y >> 3) * (mazeWidth + 2) + tx];
    }


    private int findPelletIndex()
    {
        int i;
        int c;

        for (i = (mazeWidth + 2) * boardRows - 1; i >= 0; i--)
        {
            if (((c = boardCells[i] & 0xf)) == 1 || c == 2)
            {
                break;
            }
        }

        return i;
    }


    private int pickRandomDirection(int actorIndex, int blockUp)
    {
        int         dir  = counters[actorIndex];
        int[]       o    = ghosts[actorIndex];
        int         heading = o[5];
        int         x     = o[0];
        int         y     = o[1];

        while ((dir == (heading ^ 2)) || ((tileInDirection(x, y, dir) & 0xf) >= 3) || (blockUp != 0 && dir == 3))
        {
            dir = (dir + 1) & 3;
        }

        return dir;
    }


    private int chooseDirectionToward(int x, int y, int tx, int ty, int previous, int tile)
    {
        int best  = 100000;
        int dir  = 0;

        int opp  = (previous ^ 2);
        // Only bit 32 of tile bars direction 3. This differs from pickRandomDirection, where
        // any nonzero value bars it.
        int blockUp = tile & 32;

        for (int i = 0; i < 4; i++)
        {
            if (opp != i && (tileInDirection(x, y, i) & 0xf) < 3 && (blockUp == 0 || i != 3))
            {
                int dx  = ((x >> 3) + stepX[i]) - (tx >> 3);
                int dy  = ((y >> 3) + stepY[i]) - (ty >> 3);
                int dist = (dx * dx) + (dy * dy);

                if (best >= dist)
                {
                    best  = dist;
                    dir  = i;
                }
            }
        }

        return dir;
    }


    private void setGhostAnimation(int actorIndex, boolean edible)
    {
        int[] o = ghosts[actorIndex];

        if (gameVars[14] != 0 && actorIndex == 0)
        {
            o[8]  = 2;
        }
        else if ((gameVars[31] & 1) == 1)
        {
            o[8]  = 2;
        }
        else
        {
            o[8]  = 1;
        }

        if (edible && o[7] == 1)
        {
            o[10]  = 1;
        }
    }


    private boolean checkTimeout()
    {
        int t = bestTimeLimit;

        if (bestTimeLimit != Integer.MAX_VALUE)
        {
            return false;
        }

        if (t != Integer.MAX_VALUE)
        {
            gameVars[0] = 2;
        }

        return true;
    }


    public final void paint(Graphics screenGraphics)
    {
        if(gameVars[3] == -2)
        {
            return;
        }
        if(gameVars[3] != 59 && System.currentTimeMillis() - lastFlashTime > 100L)
        {
            try
            {
                javax.microedition.lcdui.Display.getDisplay(midlet).flashBacklight(30);
            }
            catch(Exception _ex) { }
            lastFlashTime = System.currentTimeMillis();
        }

        screenGraphics.translate(-screenGraphics.getTranslateX(), -screenGraphics.getTranslateY());
        screenGraphics.setClip(0, 0, getWidth(), getHeight());
        screenGraphics.setFont(font);
        backGraphics = screenGraphics;
        // soft-key commands are only swapped when the screen state changes
        if(gameVars[3] != softKeyState)
        {
            softKeyState = gameVars[3];
            switch(gameVars[3])
            {
            case -1:
                setCommands(blankCommand, exitCommand);
                break;

            case 0:
                setCommands(okCommand, blankCommand);
                break;

            case 1:
                setCommands(blankCommand, blankCommand);
                break;

            case 2:
                setCommands(blankCommand, blankCommand);
                break;

            case 3:
                setCommands(menuCommand, exitCommand);
                break;

            case 4:
                setCommands(selectCommand, backCommand);
                break;

            case 5:
                setCommands(blankCommand, backCommand);
                break;

            case 6:
                setCommands(okCommand, backCommand);
                break;

            case 7:
                setCommands(blankCommand, startCommand);
                break;

            case 8:
                setCommands(blankCommand, blankCommand);
                break;
            case 9:
                setCommands(blankCommand, blankCommand);
                break;
            case 10:
                setCommands(pauseCommand, blankCommand);
                break;

            case 11:
                if(activeCount > 1)
                {
                    setCommands(selectCommand, blankCommand);
                }
                else
                {
                    setCommands(selectCommand, backCommand);
                }
                break;

            case 12:
                setCommands(selectCommand, backCommand);
                break;

            case 13:
                setCommands(blankCommand, blankCommand);
                break;

            case 14:
                setCommands(selectCommand, backCommand);
                break;

            case 15:
                setCommands(blankCommand, blankCommand);
                break;

            case 16:
                setCommands(selectCommand, backCommand);
                break;

            case 17:
                setCommands(blankCommand, backCommand);
                break;

            case 18:
                setCommands(selectCommand, backCommand);
                break;

            case 19:
                setCommands(blankCommand, blankCommand);
                break;

            case 22:
                setCommands(selectCommand, backCommand);
                break;

            case 23:
                if(isNameBlank())
                {
                    setCommands(blankCommand, backCommand);
                }
                else
                {
                    setCommands(okCommand, backCommand);
                }
                break;

            case 24:
                setCommands(selectCommand, backCommand);
                break;

            case 25:
                setCommands(blankCommand, backCommand);
                break;

            case 26:
                setCommands(blankCommand, backCommand);
                break;

            case 27:
                setCommands(selectCommand, backCommand);
                break;

            case 28:
                setCommands(selectCommand, backCommand);
                break;

            case 29:
                setCommands(blankCommand, backCommand);
                break;

            case 30:
                setCommands(selectCommand, backCommand);
                break;

            case 31:
                setCommands(blankCommand, backCommand);
                break;

            case 32:
                setCommands(blankCommand, backCommand);
                break;

            case 33:
                setCommands(blankCommand, blankCommand);
                break;
            case 34:
                setCommands(selectCommand, backCommand);
                break;
            case 35:
                setCommands(blankCommand, blankCommand);
                break;
            case 36:
                setCommands(blankCommand, blankCommand);
                break;
            case 37:
                setCommands(blankCommand, blankCommand);
                break;
            case 38:
                setCommands(selectCommand, blankCommand);
                break;
            case 50:
                setCommands(blankCommand, blankCommand);
                break;
            case 51:
                setCommands(selectCommand, exitCommand);
                break;
            case 52:
                setCommands(selectCommand, backCommand);
                break;
            case 53:
                setCommands(selectCommand, backCommand);
                break;
            case 54:
                setCommands(selectCommand, backCommand);
                break;
            case 55:
                setCommands(selectCommand, backCommand);
                break;
            case 56:
                setCommands(blankCommand, backCommand);
                break;
            case 57:
                setCommands(blankCommand, backCommand);
                break;
            case 58:
                setCommands(blankCommand, backCommand);
                break;
            case 59:
                setCommands(blankCommand, backCommand);
                break;
            case 67:
                setCommands(blankCommand, blankCommand);
                break;
            case 69:
                setCommands(selectCommand, backCommand);
                break;
            case 70:
                setCommands(selectCommand, backCommand);
                break;
            case 71:
                setCommands(okCommand, backCommand);
                break;
            case 72:
                setCommands(blankCommand, backCommand);
                break;
            case 73:
                setCommands(okCommand, backCommand);
                break;
            case 74:
                setCommands(cancelCommand2, backCommand);
                break;
            case 75:
                setCommands(okCommand, backCommand);
                break;
            case 76:
                setCommands(okCommand, backCommand);
                break;
            }
        }
        switch(gameVars[3])
        {
        case 10:
            paintFrame(backGraphics);
            break;

        case 50:
            int frameX = 0;
            int frameY = 0;
            backGraphics.setColor(0);
            backGraphics.setClip(0, 0, 128, 128);
            backGraphics.fillRect(0, 0, 128, 128);
            if(frameImages[frameIndex] != null)
            {
                frameX = (128 - frameImages[frameIndex].getWidth()) / 2;
                frameY = (128 - (frameImages[frameIndex].getHeight() + 24)) / 2;
                backGraphics.setColor(0xffffff);
                backGraphics.fillRect(0, frameY + 41, gameVars[59], 11);
                backGraphics.drawImage(frameImages[frameIndex], frameX, frameY, Graphics.TOP | Graphics.LEFT);
                if(System.currentTimeMillis() - frameTime > 90L || frameTime == 0L)
                {
                    frameIndex = (frameIndex + 1) % 4;
                    frameTime = System.currentTimeMillis();
                }
            }
            break;

        case 3:
        {
            Display.redrawFrames = 1;
            backGraphics.setClip(0, 0, 128, 128);
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, 128, 128);
            Display.drawY = 0;
            Display.drawTopBar(backGraphics);
            Display.drawSideBars(backGraphics);
            Display.drawSoftKeys(backGraphics);
            Display.topBarImage.getHeight();
            Display.bottomBarImage.getHeight();
            int titleX = 128 - Display.titleImage.getWidth() >> 1;
            backGraphics.setClip(0, 0, 128, 128);
            backGraphics.drawImage(Display.titleImage, titleX, 6, 0);
            backGraphics.drawImage(Display.logoImage, 128 - Display.logoImage.getWidth() >> 1, 78, 0);
            int textY = 78 + Display.logoImage.getHeight();
            textY += 7;
            if(gameVars[3] == 3)
            {
                // alternate between the prompt lines and the score line
                if((gameVars[6] & 0x7f) < 65)
                {
                    backGraphics.setColor(0xff0000);
                    for(int line = 0; line < Localizer.stringArrays[4].length; line++)
                    {
                        TextRenderer.font.drawString(backGraphics, Localizer.stringArrays[4][line], gameVars[59] >> 1, textY + line * (TextRenderer.font.lineHeight((byte)1) + 3), Graphics.TOP | Graphics.HCENTER);
                    }
                } else
                {
                    backGraphics.setColor(0xffffff);
                    String tempString = Localizer.strings[81];
                    TextRenderer.font.drawString(backGraphics, (new StringBuffer()).append(tempString).append(" ").append(gameVars[47] * 10).toString(), gameVars[59] >> 1, textY, Graphics.TOP | Graphics.HCENTER);
                }
            }
            backGraphics.setColor(0xff0000);
            backGraphics.setColor(0xffffff);
            break;
        }

        case 1:
            int i = (gameVars[42] * 101) / 100;
            backGraphics.setClip(0, 0, 128, 128);
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, 128, 128);
            backGraphics.setColor(0xffffff);
            backGraphics.drawRect(12, 58, 104, 11);
            backGraphics.fillRect(14, 60, i, 8);
            break;

        case 2:
            drawFadedLogo(backGraphics);
            break;

        case 59:
            Display.paint(backGraphics, font);
            if(bestTimeLimit == Integer.MAX_VALUE)
            {
                gameVars[3] = savedState;
                Display.currentPage = savedPage;
                if(gameVars[3] == 10)
                {
                    sound.resume();
                    gameVars[0] = 2;
                }
                return;
            }
            break;

        case 19:
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, gameVars[59], gameVars[60]);
            backGraphics.setColor(0xffffff);
            int y = gameVars[60] - ((gameVars[92] << 1) + 6) >> 1;
            TextRenderer.font.drawString(backGraphics, messageLine1, gameVars[59] >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += gameVars[92] + 6;
            TextRenderer.font.drawString(backGraphics, messageLine2, gameVars[59] >> 1, y, Graphics.TOP | Graphics.HCENTER);
            break;

        case -1:
            screenGraphics.setClip(0, 0, 128, 128);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, gameVars[59], gameVars[60]);
            screenGraphics.setColor(0xffffff);
            int j = (gameVars[60] - ((gameVars[92] << 1) + 6) >> 1);
            screenGraphics.drawString(messageLine1, gameVars[59] >> 1, j, Graphics.TOP | Graphics.HCENTER);
            return;

        case 0:
            Display.paint(screenGraphics, font);
            return;

        case 51:
            Display.paint(screenGraphics, font);
            return;

        case 4:
        case 11:
        case 14:
        case 16:
        case 18:
        case 22:
        case 24:
        case 27:
        case 28:
        case 30:
        case 38:
        case 52:
        case 53:
        case 54:
        case 55:
        case 56:
        case 69:
        case 70:
        case 72:
            if(gameVars[3] == 52)
            {
                // The flag row for page 15 is allocated once with five entries. Every
                // Display.indexOfLabel used below must therefore return 0..4.
                if(Display.disabledItems[15] == null)
                {
                    Display.disabledItems[15] = new boolean[5];
                }
                // Only the row's flags are set here. With a single language code, item 103 is
                // flagged; Display.fromMainMenu clears or sets items 59 and 102 together; entry 1
                // is flagged when rankingEnabled is false.
                if(languageCodes.length == 1)
                {
                    Display.disabledItems[15][Display.indexOfLabel(103)] = true;
                }
                if(Display.fromMainMenu)
                {
                    Display.disabledItems[15][Display.indexOfLabel(59)] = false;
                    Display.disabledItems[15][Display.indexOfLabel(102)] = false;
                } else
                {
                    Display.disabledItems[15][Display.indexOfLabel(59)] = true;
                    Display.disabledItems[15][Display.indexOfLabel(102)] = true;
                }
                if(!rankingEnabled)
                {
                    Display.disabledItems[15][1] = true;
                }
            }
            Display.paint(this.backGraphics, this.font);
            break;

        case 5:
        case 7:
        case 17:
        case 25:
        case 26:
        case 29:
        case 31:
        case 32:
        case 57:
            TextListPanel.paintPlain(backGraphics);
            break;

        case 6:
            TextListPanel.paintPlain(backGraphics);
            break;

        case 71:
        case 73:
        case 74:
        case 75:
        case 76:
            TextListPanel.paintPlain(backGraphics);
            break;

        case 58:
            TextListPanel.paintHighlighted(backGraphics, cheatCode, labelWidth);
            break;

        case 23:
            TextInput.paint(backGraphics, font);
            break;

        case 67:
            drawIntro(backGraphics);
            break;

        case 68:
            paintFrame(backGraphics);
            break;

        case 13:
        {
            if(gameVars[0] == 2)
            {
                drawMenu(backGraphics);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawLevelIcons(backGraphics);
                gameVars[52] = 1;
                gameVars[0] = 0;
            }
            ScreenLayout screen = engine;
            Graphics g = backGraphics;
            g.setColor(0);
            g.fillRect(0, 0, screen.width, screen.height);
            screen.slotValues[3]++;
            screen.slotValues[3] &= 3;
            screen.slotValues[6] = screen.slotValues[3] + 2;
            screen.slotValues[6] &= 3;
            screen.slotValues[12]++;
            screen.slotValues[12] &= 1;
            screen.slotValues[15]++;
            screen.slotValues[15] &= 1;
            // steps 1 and 2 fall through to the idle pose drawn after each scene's step switch
            scenes:
            switch (screen.scene) {
                case 0:
                    switch (screen.sceneStep) {
                        case  1:
                            screen.sound.play(5, true);
                            screen.sceneStep++;
                            break;
                        case  2:
                            break;
                        case  3:
                            screen.canvas.drawLabel(g, 0, ScreenLayout.captionX + 2, ScreenLayout.captionY + 10);
                            screen.canvas.drawLabel(g, 1, ScreenLayout.captionX, ScreenLayout.captionY);
                            screen.canvas.drawLabel(g, 3, ScreenLayout.captionX + 22, ScreenLayout.captionY + 9);
                            screen.canvas.drawLabel(g, 4, ScreenLayout.captionX + 16, ScreenLayout.captionY + 15);
                            screen.slotValues[0]++;
                            if  (screen.slotValues[0] == ScreenLayout.firstFrameCount) {
                                screen.slotValues[0] = 0;
                                screen.sceneStep++;
                            }
                            break scenes;
                        case  4:
                            screen.canvas.drawLabel(g, 0, ScreenLayout.captionX + 2, ScreenLayout.captionY + 10);
                            screen.canvas.drawLabel(g, 2, ScreenLayout.captionX, ScreenLayout.captionY);
                            screen.canvas.drawLabel(g, 3, ScreenLayout.captionX + 22, ScreenLayout.captionY + 9);
                            screen.canvas.drawLabel(g, 4, ScreenLayout.captionX + 16, ScreenLayout.captionY + 15);
                            screen.slotValues[0]++;
                            if  (screen.slotValues[0] == ScreenLayout.firstFrameStep) {
                                screen.slotValues[0] = 0;
                                screen.sceneStep++;
                                screen.slotValues[1]  = ScreenLayout.firstUpperStartX;
                                screen.slotValues[2]  = ScreenLayout.firstUpperY;
                                screen.slotValues[3]  = 0;
                                screen.slotValues[4]  = screen.width << 8;
                                screen.slotValues[5]  = ScreenLayout.firstLowerY;
                                screen.slotValues[6]  = 0;
                                screen.slotValues[10] = (40 + screen.width) << 8;
                                screen.slotValues[11] = ScreenLayout.firstLowerFastY;
                                screen.slotValues[12] = 0;
                                screen.slotValues[13] = -12800;
                                screen.slotValues[14] = ScreenLayout.firstUpperFastY;
                                screen.slotValues[15] = 0;
                            }
                            break scenes;
                        case  5:
                            screen.slotValues[1]  += ScreenLayout.firstUpperSpeed;
                            screen.slotValues[4]  += ScreenLayout.firstLowerSpeed;
                            screen.slotValues[10] += ScreenLayout.firstLowerFastSpeed;
                            screen.slotValues[13] += ScreenLayout.firstUpperFastSpeed;
                            screen.canvas.drawLabel(g, (14 + screen.slotFrame[2][screen.slotValues[3]]), screen.slotValues[1] >> 8, screen.slotValues[2] >> 8);
                            screen.canvas.drawLabel(g, (44 + screen.slotValues[15]), screen.slotValues[13] >> 8, screen.slotValues[14] >> 8);
                            screen.canvas.drawLabel(g, (21 + screen.slotFrame[0][screen.slotValues[6]]), screen.slotValues[4] >> 8, screen.slotValues[5] >> 8);
                            screen.canvas.drawLabel(g, (34 + screen.slotValues[12]), screen.slotValues[10] >> 8, screen.slotValues[11] >> 8);
                            if  (screen.slotValues[10] < -2560) {
                                screen.sceneStep++;
                                screen.slotValues[1]  = screen.width << 8;
                                screen.slotValues[2]  = ScreenLayout.firstMiddleY;
                                screen.slotValues[3]  = 0;
                                screen.slotValues[4]  = ScreenLayout.firstMiddleStartX;
                                screen.slotValues[5]  = ScreenLayout.firstMiddleReturnY;
                                screen.slotValues[6]  = 0;
                                screen.slotValues[10] = ScreenLayout.firstMiddleFarX;
                                screen.slotValues[11] = ScreenLayout.firstMiddleFarY;
                                screen.slotValues[12] = 0;
                                screen.slotValues[13] = (32 + screen.width) << 8;
                                screen.slotValues[14] = ScreenLayout.firstCenterY;
                                screen.slotValues[15] = 0;
                            }
                            break scenes;
                        case  6:
                            screen.slotValues[1]  += ScreenLayout.firstMiddleSpeed;
                            screen.slotValues[4]  += ScreenLayout.firstMiddleReturnSpeed;
                            screen.slotValues[10] += ScreenLayout.firstMiddleFarSpeed;
                            screen.slotValues[13] += ScreenLayout.firstCenterSpeed;
                            if  (screen.slotValues[1] <= (2 + (screen.width / 2)) << 8) {
                                screen.slotValues[1] = (3 + (screen.width / 2)) << 8;
                                screen.slotValues[4] = ((screen.width / 2) - 3 - 10) << 8;
                                screen.sceneStep++;
                            }
                            screen.canvas.drawLabel(g, (14 + screen.slotFrame[0][screen.slotValues[3]]), screen.slotValues[1] >> 8, screen.slotValues[2] >> 8);
                            screen.canvas.drawLabel(g, (40 + screen.slotValues[15]), screen.slotValues[13] >> 8, screen.slotValues[14] >> 8);
                            screen.canvas.drawLabel(g, (27 + screen.slotFrame[0][screen.slotValues[6]]), screen.slotValues[4] >> 8, screen.slotValues[5] >> 8);
                            screen.canvas.drawLabel(g, (38 + screen.slotValues[12]), screen.slotValues[10] >> 8, screen.slotValues[11] >> 8);
                            break scenes;
                        case  7:
                            screen.slotValues[2]  += ScreenLayout.firstSlowSpeedX;
                            screen.slotValues[5]  += ScreenLayout.firstSlowSpeedY;
                            screen.slotValues[10] += ScreenLayout.firstMiddleFarSpeed;
                            screen.slotValues[13] += ScreenLayout.firstCenterSpeed;
                            screen.canvas.drawLabel(g, (14 + screen.slotFrame[1][screen.slotValues[3]]), screen.slotValues[1] >> 8, screen.slotValues[2] >> 8);
                            screen.canvas.drawLabel(g, (40 + screen.slotValues[15]), screen.slotValues[13] >> 8, screen.slotValues[14] >> 8);
                            screen.canvas.drawLabel(g, (24 + screen.slotFrame[0][screen.slotValues[6]]), screen.slotValues[4] >> 8, screen.slotValues[5] >> 8);
                            screen.canvas.drawLabel(g, (38 + screen.slotValues[12]), screen.slotValues[10] >> 8, screen.slotValues[11] >> 8);
                            if  (screen.slotValues[13] <= ((screen.width / 2) << 8) - 8) {
                                screen.slotValues[13] = ((screen.width / 2) << 8) + 8;
                                screen.slotValues[10] = screen.slotValues[13] - 2560;
                                screen.sceneStep++;
                                screen.slotValues[19] = 0;
                                screen.slotValues[20] = ScreenLayout.firstNudgeSpeed;
                                screen.slotValues[21] = 0;
                                screen.slotValues[22] = ScreenLayout.firstPullSpeed;
                                screen.slotValues[23] = 0;
                                screen.slotValues[24] = ScreenLayout.firstPushSpeed;
                                screen.slotValues[25] = 0;
                                screen.slotValues[26] = ScreenLayout.firstBackSpeed;
                                screen.slotValues[27] = 0;
                                screen.sound.play(3, true);
                            }
                            break scenes;
                        case  8:
                            screen.slotValues[2]  += ScreenLayout.firstSlowSpeedX;
                            screen.slotValues[5]  += ScreenLayout.firstSlowSpeedY;
                            screen.slotValues[22] += ScreenLayout.firstForwardSpeed;
                            screen.slotValues[26] += ScreenLayout.firstForwardSpeed;
                            screen.slotValues[19] += screen.slotValues[20];
                            screen.slotValues[21] += screen.slotValues[22];
                            screen.slotValues[23] += screen.slotValues[24];
                            screen.slotValues[25] += screen.slotValues[26];
                            if  (screen.slotValues[21] >= 8) {
                                screen.slotValues[21] = 0;
                                screen.slotValues[22] = (screen.slotValues[22] * 9) / 10;
                                screen.slotValues[22] = 0 - screen.slotValues[22];
                                screen.slotValues[20] += 64;
                            }
                            if  (screen.slotValues[25] >= 8) {
                                screen.slotValues[25] = 0;
                                screen.slotValues[26] = (screen.slotValues[26] * 9) / 10;
                                screen.slotValues[26] = 0 - screen.slotValues[26];
                                screen.slotValues[24] += 64;
                                screen.slotValues[27]++;
                            }
                            screen.canvas.drawLabel(g, (14 + screen.slotFrame[1][screen.slotValues[3]]), screen.slotValues[1] >> 8, screen.slotValues[2] >> 8);
                            screen.canvas.drawLabel(g, (40 + screen.slotValues[15]), (screen.slotValues[13] + screen.slotValues[23]) >> 8, (screen.slotValues[14] + screen.slotValues[25]) >> 8);
                            screen.canvas.drawLabel(g, (24 + screen.slotFrame[0][screen.slotValues[6]]), screen.slotValues[4] >> 8, screen.slotValues[5] >> 8);
                            screen.canvas.drawLabel(g, (38 + screen.slotValues[12]), (screen.slotValues[10] + screen.slotValues[19]) >> 8, (screen.slotValues[11] + screen.slotValues[21]) >> 8);
                            if  (screen.slotValues[27] == 3) {
                                screen.sceneStep++;
                                screen.slotValues[28] = 0;
                            }
                            break scenes;
                        case  9:
                            screen.canvas.drawLabel(g, (14 + screen.slotFrame[0][screen.slotValues[3]]), screen.slotValues[1] >> 8, screen.slotValues[2] >> 8);
                            screen.canvas.drawLabel(g, (27 + screen.slotFrame[0][screen.slotValues[6]]), screen.slotValues[4] >> 8, screen.slotValues[5] >> 8);
                            if  ((screen.slotValues[12] & screen.slotValues[15] & 1) == 1) {
                                screen.slotValues[28]++;
                            }
                            if  (screen.slotValues[28] >= 5) {
                                screen.sceneStep++;
                                screen.slotValues[0] = 0;
                            }
                            break scenes;
                        case 10:
                        {
                            int gap = regionRects[27][2] + (screen.slotValues[4] >> 8);
                            int half = ((screen.slotValues[1] >> 8) - gap) / 2;
                            int offset = half - regionRects[5][2] / 2;
                            int centerX = offset + gap;
                            screen.canvas.drawLabel(g, 5, centerX, (screen.slotValues[2] >> 8) - 8);
                            screen.canvas.drawLabel(g, (14 + screen.slotFrame[0][1]), screen.slotValues[1] >> 8, screen.slotValues[2] >> 8);
                            screen.canvas.drawLabel(g, (27 + screen.slotFrame[0][1]), screen.slotValues[4] >> 8, screen.slotValues[5] >> 8);
                            screen.slotValues[0]++;
                            if  (screen.slotValues[0] == ScreenLayout.firstSpacing) {
                                // Step 255 resets the scene. Step 0 is not a case here: default
                                // keeps sceneStep at 0, nothing further is drawn, and the idle pose
                                // does not advance it.
                                screen.sceneStep = 255;
                            }
                            break scenes;
                        }
                        case 255:
                            screen.sceneStep = 0;
                            screen.slotValues[0] = 0;
                            break scenes;
                        default:
                            screen.sceneStep = 0;
                            break scenes;
                    }
                    screen.canvas.drawLabel(g, 0, ScreenLayout.captionX + 2, ScreenLayout.captionY + 10);
                    screen.canvas.drawLabel(g, 2, ScreenLayout.captionX, ScreenLayout.captionY);
                    screen.canvas.drawLabel(g, 3, ScreenLayout.captionX + 22, ScreenLayout.captionY + 9);
                    screen.canvas.drawLabel(g, 4, ScreenLayout.captionX + 16, ScreenLayout.captionY + 15);
                    screen.slotValues[0]++;
                    if  (screen.slotValues[0] == ScreenLayout.firstFrameDelay) {
                        screen.slotValues[0] = 0;
                        screen.sceneStep++;
                    }
                    break;
                case 1:
                    switch (screen.sceneStep) {
                        case  1:
                            screen.sound.play(6, true);
                            screen.sceneStep++;
                            break;
                        case  2:
                            break;
                        case  3:
                            screen.canvas.drawLabel(g, 0, ScreenLayout.captionX + 2, ScreenLayout.captionY + 10);
                            screen.canvas.drawLabel(g, 1, ScreenLayout.captionX, ScreenLayout.captionY);
                            screen.canvas.drawLabel(g, 6, ScreenLayout.captionX + 22, ScreenLayout.captionY + 9);
                            screen.canvas.drawLabel(g, 7, ScreenLayout.captionX + 16, ScreenLayout.captionY + 15);
                            screen.slotValues[0]++;
                            if  (screen.slotValues[0] == ScreenLayout.firstFrameCount) {
                                screen.slotValues[0] = 0;
                                screen.sceneStep++;
                            }
                            break scenes;
                        case  4:
                            screen.canvas.drawLabel(g, 0, ScreenLayout.captionX + 2, ScreenLayout.captionY + 10);
                            screen.canvas.drawLabel(g, 2, ScreenLayout.captionX, ScreenLayout.captionY);
                            screen.canvas.drawLabel(g, 6, ScreenLayout.captionX + 22, ScreenLayout.captionY + 9);
                            screen.canvas.drawLabel(g, 7, ScreenLayout.captionX + 16, ScreenLayout.captionY + 15);
                            screen.slotValues[0]++;
                            if  (screen.slotValues[0] == ScreenLayout.firstFrameStep) {
                                screen.slotValues[0]  = 0;
                                screen.sceneStep++;
                                screen.slotValues[1]  = ScreenLayout.secondUpperStartX;
                                screen.slotValues[2]  = ScreenLayout.secondUpperY;
                                screen.slotValues[4]  = ScreenLayout.secondUpperFarX;
                                screen.slotValues[5]  = ScreenLayout.secondUpperFarY;
                            }
                            break scenes;
                        case  5:
                            screen.slotValues[0]++;
                            if  (screen.slotValues[0] == ScreenLayout.secondStartPause) {
                                screen.slotValues[0] = 0;
                                screen.sceneStep++;
                            }
                            break scenes;
                        case  6:
                            screen.slotValues[1] += ScreenLayout.secondUpperSpeed;
                            screen.slotValues[4] += ScreenLayout.secondUpperFarSpeed;
                            screen.canvas.drawLabel(g, (14 + screen.slotFrame[2][screen.slotValues[3]]), screen.slotValues[1] >> 8, screen.slotValues[2] >> 8);
                            screen.canvas.drawLabel(g, (27 + screen.slotFrame[0][screen.slotValues[6]]), screen.slotValues[4] >> 8, screen.slotValues[5] >> 8);
                            if  (screen.slotValues[4] > screen.width << 8) {
                                screen.slotValues[0] = ScreenLayout.secondUpperPause;
                                screen.slotValues[29] = screen.sceneStep + 1;
                                screen.sceneStep = 254;
                                screen.slotValues[1]  = ScreenLayout.secondLowerStartX;
                                screen.slotValues[2]  = ScreenLayout.secondLowerY;
                                screen.slotValues[4]  = ScreenLayout.secondLowerNearX;
                                screen.slotValues[5]  = ScreenLayout.secondLowerY;
                            }
                            break scenes;
                        case  7:
                            screen.slotValues[1] += ScreenLayout.secondLowerSpeed;
                            screen.slotValues[4] += ScreenLayout.secondLowerNearSpeed;
                            screen.canvas.drawLabel(g, (14 + screen.slotFrame[0][screen.slotValues[3]]), screen.slotValues[1] >> 8, screen.slotValues[2] >> 8);
                            screen.canvas.drawLabel(g, (21 + screen.slotFrame[0][screen.slotValues[6]]), screen.slotValues[4] >> 8, screen.slotValues[5] >> 8);
                            if  (screen.slotValues[1] < -2560) {
                                screen.slotValues[0] = ScreenLayout.secondLowerPause;
                                screen.slotValues[29] = screen.sceneStep + 1;
                                screen.sceneStep = 254;
                                screen.slotValues[1]  = ScreenLayout.secondMiddleStartX;
                                screen.slotValues[2]  = ScreenLayout.secondMiddleY;
                                screen.slotValues[4]  = ScreenLayout.secondMiddleFarX;
                                screen.slotValues[5]  = ScreenLayout.secondMiddleFarY;
                            }
                            break scenes;
                        case  8:
                            screen.slotValues[1] += ScreenLayout.secondMiddleSpeed;
                            screen.slotValues[4] += ScreenLayout.secondMiddleFarSpeed;
                            screen.canvas.drawLabel(g, (14 + screen.slotFrame[2][screen.slotValues[3]]), screen.slotValues[1] >> 8, screen.slotValues[2] >> 8);
                            screen.canvas.drawLabel(g, (27 + screen.slotFrame[0][screen.slotValues[6]]), screen.slotValues[4] >> 8, screen.slotValues[5] >> 8);
                            if  (screen.slotValues[4] > screen.width << 8) {
                                screen.slotValues[0] = ScreenLayout.secondMiddlePause;
                                screen.slotValues[29] = screen.sceneStep + 1;
                                screen.sceneStep = 254;
                                screen.slotValues[1]  = ScreenLayout.secondRightUpperX;
                                screen.slotValues[2]  = ScreenLayout.secondRightUpperY;
                                screen.slotValues[4]  = ScreenLayout.secondRightNearX;
                                screen.slotValues[5]  = ScreenLayout.secondRightNearY;
                            }
                            break scenes;
                        case  9:
                            screen.slotValues[1] += ScreenLayout.secondRightUpperSpeed;
                            screen.slotValues[4] += ScreenLayout.secondRightNearSpeed;
                            screen.canvas.drawLabel(g, (14 + screen.slotFrame[0][screen.slotValues[3]]), screen.slotValues[1] >> 8, screen.slotValues[2] >> 8);
                            screen.canvas.drawLabel(g, (21 + screen.slotFrame[0][screen.slotValues[6]]), screen.slotValues[4] >> 8, screen.slotValues[5] >> 8);
                            if  (screen.slotValues[1] < -2560) {
                                screen.slotValues[0] = ScreenLayout.secondStep;
                                screen.slotValues[29] = screen.sceneStep + 1;
                                screen.sceneStep = 254;
                                screen.slotValues[1]  = ScreenLayout.secondLeftLowerX;
                                screen.slotValues[2]  = ScreenLayout.secondLeftLowerY;
                                screen.slotValues[4]  = ScreenLayout.secondLeftNearX;
                                screen.slotValues[5]  = ScreenLayout.secondLeftNearY;
                            }
                            break scenes;
                        case 10:
                            screen.slotValues[1] += ScreenLayout.secondLeftLowerSpeed;
                            screen.slotValues[4] += ScreenLayout.secondLeftNearSpeed;
                            screen.canvas.drawLabel(g, (14 + screen.slotFrame[2][screen.slotValues[3]]), screen.slotValues[1] >> 8, screen.slotValues[2] >> 8);
                            screen.canvas.drawLabel(g, (27 + screen.slotFrame[0][screen.slotValues[6]]), screen.slotValues[4] >> 8, screen.slotValues[5] >> 8);
                            if  (screen.slotValues[1] > screen.width << 8) {
                                screen.slotValues[0] = ScreenLayout.secondSpacing;
                                screen.slotValues[29] = screen.sceneStep + 1;
                                screen.sceneStep = 254;
                            }
                            break scenes;
                        case 11:
                            screen.sceneStep = 0;
                            screen.slotValues[0] = 0;
                            break scenes;
                        case 254:
                            // pause, then resume at the step stored in slot 29
                            screen.slotValues[0]--;
                            if  (screen.slotValues[0] <= 0) {
                                screen.slotValues[0] = 0;
                                screen.sceneStep = screen.slotValues[29];
                            }
                            break scenes;
                        default:
                            screen.sceneStep = 0;
                            break scenes;
                    }
                    screen.canvas.drawLabel(g, 0, ScreenLayout.captionX + 2, ScreenLayout.captionY + 10);
                    screen.canvas.drawLabel(g, 2, ScreenLayout.captionX, ScreenLayout.captionY);
                    screen.canvas.drawLabel(g, 6, ScreenLayout.captionX + 22, ScreenLayout.captionY + 9);
                    screen.canvas.drawLabel(g, 7, ScreenLayout.captionX + 16, ScreenLayout.captionY + 15);
                    screen.slotValues[0]++;
                    if  (screen.slotValues[0] == ScreenLayout.firstFrameDelay) {
                        screen.slotValues[0] = 0;
                        screen.sceneStep++;
                    }
                    break;
                case 2:
                    switch (screen.sceneStep) {
                        case  1:
                            screen.sound.play(7, true);
                            screen.sceneStep++;
                            break;
                        case  2:
                            break;
                        case  3:
                            screen.canvas.drawLabel(g, 0, ScreenLayout.captionX + 2, ScreenLayout.captionY + 10);
                            screen.canvas.drawLabel(g, 1, ScreenLayout.captionX, ScreenLayout.captionY);
                            screen.canvas.drawLabel(g, 8, ScreenLayout.captionX + 22, ScreenLayout.captionY + 9);
                            screen.canvas.drawLabel(g, 9, ScreenLayout.captionX + 16, ScreenLayout.captionY + 15);
                            screen.slotValues[0]++;
                            if  (screen.slotValues[0] == ScreenLayout.firstFrameCount) {
                                screen.slotValues[0] = 0;
                                screen.sceneStep++;
                            }
                            break scenes;
                        case  4:
                            screen.canvas.drawLabel(g, 0, ScreenLayout.captionX + 2, ScreenLayout.captionY + 10);
                            screen.canvas.drawLabel(g, 2, ScreenLayout.captionX, ScreenLayout.captionY);
                            screen.canvas.drawLabel(g, 8, ScreenLayout.captionX + 22, ScreenLayout.captionY + 9);
                            screen.canvas.drawLabel(g, 9, ScreenLayout.captionX + 16, ScreenLayout.captionY + 15);
                            screen.slotValues[0]++;
                            if  (screen.slotValues[0] == ScreenLayout.firstFrameStep) {
                                screen.slotValues[0]  = 0;
                                screen.sceneStep++;
                                screen.slotValues[1]  = ScreenLayout.thirdLeftX;
                                screen.slotValues[2]  = ScreenLayout.thirdLeftY;
                                screen.slotValues[4]  = ScreenLayout.thirdInnerX;
                                screen.slotValues[5]  = ScreenLayout.thirdInnerY;
                                screen.slotValues[30] = ScreenLayout.thirdEdgeX;
                                screen.slotValues[31] = ScreenLayout.thirdEdgeY;
                                screen.slotValues[33] = ScreenLayout.thirdTrailX;
                                screen.slotValues[34] = ScreenLayout.thirdTrailY;
                                screen.slotValues[32] = 0;
                            }
                            break scenes;
                        case  5:
                            screen.slotValues[30] += ScreenLayout.thirdEdgeSpeed;
                            screen.slotValues[33] += ScreenLayout.thirdEdgeSpeed;
                            screen.slotValues[0]++;
                            if  (screen.slotValues[0] == ScreenLayout.thirdCount) {
                                screen.slotValues[0] = 0;
                                screen.slotValues[32]++;
                                screen.slotValues[32] &= 1;
                            }
                            screen.canvas.drawLabel(g, (10 + screen.slotValues[32]), screen.slotValues[30] >> 8, screen.slotValues[31] >> 8);
                            screen.canvas.drawLabel(g, 12, screen.slotValues[33] >> 8, screen.slotValues[34] >> 8);
                            screen.canvas.drawLabel(g, 19, screen.slotValues[1] >> 8, screen.slotValues[2] >> 8);
                            screen.canvas.drawLabel(g, 28, screen.slotValues[4] >> 8, screen.slotValues[5] >> 8);
                            if  (screen.slotValues[30] <= ScreenLayout.thirdStopX) {
                                screen.sceneStep++;
                            }
                            break scenes;
                        case  6:
                            // The banner keeps sliding left in steps 5 to 8. Its frame flips
                            // between 10 and 11 every thirdCount frames, shared through
                            // counter slot 0.
                            screen.slotValues[30] += ScreenLayout.thirdEdgeSpeed;
                            screen.slotValues[33] += ScreenLayout.thirdTrailSpeed;
                            screen.slotValues[34] += ScreenLayout.thirdHeightScale;
                            screen.slotValues[0]++;
                            if  (screen.slotValues[0] == ScreenLayout.thirdCount) {
                                screen.slotValues[0] = 0;
                                screen.slotValues[32]++;
                                screen.slotValues[32] &= 1;
                            }
                            screen.canvas.drawLabel(g, (10 + screen.slotValues[32]), screen.slotValues[30] >> 8, screen.slotValues[31] >> 8);
                            screen.canvas.drawLabel(g, 12, screen.slotValues[33] >> 8, screen.slotValues[34] >> 8);
                            screen.canvas.drawLabel(g, 19, screen.slotValues[1] >> 8, screen.slotValues[2] >> 8);
                            screen.canvas.drawLabel(g, 28, screen.slotValues[4] >> 8, screen.slotValues[5] >> 8);
                            if  (screen.slotValues[34] >= ScreenLayout.thirdLowY) {
                                screen.slotValues[34] = ScreenLayout.thirdLowY;
                                screen.sceneStep++;
                                screen.slotValues[35] = 0;
                            }
                            break scenes;
                        case  7:
                            screen.slotValues[30] += ScreenLayout.thirdEdgeSpeed;
                            if  (screen.slotValues[35] < 4) {
                                screen.slotValues[33] += ScreenLayout.thirdTrailSpeed;
                                // Badge bounce phases: even values of slot 35 rise and odd values
                                // fall back to the floor. Phase 0 peaks at thirdHighY and
                                // phase 2 at thirdMidY. At phase 4 the badge stops moving
                                // sideways and the step ends.
                                if  ((screen.slotValues[35] & 1) == 0) {
                                    screen.slotValues[34] -= ScreenLayout.thirdHalfHeightScale;
                                    if  (screen.slotValues[35] == 0) {
                                        if  (screen.slotValues[34] < ScreenLayout.thirdHighY) {
                                            screen.slotValues[35]++;
                                        }
                                    } else {
                                        if  (screen.slotValues[34] < ScreenLayout.thirdMidY) {
                                            screen.slotValues[35]++;
                                        }
                                    }
                                } else {
                                    screen.slotValues[34] += ScreenLayout.thirdHalfHeightScale;
                                    if  (screen.slotValues[34] >= ScreenLayout.thirdLowY) {
                                        screen.slotValues[34] = ScreenLayout.thirdLowY;
                                        screen.slotValues[35]++;
                                    }
                                }
                            }
                            screen.slotValues[0]++;
                            if  (screen.slotValues[0] == ScreenLayout.thirdCount) {
                                screen.slotValues[0] = 0;
                                screen.slotValues[32]++;
                                screen.slotValues[32] &= 1;
                            }
                            screen.canvas.drawLabel(g, (10 + screen.slotValues[32]), screen.slotValues[30] >> 8, screen.slotValues[31] >> 8);
                            screen.canvas.drawLabel(g, 12, screen.slotValues[33] >> 8, screen.slotValues[34] >> 8);
                            screen.canvas.drawLabel(g, 19, screen.slotValues[1] >> 8, screen.slotValues[2] >> 8);
                            screen.canvas.drawLabel(g, 28, screen.slotValues[4] >> 8, screen.slotValues[5] >> 8);
                            if  (screen.slotValues[35] >= 4) {
                                screen.sceneStep++;
                                screen.slotValues[36] = 0;
                            }
                            break scenes;
                        case  8:
                            screen.slotValues[30] += ScreenLayout.thirdEdgeSpeed;
                            screen.slotValues[0]++;
                            if  (screen.slotValues[0] == ScreenLayout.thirdCount) {
                                screen.slotValues[0] = 0;
                                screen.slotValues[32]++;
                                screen.slotValues[32] &= 1;
                            }
                            screen.slotValues[36]++;
                            // The counter is incremented before the > test and starts at 0, so the
                            // step lasts thirdSpacing + 1 frames. The last of these frames is
                            // still drawn.
                            if  (screen.slotValues[36] > ScreenLayout.thirdSpacing) {
                                screen.sceneStep++;
                            }
                            screen.canvas.drawLabel(g, (10 + screen.slotValues[32]), screen.slotValues[30] >> 8, screen.slotValues[31] >> 8);
                            screen.canvas.drawLabel(g, 13, screen.slotValues[33] >> 8, screen.slotValues[34] >> 8);
                            screen.canvas.drawLabel(g, 19, screen.slotValues[1] >> 8, screen.slotValues[2] >> 8);
                            screen.canvas.drawLabel(g, 28, screen.slotValues[4] >> 8, screen.slotValues[5] >> 8);
                            break scenes;
                        case  9:
                            screen.sceneStep = 0;
                            screen.slotValues[0] = 0;
                            break scenes;
                        case 254:
                            screen.slotValues[0]--;
                            if  (screen.slotValues[0] <= 0) {
                                screen.slotValues[0] = 0;
                                screen.sceneStep = screen.slotValues[29];
                            }
                            break scenes;
                        case 255:
                            screen.sceneStep = 0;
                            screen.slotValues[0] = 0;
                            break scenes;
                        default:
                            screen.sceneStep = 0;
                            break scenes;
                    }
                    screen.canvas.drawLabel(g, 0, ScreenLayout.captionX + 2, ScreenLayout.captionY + 10);
                    screen.canvas.drawLabel(g, 2, ScreenLayout.captionX, ScreenLayout.captionY);
                    screen.canvas.drawLabel(g, 8, ScreenLayout.captionX + 22, ScreenLayout.captionY + 9);
                    screen.canvas.drawLabel(g, 9, ScreenLayout.captionX + 16, ScreenLayout.captionY + 15);
                    screen.slotValues[0]++;
                    if  (screen.slotValues[0] == ScreenLayout.firstFrameDelay) {
                        screen.slotValues[0] = 0;
                        screen.sceneStep++;
                    }
                    break;
                default:
                    break;
            }
            drawStatus();
            break;
        }

        case 12:
        case 34:
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, gameVars[59], getHeight());
            backGraphics.setColor(TextListPanel.colFill);
            Display.drawY = 0;
            Display.drawTopBar(screenGraphics);
            Display.drawSideBars(screenGraphics);
            Display.drawSoftKeys(screenGraphics);
            backGraphics.drawRegion(null, 0 * selectedLevel, 0, 0, 0, 0, 64, 64, Graphics.TOP | Graphics.LEFT);
            backGraphics.setColor(0xffff00);
            // The arrows alternate size every third frame, since the counter runs 0, 1, 2 and then
            // toggles. Small arrows use arrowSize = 6 and arrowOffset = 12; large ones use 12 and
            // 28.
            if(blinkCounter == 2)
            {
                blinkCounter = 0;
                blinkState = !blinkState;
            } else
            {
                blinkCounter++;
            }
            int arrowSize = blinkState ? 12 : 6;
            int arrowOffset = (blinkState ? 24 : 8) + 4;
            if(selectedLevel > 0)
            {
                backGraphics.fillTriangle(64 - arrowOffset, 64, (64 - arrowOffset) + arrowSize, 64 - arrowSize, (64 - arrowOffset) + arrowSize, 64 + arrowSize);
            }
            if(selectedLevel < levelCount - 1)
            {
                backGraphics.fillTriangle(64 + arrowOffset, 64, (64 + arrowOffset) - arrowSize, 64 - arrowSize, (64 + arrowOffset) - arrowSize, 64 + arrowSize);
            }
            int firstBoxX = (128 - (8 * levelCount + 2 * (levelCount - 1))) / 2;
            for(int box = 0; box < levelCount; box++)
            {
                backGraphics.setColor(levelColors[box]);
                if(box == selectedLevel)
                {
                    backGraphics.fillRect((firstBoxX + box * 10) - 2, 78, 12, 12);
                } else
                {
                    backGraphics.drawRect(firstBoxX + box * 10, 80, 7, 7);
                }
            }

            if(gameVars[85] <= 2000 && (gameVars[6] & 7) < 4)
            {
                screenGraphics.setColor(0xff0000);
                screenGraphics.fillRect(62, 62, 4, 2);
                screenGraphics.fillRect(62, 64, 4, 2);
                screenGraphics.fillRect(62, 62, 2, 4);
                screenGraphics.fillRect(64, 62, 2, 4);
            }
            break;

        default:
            break;
        }
        if(gameVars[3] == 10 || gameVars[3] == 68 || gameVars[3] == 67)
        {
            // Centres glyph 123 vertically in a text line, plus 1 px. A 12 px line with an 8 px
            // glyph gives 3. iconRects[122] is the width blanked for the same icon.
            int iconY = (TextRenderer.font.lineHeight((byte) 1) - iconRects[123]) / 2 + 1;
            if(gameVars[40] == 2)
            {
                if(activeCount == 1)
                {
                    drawIcon(backGraphics, 0x1e, 1, iconY);
                }
            } else
            if(gameVars[0] == 6)
            {
                if(activeCount == 1)
                {
                    backGraphics.setColor(0);
                    backGraphics.fillRect(1, iconY, iconRects[122], iconRects[123]);
                }
            }
            gameVars[0] = 0;
        }
        // switch to the pause screen (59), remembering the current state and page
        if(activeCount > 1 && bestTimeLimit != Integer.MAX_VALUE && gameVars[3] != 7 && gameVars[3] != 31 && gameVars[3] != 59)
        {
            // The soft keys are cleared here. softKeyState still holds the old state, so the next
            // paint installs the keys for state 59.
            clearCommands();
            savedState = gameVars[3];
            savedPage = Display.currentPage;
            gameVars[3] = 59;
            Display.currentPage = 12;
            repaint();
        }
        if(!TextListPanel.dirty)
        {
            TextListPanel.scrollOffset = 0;
        }
        TextListPanel.dirty = false;
    }


    /**
     * Parses a comma separated list and fills list 23 with its entries.
     *
     * @param text the comma separated text
     */
    private void parseRankingList(String text) {
        Vector parts = new Vector();
        if ((text != null) && (text != "")) {
            int index;
            int start;
            for (start = 0; (index = text.indexOf(',', start)) >= 0; start =
                    index + 1) {
                parts.addElement(text.substring(start, index));
            }
            if (start < text.length()) {
                parts.addElement(text.substring(start));
            }
        }
        listParts = parts;
        if (TextListPanel.rows[23] != null) {
            TextListPanel.rows[23] = null;
        }
        cheatCode = (String) listParts.elementAt(0);
        int count = Integer.parseInt(
                (String) listParts.elementAt(1) );
        for (int index = 0; index < count; ) {
            String label =
                    (String) listParts.elementAt(2 + (index * 3)) + ". ";
            int width;
            // Measures the first field of each triple plus ". ". labelWidth is never reset here, so
            // it keeps the widest label seen across all parsed lists.
            if ((width = TextRenderer.font.stringWidth(label, (byte) 1 ))
                    > labelWidth) {
                labelWidth = width;
            }
            ++index;
        }
        TextListPanel.rows[23] = new String[count];
        listParts.removeElementAt(0);
        listParts.removeElementAt(0);
        for (int index = 0; index < count; ) {
            TextListPanel.rows[23][index] =
                    (String) listParts.elementAt(0 + (index * 3)) + ','
                            + (String) listParts.elementAt(1
                            + (index * 3)) + ','
                            + (String) listParts.elementAt(2
                            + (index * 3));
            ++index;
        }
        TextListPanel.currentIndex = 23;
        Display.redrawFrames = 1;
        TextListPanel.scrollOffset = 0;
    }

    // A fetched ranking list, handed over by BackgroundCall, is shown on the ranking screen.
    public final void applyMessage(String message) {
        parseRankingList(message);
        gameVars[3] = 58;
    }


    /**
     * Redraws the status numbers when they are flagged as changed.
     */
    private void drawStatus() {
        if (gameVars[52] == 1) {
            int rowHeight = TextRenderer.font.lineHeight((byte) 1 ) + 2;
            backGraphics.setColor(colors[focusIndex]);
            if (activeCount > 1) {
                drawNumber(backGraphics, gameVars[11] * 10,
                        gameVars[70] + screenWidth - 7, rowHeight);
            } else {
                backGraphics.setColor(0xffffff);
                int score = gameVars[11] * 10;
                if (gameVars[3] != 10) {
                    score = 0;
                }
                String left = Localizer.strings[144];
                String right = Localizer.strings[143];
                int leftWidth = TextRenderer.font.stringWidth(
                        left, (byte) 1 );
                int rightWidth = TextRenderer.font.stringWidth(
                        right,
                        (byte) 1 );
                int spacer = (right.length() > 8)
                        ? 0
                        : (8 - right.length()) * TextRenderer.font.
                                charWidth('0', (byte) 1 );
                int pad = 2
                        * TextRenderer.font.charWidth('0', (byte) 1 );
                int startX = ((gameVars[59] - leftWidth) - rightWidth) - pad
                        - spacer >> 1;
                drawNumber(backGraphics, score, (startX + leftWidth) - 6,
                        rowHeight  - 2);
                int shownHighScore;
                // Shows the larger of gameVars[47] * 10 and score, and skips it when both are zero.
                if ((shownHighScore = gameVars[47] * 10 ) < score) {
                    shownHighScore = score;
                }
                if (shownHighScore > 0) {
                    drawNumber(backGraphics, shownHighScore,
                            ((startX + leftWidth) + pad + rightWidth + spacer)
                            - 6, rowHeight  - 2);
                }
            }
            gameVars[52] = 0;
        }
    }


    /**
     * Draws the passed tile with the top-left corner at the given
     * coordinates.
     *
     * @param graphics the graphics context to use
     * @param tileIndex the index of the tile to draw
     * @param x the X position for drawing
     * @param y the Y position for drawing
     */
    final void drawTile(Graphics graphics, int tileIndex, int x, int y) {
        int k = (tileIndex << 2);
        graphics.drawRegion(mainSheet, frameTable[k++], frameTable[k++],
                frameTable[k++], frameTable[k + 0], 0, x, y,
                Graphics.TOP | Graphics.LEFT);
    }


    /**
     * Draws the passed cell with the top-left corner at the given
     * coordinates.
     *
     * @param graphics the graphics context to use
     * @param cellIndex the index of the cell to draw
     * @param x the X position for drawing
     * @param y the Y position for drawing
     */
    private void drawCell(Graphics graphics, int cellIndex, int x, int y) {
        int offset = (3 - cellSize) >> 1;
        // The source column comes from the cell type. The source row comes from levelImageIds, so
        // levelTableIndex must stay within 0 to 20.
        graphics.drawRegion(cellSheet, cellIndex * cellSize,
                levelImageIds[levelTableIndex] * cellSize,
                cellSize, cellSize, 0, x + offset, y + offset,
                Graphics.TOP | Graphics.LEFT);
    }


    /**
     * Draws the passed player frame centred at the given coordinates.
     *
     * @param graphics the graphics context to use
     * @param frame the index of the frame to draw
     * @param x the X position for drawing
     * @param y the Y position for drawing
     */
    private void drawPlayerFrame(Graphics graphics, int frame, int x, int y) {
        // Player frames lie side by side in one row, each playerFrameSize pixels square, drawn
        // centred on x and y.
        graphics.drawRegion(playerSheet, frame * playerFrameSize, 0,
                playerFrameSize, playerFrameSize, 0,
                x - (playerFrameSize >> 1), y - (playerFrameSize >> 1),
                Graphics.TOP | Graphics.LEFT);
    }


    /**
     * Draws the passed label with the top-left corner at the given
     * coordinates.
     *
     * @param graphics the graphics context to use
     * @param labelIndex the index of the label to draw
     * @param x the X position for drawing
     * @param y the Y position for drawing
     */
    final void drawLabel(Graphics graphics, int labelIndex, int x, int y) {
        int[] rect = regionRects[labelIndex];
        if (!"en".equals(Localizer.getLang())) {
            graphics.drawRegion(cbImage, rect[0], rect[1], rect[2], rect[3], 0,
                    x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawRegion(cbEnImage, rect[0], rect[1], rect[2], rect[3], 0,
                    x, y, Graphics.TOP | Graphics.LEFT);
        }
    }


    /**
     * Draws the passed icon with the top-left corner at the given
     * coordinates.
     *
     * @param graphics the graphics context to use
     * @param spriteIndex the index of the icon to draw
     * @param x the X position for drawing
     * @param y the Y position for drawing
     */
    private void drawIcon(Graphics graphics, int spriteIndex, int x, int y) {
        int k = spriteIndex << 2;
        // Resets the clip to the whole 128x128 screen before drawing, so a clip set by the caller
        // no longer limits the icon. In drawLifeIcons the 24x8 clip therefore bounds only its
        // fillRect, not the icons.
        graphics.setClip(0, 0, 128, 128);
        graphics.drawRegion(ghostSprite, iconRects[k++], iconRects[k++],
                iconRects[k++], iconRects[k], 0, x, y,
                Graphics.TOP | Graphics.LEFT);
    }


    /**
     * Draws the passed background at the top-left corner of the screen;
     * the given coordinates are not used.
     *
     * @param graphics the graphics context to use
     * @param bgIndex the index of the background to draw
     * @param x unused
     * @param y unused
     */
    private void drawBackground(Graphics graphics, int bgIndex, int x, int y) {
        int k = bgIndex << 2;
        graphics.drawRegion(backgroundSheet, backgroundRegions[k++],
                backgroundRegions[k++], backgroundRegions[k++],
                backgroundRegions[k], 0, 0, 0, Graphics.TOP | Graphics.LEFT);
    }


    /**
     * Draws a numeric value right-aligned at the given position, one
     * digit glyph every six pixels.
     *
     * @param graphics graphics context to use
     * @param value number to draw, non-negative
     * @param x x coordinate of the last digit
     * @param y y coordinate for drawing
     */
    private static void drawNumber(Graphics graphics, int value, int x, int y) {
        do {
            int digit = value % 10;
            value /= 10;
            TextRenderer.font.drawGlyph(graphics, x, y, digit);
            x -= 6;
        } while (value != 0);
    }


    /**
     * Draws the background and, when bit 2 of the mask is set, the board
     * cells and the marker into the passed graphics context.
     *
     * @param graphics graphics context into which to draw
     * @param dirtyMask bit 1 selects the background, bit 2 draws the board
     */
    private void drawBoard(Graphics graphics, int dirtyMask) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 128, 128);
        if ((dirtyMask & 1) == 0) {
            drawBackground(graphics, 0, 0, 0);
        } else {
            drawBackground(graphics, 1, 0, 0);
        }
        if ((dirtyMask & 2) == 2) {
            int k = 0;
            for (int row = 0; row < boardRows; ++row) {
                for (int col = 0; col < mazeWidth; ++col) {
                    if ((boardCells[k] & 0xF) < 3) {
                        drawCell(graphics, boardCells[k] & 0xF,
                                col * 3, row * 3);
                    }
                    ++k;
                }
                k += 2;
            }
            graphics.setColor(-82434);
            // The marker is placed at the cell coordinates in mazeHeader[2] times the 3-pixel
            // pitch, offset and sized by spriteOffsets 7 to 10.
            graphics.fillRect(
                    (mazeHeader[2][0] * 3) + spriteOffsets[7],
                    (mazeHeader[2][1] * 3) + spriteOffsets[8],
                    spriteOffsets[9], spriteOffsets[10]);
        }
    }


    /**
     * Draws the soft key labels and the player status rows.
     *
     * @param graphics graphics context into which to draw
     */
    private void drawMenu(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 128, 128);
        if ((commandList.size() != 0) && (graphics != null)) {

            int textWidth;
            int y = (gameVars[60] + 1);
            graphics.setFont(font);
            graphics.setColor(0x00ffff);
            String label = ((Command) commandList.firstElement()).
                    getLabel();
            String rightLabel = ((Command) commandList.lastElement()).
                    getLabel();
            if (!label.equals(" ")) {
                TextRenderer.font.drawString(graphics, label, 1, y, 0);
            }
            if (!rightLabel.equals(" ")) {
                String text = rightLabel;
                textWidth = TextRenderer.font.stringWidth(text, (byte) 1 );
                TextRenderer.font.drawString(graphics, text,
                        128 - (textWidth + 1), y, 0);
            }
        }
        for (int slot = ((activeCount == 1) ? 0 : 4); slot >= 0; --slot) {
            int y = (gameVars[71] - 8 - 1);
            int colorValue = colors[slot];
            graphics.setColor(colorValue);
            if (slot < activeCount) {
                if (activeCount > 1) {
                    drawNumber(graphics, readBigEndian(dotMaps[slot], 6, 3) * 10,
                            gameVars[70] + screenWidth - 7, y);
                }
                drawLifeIcons(graphics, slot);
            } else {
                TextRenderer.font.drawGlyph(graphics,
                        gameVars[70] + screenWidth - 7, y, 52);
            }
            int x;
            // iconRects[122] is the width of icon 30. The row starts one pixel past it, but never
            // left of gameVars[70].
            if ((x = (iconRects[122]+ 1)) < gameVars[70]) {
                x = gameVars[70];
            }
            if (activeCount == 1) {
                String left = Localizer.strings[144];
                String right = Localizer.strings[143];
                int leftWidth = TextRenderer.font.stringWidth(left, (byte) 1 );
                int rightWidth = TextRenderer.font.stringWidth(right, (byte) 1 );
                int spacer = (right.length() > 8)
                        ? 0
                        : (8 - right.length()) * TextRenderer.font.
                                charWidth('0', (byte) 1 );
                int pad = 2
                        * TextRenderer.font.charWidth('0', (byte) 1 );
                int startX = ((gameVars[59] - leftWidth) - rightWidth) - pad
                        - spacer >> 1;
                graphics.setColor(0xffffff);
                TextRenderer.font.drawString(graphics, right,
                        (startX + leftWidth) + pad + spacer, 2,
                        Graphics.TOP | Graphics.LEFT);
                TextRenderer.font.drawString(graphics, left, startX, 2,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                int entryWidth = slot * 7;
                drawIcon(graphics,
                        0 + (slot == focusIndex ? 5 : slot), x, y + 1);
                x += 8;
                graphics.setColor(colorValue);
                TextRenderer.font.drawChars(graphics, null,
                        entryWidth, 7,
                        x + 2,
                        y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }


    /**
     * Draws up to three marker icons for the given slot.
     *
     * @param graphics graphics context into which to draw
     * @param slot index of the player slot
     */
    private void drawLifeIcons(Graphics graphics, int slot) {
        if ((gameVars[3] != 68) && (gameVars[3] != 67) && (slot < activeCount)) {
            int x = ((gameVars[70] + 16) + 1);
            int lives;
            if (slot == focusIndex) {
                lives = gameVars[28];
            } else {
                lives = (dotMaps[slot][9] >> 2) & 3;
                byte kind;
                if (((kind = dotMaps[slot][0]) != 26) && (kind != 0)) {
                    ++lives;
                }
            }
            lives = ((lives > 3) ? 3 : lives);
            int y = gameVars[71] + screenHeight + 1;
            graphics.setColor(0x000000);
            graphics.setClip(x - 16, y, 24, 8);
            graphics.fillRect(x - 16, y, 24, 8);
            while (lives > 0) {
                drawIcon(graphics, 25, x, y);
                x -= 8;
                --lives;
            }
        }
    }


    /**
     * Draws icons for up to five grid entries ending at the current one.
     *
     * @param graphics graphics context into which to draw
     */
    private void drawLevelIcons(Graphics graphics) {
        if ((gameVars[3] != 68) && (gameVars[3] != 67)) {
            int first;
            if ((first = gameVars[25] - 4) < 0) {
                first = 0;
            }
            // Draws entries gameVars[25]-4 to gameVars[25], never below 0. Each later entry is
            // placed further left, e.g. 7 gives entries 3 to 7 with 7 leftmost. The
            // activeLevelParams index is capped at 20, but the position still uses the uncapped
            // index.
            for (int index = first; index <= gameVars[25]; ) {
                int clamped = index;
                clamped = ((index > 20) ? 20 : index);
                // iconRects[70] is the width of icon 17; each icon step is that width plus one
                // pixel.
                drawIcon(graphics, 17 + activeLevelParams[clamped][0],
                        gameVars[70] + screenWidth
                        - ((iconRects[70] + 1) * (1 + (index - first))),
                        gameVars[71] + screenHeight + 1);
                ++index;
            }
        }
    }


    /**
     * Gets the game action for a key code; the directional key codes and
     * the number keys 2, 4, 5, 6 and 8 are mapped explicitly.
     *
     * @param keyCode integer key code
     * @return the game action
     */
    public final int getGameAction(int keyCode) {
        int action = -28263;
        try {
            action = super.getGameAction(keyCode);
        } catch (Exception ignored) {
        }
        if (keyCode == -1) {
            action = UP;
        } else if (keyCode == -4) {
            action = RIGHT;
        } else if (keyCode == -2) {
            action = DOWN;
        } else if (keyCode == -3) {
            action = LEFT;
        } else if (keyCode == -5) {
            action = FIRE;
        }
        if (keyCode == '2') {
            action = UP;
        } else if (keyCode == '6') {
            action = RIGHT;
        } else if (keyCode == '8') {
            action = DOWN;
        } else if (keyCode == '4') {
            action = LEFT;
        } else if (keyCode == '5') {
            action = FIRE;
        }
        return action;
    }


    /**
     * Handles the key pressed event.
     *
     * @param keyCode key code of the pressed key
     */
    public final void keyPressed(int keyCode) {
        leaveDemo = true;
        finished = false;
        lastKeyCode = keyCode;
        keyCodeRead = false;
        releasedBeforeRead = false;
        if (((gameVars[3] != 11) && (gameVars[3] != 18)) || (activeCount <= 1)
                || (keyCode == -7) || (keyCode == -6)) {
            Command command = null;
            try {
                if (keyCode == -6) {
                    command = (Command) commandList.firstElement();
                } else if ((commandList.size() > 1) && (keyCode == -7)) {
                    command = (Command) commandList.lastElement();
                }
                // In states 34 and 38 the select command is turned into a fire press.
                if ((command == selectCommand)
                        && ((gameVars[3] == 34) || (gameVars[3] == 38))) {
                    command = null;
                    keyCode = -5;
                }
                if (((command != null) && (command != blankCommand))
                        && (!(activeCount > 1)
                            || ((gameVars[3] != 10) && (gameVars[3] != 17)))) {
                    activeCommand = command;
                    if (command != blankCommand) {
                        if ((command == exitCommand)
                                && (gameVars[3] != 3)) {
                            running = false;
                            return;
                        }
                        activeCommand = command;
                        return;
                    }
                    return;
                }
            } catch (Exception ignored) {
            }
            int action = 0;
            try {
                action = getGameAction(keyCode);
            } catch (IllegalArgumentException ignored) {
            }
            actionBits &= 33554430;
            if (gameVars[3] == 23) {
                actionBits |= TextInput.mapKeyCode(keyCode, action);
            }
            if (keyCode == '*') {
                if (gameVars[40] == 1) {
                    gameVars[40] = 2;
                    Display.menuItems[15][0] = Localizer.strings[104];
                    sound.setEnabled(true);
                    saveBuffer[0] = (byte) gameVars[40];
                    if (gameVars[3] == 52) {
                        sound.stopAll();
                        sound.play(2, true);
                    }
                } else {
                    gameVars[40] = 1;
                    Display.menuItems[15][0] = Localizer.strings[105];
                    sound.setEnabled(false);
                    if ((gameVars[0] != 2) && (gameVars[0] != 10)) {
                        gameVars[0] = 6;
                    }
                }
                saveBuffer[0] = (byte) gameVars[40];
            }
            if ((action == LEFT) && (gameVars[3] != 11)
                    && (gameVars[3] != 52) && (gameVars[3] != 55)) {
                keyBits = 4;
                return;
            }
            if ((action == RIGHT) && (gameVars[3] != 11)
                    && (gameVars[3] != 52) && (gameVars[3] != 55)) {
                keyBits = 8;
                return;
            }
            if (action == UP) {
                keyBits = 1;
                return;
            }
            if (action == DOWN) {
                keyBits = 2;
                return;
            }
            if ((action == FIRE) && (!(activeCount > 1)
                    || ((gameVars[3] != 10) && (gameVars[3] != 17)))) {
                keyBits = 16;
                return;
            }
            if ((keyCode == -6) && (activeCount > 1)
                    && ((gameVars[3] == 10) || (gameVars[3] == 17))) {
                // savedKeyBits must be saved before keyBits is overwritten with the fire bit, so it
                // keeps the last direction.
                if (gameVars[3] == 10) {
                    savedKeyBits = keyBits;
                }
                actionPending = true;
                keyBits = 16;
            }
        }
    }


    /**
     * Handles the key repeated event.
     *
     * @param keyCode key code of the repeated key
     */
    public final void keyRepeated(int keyCode) {
    }


    /**
     * Handles the key released event.
     *
     * @param keyCode key code of the released key
     */
    public final void keyReleased(int keyCode) {
        // keyPressed clears keyCodeRead, so a release before readKeys has read the key sets
        // releasedBeforeRead.
        if (keyCodeRead) {
            lastKeyCode = 9999;
        } else {
            releasedBeforeRead = true;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException ignored) {
        }
        if (gameVars[3] == 23) {
            actionBits &= ~TextInput.mapKeyCode(keyCode, action);
        }
    }

    
    private void updateDirection() {
        int direction = -1;
        if (this.actionPending && (this.keyBits & 0x10) != 0x0) {
            direction = 4;
        }
        else if ((this.keyBits & 0x8) != 0x0) {
            direction = 0;
        }
        else if ((this.keyBits & 0x4) != 0x0) {
            direction = 2;
        }
        else if ((this.keyBits & 0x2) != 0x0) {
            direction = 1;
        }
        else if ((this.keyBits & 0x1) != 0x0) {
            direction = 3;
        }
        if (direction != -1) {
            // In fire mode the 0x8 flag marks the direction, and clearing keyBits makes one press
            // count only once.
            if (this.actionPending) {
                direction |= 0x8;
                this.keyBits = 0;
            }
            // Multi-player entries sit five slots above the single-player ones in counters.
            counters[this.activeIndex + ((this.activeCount > 1) ? 5 : 0)] = direction;
        }
    }

    
    // Maps the last key code to the game's key bits.
    private int readKeys() {
        int keys = 0;
        try {
            if (this.lastKeyCode != 9999) {
                switch (this.getGameAction(this.lastKeyCode)) {
                    case UP: {
                        keys = 2;
                        break;
                    }
                    case LEFT: {
                        keys = 4;
                        break;
                    }
                    case RIGHT: {
                        keys = 32;
                        break;
                    }
                    case DOWN: {
                        keys = 64;
                        break;
                    }
                    case FIRE: {
                        keys = 256;
                        break;
                    }
                }
            }
        }
        catch (Exception ex) {}
        switch (this.lastKeyCode) {
            case -5: {
                keys = 256;
                break;
            }
            case -4: {
                keys = 32;
                break;
            }
            case -3: {
                keys = 4;
                break;
            }
            case -2: {
                keys = 64;
                break;
            }
            case -1: {
                keys = 2;
                break;
            }
            case KEY_NUM2: {
                keys = 2;
                break;
            }
            case KEY_NUM4: {
                keys = 4;
                break;
            }
            case KEY_NUM5: {
                keys = 256;
                break;
            }
            case KEY_NUM6: {
                keys = 32;
                break;
            }
            case KEY_NUM8: {
                keys = 64;
                break;
            }
        }
        if (this.releasedBeforeRead) {
            this.lastKeyCode = 9999;
        }
        this.keyCodeRead = true;
        return keys;
    }

    
    private int playerKeys() {
        int keys = 0;
        for (int i = this.activeCount - 1; i >= 0; --i) {
            int direction = -1;
            final int slot = this.mapCursor(i);
            if ((((byte[]) null)[0] & 4 << slot) != 0x0) {
                if ((((byte[]) null)[0] & 0x80) != 0x0) {
                    direction = 4;
                }
                else {
                    direction = this.counters[slot];
                }
            }
            switch (direction) {
                case 3: {
                    keys = 2;
                    break;
                }
                case 2: {
                    keys = 4;
                    break;
                }
                case 0: {
                    keys = 32;
                    break;
                }
                case 1: {
                    keys = 64;
                    break;
                }
                case 4: {
                    keys = 256;
                    break;
                }
            }
            if (keys != 0) {
                break;
            }
        }
        return keys;
    }

    
    private void clearCommands() {
        this.removeCommand(this.backCommand);
        this.removeCommand(this.pauseCommand);
        this.removeCommand(this.exitCommand);
        this.removeCommand(this.menuCommand);
        this.removeCommand(this.blankCommand);
        this.removeCommand(this.startCommand);
        this.removeCommand(this.playCommand);
        this.removeCommand(this.helpCommand);
        this.removeCommand(this.selectCommand);
        this.removeCommand(this.okCommand);
        this.commandList.removeAllElements();
    }

    
    /**
     * These do not call the Canvas versions; commandList entries are only recorded in the commandList vector.
     */
    public final void addCommand(final Command command) {
        try {
            this.commandList.addElement(command);
        }
        catch (Exception ex) {}
    }

    
    public final void removeCommand(final Command command) {
        try {
            this.commandList.removeElement(command);
        }
        catch (Exception ex) {}
    }

    
    private void loadLanguages() {
        final String appProperty = this.getAppProperty("NAMCO-AVAILABLE-LANGUAGES");
        this.languageCodes = new String[appProperty.length() / 3 + 1];
        Display.menuItems[0] = new String[this.languageCodes.length];
        for (int i = 0; i < this.languageCodes.length; ++i) {
            this.languageCodes[i] = appProperty.substring(i * 3, 2 + i * 3);
            int entry;
            for (entry = 0; !this.languageTable[entry].equals(this.languageCodes[i]); entry += 3) {}
            Display.menuItems[0][i] = this.languageTable[entry + 1];
            Display.menuLabels[0] = new String[] { this.languageTable[entry + 2] };
        }
    }

    
    private void selectLanguage() {
        if (this.resources == null) {
            String appProperty;
            if ((appProperty = this.getAppProperty("NAMCO-AVAILABLE-LANGUAGES")) == null) {
                this.resources = new Localizer("en", Storage.instance.load(0), this.rankingEnabled, LocaleSource.audioEnabled);
                return;
            }
            else if (LocaleSource.saveBuffer[35] < this.languageCodes.length && LocaleSource.saveBuffer[35] != -1) {
                Display.selectedIndex = LocaleSource.saveBuffer[35];
            }
            else {
                Display.selectedIndex = 1;
            }
            boolean first = true;
            // Reads once and discards the result, so with releasedBeforeRead set a key pressed
            // before the menu appeared is dropped.
            this.readKeys();
            while (this.resources == null) {
                Thread.yield();
                LocaleSource.gameVars[8] = LocaleSource.gameVars[7];
                LocaleSource.gameVars[7] = (this.readKeys() | this.actionBits);
                // Edge detection: gameVars[7] holds keys down now, gameVars[8] those of the previous pass,
                // so gameVars[9] keeps only newly pressed bits. With 2 held before and 2|256 now, (258
                // ^ 2) & 258 gives 256.
                LocaleSource.gameVars[9] = ((LocaleSource.gameVars[7] ^ LocaleSource.gameVars[8]) & LocaleSource.gameVars[7]);
                int pressed = LocaleSource.gameVars[9];
                if (this.activeCommand == this.okCommand) {
                    pressed = 256;
                }
                if (Display.handleKey(pressed)) {
                    if (LocaleSource.saveBuffer[35] != Display.selectedIndex) {
                        LocaleSource.saveBuffer[35] = (byte)Display.selectedIndex;
                    }
                    this.saveRecord();
                    LocaleSource.gameVars[42] = 0;
                    this.resources = new Localizer(this.languageCodes[Display.selectedIndex], Storage.instance.load(0), this.rankingEnabled, LocaleSource.audioEnabled);
                }
                if (first || (pressed & 0x2) != 0x0 || (pressed & 0x40) != 0x0) {
                    int entry;
                    for (entry = 0; !this.languageTable[entry * 3 + 1].equals(Display.menuItems[0][Display.selectedIndex]); ++entry) {}
                    Display.menuLabels[0][0] = this.languageTable[entry * 3 + 2];
                    Display.redrawFrames = 1;
                }
                first = false;
                this.repaint();
                this.serviceRepaints();
            }
        }
    }

    
    private void setCommands(final Command left, final Command right) {
        this.clearCommands();
        this.addCommand(left);
        this.addCommand(right);
    }

    
    /**
     * Localizer.strings must be loaded, so this runs after the localizer exists. A lower priority
     * number ranks higher.
     */
    private void createCommands() {
        this.exitCommand = new Command(Localizer.strings[79], Command.SCREEN, 3);
        this.menuCommand = new Command(Localizer.strings[80], Command.SCREEN, 2);
        this.backCommand = new Command(Localizer.strings[78], Command.BACK, 3);
        this.pauseCommand = new Command(Localizer.strings[77], Command.SCREEN, 1);
        this.startCommand = new Command(Localizer.strings[57], Command.SCREEN, 2);
        this.playCommand = new Command(Localizer.strings[56], Command.SCREEN, 1);
        this.helpCommand = new Command(Localizer.strings[66], Command.SCREEN, 2);
        this.selectCommand = new Command(Localizer.strings[58], Command.SCREEN, 1);
        if (LocaleSource.audioEnabled) {
            this.cancelCommand2 = new Command(Storage.instance.getText(3, 8), 1, 1);
        }
    }

    
    public final String getLanguage() {
        return Localizer.getLang();
    }

    
    public final String getProperty(final String key) {
        return this.getAppProperty(key);
    }

    
    public final javax.microedition.lcdui.Display getDisplay() {
        return javax.microedition.lcdui.Display.getDisplay(this.midlet);
    }

    
    public final void quit() {
        this.running = false;
        this.midlet.notifyDestroyed();
    }

    
    public final void handleBack() {
        switch (LocaleSource.gameVars[3]) {
            case 13: {
                this.sound.stopAll();
            }
            case 10:
            case 11: {
                this.needsFullRedraw = true;
                // gameVars[0] = 2 asks drawIntro or paintFrame to clear and redraw the background,
                // and they set it back to 0.
                LocaleSource.gameVars[0] = 2;
                if (this.activeCount > 1 && LocaleSource.gameVars[3] != 13) {
                    this.sound.stopAll();
                    break;
                }
                break;
            }
        }
        Display.redrawFrames = 3;
    }

    
    public final void handleSelect() {
        switch (LocaleSource.gameVars[3]) {
            case 10: {
                if (this.activeCount == 1) {
                    Display.currentPage = 2;
                    Display.selectedIndex = 0;
                    LocaleSource.gameVars[3] = 11;
                    Display.fromMainMenu = false;
                    this.needsFullRedraw = true;
                }
                LocaleSource.gameVars[0] = 2;
                this.sound.suspend();
                break;
            }
            case 11: {
                LocaleSource.gameVars[0] = 2;
                this.needsFullRedraw = true;
                break;
            }
            case 13: {
                LocaleSource.gameVars[0] = 2;
                this.sound.resume();
                break;
            }
            case 67:
            case 68: {
                this.leaveDemo = true;
                break;
            }
        }
        LocaleSource.gameVars[98] = 0;
        LocaleSource.gameVars[8] = 0;
        LocaleSource.gameVars[7] = 0;
        LocaleSource.gameVars[9] = 0;
        this.actionBits = 0;
        Display.redrawFrames = 3;
        this.activeCommand = null;
        this.visibilityChanged = false;
    }

    
    public final void stopGame() {
        this.running = false;
    }

    
    private String getAppProperty(final String s) {
        return this.midlet.getAppProperty(s);
    }

    
    /**
     * Adds the origin offset to 3/8 of n; 32 maps to gameVars[70] + 12.
     */
    private static int scaleX(final int n) {
        return LocaleSource.gameVars[70] + (n * 3 >> 3);
    }

    
    private static int scaleY(final int n) {
        return LocaleSource.gameVars[71] + (n * 3 >> 3);
    }

    
    private void step() {
        if (this.listening) {
            this.sound.update();
        }
        this.process();
    }

    // True once when the Back soft key was chosen.
    private boolean back() {
        if (activeCommand != backCommand) {
            return false;
        }
        activeCommand = null;
        return true;
    }

    // The item chosen on the current menu page with fire or the select soft key, -1 for none;
    // Back counts as item 0, the first item of the page.
    private int chosenItem() {
        if (back()) {
            return 0;
        }
        return Display.handleKey(activeCommand == selectCommand ? 256 : gameVars[9]) ? Display.selectedIndex : -1;
    }

    private void menu(int state, int page, int item) {
        Display.currentPage = page;
        Display.selectedIndex = item;
        gameVars[3] = state;
    }

    private void text(int state, int index) {
        TextListPanel.currentIndex = index;
        TextListPanel.scrollOffset = 0;
        gameVars[3] = state;
    }

    private static boolean isItem(String label) {
        return label.equals(Display.menuItems[Display.currentPage][Display.selectedIndex]);
    }

    // Title (3): the left soft key or fire opens the main menu, the right one asks to exit, and
    // after 10 s idle the attract mode starts with the intro (67) over a level built as for play.
    private void titleFrame() {
        if (activeCommand == exitCommand) {
            activeCommand = null;
            menu(53, 4, 0);
        } else if (activeCommand == menuCommand || (gameVars[9] & 256) != 0) {
            activeCommand = null;
            menu(4, 1, 0);
        } else if (System.currentTimeMillis() - startTime > 10000) {
            initGame();
            introPhase = introTime = introFrame = introGhost = 0;
            introFinished = leaveDemo = false;
            // The intro walks each ghost in from the right and up, then the player sprite.
            for (int i = 0; i < 4; i++) {
                ghosts[i][2] = 344;
                ghosts[i][1] = 104 + 16 * i;
                ghosts[i][5] = 2;
            }
            gameVars[18] = 344;
            gameVars[19] = 168;
            gameVars[20] = 2;
            gameVars[21] = animTable[2][0];
            gameVars[3] = 67;
        }
    }

    // Main menu (4, page 1).
    private void mainMenuFrame() {
        if (back()) {
            gameVars[3] = 3;
            return;
        }
        if (chosenItem() < 0) {
            return;
        }
        if (Display.selectedIndex == 0) {
            initGame();
        } else if (isItem(Localizer.strings[101])) {
            menu(52, 15, 0);
        } else if (isItem(Localizer.strings[119])) {
            menu(16, 17, 0);
        } else if (isItem(Storage.instance.getText(3, 6))) {
            TextListPanel.rows[15] = Localizer.splitLines(Storage.instance.getText(3, 1));
            TextListPanel.wrapped[15] = false;
            text(74, 15);
        } else if (isItem(Localizer.strings[60])) {
            // the online ranking waits for the server on a thread of its own, not on this one
            new Thread() {
                public void run() {
                    showRanking();
                }
            }.start();
        }
    }

    // The online ranking (main-menu item strings[60]) through UrlTask: a high score that waits is
    // first sent under the saved name, and its mark cleared once the server has it; then the
    // ranking is fetched and handed to the canvas (58). A failed request shows UrlTask's error
    // text in place of text 18 (57), and a waiting high score stays marked.
    private void showRanking() {
        UrlTask task = new UrlTask();
        if (!task.isReady()) {
            return;
        }
        char[] name = new char[7];
        readNameChars(saveBuffer, 36, name, 0);
        if (saveBuffer[33] == 1 && rankingRequest(task, 0, new String(name), gameVars[47] * 10)) {
            saveBuffer[33] = 0;
            saveRecord();
        }
        if (saveBuffer[33] != 1 && rankingRequest(task, 2, "", 0)) {
            new Thread(new BackgroundCall(this, task.selectResponse(1))).start();
        } else {
            TextListPanel.rows[18] = Localizer.splitLines(task.selectResponse(requestResult));
            TextListPanel.wrapped[18] = false;
            text(57, 18);
        }
    }

    // One request: the framework is busy, and the run loop waits, until UrlTask reports the end
    // through onNameEntered, whose result is kept in requestResult (1: answered).
    private boolean rankingRequest(UrlTask task, int type, String payload, int score) {
        Storage.instance.update(1, true);
        task.handleCommand(new Object[] {new Integer(type), payload, new Integer(score), new Integer(0), new Integer(0)});
        while (Storage.instance.isBusy()) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ignore) {
            }
        }
        return requestResult == 1;
    }

    // Options (52, page 15), from the main menu when Display.fromMainMenu, else from the in-game
    // menu.
    private void optionsFrame() {
        if (back()) {
            saveRecord();
            if (Display.fromMainMenu) {
                menu(4, 1, 0);
            } else {
                menu(11, 2, 1);
            }
            return;
        }
        switch (chosenItem()) {
            case 0:
                // the same sound switch as the '*' key
                keyPressed('*');
                break;
            case 1:
                openNameEntry();
                break;
            case 2:
                resources = null;
                menu(0, 0, 0);
                selectLanguage();
                // what run() does once the strings exist
                engine = new ScreenLayout(this, 70, gameVars[59], gameVars[60], sound);
                createCommands();
                Display.refreshPages(font, gameVars[59] - 2, gameVars[60]);
                Localizer.stringArrays[4] = Localizer.wrapLines(Localizer.stringArrays[4], gameVars[59] - 14);
                Localizer.stringArrays[5] = Localizer.wrapLines(Localizer.stringArrays[5], gameVars[59] - 14);
                Display.menuItems[15][0] = Localizer.strings[gameVars[40] == 2 ? 104 : 105];
                menu(52, 15, 2);
                break;
            case 3:
                menu(54, 16, 0);
                break;
        }
    }

    // In-game menu (11, page 2); Back resumes.
    private void gameMenuFrame() {
        switch (chosenItem()) {
            case 0:
                gameVars[3] = 10;
                sound.resume();
                gameVars[0] = 2;
                keyBits = 0;
                break;
            case 1:
                menu(52, 15, 0);
                break;
            case 2:
                menu(18, 17, 0);
                break;
            case 3:
                menu(55, 13, 0);
                break;
        }
    }

    // Help menus (16 from the main menu, 18 in game, page 17): item i opens text i.
    private void helpMenuFrame() {
        if (back()) {
            if (gameVars[3] == 18) {
                menu(11, 2, 2);
            } else {
                menu(4, 1, 0);
            }
        } else if (chosenItem() >= 0) {
            text(gameVars[3] == 18 ? 17 : 5, Display.selectedIndex);
        }
    }

    // Text pages: help (5, 17), the ranking's error page (57), the ranking (58) and the trial page
    // (74) with its buy key.
    private void textFrame() {
        if (activeCommand == cancelCommand2 && activeCommand != null) {
            activeCommand = null;
            Storage.instance.submit(Storage.load(50, true));
        } else if (back()) {
            if (gameVars[3] == 5 || gameVars[3] == 17) {
                menu(gameVars[3] == 5 ? 16 : 18, 17, TextListPanel.currentIndex);
            } else if (gameVars[3] == 57 || gameVars[3] == 58) {
                menu(4, 1, 0);
            } else {
                startNewGame();
            }
        } else {
            TextListPanel.scroll(gameVars[7]);
        }
    }

    // Yes/no pages: item 1 is yes, item 0 and Back are no.
    private void confirmFrame() {
        int item = chosenItem();
        if (item < 0) {
            return;
        }
        switch (gameVars[3]) {
            case 53:
                // exit: run() ends and destroys the MIDlet
                if (item == 1) {
                    saveRecord();
                    running = false;
                } else {
                    gameVars[3] = 3;
                }
                break;
            case 54:
                if (item == 1) {
                    resetSaveData();
                    saveRecord();
                    gameVars[47] = readBigEndian(saveBuffer, 1, 4);
                }
                menu(52, 15, 3);
                break;
            case 55:
                if (item == 1) {
                    startNewGame();
                } else {
                    menu(11, 2, 3);
                }
                break;
        }
    }

    // Name entry (23, page 6): OK only on a name that is not blank stores and saves it.
    private void nameEntryFrame() {
        if (back()) {
            menu(52, 15, 1);
            return;
        }
        boolean blank = isNameBlank();
        TextInput.handleKey(gameVars[9]);
        if (isNameBlank() != blank) {
            setCommands(blank ? okCommand : blankCommand, backCommand);
            // the soft keys are drawn with the frames
            Display.redrawFrames = 2;
        }
        if (activeCommand == okCommand) {
            activeCommand = null;
            if (!isNameBlank()) {
                writeNameChars(TextInput.textBuffer, 0, saveBuffer, 36);
                saveRecord();
                menu(52, 15, 1);
            }
        }
    }

    // The per-frame screen logic: the key edges, then the frame of the screen shown.
    private void process() {
        gameVars[8] = gameVars[7];
        gameVars[7] = readKeys() | actionBits;
        gameVars[9] = (gameVars[7] ^ gameVars[8]) & gameVars[7];
        switch (gameVars[3]) {
            case 10: case 13: case 67: case 68:
                processGame();
                return;
            case 3:
                titleFrame();
                return;
            case 4:
                mainMenuFrame();
                return;
            case 52:
                optionsFrame();
                return;
            case 11:
                gameMenuFrame();
                return;
            case 16: case 18:
                helpMenuFrame();
                return;
            case 5: case 17: case 57: case 58: case 74:
                textFrame();
                return;
            case 53: case 54: case 55:
                confirmFrame();
                return;
            case 23:
                nameEntryFrame();
                return;
        }
    }

    // A ghost leaves the house after this many dots or this long without a dot; scatter and chase
    // phases alternate.
    private static final int RELEASE_DOTS = 25;
    private static final int RELEASE_IDLE_MS = 5000;
    private static final int SCATTER_MS = 6000;
    private static final int CHASE_MS = 24000;

    // The game frames (play, level clear, death, game over, cut-scenes, attract mode).
    private void processGame() {
        switch (gameVars[3]) {
            case 67:
                // any key (keyPressed) or hiding the canvas sets leaveDemo; drawIntro ends itself
                if (leaveDemo) {
                    startNewGame();
                } else if (introFinished) {
                    gameVars[0] = 2;
                    gameVars[3] = 68;
                }
                return;
            case 13:
                // the scene ends itself, or when its time in gameVars[85] is up; case 29 then
                // returns to play
                if (gameVars[85] == 0) {
                    engine.sceneStep = 0;
                }
                updateState();
                return;
            case 68:
                if (leaveDemo) {
                    startNewGame();
                    return;
                }
                break;
            default:
                if (activeCommand == pauseCommand) {
                    handleSelect();
                    return;
                }
                updateDirection();
        }
        // the ghost-eaten pause ends with its timer
        if (gameVars[13] != 0 && gameVars[85] == 0) {
            gameVars[13] = 0;
        }
        // NAMCO-LOOP movement steps per frame
        int loops = gameVars[87];
        do {
            updatePlayer();
            moveGhosts();
            if (gameVars[1] == 24) {
                checkGhostCollisions();
            }
        } while (--loops > 0 && gameVars[1] == 24 && gameVars[13] == 0);
        if (gameVars[1] == 24 && gameVars[13] == 0) {
            if (findPelletIndex() < 0) {
                // maze cleared; it ends the demo
                if (gameVars[3] == 68) {
                    startNewGame();
                    return;
                }
                gameVars[1] = 3;
            }
            if (gameVars[12] < 3 && (gameVars[5] >= RELEASE_DOTS || gameVars[29] >= RELEASE_IDLE_MS)) {
                ghosts[++gameVars[12]][11] = 1;
                gameVars[5] = gameVars[29] = 0;
            }
            if (gameVars[31] < 7 && gameVars[32] >= ((gameVars[31] & 1) == 0 ? SCATTER_MS : CHASE_MS)) {
                gameVars[32] = 0;
                gameVars[31]++;
                for (int i = 0; i < 4; i++) {
                    if (ghosts[i][8] == 1 || ghosts[i][8] == 2) {
                        setGhostAnimation(i, true);
                    }
                }
            }
        }
        // the eaten bonus item's score is hidden when its time is up
        if (gameVars[88] == 1 && gameVars[24] == 0) {
            gameVars[88] = 0;
        }
        updateState();
    }

    
    private void drawIntro(final Graphics graphics) {
        if (LocaleSource.gameVars[0] == 2) {
            this.drawMenu(graphics);
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, LocaleSource.screenWidth, LocaleSource.screenHeight);
            this.drawLevelIcons(graphics);
            LocaleSource.gameVars[52] = 1;
            LocaleSource.gameVars[0] = 0;
        }
        this.drawMenu(graphics);
        graphics.setClip(0, LocaleSource.gameVars[71], 128, LocaleSource.screenHeight);
        switch (this.introPhase) {
            case 0: {
                if (this.introTime > 2000) {
                    this.introTime = 0;
                    this.introFrame = 0;
                    ++this.introPhase;
                    break;
                }
                break;
            }
            case 1:
            case 2:
            case 3:
            case 4: {
                this.ghosts[this.introGhost][6] = (this.introGhost << 3) + (this.ghosts[this.introGhost][5] << 1) + (this.introFrame >> 1) % 2;
                if (this.ghosts[this.introGhost][2] < 8) {
                    if (this.ghosts[this.introGhost][1] < 40 + 16 * this.introGhost) {
                        this.introTime = 0;
                        ++this.introPhase;
                        ++this.introGhost;
                    }
                    else {
                        this.ghosts[this.introGhost][5] = 3;
                        this.ghosts[this.introGhost][1] -= 2;
                    }
                }
                else {
                    this.ghosts[this.introGhost][2] -= 2;
                }
                if (this.introGhost == 0) {
                    graphics.setColor(16777215);
                    // Anchor 20 is TOP|LEFT and 17 is TOP|HCENTER, centred on half of gameVars[59].
                    TextRenderer.font.drawString(graphics, Localizer.strings[139], scaleX(32), scaleY(48), Graphics.TOP | Graphics.LEFT);
                }
                // After the fourth ghost introGhost is 4, which would run past colorPalette.
                if (this.introGhost < 4) {
                    graphics.setColor(LocaleSource.colorPalette[this.introGhost]);
                    TextRenderer.font.drawString(graphics, Localizer.strings[LocaleSource.ghostNameIds[this.introGhost]], LocaleSource.gameVars[59] >> 1, scaleY(72), Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                break;
            }
            case 5: {
                if (scaleX(LocaleSource.gameVars[18]) < 64) {
                    LocaleSource.gameVars[21] = LocaleSource.animTable[LocaleSource.gameVars[20]][1];
                    this.introPhase = 6;
                    this.introTime = 0;
                }
                else {
                    LocaleSource.gameVars[18] -= 2;
                    LocaleSource.gameVars[21] = LocaleSource.animTable[LocaleSource.gameVars[20]][(this.introFrame >> 1) % 3];
                }
                graphics.setColor(16777215);
                TextRenderer.font.drawString(graphics, Localizer.strings[140], scaleX(32), scaleY(48), Graphics.TOP | Graphics.LEFT);
                graphics.setColor(16776960);
                TextRenderer.font.drawString(graphics, Localizer.strings[141], LocaleSource.gameVars[59] >> 1, scaleY(72), Graphics.TOP | Graphics.HCENTER);
                break;
            }
            case 6: {
                graphics.setColor(16777215);
                TextRenderer.font.drawString(graphics, Localizer.strings[140], scaleX(32), scaleY(48), Graphics.TOP | Graphics.LEFT);
                graphics.setColor(16776960);
                TextRenderer.font.drawString(graphics, Localizer.strings[141], LocaleSource.gameVars[59] >> 1, scaleY(72), Graphics.TOP | Graphics.HCENTER);
                if (this.introTime > 2000) {
                    this.introFinished = true;
                    break;
                }
                break;
            }
        }
        this.introTime += 50;
        ++this.introFrame;
        graphics.setColor(16760380);
        TextRenderer.font.drawString(graphics, Localizer.strings[134], LocaleSource.gameVars[59] >> 1, scaleY(8), Graphics.TOP | Graphics.HCENTER);
        // Marquee of dots around the title box; every 16th dot is white.
        int dot = this.introFrame;
        final int left = scaleX(24);
        final int top = scaleY(32);
        final int columns = (128 - (left << 1)) / 4;
        final int rows = scaleY(32) / 4;
        int dotX = left;
        int dotY = top;
        int topDots = columns;
        while (topDots-- > 0) {
            ++dot;
            graphics.setColor((dot % 16 > 0) ? 16711680 : 16777215);
            graphics.fillRect(dotX, dotY, 2, 2);
            dotX += 4;
        }
        int rightDots = rows;
        while (rightDots-- > 0) {
            ++dot;
            graphics.setColor((dot % 16 > 0) ? 16711680 : 16777215);
            graphics.fillRect(dotX, dotY, 2, 2);
            dotY += 4;
        }
        int bottomDots = columns;
        while (bottomDots-- > 0) {
            ++dot;
            graphics.setColor((dot % 16 > 0) ? 16711680 : 16777215);
            graphics.fillRect(dotX, dotY, 2, 2);
            dotX -= 4;
        }
        int leftDots = rows;
        while (leftDots-- > 0) {
            ++dot;
            graphics.setColor((dot % 16 > 0) ? 16711680 : 16777215);
            graphics.fillRect(dotX, dotY, 2, 2);
            dotY -= 4;
        }
        for (int i = 0; i < 4; ++i) {
            final int[] ghost = this.ghosts[i];
            ghost[3] = ghost[2];
            ghost[4] = ghost[1];
            this.actorX[i] = scaleX(ghost[3]) + LocaleSource.spriteOffsets[5];
            this.actorY[i] = scaleY(ghost[4]) + LocaleSource.spriteOffsets[6];
            this.drawTile(graphics, 23 + ghost[6], this.actorX[i], this.actorY[i]);
        }
        this.drawPlayerFrame(graphics, LocaleSource.gameVars[21], scaleX(LocaleSource.gameVars[18]), scaleY(LocaleSource.gameVars[19]));
        graphics.drawImage(Display.logoImage, 128 - Display.logoImage.getWidth() >> 1, scaleY(200), 0);
        LocaleSource.gameVars[52] = 1;
        this.drawStatus();
    }


    private void initGame()
    {
        buttonConsumed = false;
        activeCommand = null;
        if (demoMode)
        {
            if (TextListPanel.rows[15] != null) {
                TextListPanel.rows[15] = null;
            }
            TextListPanel.rows[15] = Localizer.splitLines(Storage.instance.getText(3, 
                1));
            TextListPanel.wrapped[15] = false;
            TextListPanel.currentIndex = 15;
            gameVars[3] = 74;
            TextListPanel.scrollOffset = 0;
            return;
        }
        this.activeLevelParams = this.levelParams;
        this.activeCount = 1;
        this.cycle = 0;
        this.timer = 50;
        levelTableIndex = 0;
        // levelTableIndex was just set to 0, so the first level uses entry 0 of both tables.
        initLevel(this.levelMazeIds[levelTableIndex], this.levelImageIds[levelTableIndex]);
    }


    private static boolean isNameBlank()
    {
        boolean blank = true;
        char[] name = TextInput.textBuffer;
        for (int i = 6; i >= 0; i--) {
            if ((name[i] != ' ') && (name[i] != 0))
            {
                blank = false;
                break;
            }
        }
        return blank;
    }


    private void openNameEntry()
    {
        readNameChars(saveBuffer, 36, TextInput.textBuffer, 0);
        Display.currentPage = 6;
        Display.selectedIndex = -1;
        TextInput.reset();
        gameVars[3] = 23;
    }


    // the seven name characters sit at fixed two-byte slots from byte 36
    private void readNameChars(byte[] data, int offset, char[] chars, int charOffset)
    {
        for (int i = 6; i >= 0; i--) {
            chars[i] = ((char)readBigEndian(
                data, 36 + (i << 1), 
                2));
        }
    }


    private void writeNameChars(char[] chars, int charOffset, byte[] data, int offset)
    {
        for (int i = 6; i >= 0; i--) {
            writeBigEndian(chars[i], 
                data, 36 + (i << 1), 2);
        }
    }


    private int mapCursor(int index)
    {
        if (index == this.focusIndex) {
            index = 4;
        } else if (index >= 4) {
            index = this.focusIndex;
        }
        return index;
    }


    private int resolveIndex(int index)
    {
        int i = -1;
        if (index == 4) {
            i = this.focusIndex;
        } else if (index == this.focusIndex) {
            if (this.activeCount > 4) {
                i = 4;
            }
        } else if (index < this.activeCount) {
            i = index;
        }
        return i;
    }


    private void initFocus()
    {
        this.activeIndex = mapCursor(0);
        for (int i = 3; i >= 0; i--) {
            this.disabled[i] = (resolveIndex(i) == -1);
        }
    }


    private void paintFrame(Graphics g)
    {
        if (gameVars[0] == 2)
        {
            drawMenu(this.backGraphics);
            drawBoard(this.graphics, 2);
            drawLevelIcons(this.backGraphics);
            drawLifeIcons(this.backGraphics, this.focusIndex);
            gameVars[52] = 1;
        }
        if ((gameVars[0] & 0x10) != 0)
        {
            drawMenu(this.backGraphics);
            drawLifeIcons(this.backGraphics, this.focusIndex);
            drawLevelIcons(this.backGraphics);
            gameVars[52] = 1;
        }
        if (gameVars[0] == 10)
        {
            drawMenu(this.backGraphics);
            drawLevelIcons(this.backGraphics);
            drawBoard(this.graphics, 2);
            drawLifeIcons(this.backGraphics, this.focusIndex);
            gameVars[52] = 1;
        }
        if (gameVars[0] == 4) {
            drawBoard(this.graphics, 1);
        }
        if (gameVars[0] == 5) {
            drawBoard(this.graphics, 0);
        }
        this.backGraphics.translate(
            gameVars[70] - this.backGraphics.getTranslateX(), 
            gameVars[71] - this.backGraphics.getTranslateY());
        this.backGraphics.setClip(0, 0, screenWidth, screenHeight);
        this.backGraphics.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (gameVars[73] == 1)
        {
            String nameText;
            int nameStart;
            int nameEnd;
            if (this.activeCount <= 1)
            {
                nameText = Localizer.strings[129];
                nameStart = 0;
                nameEnd = Localizer.strings[129].length();
                g.setColor(this.activeCount <= 1 ? -16711681 : this.colors[this.focusIndex]);
                TextRenderer.font.drawSubstring(g, nameText, 
                    0, 
                    nameEnd, screenWidth >> 1, mazeHeader[5][0] * 3 - 1, Graphics.TOP | Graphics.HCENTER);
            }
            else
            {
                nameText = null;
                char[] playerNames = null;
                nameStart = this.focusIndex * 7;
                nameEnd = nameStart + 7;
                while (playerNames[(--nameEnd)] == ' ') {}
                nameEnd++;
            }
            int color = this.activeCount <= 1 ? -16711681 : this.colors[this.focusIndex];
            g.setColor(color);
            TextRenderer.font.drawSubstring(g, nameText, 
                nameStart, 
                nameEnd - nameStart, screenWidth >> 1, mazeHeader[5][0] * 3 - 1,
                Graphics.TOP | Graphics.HCENTER);
        }
        if (gameVars[72] == 1)
        {
            int color = this.activeCount <= 1 ? -256 : this.colors[this.focusIndex];
            g.setColor(color);
            TextRenderer.font.drawString(g, Localizer.strings[130], screenWidth >> 1, mazeHeader[5][1] * 3 - 1, Graphics.TOP | Graphics.HCENTER);
        }
        int blinkFrame = 2;
        int left = mazeHeader[6][0];
        int top = mazeHeader[6][2];
        int right = mazeHeader[6][1];
        int bottom = mazeHeader[6][3];
        if (((int)System.currentTimeMillis() & 0x100) == 0) {
            blinkFrame = 2;
        } else if ((gameVars[27] >= 2) && ((gameVars[3] == 10) || (gameVars[3] == 68))) {
            blinkFrame = 0;
        } else {
            blinkFrame = 2;
        }
        if ((this.boardCells[(top * (mazeWidth + 2) + left)] & 0xF) == 2) {
            drawCell(this.backGraphics, blinkFrame, left * 3, top * 3);
        }
        if ((this.boardCells[(top * (mazeWidth + 2) + right)] & 0xF) == 2) {
            drawCell(this.backGraphics, blinkFrame, right * 3, top * 3);
        }
        if ((this.boardCells[(bottom * (mazeWidth + 2) + left)] & 0xF) == 2) {
            drawCell(this.backGraphics, blinkFrame, left * 3, bottom * 3);
        }
        if ((this.boardCells[(bottom * (mazeWidth + 2) + right)] & 0xF) == 2) {
            drawCell(this.backGraphics, blinkFrame, right * 3, bottom * 3);
        }
        if (gameVars[75] == 1)
        {
            int color = this.activeCount < 2 ? -256 : this.colors[this.focusIndex];
            this.backGraphics.setColor(color);
            TextRenderer.font.drawString(this.backGraphics, Localizer.strings[120], screenWidth >> 1, mazeHeader[5][0] * 3 - 1, Graphics.TOP | Graphics.HCENTER);
        }
        if (gameVars[88] == 1)
        {
            int tile = 83 + this.counts[0];
            int shift = this.counts[0] > 4 ? -4 : -2;
            drawTile(this.backGraphics, tile, (this.bonusState[1] * 3 + 1 >> 3) + shift + spriteOffsets[2], (this.bonusState[2] * 
                3 >> 3) + spriteOffsets[2]);
        }
        else if (gameVars[88] == 2)
        {
            int tile = 75 + this.counts[0];
            int lift = bonusBounce[animFrame] * 3 / 8;
            int x = (this.bonusState[1] * 3 >> 3) + spriteOffsets[1];
            int y = (this.bonusState[2] * 3 >> 3) + spriteOffsets[1] - 
                lift;
            drawTile(this.backGraphics, tile, x, y);
            long elapsed;
            if ((elapsed = System.currentTimeMillis() - lastAnimTime) > 50L) {
                if ((gameVars[13] == 0) && (gameVars[1] == 24))
                {
                    lastAnimTime += elapsed;
                    animFrame = 
                        ((animFrame + 1) % bonusBounce.length);
                }
            }
        }
        if (gameVars[27] != 0)
        {
            for (int index = 0; index < 4; index++)
            {
                int[] actor = this.ghosts[index];
                actor[3] = actor[2];
                actor[4] = actor[1];
                this.actorX[index] = ((this.ghosts[index][3] * 3 >> 3) + spriteOffsets[5]);
                this.actorY[index] = ((this.ghosts[index][4] * 3 >> 3) + spriteOffsets[6]);
                if (this.ghosts[index][7] > 1) {
                    drawTile(this.backGraphics, 
                        23 + this.ghosts[index][6], this.actorX[index], 
                        this.actorY[index]);
                }
            }
            if (gameVars[13] != 0)
            {
                int tile = gameVars[30] + 91 - 1;
                drawTile(this.backGraphics, tile, 
                    (gameVars[18] * 3 >> 3) - (frameTable[((tile << 2) + 2)] >> 1), 
                    (gameVars[19] * 3 >> 3) - (frameTable[((tile << 2) + 3)] >> 1));
            }
            else
            {
                if (gameVars[27] == 1) {
                    gameVars[21] = animTable[gameVars[20]][1];
                } else if ((gameVars[1] == 24) && ((gameVars[3] == 10) || (gameVars[3] == 68)))
                {
                    int step = gameVars[87] > 3 ? 1 : 2;
                    if (gameVars[63] >= 3)
                    {
                        if (gameVars[61] == 0) {
                            gameVars[61] = 2;
                        }
                    }
                    else if (gameVars[6] % 
                            step == 0) {
                        gameVars[61] = ((gameVars[61] + 1) & 0x3);
                    }
                    gameVars[21] = animTable[gameVars[20]][gameVars[61]];
                }
                gameVars[18] = gameVars[22];
                gameVars[19] = gameVars[17];
                int frame = gameVars[21];
                int x = gameVars[18] * 3 >> 3;
                int y = gameVars[19] * 3 >> 3;
                drawPlayerFrame(this.backGraphics, frame, x, y);
            }
            for (int index = 0; index < 4; index++) {
                int[] actor;
                if ((actor = this.ghosts[index])[7] == 1) {
                    drawTile(this.backGraphics, 
                        23 + actor[6], this.actorX[index], 
                        this.actorY[index]);
                }
            }
        }
        this.backGraphics.translate(-this.backGraphics.getTranslateX(), -this.backGraphics.getTranslateY());
        this.backGraphics.setClip(0, 0, gameVars[59], gameVars[60]);
        int state;
        if ((state = 
            gameVars[1]) == 23) {
            state = gameVars[15];
        }
        if ((this.activeCount > 1)
            && ((state == 24) || ((state >= 13) && (state <= 19))))
        {
            for (int index = 3; index >= 0; index--)
            {
                int[] actor = this.ghosts[index];
                int mode;
                if ((mode =
                    gameVars[1]) == 23) {
                    mode = gameVars[15];
                }
                boolean notPlaying = mode != 24;
                boolean visible = false;
                // Entries with actor[7] of 2 are labelled only while playing (mode 24). Entries
                // with actor[7] of 1 are also labelled when selected by detailActor, and a
                // disabled one only then.
                if (actor[7] == 2)
                {
                    if (!notPlaying) {
                        visible = true;
                    }
                }
                else if (actor[7] == 1) {
                    if (this.disabled[index]) {
                        if (notPlaying && 
                            (this.detailActor == index)) {
                            visible = true;
                        }
                    } else if (!notPlaying || (this.detailActor == index)) {
                        visible = true;
                    }
                }
                if (visible)
                {
                    this.backGraphics.setColor(this.colors[(this.activeCount != 1) && (index == this.focusIndex) ? 4 : index]);
                    boolean showDetails = notPlaying && (this.detailActor == index);
                    char[] label;
                    int offset;
                    int length;
                    if (this.disabled[index])
                    {
                        label = comLabel;
                        offset = 0;
                        length = comLabel.length;
                    }
                    else
                    {
                        label = null;
                        offset = index * 7;
                        for (length = 
                            6; label[(offset + length)] == ' '; length--) {}
                        length++;
                    }
                    int halfWidth = length * TextRenderer.font.lineHeight((byte)1) >> 
                        1;
                    int x = this.actorX[index] + 3;
                    int anchor = Graphics.HCENTER;
                    // A label without details is centred. It is pinned to the right or the left
                    // edge when half its width would run off screen.
                    if (!showDetails)
                    {
                        if (x + halfWidth >= screenWidth)
                        {
                            x = screenWidth;
                            anchor = Graphics.RIGHT;
                        }
                        else if (x - halfWidth < 0)
                        {
                            x = 0;
                            anchor = Graphics.LEFT;
                        }
                    }
                    int y = this.actorY[index] - 1;
                    if (!showDetails && 
                        (y < TextRenderer.font.lineHeight((byte)1))) {
                        y += 7 + TextRenderer.font.lineHeight((byte)1);
                    }
                    int drawX = x + gameVars[70];
                    int drawY = 
                        y + gameVars[71];
                    // The label sits on top of the y position rather than hanging from it.
                    TextRenderer.font.drawChars(this.backGraphics, label, offset, length, drawX, drawY, anchor | Graphics.BOTTOM);
                    if (showDetails)
                    {
                        // The first detail line is bottom-anchored and the second is
                        // top-anchored, one pixel apart, so the two lines stack around lineY.
                        int lineY = drawY + (6 + TextRenderer.font.lineHeight((byte)1));
                        TextRenderer.font.drawString(this.backGraphics, this.line1, drawX, 
                            lineY, Graphics.BOTTOM | Graphics.HCENTER);
                        lineY++;
                        TextRenderer.font.drawString(
                            this.backGraphics, this.hintText, drawX, 
                            lineY, Graphics.TOP | Graphics.HCENTER);
                    }
                }
            }
        }
        drawStatus();
        if (gameVars[100] == 1)
        {
            int textWidth = TextRenderer.font.stringWidth(Localizer.strings[84], (byte)1);
            int lineHeight = TextRenderer.font.lineHeight((byte)1);
            int centerY = screenHeight / 2 + gameVars[71] - 
                lineHeight;
            this.backGraphics.setColor(0);
            this.backGraphics.fillRect(
                (128 - textWidth) / 2 - lineHeight / 2, 
                centerY - lineHeight, 
                textWidth + lineHeight, 
                lineHeight << 1);
            this.backGraphics.setColor(16776960);
            this.backGraphics.drawRect(
                (128 - textWidth) / 2 - lineHeight / 2, 
                centerY - lineHeight, 
                textWidth + lineHeight, 
                lineHeight << 1);
            if (gameVars[85] % 500 < 250) {
                TextRenderer.font.drawString(this.backGraphics, Localizer.strings[84], 64, centerY,
                        Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        if (gameVars[3] == 68)
        {
            g.setClip(0, 0, 128, 128);
            g.setColor(16776960);
            TextRenderer.font.drawString(g, Localizer.strings[142], 64, 
                mazeHeader[5][0] * 3 - 1 + gameVars[71], 
                Graphics.TOP | Graphics.HCENTER);
        }
    }


    /**
     * This busy loop repaints for 550 ms, setting Display.pressState to 2 in the second half of
     * each 250 ms period and to 1 otherwise. Afterwards it clears selection, key and wait state and
     * marks the screen finished.
     */
    public final void flashPressedItem()
    {
        long start;
        long now = start = System.currentTimeMillis();
        Display.pressState = 1;
        while (now - start < 550L)
        {
            if (Display.scrollable) {
                Display.redrawFrames = 1;
            }
            repaint();
            serviceRepaints();
            if (((now = System.currentTimeMillis()) - start) % 250L > 125L) {
                Display.pressState = 2;
            } else {
                Display.pressState = 1;
            }
        }
        Display.pressState = 0;
        readKeys();
        Display.redrawFrames = 2;
        // 9999: no key is pending.
        this.lastKeyCode = 9999;
        gameVars[9] = 0;
        gameVars[7] = 0;
        gameVars[8] = 0;
        finished = true;
        this.activeCommand = null;
    }
}
