import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas: drawing of the board and status rows, and key handling.
 */
public final class LocaleSource extends Canvas implements Runnable {

    private ScreenLayout engine;

    private static boolean paused = false;

    private static boolean finished;

    private Localizer resources;

    /**
     * Sound manager.
     */
    private Listener sound;

    /**
     * Flag indicating that the game loop is running.
     */
    private boolean running = true;

    private int bonusThreshold;

    private boolean bonusEnabled;

    /**
     * Command that stops the game loop when chosen.
     */
    private Command cancelCommand;

    /**
     * Placeholder command with a blank label.
     */
    private Command blankCommand = new Command(" ", 1, 2);

    /**
     * Command chosen with the last soft key press.
     */
    private Command activeCommand;

    private Command exitCommand;

    private Command menuCommand;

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

    private static int screenWidth;

    private static int screenHeight;

    private static short[][] animationFrames;

    /**
     * Source rectangles of the backgrounds, four values each.
     */
    private static short[] backgroundRegions;

    /**
     * Source rectangles of the icons, four values each.
     */
    private static short[] glyphSizes;

    /**
     * Current index into the animation frame table.
     */
    private static int animFrame2;

    /**
     * Row of the cell sheet for each animation step.
     */
    private int[] animFrames = {0, 0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4,
        4, 4, 5, 5, 5, 5};

    private Image logoImage = null;

    /**
     * Width and height of a single dot frame.
     */
    private static int lastDeltaIndex;

    private static byte[] saveBuffer;

    private byte[][] activeGrid;

    /**
     * Shared game state values.
     */
    static int[] gameVars;

    /**
     * Board cells; the low four bits hold the cell type.
     */
    private int[] boardCells;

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

    private int animCounter = 0;

    /**
     * Sheet the board cells are drawn from.
     */
    private Image cellSheet;

    /**
     * The width and height of a single cell.
     */
    private int cellSize;

    private int cursorStep;

    /**
     * Direction or fire bits of the last key press.
     */
    private int cameraX;

    /**
     * Key bits saved when the left soft key is used.
     */
    private int cameraY;

    /**
     * Font of the soft key labels.
     */
    private Font font;

    /**
     * Colors for player statistics.
     */
    private int[] colors;

    /**
     * Number of player slots.
     */
    private int activeCount;

    /**
     * Index of the currently focused slot.
     */
    private int focusIndex;

    private byte[][] dotMaps;

    private boolean gameOverFlag;

    /**
     * Parts of the last parsed list.
     */
    private Vector activeSounds;

    /**
     * First entry of the last parsed list.
     */
    private String cheatCode;

    /**
     * Width of the widest entry label of the parsed list.
     */
    private int bestScore;

    /**
     * Code of the last pressed key.
     */
    private int waitTicks;

    /**
     * Bits of the keys held during text input.
     */
    private int actionBits;

    private boolean actionPending;

    private boolean fullscreen;

    private boolean debug;

    /**
     * Command list.
     */
    public Vector commandList;

    /**
     * Source rectangles of the labels.
     */
    private static int[][] regionRects;

