import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Main canvas and game loop.
public final class LocaleSource extends Canvas implements Runnable {
    private ScreenLayout engine;
    private static boolean paused = false;
    private static boolean buttonConsumed;
    private static boolean finished;
    private Localizer resources;
    private AuthSession authSession;
    private String[] suspendMessages = {
            "GAME IS SUSPENDED.",
            "PLEASE REVERT PHONE DISPLAY TO DEFAULT ORIENTATION TO RESUME."};
    private static char[] charBuffer;
    private Listener sound;
    private boolean running = true;
    private boolean authEnabled;
    private int bonusThreshold;
    private String statusText;
    private boolean bonusEnabled;
    private Command continueCommand;
    private Command backCommand2;
    private Command cancelCommand;
    private Command activeCommand;
    private Command helpCommand;
    private Command exitCommand;
    private Command menuCommand;
    private Command okCommand;
    private static byte[] spriteOffsets;
    static final short[] frameTable;
    private int cursorIndex;
    private static short[] wordTable;
    private int[][][][] tileMaps = new int[4][4][][];
    private int blinkCounter = 0;
    private Image logoImage = null;
    private static int frameWidth;
    private static byte[] saveBuffer;
    private byte[][] boardBuffer = new byte[21][8];
    private byte[][] fontGlyphs = new byte[21][];
    private byte[][] frameBytes = new byte[11][4];
    private byte[][] speedTable = new byte[7][8];
    private byte[] bufferA;
    private byte[] bufferB;
    static int[] gameVars;
    private int[][] actors = new int[4][16];
    private int timer;
    private long lastFrameTime;
    private int difficultyShift;
    private int difficultyMask;
    public Pacman midlet;
    private String messageLine1;
    private String messageLine2;
    private Image mainSheet;
    private Image ghostSprite;
    private Image cbImage;
    private Image cbEnImage;
    private int animCounter2 = 0;
    private Image cellSheet;
    private int cellSize;
    private String[] logoFileNames = {"BNG_logo.png"};
    private int[] baseSpeeds = {800, 800, 800};
    private int[] holdTimes = {1000, 1000, 1000};
    private boolean[] enabledFlags = {true, true, true};
    private byte[][] logoPngData;
    private byte[][] logoPlteData;
    private int currentStage;
    private int frameCounter2;
    private int frameCounter;
    private int logoOffset;
    private int frameTimer;
    private Image[] frameImages = new Image[4];
    private int frameIndex = 0;
    private int cameraX;
    private int cameraY;
    private Font font;
    private Random random;
    private int frameLimit;
    private int currentMode;
    private byte[][] dotMaps;
    private boolean needsRedraw;
    private boolean ghostsVisible;
    private static boolean audioEnabled;
    private boolean levelComplete;
    private int precisionLoopCount;
    private boolean gameOver;
    private long startTime;
    private int waitTicks;
    private int actionBits;
    private String[] languageCodes;
    private int dirX;
    private String playerName;

