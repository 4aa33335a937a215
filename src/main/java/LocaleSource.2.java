import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class LocaleSource extends Canvas implements Runnable {
    private ScreenLayout engine;
    private static boolean paused = false;
    private Localizer resources;
    private AuthSession authSession;
    private static char[] nameBuf;

    private int bonusThreshold;
    private boolean bonusEnabled;
    private Command cancelCommand;
    private Command activeCommand;
    private Command exitCommand;
    private Command menuCommand;

    private static int mazeWidth;
    private static int boardRows;
    private static int screenWidth;
    private static int screenHeight;
    private static int totalDots;
    private static short[][] animationFrames;
    private static short[] backgroundRegions;
    private static int[] levelScores;
    private int[][][][] frameBuffers = new int[4][4][][];
    private int[][][][] tileMaps = new int[4][4][][];
    private int[][] ghostPositions = new int[4][2];
    private static byte[] saveBuffer;
    private static byte[] packedFrames;
    private byte[][] activeGrid;
    static int[]    gameVars;
    private long lastFrameTime;
    public  Pacman  midlet;
    private int[] boardCells;
    private Graphics graphics;
    private Image backgroundSheet;
    private Image background;
    private int animCounter = 0;
    private int frameCounter2;
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private byte[] counts;
    private int[] counters = new int[10];
    private int[] colors = {0xFFFF0000, 0xFFFFB8DE, 0xFF00FFDE, 0xFFFFB847, 0xFF00FE00};
    private boolean[] disabled = new boolean[4];
    private int activeCount;
    private int focusIndex;
    private int currentLevel = -1;
    private int currentMode = -1;
    private byte[][] dotMaps = new byte[5][];
    private boolean needsRedraw = false;
    private boolean ghostsVisible;
    private boolean hasLinkOption;
    private byte pacmanState = (byte) 0;
    private static boolean audioEnabled;
    private static int maxScore;
    private boolean levelComplete = false;
    private long frameTime = 0;
    private boolean gameOver = true;
    /**
     * One corner target per ghost.
     */
    private int[][] ghostPaths = {{12, 0xD4}, {12, 12}, {0xD4, 12}, {0xD4, 0xD4}};
    private int[]   actorX  = new int[4];
    private int[]   actorY  = new int[4];
    private Vector activeSounds = new Vector(10, 1);
    private String cheatCode = "";
    private int bestScore = 0;
    private int     waitTicks    = 9999;
    private boolean fullscreen   = false;
    private boolean debug        = false;
    public  Vector  commandList  = new Vector(5, 1);
    /**
     * Triples of language code, language name, and that language's word for "language": 14
     * languages, 42 strings.
     */
    private String[] languageTable = {"en", "ENGLISH", "LANGUAGE", "de", "DEUTSCH", "SPRACHE", "es",
            "ESPA\u00d1OL", "IDIOMA", "fr", "FRAN\u00c7AIS", "LANGUE", "it"
            , "ITALIANO", "LINGUA", "nl", "NEDERLANDS", "TAAL", "da", "DANSK", "?!?!", "pt"
            , "PORTUGU\u00caS", "IDIOMA", "ru", "\u0420\u0423\u0421\u0421\u041a"
            + "\u0418\u0419", "\u042f\u0417\u042b\u041a", "cz", "\u010cE\u0160TINA", "JAZYK", "tr"
            , "T\u00dcRK\u00c7E", "D\u0130L", "gr", "\u0395\u039b\u039b\u0397\u039d"
            + "\u0399\u039a\u0391", "\u0393\u039b\u03a9\u03a3\u03a3\u0391", "pl", "POLSKI"
            , "J\u0118ZYK", "cr", "CROATIAN", "JEZIK"};

    private int     highScore   = 9999;
    private int     dirX        = -999;
    private String[] languageCache = null;

    private String playerName = "";
    private byte dirtyFlags = (byte) 0;

    private boolean dirty2 = false;

    public LocaleSource(Pacman midlet) {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        int[] palette = {0xFF0000F8, 0xFFC818FE, 0xFFFE18C8, 0xFFE01818};
        setFullScreenMode(true);
        // gameVars is static and must already be allocated.
        gameVars[3] = -2;
        this.midlet = midlet;
    }

    private void loadLevel(int level, int imageIndex) {
        try {
            if (level != currentLevel) {
                // Rows 0-10 have 1, 2, 2, 2, 2, 2, 4, 4, 4, 4 and 4 entries, so each level file
                // carries 31 bytes here after its 4-byte header.
                if (animationFrames[10] == null) {
                    animationFrames[0] = new short[1];
                    animationFrames[1] = new short[2];
                    animationFrames[2] = new short[2];
                    animationFrames[3] = new short[2];
                    animationFrames[4] = new short[2];
                    animationFrames[5] = new short[2];
                    animationFrames[6] = new short[4];
                    animationFrames[7] = new short[4];
                    animationFrames[8] = new short[4];
                    animationFrames[9] = new short[4];
                    animationFrames[10] = new short[4];
                }
                InputStream  inputStream;
                inputStream = getClass().getResourceAsStream(new StringBuffer().append("/m").append(level).
                                                             append(".dat").toString());
                mazeWidth = inputStream.read();
                boardRows = inputStream.read();
                // The dot count is a big-endian 16-bit value.
                totalDots = inputStream.read() << 8 | inputStream.read();
                for (int row = 0; row <= 10; row++) {
                    for (int col = 0; col < animationFrames[row].length; col++) {
                        animationFrames[row][col] = (short) inputStream.read();
                        // row 8 holds signed bytes
                        if (row == 8 && (animationFrames[row][col] & 0x80) != 0) {
                            animationFrames[row][col]
                                = (short) (animationFrames[row][col] | 0xffffff00);
                        }
                    }
                }
                // two 4-bit cells per byte
                int packedSize = (mazeWidth + 2 >> 1) * boardRows;
                // The buffers only grow. boardCells has one int per nibble.
                if (packedFrames == null || packedFrames.length < packedSize) {
                    packedFrames = new byte[packedSize];
                    boardCells   = new int[packedSize << 1];
                }
                inputStream.read(packedFrames, 0, packedSize);
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException ioexception) {
                } catch (Throwable throwable) {
                    throw throwable;
                }
            }
            // Each maze cell is drawn 3 pixels square.
            screenWidth  = mazeWidth * 3;
            screenHeight = boardRows * 3;
            // The image is reloaded on a level change, or whenever currentMode is not 3.
            if (level != currentLevel || 3 != currentMode) {
                backgroundSheet = null;
                backgroundSheet = Image.createImage(new StringBuffer().append("/m").append
                         (imageIndex).append
                         (".png").toString());
                backgroundRegions[2] = backgroundRegions[4] = backgroundRegions[6] = (short)
                                                                                    screenWidth;
                backgroundRegions[3] = backgroundRegions[7] = (short) screenHeight;
            }
            currentLevel = level;
            if (background == null || background.getWidth() != screenWidth
                || background.getHeight() != screenHeight) {
                background = Image.createImage(screenWidth, screenHeight);
                graphics   = background.getGraphics();
                // Centres the maze horizontally. gameVars[59] is 128, so a 28-cell maze (84 px)
                // gets an offset of 22. The subtraction binds before the shift.
                gameVars[70] = gameVars[59] - screenWidth >> 1;
            }
        } catch (Exception exception) {
        }
        System.gc();
    }

    // Stores the game variables and one bit per dot cell of the board into the snapshot
    private void packState(byte[] snapshot) {
        snapshot[0] = (byte) gameVars[1];
        writeBits(gameVars[4], snapshot, 1, 2);
        writeBits(gameVars[5], snapshot, 3, 2);
        snapshot[5] = (byte) gameVars[15];
        writeBits(gameVars[11], snapshot, 6, 3);
        snapshot[9] = (byte) gameVars[23];
        // Byte 9 holds gameVars[23] in bits 0-1, [28] in bits 2-3, [37] in bit 4 and [38] in bits
        // 5-6, matching the masks used when restoring.
        snapshot[9] |= gameVars[28] << 2;
        snapshot[9] |= gameVars[37] << 4;
        snapshot[9] |= (gameVars[38] & 0x3) << 5;
        snapshot[10] = (byte) gameVars[25];
        writeBits(gameVars[85], snapshot, 11, 2);
        snapshot[13] = (byte) gameVars[72];
        snapshot[13] |= gameVars[73] << 1;
        snapshot[13] |= gameVars[75] << 2;
        writeBits(gameVars[35], snapshot, 14, 4);
        // Dot bits start at byte 18, so a snapshot needs 18 + ceil(totalDots / 8) bytes.
        int offset = 18;
        int bits = 0;
        int cell = 0;
        // One bit per cell whose tile is 1, 2 or 7, taken in cell order; other cells are skipped,
        // so the board must have totalDots such cells or the scan runs past packedFrames.
        for (int dot = 0; dot < totalDots; dot++) {
            int tile;
            do {
                // An even cell is the high nibble of its byte and an odd cell the low nibble.
                tile = packedFrames[cell >> 1];
                if ((cell & 0x1) == 0) {
                    tile >>= 4;
                }
                tile &= 0xf;
                cell++;
            } while (tile != 1 && tile != 2 && tile != 7);
            int state;
            if ((state = boardCells[cell - 1] & 0xf) == 1 || state == 2) {
                // Each bit enters at bit 7 and moves right, so after eight dots the first dot sits
                // in bit 0.
                bits |= 0x80;
            }
            // A short last byte is shifted down so its first dot still lands in bit 0. For
            // totalDots 10, dots 8 and 9 sit in bits 6 and 7, and the shift of 6 moves them to
            // bits 0 and 1.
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
    private void rotateFrames() {
        packState(dotMaps[focusIndex]);
        // Advances round-robin and stops at the first snapshot whose gameVars[1] is not 26. If
        // every one is 26, all are restored in turn and focusIndex ends where it started.
        for (int remaining = activeCount - 1; remaining >= 0; remaining--) {
            focusIndex++;
            if (focusIndex >= activeCount) {
                focusIndex = 0;
            }
            byte[] snapshot = dotMaps[focusIndex];
            LocaleSource screen = this;
            gameVars[1] = snapshot[0];
            gameVars[4] = readBits(snapshot, 1, 2);
            gameVars[5] = readBits(snapshot, 3, 2);
            gameVars[15] = snapshot[5];
            gameVars[11] = readBits(snapshot, 6, 3);
            gameVars[23] = snapshot[9] & 0x3;
            gameVars[28] = snapshot[9] >> 2 & 0x3;
            gameVars[37] = snapshot[9] >> 4 & 0x1;
            gameVars[38] = snapshot[9] >> 5 & 0x3;
            // Read unsigned, unlike bytes 0 and 5, which come back sign-extended.
            gameVars[25] = 0xff & snapshot[10];
            gameVars[85] = readBits(snapshot, 11, 2);
            gameVars[72] = snapshot[13] & 0x1;
            gameVars[73] = snapshot[13] >> 1 & 0x1;
            gameVars[75] = snapshot[13] >> 2 & 0x1;
            gameVars[35] = readBits(snapshot, 14, 4);
            int offset = 18;
            int bits = 0;
            int cell = 0;
            for (int dot = 0; dot < totalDots; dot++) {
                if ((dot & 0x7) == 0) {
                    // Sign extension of the byte does not matter; only bit 0 is read after each
                    // shift.
                    bits = snapshot[offset++];
                } else {
                    bits >>>= 1;
                }
                int tile;
                do {
                    tile = packedFrames[cell >> 1];
                    if ((cell & 0x1) == 0) {
                        tile >>= 4;
                    }
                    tile &= 0xf;
                    cell++;
                } while (tile != 1 && tile != 2 && tile != 7);
                int state = screen.boardCells[cell - 1] & 0xf;
                if ((bits & 0x1) != 0) {
                    if (tile == 2) {
                        state |= 2;
                    } else {
                        state |= 1;
                    }
                } else {
                    // A cleared bit removes both low flags (-4 is ~3), whatever the tile type.
                    state &= -4;
                }
                // Only the low nibble is replaced; the upper bits of the cell are kept.
                screen.boardCells[cell - 1]
                    = screen.boardCells[cell - 1] & -16 | state;
            }
            gameVars[34] = gameVars[25];
            // Capped at 20, so activeGrid needs at least 21 rows.
            if (gameVars[34] > 20) {
                gameVars[34] = 20;
            }
            screen.counts = screen.activeGrid[gameVars[34]];
            gameVars[0] = 2;
            GameLoop.refreshMode = 1;
            if (gameVars[1] != 26) {
                break;
            }
        }
        initFocus();
    }

    // Reads a big-endian unsigned value of count bytes
    private static int readBits(byte[] bytes, int offset, int count) {
        // A count of 0 returns 0. At most 4 bytes fit in an int.
        int value = 0;
        for (; count > 0; count--) {
            value = value << 8 | 0xff & bytes[offset++];
        }
        return value;
    }

    // Writes the value big-endian into count bytes
    private static void writeBits(int value, byte[] bytes, int offset, int count) {
        // Fills from the last byte backwards. Bits above 8 * count are dropped.
        for (count = offset + count - 1; count >= offset; count--) {
            bytes[count] = (byte) value;
            value >>>= 8;
        }
    }

    public final void showNotify() {
        // The clock went backwards, so the frame timer is pulled back to now.
        if (System.currentTimeMillis() < lastFrameTime) {
            lastFrameTime = System.currentTimeMillis();
        }
        needsRedraw = true;
        GameLoop.refreshMode = 3;
        gameOver    = true;
        handleBack();
    }

    public final void hideNotify() {
        needsRedraw = true;
        gameOver    = false;
        try {
            // A duration of 0 stops any backlight flashing. Devices that reject the call are
            // ignored.
            Display.getDisplay(midlet).flashBacklight(0);
        } catch (Exception exception) {
        }
    }

    private void saveRecord() {
        RecordStore  store = null;
        DataOutputStream stream = null;
        try {
            store = RecordStore.openRecordStore("vs_pacman", true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            stream = new DataOutputStream(buffer);
            // The record is the first 50 bytes of saveBuffer followed by the name in modified
            // UTF-8 with a 2-byte length. Record 1 must already exist, or setRecord throws and
            // nothing is saved.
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

    private void loadSaveData() {
        try {
            InputStream inputStream = getClass().getResourceAsStream("/data1.dat");
            byte[]      data        = new byte[751];
            // Layout: four signed (x, y) ghost pairs, then 16 entry counts for frameBuffers and 16
            // for tileMaps, then 3 signed bytes per entry. This allows at most 237 entries in 751
            // bytes.
            inputStream.read(data);
            int pos = 0;
            for (int ghost = 0; ghost < 4; ghost++) {
                ghostPositions[ghost][0] = data[pos++];
                ghostPositions[ghost][1] = data[pos++];
            }
            for (int group = 0; group < 4; group++) {
                for (int dir = 0; dir < 4; dir++) {
                    // Counts must be 0-127. A larger byte reads as negative, and the resulting
                    // NegativeArraySizeException is not caught, since only IOException is.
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
        gameVars[60] = 128 - gameVars[92];
        // loadLevel reads gameVars[59] when centring, so this must be set before a level is
        // loaded.
        gameVars[59] = 128;
        ghostsVisible = Settings.current.getFlag(1);
        hasLinkOption = readProperty("NAMCO-WAP-LINK") != null;
        if (audioEnabled = Settings.current.getFlag(3)) {
            maxScore = (int) Settings.current.getValue(3, 0);
        }
        // Only the exact lowercase "true" counts.
        if ("true".equals(Pacman.canvas.midlet.getAppProperty("X-Game-Cheats-Enable"))) {
            paused = true;
        }
    }

    public final void openUrl(String url) {
        try {
            // the platform asks the MIDlet to exit before handling the request
            if (midlet.platformRequest(url)) {
                exitApp();
            }
        } catch (ConnectionNotFoundException exception) {
        } catch (SecurityException exception) {
        }
    }

    public final void onNameEntered(int id, int result, String playerName) {
        if (result == 1) {
            this.playerName = playerName;
        }
        // The name is kept only on result 1, but the result is always recorded.
        dirtyFlags = (byte) result;
    }

    private void resetSaveData() {
        saveBuffer[35] = -1;
        // A blank name is seven spaces.
        char[] name = new char[7];
        for (int k = 6; k >= 0; k--) {
            name[k] = ' ';
        }
        for (int k = 0; k < 4; k++) {
            // Four 4-byte slots at bytes 1-16 are cleared. When the bonus is on, slot 0 is then
            // set to bonusThreshold.
            writeBits(0, saveBuffer, 1 + (k << 2), 4);
        }
        if (bonusEnabled) {
            writeBits(bonusThreshold, saveBuffer, 1, 4);
        }
        saveBuffer[33] = 0;
        saveBuffer[34] = 0;
        packChars(name, 0, saveBuffer, 36);
    }
}