    /**
     * Parses a comma separated list and fills list 23 with its entries.
     *
     * @param data the comma separated text
     */
    private void parseMenuData(String data) {
        int separator = 44;
        String text = data;
        Vector parts = new Vector();
        if ((text != null) && (text != "")) {
            int index;
            int start;
            // Empty fields between commas are kept as empty strings. Trailing text is added only
            // when something follows the last comma, so "a,,b" gives "a", "", "b" and "a," gives
            // only "a".
            for (start = 0; (index = text.indexOf(',', start)) >= 0; start =
                    index + 1) {
                parts.addElement(text.substring(start, index));
            }
            if (start < text.length()) {
                parts.addElement(text.substring(start));
            }
        }
        activeSounds = parts;
        if (TextListPanel.rows[23] != null) {
            TextListPanel.rows[23] = null;
        }
        // Layout: entry 0 is stored as cheatCode and entry 1 is the entry count, followed by three
        // fields per entry. Example: "A,2,x,y,z,p,q,r" gives the rows "x,y,z" and "p,q,r".
        cheatCode = (String) activeSounds.elementAt(0);
        int count = Integer.parseInt(
                (String) activeSounds.elementAt(1) );
        for (int index = 0; index < count; ) {
            String label =
                    (String) activeSounds.elementAt(2 + (index * 3)) + ". ";
            int width;
            // Measures the first field of each triple plus ". ". bestScore is never reset here, so
            // it keeps the widest label seen across all parsed lists.
            if ((width = Resources.textPainter.measure(label, (byte) 1 ))
                    > bestScore) {
                bestScore = width;
            }
            ++index;
        }
        TextListPanel.rows[23] = new String[count];
        // Dropping the two header entries makes each triple start at index * 3 in the loop below.
        activeSounds.removeElementAt(0);
        activeSounds.removeElementAt(0);
        for (int index = 0; index < count; ) {
            TextListPanel.rows[23][index] =
                    (String) activeSounds.elementAt(0 + (index * 3)) + ','
                            + (String) activeSounds.elementAt(1
                            + (index * 3)) + ','
                            + (String) activeSounds.elementAt(2
                            + (index * 3));
            ++index;
        }
        // Makes list 23 the current list, scrolled to the top.
        TextListPanel.currentIndex = 23;
        Display.drawEnabled = 1;
        TextListPanel.scrollOffset = 0;
    }

