/*
 * Adds a seven-cell multi-tap text field on top of Display's pages, active on pages flagged in
 * hasTextEntry. mapKeyCode packs a digit or '#' key into bit 0 and the top bits of a key word, or
 * turns other keys into game-action bits. handleKey unpacks that digit, cycles letters from
 * keyTable into textBuffer and moves the cursor, and passes any other key to Display. paint draws
 * Display and then, on a text page, the cells, their underlines and a blinking cursor. All of this
 * state is static and shared.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextInput extends Display {
    static boolean[] hasTextEntry;
    static int textY;
    /**
     * A space marks an empty cell, and paint draws no glyph for it.
     */
    public static char[] textBuffer = new char[7];
    private static int cursorPos = 0;
    private static int cursorColor = 7368816; // 0x707070

    private static boolean cursorVisible = false;
    private static long blinkAccum = 0L;
    private static long lastTime = 0L;

    /**
     * Row r serves decoded code r. The '0' key gives row 0, '2' gives row 2 (A, B, C, 2) and '#'
     * gives row 10, the single space.
     */
    private static char[][] keyTable = {
        {'0'},
        {'1'},
        {'A', 'B', 'C', '2'},
        {'D', 'E', 'F', '3'},
        {'G', 'H', 'I', '4'},
        {'J', 'K', 'L', '5'},
        {'M', 'N', 'O', '6'},
        {'P', 'Q', 'R', 'S', '7'},
        {'T', 'U', 'V', '8'},
        {'W', 'X', 'Y', 'Z', '9'},
        {' '}
    };
    /**
     * keyIndex is the position within the row of lastKey. A value of -1 in both means the next
     * press starts a fresh cell.
     */
    private static int keyIndex;
    private static int lastKey;

    static {
        for (int i = 0; i < 7; i++) textBuffer[i] = ' ';
    }

    /**
     * Shows the cursor, restarts the blink timer and returns to the first cell, but keeps the
     * characters already in textBuffer.
     */
    public static void reset() {
        lastTime = 0L;
        blinkAccum = 0L;
        cursorVisible = true;
        keyIndex = -1;
        lastKey = -1;
        cursorPos = 0;
    }

    /**
     * Must run before handleKey or paint, since both index hasTextEntry by currentPage. Every
     * entry starts false.
     */
    public static void initSlots(int n) {
        Display.initPages(n);
        hasTextEntry = new boolean[n];
    }

    private static void advanceCursor() {
        // Wraps from the last cell to the first and clears the multi-tap state, so the next press
        // writes a new character.
        if (++cursorPos >= textBuffer.length) cursorPos = 0;
        lastKey = -1;
        keyIndex = -1;
    }

    public static int mapKeyCode(int code, int gameAction) {
        int k = 0;
        int c = code;
        if (code == Canvas.KEY_POUND) c = 58;
        // Digit keys 0 to 9 and '#' (mapped past '9') become c 1 to 11; other keys fall through
        // to the game keys. Bit 0 plus the high bits carry c, and handleKey decodes it back.
        if ((c -= 47) > 0 && c < 12) {
            // For '5' (53), c is 6: bit 0 stays clear and 6 << 28 sets bits 29 and 30. For '#', c
            // is 11, which sets bit 31 and bit 0, so k is negative.
            k = (c & 1) | ((c & 254) << 28);
        } else {
            // Other keys with no listed action give 0. handleKey then sees neither a digit nor a
            // RIGHT or LEFT bit and passes it to Display.
            switch (gameAction) {
                case Canvas.UP: k = 2; break;
                case Canvas.LEFT: k = 4; break;
                case Canvas.RIGHT: k = 32; break;
                case Canvas.DOWN: k = 64; break;
                case Canvas.FIRE: k = 256; break;
            }
        }
        return k;
    }

    public static boolean handleKey(int key) {
        boolean handled = false;
        if (hasTextEntry[currentPage]) {
            // The blink timer only advances when a key arrives. A clock that goes backwards adds
            // nothing.
            long now = System.currentTimeMillis();
            long dt = now - lastTime;
            lastTime = now;
            if (dt > 0L) blinkAccum += dt;
            if (blinkAccum >= 500L) {
                cursorVisible = !cursorVisible;
                blinkAccum = 0L;
            }
            // This reverses mapKeyCode, so code equals c. After decrementing, code 0 to 10 indexes
            // keyTable.
            int code = key >>> 28 | key & 1;
            if (code != 0) {
                --code;
                // A different key first moves on to the next cell; repeating the same key cycles
                // letters in place. Pressing '2' three times sets keyIndex to 0, 1, then 2, so the
                // cell shows A, B, then C.
                if (code != lastKey && lastKey != -1) advanceCursor();
                lastKey = code;
                if (++keyIndex >= keyTable[lastKey].length) keyIndex = 0;
                textBuffer[cursorPos] = keyTable[lastKey][keyIndex];
                // Entering a space moves on at once, so '#' both writes a blank and advances.
                if (textBuffer[cursorPos] == ' ') advanceCursor();
            } else if ((key & 32) != 0) {
                advanceCursor();
            } else if ((key & 4) != 0) {
                if (--cursorPos < 0) cursorPos = textBuffer.length - 1;
                keyIndex = -1;
                lastKey = -1;
            } else {
                handled = Display.handleKey(key);
            }
        } else {
            handled = Display.handleKey(key);
            // Checked after Display.handleKey has run. If the current page then has text entry and
            // pressState is 0, the cursor and blink state restart.
            if (hasTextEntry[currentPage] && pressState == 0) reset();
        }
        return handled;
    }

    public static void paint(Graphics g, Font f) {
        Display.paint(g, f);
        int startY = textY;
        if (hasTextEntry[currentPage]) {
            int h = TextRenderer.font.lineHeight((byte) 1);
            int w = TextRenderer.font.charWidth('W', (byte) 1);
            int charW = w + 2;
            // Centers seven cells on a 128-pixel width. With 'W' 6 pixels wide, each cell is 8,
            // and (128 - 56) / 2 gives 36.
            int startX = (128 - charW * textBuffer.length) / 2;
            g.setColor(0);
            g.setClip(0, 0, 128, 128);
            g.fillRect(startX, startY - 1, w * 9, h + 4);
            for (int i = 0; i < textBuffer.length; i++) {
                g.setClip(0, 0, 128, 128);
                g.setColor(Display.accentColor);
                g.fillRect(startX, startY + h + 2, w, 1);
                if (cursorVisible && cursorPos == i) {
                    g.setColor(cursorColor);
                    g.fillRect(startX, startY - 1, w, h + 2);
                    if (textBuffer[i] != ' ') {
                        // The cursor cell draws its glyph in style 2 over the cursor color. Each
                        // glyph is centered by half the gap between w and its own width.
                        TextRenderer.font.drawChar(g, (byte) 2, textBuffer[i],
                            startX + (w - TextRenderer.font.charWidth(textBuffer[i]) >> 1), startY);
                    }
                } else {
                    g.setColor(Display.accentColor);
                    if (textBuffer[i] != ' ') {
                        TextRenderer.font.drawChar(g, (byte) 1, textBuffer[i],
                            startX + (w - TextRenderer.font.charWidth(textBuffer[i]) >> 1), startY);
                    }
                }
                startX += charW;
            }
        }
    }
}
