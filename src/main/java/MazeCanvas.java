import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MazeCanvas
        extends Canvas
        implements Runnable
{
    private GameMidlet midlet;
    private static boolean buttonConsumed;
    private static boolean finished;
    private Localizer resources;
    private static char[] charBuffer;
    private int bonusThreshold;
    private String statusText;
    private Command backCommand;
    private Command activeCommand;
    private Command exitCommand;
    private Command cancelCommand2;
    private static byte[] spriteOffsets;
    static final short[] frameTable;
    private static int mazeWidth;
    private static int screenWidth;
    private static int screenHeight;
    private static short[][] animationFrames;
    private static short[] backgroundRegions;
    private int[] cursorPos = new int[13];
    private static int animFrame2;
    private int[] animFrames = new int[]{
        0, 0, 1, 1, 1, 2, 2, 2, 2, 3,
        3, 3, 3, 4, 4, 4, 4, 5, 5, 5,
        5
    };
    private int[] ghostRowTable = new int[]{
        0, 0, 1, 1, 1, 2, 2, 2, 2, 3,
        3, 3, 3, 2, 2, 2, 2, 3, 3, 3,
        3
    };
    private static int[][] animTable;
    private static byte[] saveBuffer;
    private byte[][] activeGrid;
    private byte[][] boardBuffer = new byte[21][8];
    static int[] gameVars;
    private int[][] actors = new int[4][16];
    private int timer;
    private int[] boardCells;
    private Graphics screenGraphics;
    private Graphics backGraphics;
    private Image background;
    private int animCounter = 0;
    private int cellSize;
    private int currentStage;
    private int frameCounter2;
    private int cursorStep;
    private byte[] counts;
    private int[] colors;
    private boolean[] disabled;
    private int cursorIndex;
    private String line1;
    private String hintText;
    private int activeCount;
    private int focusIndex;
    private int activeIndex;
    private int cycle;
    private static boolean demoMode;
    private int[] actorX;
    private int[] actorY;
    private static int animFrame;
    private static int[] animFrames2;
    private static long lastAnimTime;
    private int waitTicks;

    private void initGame()
    {
        buttonConsumed = false;
        activeCommand = null;
        if (demoMode)
        {
            if (TextScreen.rows[15] != null) {
                TextScreen.rows[15] = null;
            }
            TextScreen.rows[15] = Localizer.splitLines(TextStore.instance.load(3, 
                1));
            TextScreen.loaded[15] = false;
            TextScreen.currentIndex = 15;
            // Demo mode loads text row 15 and switches to state 74 instead of building a level.
            gameVars[3] = 74;
            TextScreen.scrollOffset = 0;
            return;
        }
        this.activeGrid = this.boardBuffer;
        this.activeCount = 1;
        this.cycle = 0;
        this.timer = 50;
        animFrame2 = 0;
        // animFrame2 was just set to 0, so the first level uses entry 0 of both tables.
        initLevel(this.ghostRowTable[animFrame2], this.animFrames[animFrame2]);
    }

    /**
     * Blank means each of the seven name characters is a space or a NUL.
     */
    private static boolean isNameBlank()
    {
        boolean blank = true;
        char[] name = NameEntry.textBuffer;
        for (int i1 = 6; i1 >= 0; i1--) {
            if ((name[i1] != ' ') && (name[i1] != 0))
            {
                blank = false;
                break;
            }
        }
        return blank;
    }

    private void loadProfile()
    {
        readNameChars(saveBuffer, 36, NameEntry.textBuffer, 0);
        Menu.currentPage = 6;
        Menu.selectedIndex = -1;
        NameEntry.reset();
        gameVars[3] = 23;
    }

    // the seven name characters sit at fixed two-byte slots from byte 36
    private void readNameChars(byte[] data, int offset, char[] chars, int charOffset)
    {
        for (int i = 6; i >= 0; i--) {
            chars[i] = ((char)readBits(
                data, 36 + (i << 1), 
                2));
        }
    }

    /**
     * Uses the same layout as readNameChars (seven characters, two bytes each from byte 36), so a
     * saved name reads back unchanged.
     */
    private void writeNameChars(char[] chars, int charOffset, byte[] data, int offset)
    {
        for (int i = 6; i >= 0; i--) {
            writeBits(chars[i], 
                data, 36 + (i << 1), 2);
        }
    }

    /**
     * Swaps slot 4 with the focused slot. The focused index maps to 4, any index of 4 or more maps
     * to focusIndex, and lower indices stay as they are.
     */
    private int mapCursor(int index)
    {
        if (index == this.focusIndex) {
            index = 4;
        } else if (index >= 4) {
            index = this.focusIndex;
        }
        return index;
    }

    /**
     * Inverse of mapCursor, returning -1 for a slot with nothing to show. For example, with
     * focusIndex 1 and activeCount 3: 0→0, 1→-1, 2→2, 3→-1, 4→1. The focused index maps to 4 only
     * when more than four entries are active.
     */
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

    /**
     * A slot is disabled exactly when resolveIndex gives -1 for it; the label drawing further down
     * relies on this flag.
     */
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
            drawBoard(this.screenGraphics, 2);
            drawLives(this.backGraphics);
            drawHealthBar(this.backGraphics, this.focusIndex);
            gameVars[52] = 1;
        }
        if ((gameVars[0] & 0x10) != 0)
        {
            drawMenu(this.backGraphics);
            drawHealthBar(this.backGraphics, this.focusIndex);
            drawLives(this.backGraphics);
            gameVars[52] = 1;
        }
        if (gameVars[0] == 10)
        {
            drawMenu(this.backGraphics);
            drawLives(this.backGraphics);
            drawBoard(this.screenGraphics, 2);
            drawHealthBar(this.backGraphics, this.focusIndex);
            gameVars[52] = 1;
        }
        if (gameVars[0] == 4) {
            drawBoard(this.screenGraphics, 1);
        }
        if (gameVars[0] == 5) {
            drawBoard(this.screenGraphics, 0);
        }
        // translate is relative, so subtracting the current translation first places the origin
        // exactly at gameVars[70], gameVars[71].
        this.backGraphics.translate(
            gameVars[70] - this.backGraphics.getTranslateX(), 
            gameVars[71] - this.backGraphics.getTranslateY());
        this.backGraphics.setClip(0, 0, screenWidth, screenHeight);
        this.backGraphics.drawImage(this.background, 0, 0, 20);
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
                Fonts.main.drawSubstring(g, nameText, 
                    0, 
                    nameEnd, screenWidth >> 1, animationFrames[5][0] * 3 - 1, 17);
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
            Fonts.main.drawSubstring(g, nameText, 
                nameStart, 
                nameEnd - nameStart, screenWidth >> 1, animationFrames[5][0] * 3 - 1, 17);
        }
        if (gameVars[72] == 1)
        {
            int color = this.activeCount <= 1 ? -256 : this.colors[this.focusIndex];
            g.setColor(color);
            Fonts.main.drawString(g, Localizer.strings[130], screenWidth >> 1, animationFrames[5][1] * 3 - 1, 17);
        }
        int blinkFrame = 2;
        int left = animationFrames[6][0];
        int top = animationFrames[6][2];
        int right = animationFrames[6][1];
        int bottom = animationFrames[6][3];
        // Bit 0x100 of the clock flips every 256 ms. The alternate frame 0 can appear only in the
        // half-cycle where that bit is set, and only in states 10 or 68 with gameVars[27] of at
        // least 2.
        if (((int)System.currentTimeMillis() & 0x100) == 0) {
            blinkFrame = 2;
        } else if ((gameVars[27] >= 2) && ((gameVars[3] == 10) || (gameVars[3] == 68))) {
            blinkFrame = 0;
        } else {
            blinkFrame = 2;
        }
        // The row stride is mazeWidth + 2 cells. Only the low four bits are compared, and cell
        // coordinates scale by 3 to pixels.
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
            Fonts.main.drawString(this.backGraphics, Localizer.strings[120], screenWidth >> 1, animationFrames[5][0] * 3 - 1, 17);
        }
        if (gameVars[88] == 1)
        {
            int tile = 83 + this.counts[0];
            int shift = this.counts[0] > 4 ? -4 : -2;
            // Positions are scaled by 3/8 to get pixels, so 80 becomes 30. The extra left shift is
            // -4 once counts[0] exceeds 4, otherwise -2.
            drawTile(this.backGraphics, tile, (this.cursorPos[1] * 3 + 1 >> 3) + shift + spriteOffsets[2], (this.cursorPos[2] * 
                3 >> 3) + spriteOffsets[2]);
        }
        else if (gameVars[88] == 2)
        {
            int tile = 75 + this.counts[0];
            int lift = animFrames2[animFrame] * 3 / 8;
            int x = (this.cursorPos[1] * 3 >> 3) + spriteOffsets[1];
            int y = (this.cursorPos[2] * 3 >> 3) + spriteOffsets[1] - 
                lift;
            drawTile(this.backGraphics, tile, x, y);
            long elapsed;
            // Adding the elapsed time keeps lastAnimTime in step with the clock. The frame only
            // advances while gameVars[13] is 0 and gameVars[1] is 24, so a pause freezes it.
            if ((elapsed = System.currentTimeMillis() - lastAnimTime) > 50L) {
                if ((gameVars[13] == 0) && (gameVars[1] == 24))
                {
                    lastAnimTime += elapsed;
                    animFrame = 
                        ((animFrame + 1) % animFrames2.length);
                }
            }
        }
        if (gameVars[27] != 0)
        {
            // Actors with actor[7] above 1 are drawn here, before the player sprite. Those equal
            // to 1 are drawn in the second loop, after it, so they appear on top.
            for (int index = 0; index < 4; index++)
            {
                int[] actor = this.actors[index];
                actor[3] = actor[2];
                actor[4] = actor[1];
                this.actorX[index] = ((this.actors[index][3] * 3 >> 3) + spriteOffsets[5]);
                this.actorY[index] = ((this.actors[index][4] * 3 >> 3) + spriteOffsets[6]);
                if (this.actors[index][7] > 1) {
                    drawTile(this.backGraphics, 
                        23 + this.actors[index][6], this.actorX[index], 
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
                    // gameVars[61] cycles 0..3 through the & 3. It steps every frame when
                    // gameVars[87] is above 3, and otherwise only on even gameVars[6].
                    int step = gameVars[87] > 3 ? 1 : 2;
                    // Once gameVars[63] reaches 3, a frame index of 0 is replaced by 2 and the
                    // cycling stops.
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
                // The sprite position is copied into gameVars[18] and gameVars[19] before drawing;
                // the gameVars[13] branch above draws from these two values.
                gameVars[18] = gameVars[22];
                gameVars[19] = gameVars[17];
                int frame = gameVars[21];
                int x = gameVars[18] * 3 >> 3;
                int y = gameVars[19] * 3 >> 3;
                drawDot(this.backGraphics, frame, x, y);
            }
            for (int index = 0; index < 4; index++) {
                int[] actor;
                if ((actor = this.actors[index])[7] == 1) {
                    drawTile(this.backGraphics, 
                        23 + actor[6], this.actorX[index], 
                        this.actorY[index]);
                }
            }
        }
        // Resets to an untranslated origin with the full gameVars[59] x gameVars[60] clip, because
        // the labels below add gameVars[70] and gameVars[71] themselves.
        this.backGraphics.translate(-this.backGraphics.getTranslateX(), -this.backGraphics.getTranslateY());
        this.backGraphics.setClip(0, 0, gameVars[59], gameVars[60]);
        int state;
        // State 23 defers to gameVars[15], so labels keep the visibility of the underlying state.
        if ((state = 
            gameVars[1]) == 23) {
            state = gameVars[15];
        }
        if ((this.activeCount > 1)
            && ((state == 24) || ((state >= 13) && (state <= 19))))
        {
            for (int index = 3; index >= 0; index--)
            {
                int[] actor = this.actors[index];
                int mode;
                if ((mode =
                    gameVars[1]) == 23) {
                    mode = gameVars[15];
                }
                boolean notPlaying = mode != 24;
                boolean visible = false;
                // Entries with actor[7] of 2 are labelled only while playing (mode 24). Entries
                // with actor[7] of 1 are also labelled when selected by cursorIndex, and a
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
                            (this.cursorIndex == index)) {
                            visible = true;
                        }
                    } else if (!notPlaying || (this.cursorIndex == index)) {
                        visible = true;
                    }
                }
                if (visible)
                {
                    // When several entries are active, the focused one takes colour slot 4 instead
                    // of its own index.
                    this.backGraphics.setColor(this.colors[(this.activeCount != 1) && (index == this.focusIndex) ? 4 : index]);
                    boolean showDetails = notPlaying && (this.cursorIndex == index);
                    char[] label;
                    int offset;
                    int length;
                    if (this.disabled[index])
                    {
                        label = charBuffer;
                        offset = 0;
                        length = charBuffer.length;
                    }
                    else
                    {
                        label = null;
                        offset = index * 7;
                        for (length = 
                            6; label[(offset + length)] == ' '; length--) {}
                        length++;
                    }
                    int halfWidth = length * Fonts.main.getHeight((byte)1) >> 
                        1;
                    int x = this.actorX[index] + 3;
                    int anchor = 1;
                    // A label without details is centred (anchor 1 = HCENTER). It is pinned to the
                    // right edge (8 = RIGHT) or the left edge (4 = LEFT) when half its width would
                    // run off screen.
                    if (!showDetails)
                    {
                        if (x + halfWidth >= screenWidth)
                        {
                            x = screenWidth;
                            anchor = 8;
                        }
                        else if (x - halfWidth < 0)
                        {
                            x = 0;
                            anchor = 4;
                        }
                    }
                    int y = this.actorY[index] - 1;
                    // A label that would rise above the top is moved below the sprite by 7 pixels
                    // plus one line.
                    if (!showDetails && 
                        (y < Fonts.main.getHeight((byte)1))) {
                        y += 7 + Fonts.main.getHeight((byte)1);
                    }
                    int drawX = x + gameVars[70];
                    int drawY = 
                        y + gameVars[71];
                    // 0x20 is BOTTOM, so the label sits on top of the y position rather than
                    // hanging from it.
                    Fonts.main.drawChars(this.backGraphics, label, offset, length, drawX, drawY, anchor | 0x20);
                    if (showDetails)
                    {
                        // The first detail line is bottom-anchored (33) and the second is
                        // top-anchored (17), one pixel apart, so the two lines stack around lineY.
                        int lineY = drawY + (6 + Fonts.main.getHeight((byte)1));
                        Fonts.main.drawString(this.backGraphics, this.line1, drawX, 
                            lineY, 33);
                        lineY++;
                        Fonts.main.drawString(
                            this.backGraphics, this.hintText, drawX, 
                            lineY, 17);
                    }
                }
            }
        }
        drawStatus();
        if (gameVars[100] == 1)
        {
            int textWidth = Fonts.main.stringWidth(Localizer.strings[84], (byte)1);
            int lineHeight = Fonts.main.getHeight((byte)1);
            // The box is centred on a 128-pixel width and is two lines tall around centerY. Its
            // text blinks on for 250 of every 500 counts of gameVars[85].
            int centerY = screenHeight / 2 + gameVars[71] - 
                lineHeight;
            this.backGraphics.setColor(0);
            this.backGraphics.fillRect(
                (128 - textWidth) / 2 - lineHeight / 2, 
                centerY - lineHeight, 
                textWidth + lineHeight, 
                lineHeight << 1);
            // 16776960 is 0xFFFF00. setColor uses only the low 24 bits, so this is the same yellow
            // as -256 used elsewhere.
            this.backGraphics.setColor(16776960);
            this.backGraphics.drawRect(
                (128 - textWidth) / 2 - lineHeight / 2, 
                centerY - lineHeight, 
                textWidth + lineHeight, 
                lineHeight << 1);
            if (gameVars[85] % 500 < 250) {
                Fonts.main.drawString(this.backGraphics, Localizer.strings[84], 64, centerY, 3);
            }
        }
        if (gameVars[3] == 68)
        {
            g.setClip(0, 0, 128, 128);
            g.setColor(16776960);
            Fonts.main.drawString(g, Localizer.strings[142], 64, 
                animationFrames[5][0] * 3 - 1 + gameVars[71], 
                17);
        }
    }

    /**
     * This busy loop repaints for 550 ms, setting selectionState to 2 in the second half of each
     * 250 ms period and to 1 otherwise. Afterwards it clears selection, key and wait state and
     * marks the screen finished.
     */
    public final void playIntro()
    {
        long start;
        long now = start = System.currentTimeMillis();
        Menu.selectionState = 1;
        while (now - start < 550L)
        {
            if (Menu.overflow) {
                Menu.drawEnabled = 1;
            }
            repaint();
            serviceRepaints();
            if (((now = System.currentTimeMillis()) - start) % 250L > 125L) {
                Menu.selectionState = 2;
            } else {
                Menu.selectionState = 1;
            }
        }
        Menu.selectionState = 0;
        translateKey();
        Menu.drawEnabled = 2;
        // A count of 9999 keeps any waitTicks countdown from ending soon after the intro.
        this.waitTicks = 9999;
        gameVars[9] = 0;
        gameVars[7] = 0;
        gameVars[8] = 0;
        finished = true;
        this.activeCommand = null;
    }
}