    /**
     * Runs the whole life of the canvas on one thread: loads data and saves, shows the logo, loads
     * images and sounds, settles the language and authentication, asks about sound, then loops
     * frames until running is false, and finally destroys the MIDlet.
     */
    public final void run() {
        // Load global resources
        repaint();
        serviceRepaints();
        LocaleSource game = this;
        Storage.instance.init(game);
        Storage.instance.load(0);
        Storage.instance.load(1);
        game.sound = new Listener();

        // Loading ============
        Loading.instance.step(1);
        game.repaint();
        game.serviceRepaints();
        Loading.instance.step(2);
        game.repaint();
        game.serviceRepaints();
        Loading.instance.step(3);
        game.repaint();
        game.serviceRepaints();
        gameVars[92] = Loading.instance.finishStep((byte) 1);

        // Both properties must be present and numeric, or parseInt throws and the thread ends
        // here; a shift of 3 gives a mask of 8.
        game.difficultyShift = Integer.parseInt(game.getAppProperty("NAMCO-DDSS"));
        game.difficultyMask = (1 << game.difficultyShift);
        game.precisionLoopCount = Integer.parseInt(game.getAppProperty("NAMCO-PRECISION-LACK-LOOP-COUNT"));
        game.statusText = game.getAppProperty("NAMCO-UPSCORE-HTML");
        if (game.statusText != null) {
            // Only the first character counts: anything but 'n' or 'N' turns the bonus on, and an
            // absent property leaves bonusEnabled false.
            char c = game.statusText.charAt(0);
            game.bonusEnabled = c != 'n' && c != 'N';
        }

        // This property must be set, because equals is called on it directly; only the exact value
        // "Y" turns authentication on.
        game.authEnabled = game.getAppProperty("NAMCO-AUTHON").equals("Y");
        game.authSession = new AuthSession(game.getAppProperty("NAMCO-AUTHON"), game.getAppProperty("NAMCO-URL"), game.getAppProperty("NAMCO-AUTH-HTML") + "&v=" + game.getAppProperty("MIDlet-Version"), game.getAppProperty("NAMCO-AUTH-CMAX"), game.getAppProperty("NAMCO-AUTH-TMAX"));
        // The high score property is kept in tenths, so 12345 becomes 1234.
        game.bonusThreshold = (Integer.parseInt(game.getAppProperty("NAMCO-HISCORE")) / 10);
        // dotMaps must already hold at least five slots; each gets a fresh 98-byte array, from
        // index 4 down to 0.
        for (int i = 4; i >= 0; game.dotMaps[i] = new byte[98], --i) ;
        // These alias rows 7 and 8 of frameBytes, so they see the values read from data.dat later,
        // because those rows are filled in place rather than replaced.
        game.bufferA = game.frameBytes[7];
        game.bufferB = game.frameBytes[8];

        game.lastFrameTime = System.currentTimeMillis();
        game.random = new Random();
        game.messageLine2 = game.messageLine1 = "";

        game.okCommand = new Command("OK", 4, 2);
        repaint();
        serviceRepaints();
        loadSaveData();

        repaint();
        serviceRepaints();
        LocaleSource gameB = this;
        int size = 0;
        try {
            RecordStore rs;
            // Any failure to open the store leaves size at 0, so it is handled like a first run.
            size = (rs = RecordStore.openRecordStore("vs_pacman", true)).getNumRecords();
            rs.closeRecordStore();
        } catch (Exception ignore) {
        }
        if (size == 0) {
            // First run: sound setting 2 goes into both the save buffer and gameVars[40] before
            // the record is created.
            saveBuffer[0] = 2;
            gameVars[40] = 2;
            gameB.writeSaveBuffer();
            DataOutputStream dataOutputStream = null;
            try {
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                (dataOutputStream = new DataOutputStream(byteArrayOutputStream)).write(saveBuffer, 0, 50);
                dataOutputStream.writeUTF(gameB.playerName);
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
                // MIDP record IDs start at 1, so this is the first record written above.
                final byte[] record = (rs = RecordStore.openRecordStore("vs_pacman", true)).getRecord(1);
                rs.closeRecordStore();
                if (record != null) {
                    final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
                    (dataInputStream = new DataInputStream(byteArrayInputStream)).read(saveBuffer, 0, 50);
                    gameB.playerName = dataInputStream.readUTF();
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
            // gameVars[40] always mirrors save byte 0, the same pair the sound menu below updates.
            gameVars[40] = saveBuffer[0];
        }
        repaint();
        serviceRepaints();

        LocaleSource gameC = this;
        try {
            int length;
            if ((length = gameC.logoFileNames.length) != 0) {
                gameC.logoPngData = new byte[length][];
                gameC.logoPlteData = new byte[length][];
                // Only the first logo name is loaded, even though the arrays are sized for all of
                // them.
                gameC.logoPngData[0] = gameC.loadResource("/" + gameC.logoFileNames[0]);
                gameC.logoPlteData[0] = gameC.extractPlteData(gameC.logoPngData[0]);
                gameC.buildCrcTable();
            }
        } catch (Exception ex) {
        }
        repaint();
        serviceRepaints();

        final LocaleSource gameD = this;
        // The state is saved and set to 2 for the logo loop, then restored at its end.
        final int show = gameVars[3];
        gameVars[3] = 2;
        translateKey();
        // Clearing the key history keeps a key already held at start from counting as a new press.
        gameVars[9] = gameVars[7] = gameVars[8] = 0;
        int logoStart = (int) System.currentTimeMillis();
        while (running) {
            // Both times are truncated to int, but their difference still gives the elapsed
            // milliseconds; the loop ends when updateLogoFade returns false.
            if (!updateLogoFade((int) System.currentTimeMillis() - logoStart)) {
                break;
            }
            repaint();
            serviceRepaints();
            Thread.yield();
            gameVars[8] = gameVars[7];
            gameVars[7] = (translateKey() | actionBits);
            // Keeps only keys that went down this frame: previous 0x100, current 0x101 gives
            // 0x001.
            gameVars[9] = ((gameVars[7] ^ gameVars[8]) & gameVars[7]);
            // Bit 0x100 is the same bit the menu command is turned into below; pressing it pushes
            // frameTimer forward to skip part of the logo.
            if ((gameVars[9] & 0x100) != 0x0) {
                buttonConsumed = false;
                if (frameCounter2 == 0 && gameD.enabledFlags[gameD.currentStage]) {
                    if (gameD.frameCounter > 15) {
                        // The shift binds after the subtraction: hold 1000, speed 800, offset 200
                        // adds 1000 + (600 << 1) = 2200.
                        gameD.frameTimer += gameD.holdTimes[gameD.currentStage] + (gameD.baseSpeeds[gameD.currentStage] - gameD.logoOffset << 1);
                    }
                }
                if (gameD.frameCounter2 == 1) {
                    // With hold 1000 and offset 200 this adds 800.
                    gameD.frameTimer = gameD.frameTimer + gameD.holdTimes[gameD.currentStage] - gameD.logoOffset;
                }
            }
        }
        gameVars[3] = show;
        gameVars[9] = gameVars[7] = gameVars[8] = 0;
        actionBits = 0;
        gameVars[42] = 0;
        // Loading-bar state; gameVars[42] is the progress value, raised step by step and pinned to
        // 100 when loading ends.
        gameVars[3] = 50;
        try {
            // read all image frames
            final String[] imageNames = {"/s1.png", "/s3.png", "/s2.png"};
            for (int i = 0; i < imageNames.length; ++i) {
                frameImages[i] = Image.createImage(imageNames[i]);
                // Three frames add 30 to progress; frameIndex tells the paint code which frame has
                // loaded.
                gameVars[42] += 10;
                frameIndex = i;
                repaint();
                serviceRepaints();
            }
            // Slot 3 reuses the "/s3.png" image from slot 1, because the names are read in the
            // order s1, s3, s2.
            frameImages[3] = frameImages[1];
        } catch (final Exception ex) {
        }
        final long currentTimeMillis = System.currentTimeMillis();
        gameVars[9] = gameVars[7] = gameVars[8] = 0;
        repaint();
        serviceRepaints();
        if (running) {
            try {
                if (running) {
                    try {
                        // The suspend notice is wrapped to a width of 128.
                        suspendMessages = Localizer.wrapLines(suspendMessages, 128);
                        Resources.itemTile = Image.createImage("/menu_buttons.png");
                        Resources.titleBar = Image.createImage("/menu_header.png");
                        repaint();
                        serviceRepaints();
                        Resources.leftEdge = Image.createImage("/menu_left_border.png");
                        Resources.rightEdge = Image.createImage("/menu_right_border.png");
                        repaint();
                        serviceRepaints();
                        Resources.softKeyBar = Image.createImage("/menu_softkeys.png");
                        Resources.topBar = Image.createImage("/menu_top.png");
                        repaint();
                        serviceRepaints();
                        Resources.scrollThumb = Image.createImage("/scroll_arrows.png");
                        Resources.cursorImage = Image.createImage("/tilte_screen.png");
                        repaint();
                        serviceRepaints();
                        Resources.bgImage = Image.createImage("/NAMCO_logo.png");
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
                        for (int i = 0; i < frameTable.length; ++i) {
                            frameTable[i] = (short) readBits(frameTableBytes, i << 1, 2);
                        }
                        mainSheet = Image.createImage("/g.png");
                        logoImage = Image.createImage("/ms.png");
                        // The logo sheet is twelve frames wide: a 240-pixel sheet gives 20-pixel
                        // frames.
                        frameWidth = logoImage.getWidth() / 12;
                        cellSheet = Image.createImage("/dot.png");
                        // The dot sheet is three cells wide.
                        cellSize = cellSheet.getWidth() / 3;
                        currentMode = 3;
                    } catch (final Exception ex) {
                    }
                }
                gameVars[42] += 10;
                repaint();
                serviceRepaints();
                if (running) {
                    // 268 bytes is exactly the three tables below: 11*4 + 7*8 + 21*8 = 44 + 56 +
                    // 168.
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
                    // The board table is stored column by column, so the outer loop walks the 8
                    // columns and the inner loop the 21 rows.
                    for (int i = 0; i < 8; ++i) {
                        for (int j = 0; j < 21; ++j) {
                            boardBuffer[j][i] = data[offset++];
                        }
                    }
                    // Rows 1 to 20 share their arrays with boardBuffer; row 0 is a separate copy,
                    // so setting its byte 6 leaves boardBuffer[0] unchanged.
                    System.arraycopy(boardBuffer, 1, fontGlyphs, 1, 20);
                    fontGlyphs[0] = new byte[8];
                    System.arraycopy(boardBuffer[0], 0, fontGlyphs[0], 0, 8);
                    fontGlyphs[0][6] = 1;
                    gameVars[42] += 10;
                    repaint();
                    serviceRepaints();

                    final String[] extensions = {".mid", ".mid", ".mid", ".mid", ".mid", ".mid", ".mid", ".mid"};
                    final int[] soundKinds = {3, 2, 3, 4, 4, 4, 4, 4};
                    final int[] soundRepeats = {1, 1, 1, 1, 1, 1, 1, 1};
                    final int[] soundStarts = {0, 0, 0, 0, 0, 0, 0, 0};
                    final String[] soundFiles = new String[soundKinds.length];
                    repaint();
                    serviceRepaints();

                    for (int i = 0; i < soundKinds.length; ++i) {
                        // Builds names "snd/p0.mid" to "snd/p7.mid"; they have no leading slash,
                        // unlike the image paths.
                        soundFiles[i] = new StringBuffer().append("snd/p").append(i).append(extensions[i]).toString();
                    }
                    repaint();
                    serviceRepaints();
                    sound.load(soundFiles, soundStarts, soundKinds, soundRepeats);
                    repaint();
                    serviceRepaints();

                    // Starting at 1 makes the loop call step at least once; an exception keeps the
                    // previous count.
                    int remaining = 1;
                    while (running && remaining > 0) {
                        try {
                            remaining = sound.step();
                        } catch (final Exception ex) {
                        }
                        if (gameVars[42] < 100) {
                            // Each step adds 3 while below 100, so progress can reach 102 before
                            // it is set to exactly 100 below.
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
                // Keeps the loading screen up until at least 2 seconds have passed since the frame
                // images finished.
                while (System.currentTimeMillis() - currentTimeMillis < 2000L) {
                    repaint();
                    serviceRepaints();
                }
                TextInput.initSlots(26);
                TextInput.slotFilled[6] = true;
                loadLanguages();
                final String localize = getAppProperty("NAMCO-RUNTIME-LOCALIZE");
                // The device locale is used only when NAMCO-RUNTIME-LOCALIZE starts with 'Y';
                // "en-US" is cut to "en".
                final String s2 = (localize != null && localize.charAt(0) == 'Y') ? System.getProperty("microedition.locale") : null;

                String temp = null;
                if (s2 != null) {
                    temp = s2.substring(0, 2);
                }
                // The order of choice is: device language if listed as available, then the
                // default-language property, then save byte 35, then the language selection
                // screen. indexOf matches any substring of the list.
                if (temp == null || getAppProperty("NAMCO-AVAILABLE-LANGUAGES").indexOf(temp) == -1) {
                    temp = getAppProperty("NAMCO-DEFAULT-LANGUAGE");
                }
                if (temp != null) {
                    this.resources = new Localizer(temp, Storage.instance.load(0), ghostsVisible, audioEnabled);
                } else if (saveBuffer[35] < languageCodes.length && saveBuffer[35] != -1) {
                    this.resources = new Localizer(languageCodes[saveBuffer[35]], Storage.instance.load(0), ghostsVisible, audioEnabled);
                } else {
                    gameVars[3] = 0;
                    initLanguage();
                }
                if (this.engine != null) {
                    this.engine = null;
                }
                this.engine = new ScreenLayout(this, 70, gameVars[59], gameVars[60], sound);
                createCommands();
                if (ghostsVisible) {
                    // indexOfLabel searches the current page, so page 1 is selected briefly and
                    // the previous page put back afterwards.
                    final int savedPage = Resources.currentPage;
                    Resources.currentPage = 1;
                    Resources.indexOfLabel(60);
                    Resources.currentPage = savedPage;
                    Resources.itemDisabled[1] = new boolean[8];
                    final int savedPage2 = Resources.currentPage;
                    Resources.currentPage = 1;
                    int index;
                    // Label 128 is preferred and label 60 is the fallback; either way the item is
                    // shown as string 60.
                    if ((index = Resources.indexOfLabel(128)) == -1) {
                        index = Resources.indexOfLabel(60);
                    }
                    Resources.menuItems[1][index] = Localizer.strings[60];
                    Resources.currentPage = savedPage2;
                    Resources.resetScroll();
                }

                if (running) {
                    if (authEnabled) {
                        messageLine1 = Localizer.strings[62];
                        messageLine2 = Localizer.strings[63];
                        repaint();
                    }
                    // wait until the authentication leaves its pending state
                    while (authSession.state == -3) {
                        if (!authSession.flag.equals("Y")) {
                            authSession.state = 1;
                        }
                    }
                    // A state of 0 or below stops start-up: its message stays on screen and this
                    // thread spins until running goes false.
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
                    // Pages are laid out 2 pixels narrower than the screen, and help texts are
                    // wrapped 14 pixels narrower.
                    Resources.refreshPages(font, screenWidth - 2, screenHeight);
                    Localizer.stringArrays[4] = Localizer.wrapLines(Localizer.stringArrays[4], screenWidth - 14);
                    Localizer.stringArrays[5] = Localizer.wrapLines(Localizer.stringArrays[5], screenWidth - 14);
                    messageLine1 = Localizer.strings[76];
                    messageLine2 = getAppProperty("NAMCO-AUTHON");
                    // Here the property may be absent; only a leading 'Y' shows string 53.
                    if (messageLine2 != null && messageLine2.charAt(0) == 'Y') {
                        messageLine2 = Localizer.strings[53];
                    } else {
                        messageLine2 = "";
                    }
                }

                // Shows the sound prompt as page 14, state 51.
                Resources.currentPage = 14;
                Resources.selectedIndex = 0;
                gameVars[3] = 51;
                Resources.drawEnabled = 3;
                Thread.yield();
                System.currentTimeMillis();

                waitTicks = 9999;
                translateKey();
                while (running) {
                    repaint();
                    serviceRepaints();
                    Thread.yield();
                    gameVars[8] = gameVars[7];
                    gameVars[7] = (translateKey() | actionBits);
                    gameVars[9] = ((gameVars[7] ^ gameVars[8]) & gameVars[7]);
                    int keys = gameVars[9];
                    // The menu command counts as a press of bit 0x100.
                    if (activeCommand == menuCommand) {
                        keys = 256;
                    }
                    // The loop keeps running until handleKey reports that a choice was made.
                    if (!Resources.handleKey(keys)) {
                        continue;
                    }
                    activeCommand = null;
                    // Item 1 turns sound on as setting 2, the same as the first-run default; any
                    // other item sets 1 and pauses sound. Save byte 0 is kept equal.
                    if (Resources.selectedIndex == 1) {
                        gameVars[40] = 2;
                        final String[] menuItems = Resources.menuItems[15];
                        menuItems[0] = Localizer.strings[104];
                        sound.play();
                        saveBuffer[0] = (byte) gameVars[40];
                    } else {
                        gameVars[40] = 1;
                        final String[] menuItems2 = Resources.menuItems[15];
                        menuItems2[0] = Localizer.strings[105];
                        sound.pause();
                        saveBuffer[0] = (byte) gameVars[40];
                    }
                    break;
                }
                waitTicks = 9999;
                gameVars[9] = gameVars[7] = gameVars[8] = 0;
                finished = true;
                gameVars[6] = 0;
                startNewGame();

                // The loading frames are dropped and collected, since nothing after start-up draws
                // them.
                if (frameImages != null) {
                    for (int q = 0; q < frameImages.length; ++q) {
                        frameImages[q] = null;
                    }
                }

                frameImages = null;

                System.gc();
            }
        }

        startTime = System.currentTimeMillis();
        while (running) {
            // While storage is busy, frames are skipped: keys are drained every 10 ms so presses
            // do not pile up, and a full redraw is requested.
            if (Storage.instance.isBusy()) {
                try {
                    Thread.sleep(10L);
                } catch (Exception ignore) {
                }
                translateKey();
                Resources.scrollY = 0;
                Resources.drawEnabled = 2;
                continue;
            }
            // gameOver holds isShown(); the frame work below runs only while it is true.
            gameOver = isShown();
            // This groups as (not busy and not gameOver) or needsRedraw.
            if (!Storage.instance.isBusy() && !gameOver || needsRedraw) {
                handleSelect();
            }
            if (gameOver) {
                if (levelComplete) {
                    gameVars[0] = 2;
                    Resources.drawEnabled = 1;
                    levelComplete = false;
                }
                stepStateMachine();
                translateKey();

                // react to a change of the game state
                if (dirX != gameVars[3]) {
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
                            Resources.scrollY = 0;
                            Resources.drawEnabled = 2;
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
                            Resources.drawEnabled = 2;
                            break;
                        case 12:
                        case 34:
                            Resources.scrollY = 0;
                            Resources.drawEnabled = 2;
                            break;
                        case 59:
                            Resources.scrollY = 0;
                            Resources.drawEnabled = 2;
                            try {
                                // The backlight call is wrapped because some devices throw on it.
                                Display.getDisplay(midlet).flashBacklight(0);
                            } catch (Exception ignore) {
                            }
                            break;
                        default:
                            break;
                    }
                }
                dirX = gameVars[3];
                repaint();
                serviceRepaints();
                do {
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException ignore) {
                    }
                } while ((System.currentTimeMillis() - lastFrameTime) < gameVars[86]);

                int n38 = 0;
                if (frameLimit == Integer.MAX_VALUE) {
                    gameVars[98] = 0;
                    gameVars[49] = 0;
                    // A gap of 3000 ms or more, as after a pause, is not charged to the
                    // countdowns, so they do not jump.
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
                                if (gameVars[85] > 0) {
                                    // Countdowns are clamped at zero: 40 minus a 66 ms frame would
                                    // be -26 and becomes 0.
                                    gameVars[85] -= timer;
                                }
                                if (gameVars[85] < 0) {
                                    gameVars[85] = 0;
                                }
                                break;
                            case 68:
                            case 10:
                                // Actor timers and the level timers move only while gameVars[13]
                                // is 0; gameVars[29] and gameVars[32] count up rather than down.
                                if (gameVars[13] == 0) {
                                    n38 = 0;
                                    do {
                                        if (actors[n38][12] > 0) {
                                            final int[] actor;
                                            final int remainingTime = (actor = actors[n38])[12] - timer;
                                            actor[12] = remainingTime;
                                        }
                                        if (actors[n38][12] < 0) {
                                            actors[n38][12] = 0;
                                        }
                                    } while (++n38 < 4);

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
                                        // This one is reduced only in state 24 and is not clamped
                                        // at zero.
                                        gameVars[97] -= timer;
                                    }
                                    for (n38 = 3; n38 >= 0; --n38) {
                                        actors[n38][15] -= timer;
                                        if (actors[n38][15] < 0) {
                                            actors[n38][15] = 0;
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
                    // Measured after the wait, so the next frame charges the countdowns with this
                    // frame's full length; on the first frame timer is still 0.
                    timer = (int) (System.currentTimeMillis() - lastFrameTime);
                    lastFrameTime = System.currentTimeMillis();
                    ++gameVars[6];
                }
            }
        }
        // Reached only once running is false.
        midlet.notifyDestroyed();
    }

}
