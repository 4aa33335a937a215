import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws and measures text with the MIDP system fonts, in the colour last set on the Graphics.
 * Style 1 is plain text, style 2 the highlighted cursor cell of the name entry.
 */
public class TextRenderer {
    /**
     * There is one shared instance.
     */
    static TextRenderer font = new TextRenderer();
    /** Fonts by style; index 3 holds the font of drawGlyph. */
    private Font[] fonts = new Font[4];

    /**
     * step must be 1, 2 or 3. fonts[0] is never set, so a style must be one of these, and only
     * after its step has run.
     */
    void loadStep(int step) {
        // Step 1 sets up style 1, step 2 the bold style 2 and step 3 the digit glyphs.
        fonts[step] = Font.getFont(step == 3 ? Font.FACE_MONOSPACE : Font.FACE_PROPORTIONAL,
            step == 2 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * This needs loadStep for the style to have run, or the font is null.
     */
    int finishLoading(byte style) {
        return lineHeight(style);
    }

    int lineHeight(byte style) {
        return fonts[style].getHeight();
    }

    int stringWidth(String s, byte style) {
        return fonts[style].stringWidth(s);
    }

    int charWidth(char c, byte style) {
        return fonts[style].charWidth(c);
    }

    int charWidth(char c) {
        // Style 1 is the default.
        return charWidth(c, (byte) 1);
    }

    void drawString(Graphics g, String s, int x, int y, int anchor) {
        draw(g, fonts[1], s, x, y, anchor);
    }

    void drawSubstring(Graphics g, String s, int off, int len, int x, int y, int anchor) {
        // off + len must not exceed s.length().
        draw(g, fonts[1], s.substring(off, off + len), x, y, anchor);
    }

    void drawChars(Graphics g, char[] c, int off, int len, int x, int y, int anchor) {
        draw(g, fonts[1], new String(c, off, len), x, y, anchor);
    }

    void drawChar(Graphics g, byte style, char c, int x, int y) {
        // The caller's colour is saved and set again, so drawing a char leaves it unchanged.
        int color = g.getColor();
        // The cursor cell is filled in the current colour, so style 2 draws in inverse (black).
        if (style == 2) {
            g.setColor(0);
        }
        draw(g, fonts[style], String.valueOf(c), x, y, 0);
        g.setColor(color);
    }

    /**
     * Draws digit glyphs 0-9 at the top-left corner x, y; glyph 52 is the empty-slot dash. Like a
     * glyph image, each is an opaque 6-pixel cell, so a number redrawn in place replaces its digits.
     */
    void drawGlyph(Graphics g, int x, int y, int glyph) {
        // The cell is always 6 wide, whatever the font's char width. A wider glyph is cut off by
        // the clip. Glyphs other than 0-9 and 52 give whatever char '0' + glyph is.
        drawBox(g, fonts[3], String.valueOf(glyph == 52 ? '-' : (char) ('0' + glyph)), x, y, 6, true);
    }

    /** Resolves the anchor by hand (anchor 0 is TOP|LEFT), since drawString has no VCENTER. */
    private static void draw(Graphics g, Font f, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            // Halving the width centres the text: a width of 30 at x 64 starts at 49.
            x -= f.stringWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= f.stringWidth(s);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= f.getHeight() >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= f.getHeight();
        }
        // The box is exactly as wide as the text and is not filled, so the background shows
        // through.
        drawBox(g, f, s, x, y, f.stringWidth(s), false);
    }

    /**
     * Draws the text inside its own box, whatever clip the caller left set (as a renderer of glyph
     * images sets its own clip per glyph), filled black first when opaque; the caller's clip is
     * set again afterwards.
     */
    private static void drawBox(Graphics g, Font f, String s, int x, int y, int width, boolean opaque) {
        // The caller's clip is saved before drawBox narrows it.
        int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
        // The box clip keeps the text from drawing outside x..x+width and y..y+height.
        g.setClip(x, y, width, f.getHeight());
        if (opaque) {
            int color = g.getColor();
            g.setColor(0);
            g.fillRect(x, y, width, f.getHeight());
            g.setColor(color);
        }
        g.setFont(f);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