    /**
     * Redraws the status numbers when they are flagged as changed.
     */
    private void drawStatus() {
        // A value of 1 marks the numbers as changed. The flag is cleared below, so each change is
        // drawn once.
        if (gameVars[52] == 1) {
            int rowHeight = Resources.textPainter.lineHeight((byte) 1 ) + 2;
            backGraphics.setColor(colors[focusIndex]);
            if (activeCount > 1) {
                drawNumber(backGraphics, gameVars[11] * 10,
                        gameVars[70] + screenWidth - 7, rowHeight);
            } else {
                backGraphics.setColor(0xffffff);
                int x = gameVars[11] * 10;
                // The first number is shown only when gameVars[3] is 10, otherwise as 0.
                if (gameVars[3] != 10) {
                    x = 0;
                }
                String left = Localizer.strings[144];
                String right = Localizer.strings[143];
                int leftWidth = Resources.textPainter.measure(
                        left, (byte) 1 );
                int rightWidth = Resources.textPainter.measure(
                        right,
                        (byte) 1 );
                int spacer = (right.length() > 8)
                        ? 0
                        : (8 - right.length()) * Resources.textPainter.
                                measure('0', (byte) 1 );
                int pad = 2
                        * Resources.textPainter.measure('0', (byte) 1 );
                // Same centering formula as in drawMenu; both must change together, or the numbers
                // drift away from their labels. Example: width 128, leftWidth 30, rightWidth 24,
                // '0' width 6, right label of 4 characters: spacer 24, pad 12,
                // (128-30-24-12-24)>>1 = 19.
                int y = ((gameVars[59] - leftWidth) - rightWidth) - pad
                        - spacer >> 1;
                // The last digit is placed one six-pixel digit step before the end of the left
                // label. With the example numbers it lands at 19 + 30 - 6 = 43, on the second row.
                drawNumber(backGraphics, x, (y + leftWidth) - 6,
                        rowHeight  - 2);
                int extra;
                // Shows the larger of gameVars[47] * 10 and x, and skips it when both are zero.
                if ((extra = gameVars[47] * 10 ) < x) {
                    extra = x;
                }
                if (extra > 0) {
                    // The last digit sits one digit step before the right edge of the padded right
                    // label area. With the example numbers that is 19 + 30 + 12 + 24 + 24 - 6 =
                    // 103.
                    drawNumber(backGraphics, extra,
                            ((y + leftWidth) + pad + rightWidth + spacer)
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
        // Four shorts per tile in x, y, width, height order; tile i uses entries 4i to 4i+3, e.g.
        // tile 3 uses 12 to 15. Java evaluates the k++ arguments left to right, which keeps this
        // order.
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
        // Board cells are 3 pixels apart, so a larger cell is shifted to sit centred on its slot.
        // Example: cellSize 5 gives (3-5)>>1 = -1. The arithmetic shift rounds down, so cellSize 4
        // also gives -1.
        int offset = (3 - cellSize) >> 1;
        // The source column comes from the cell type. The source row comes from animFrames, so
        // animFrame2 must stay within 0 to 20.
        graphics.drawRegion(cellSheet, cellIndex * cellSize,
                animFrames[animFrame2] * cellSize,
                cellSize, cellSize, 0, x + offset, y + offset,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the passed dot centred at the given coordinates.
     *
     * @param graphics the graphics context to use
     * @param dotIndex the index of the dot to draw
     * @param x the X position for drawing
     * @param y the Y position for drawing
     */
    private void drawDot(Graphics graphics, int dotIndex, int x, int y) {
        // Dot frames lie side by side in one row, each lastDeltaIndex pixels square, drawn centred
        // on x and y.
        graphics.drawRegion(logoImage, dotIndex * lastDeltaIndex, 0,
                lastDeltaIndex, lastDeltaIndex, 0,
                x - (lastDeltaIndex >> 1), y - (lastDeltaIndex >> 1),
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
        LocaleSource self = this;
        // The English label sheet is used only when the language is exactly "en".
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
        // no longer limits the icon. In drawHealthBar the 24x8 clip therefore bounds only its
        // fillRect, not the icons.
        graphics.setClip(0, 0, 128, 128);
        graphics.drawRegion(ghostSprite, glyphSizes[k++], glyphSizes[k++],
                glyphSizes[k++], glyphSizes[k], 0, x, y,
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
        // Always drawn at the screen origin, whatever coordinates are passed.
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
        // The do-while draws a single "0" for a value of zero. Example: 350 draws 0 at x, 5 at x-6
        // and 3 at x-12.
        do {
            int digit = value % 10;
            value /= 10;
            Resources.textPainter.drawGlyph(graphics, x, y, digit);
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
        // Bit 1 of the mask selects background 1, otherwise background 0. Only cell types 0 to 2
        // are drawn on the board.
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
                // Each board row holds mazeWidth + 2 cells, so the two extra cells at the end of
                // every row are skipped. The index k must advance by the full row stride, or later
                // rows read shifted cells.
                k += 2;
            }
            graphics.setColor(-82434);
            // The marker is placed at the cell coordinates in animationFrames[2] times the 3-pixel
            // pitch, offset and sized by spriteOffsets 7 to 10.
            graphics.fillRect(
                    (animationFrames[2][0] * 3) + spriteOffsets[7],
                    (animationFrames[2][1] * 3) + spriteOffsets[8],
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
        Graphics context = graphics;
        LocaleSource self = this;
        if ((self.commandList.size() != 0) && (context != null)) {
            Object placeholder = null;

            int textWidth;
            int y = (gameVars[60] + 1);
            context.setFont(self.font);
            context.setColor(0x00ffff);
            String label = ((Command) self.commandList.firstElement()).
                    getLabel();
            String rightLabel = ((Command) self.commandList.lastElement()).
                    getLabel();
            // A " " label belongs to a blank placeholder command and is not drawn. The right label
            // is right-aligned with a one-pixel margin.
            if (!label.equals(" ")) {
                Resources.textPainter.drawText(context, label, 1, y, 0);
            }
            if (!rightLabel.equals(" ")) {
                String text = rightLabel;
                textWidth = Resources.textPainter.measure(text, (byte) 1 );
                Resources.textPainter.drawText(context, text,
                        128 - (textWidth + 1), y, 0);
            }
        }
        // With several slots, slots 4 down to 0 are drawn. Slots at or beyond activeCount get
        // glyph 52 instead of a number.
        for (int slot = ((activeCount == 1) ? 0 : 4); slot >= 0; --slot) {
            int y = (gameVars[71] - 8 - 1);
            int colorValue = colors[slot];
            graphics.setColor(colorValue);
            if (slot < activeCount) {
                if (activeCount > 1) {
                    drawNumber(graphics, readBits(dotMaps[slot], 6, 3) * 10,
                            gameVars[70] + screenWidth - 7, y);
                }
                drawHealthBar(graphics, slot);
            } else {
                Resources.textPainter.drawGlyph(graphics,
                        gameVars[70] + screenWidth - 7, y, 52);
            }
            int x;
            // glyphSizes[122] is the width of icon 30. The row starts one pixel past it, but never
            // left of gameVars[70].
            if ((x = (glyphSizes[122]+ 1)) < gameVars[70]) {
                x = gameVars[70];
            }
            if (activeCount == 1) {
                String left = Localizer.strings[144];
                String right = Localizer.strings[143];
                int leftWidth = Resources.textPainter.measure(left, (byte) 1 );
                int rightWidth = Resources.textPainter.measure(right, (byte) 1 );
                int spacer = (right.length() > 8)
                        ? 0
                        : (8 - right.length()) * Resources.textPainter.
                                measure('0', (byte) 1 );
                int pad = 2
                        * Resources.textPainter.measure('0', (byte) 1 );
                int startX = ((gameVars[59] - leftWidth) - rightWidth) - pad
                        - spacer >> 1;
                graphics.setColor(0xffffff);
                Resources.textPainter.drawText(graphics, right,
                        (startX + leftWidth) + pad + spacer, 2,
                        Graphics.TOP | Graphics.LEFT);
                Resources.textPainter.drawText(graphics, left, startX, 2,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                Object placeholder = null;
                int entryWidth = slot * 7;
                drawIcon(graphics,
                        0 + (slot == focusIndex ? 5 : slot), x, y + 1);
                x += 8;
                graphics.setColor(colorValue);
                Resources.textPainter.drawEntry(graphics, null,
                        entryWidth, 7,
                        x + 2,
                        y, 20);
            }
        }
    }

    /**
     * Draws up to three marker icons for the given slot.
     *
     * @param graphics graphics context into which to draw
     * @param slot index of the player slot
     */
    private void drawHealthBar(Graphics graphics, int slot) {
        if ((gameVars[3] != 68) && (gameVars[3] != 67) && (slot < activeCount)) {
            int x = ((gameVars[70] + 16) + 1);
            int lives;
            if (slot == focusIndex) {
                lives = gameVars[28];
            } else {
                // Other slots take their count from bits 2 and 3 of byte 9. One more is added when
                // byte 0 is neither 26 nor 0, and the total is capped at 3 below.
                lives = (dotMaps[slot][9] >> 2) & 3;
                byte kind;
                if (((kind = dotMaps[slot][0]) != 26) && (kind != 0)) {
                    ++lives;
                }
            }
            lives = ((lives > 3) ? 3 : lives);
            int y = gameVars[71] + screenHeight + 1;
            graphics.setColor(0x000000);
            // Clears the three icon positions x-16, x-8 and x before the icons are drawn from
            // right to left.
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
    private void drawLives(Graphics graphics) {
        if ((gameVars[3] != 68) && (gameVars[3] != 67)) {
            int first;
            if ((first = gameVars[25] - 4) < 0) {
                first = 0;
            }
            // Draws entries gameVars[25]-4 to gameVars[25], never below 0. Each later entry is
            // placed further left, e.g. 7 gives entries 3 to 7 with 7 leftmost. The activeGrid
            // index is capped at 20, but the position still uses the uncapped index.
            for (int index = first; index <= gameVars[25]; ) {
                int clamped = index;
                clamped = ((index > 20) ? 20 : index);
                // glyphSizes[70] is the width of icon 17; each icon step is that width plus one
                // pixel.
                drawIcon(graphics, 17 + activeGrid[clamped][0],
                        gameVars[70] + screenWidth
                        - ((glyphSizes[70] + 1) * (1 + (index - first))),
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
        // Returned when the platform lookup throws and the key is not one of those mapped below.
        int action = -28263;
        try {
            action = super.getGameAction(keyCode);
        } catch (Exception ignored) {
        }
        // These key codes and the number keys below override whatever the platform returned.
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
        // Every press sets these, whichever branch follows.
        gameOverFlag = true;
        finished = false;
        waitTicks = keyCode;
        fullscreen = false;
        debug = false;
        // With several slots and gameVars[3] at 11 or 18, only the soft keys -6 and -7 are
        // handled.
        if (((gameVars[3] != 11) && (gameVars[3] != 18)) || (activeCount <= 1)
                || (keyCode == -7) || (keyCode == -6)) {
            Command command = null;
            // firstElement throws on an empty command list. The catch then lets the key fall
            // through to the game action handling.
            try {
                if (keyCode == -6) {
                    command = (Command) commandList.firstElement();
                } else if ((commandList.size() > 1) && (keyCode == -7)) {
                    command = (Command) commandList.lastElement();
                }
                // In states 34 and 38 the menu command is turned into a fire press.
                if ((command == menuCommand)
                        && ((gameVars[3] == 34) || (gameVars[3] == 38))) {
                    command = null;
                    keyCode = -5;
                }
                if (((command != null) && (command != blankCommand))
                        && (!(activeCount > 1)
                            || ((gameVars[3] != 10) && (gameVars[3] != 17)))) {
                    Command selected = command;
                    LocaleSource self = this;
                    activeCommand = selected;
                    if (selected != self.blankCommand) {
                        // Cancel stops the loop except when gameVars[3] is 3, where it is only
                        // stored. After any command the key is not also handled as a game action.
                        if ((selected == self.cancelCommand)
                                && (gameVars[3] != 3)) {
                            LocaleSource alias = self;
                            self.running = false;
                            return;
                        }
                        self.activeCommand = selected;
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
            // 33554430 is 2^25 - 2, so only bits 1 to 24 are kept and bit 0 is cleared on every
            // press.
            actionBits &= 33554430;
            if (gameVars[3] == 23) {
                actionBits |= TextInput.mapKeyCode(keyCode, action);
            }
            if (keyCode == '*') {
                // '*' toggles gameVars[40] between 1 and 2, muting on 2. The value is copied into
                // saveBuffer[0] either way. The key still goes on to the action checks below.
                if (gameVars[40] == 1) {
                    gameVars[40] = 2;
                    Display.menuItems[15][0] = Localizer.strings[104];
                    sound.mute();
                    saveBuffer[0] = (byte) gameVars[40];
                    if (gameVars[3] == 52) {
                        sound.clear();
                        sound.play(2, true);
                    }
                } else {
                    gameVars[40] = 1;
                    Display.menuItems[15][0] = Localizer.strings[105];
                    sound.unmute();
                    // gameVars[0] is set to 6 unless it is 2 or 10.
                    if ((gameVars[0] != 2) && (gameVars[0] != 10)) {
                        gameVars[0] = 6;
                    }
                }
                saveBuffer[0] = (byte) gameVars[40];
            }
            if ((action == LEFT) && (gameVars[3] != 11)
                    && (gameVars[3] != 52) && (gameVars[3] != 55)) {
                // Key bits: up 1, down 2, left 4, right 8, fire 16. Left and right are ignored in
                // states 11, 52 and 55.
                cameraX = 4;
                return;
            }
            if ((action == RIGHT) && (gameVars[3] != 11)
                    && (gameVars[3] != 52) && (gameVars[3] != 55)) {
                cameraX = 8;
                return;
            }
            if (action == UP) {
                cameraX = 1;
                return;
            }
            if (action == DOWN) {
                cameraX = 2;
                return;
            }
            if ((action == FIRE) && (!(activeCount > 1)
                    || ((gameVars[3] != 10) && (gameVars[3] != 17)))) {
                cameraX = 16;
                return;
            }
            if ((keyCode == -6) && (activeCount > 1)
                    && ((gameVars[3] == 10) || (gameVars[3] == 17))) {
                // cameraY must be saved before cameraX is overwritten with the fire bit, so it
                // keeps the last direction.
                if (gameVars[3] == 10) {
                    cameraY = cameraX;
                }
                actionPending = true;
                cameraX = 16;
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
        // keyPressed always clears fullscreen, so after a press the release sets debug.
        if (fullscreen) {
            waitTicks = 9999;
        } else {
            debug = true;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException ignored) {
        }
        // In state 23 a release clears exactly the bits its press set, using the same mapping.
        if (gameVars[3] == 23) {
            actionBits &= ~TextInput.mapKeyCode(keyCode, action);
        }
    }

}
