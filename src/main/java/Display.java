/*
 * Draws and navigates a paged menu on a 128 by 128 screen, keeping all state in static fields:
 * per-page label lines, item arrays holding String or char[] entries, and per-item disabled flags.
 * paint clears drawY and then calls drawTopBar, drawLabels, the scroll indicator, drawSideBars,
 * drawItems and drawSoftKeys in that order. drawTopBar, drawLabels and drawItems move the shared
 * drawY cursor down past what they draw. handleKey moves selectedIndex over the current page, and
 * drawItems scrolls the list to keep that item visible. initPages must run first, because every
 * other method indexes the arrays it allocates.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Display {
    private static int WHITE_COLOR = 0x00FFFFFF;
    static int accentColor = 0xFFDDDD00;
    private static int FG_COLOR = 0x00FFFF00;
    
    /**
     * The three arrays are indexed by page, then by item. A menuItems entry is a String or a
     * char[], and null entries are skipped when drawing and navigating.
     */
    static String[][] menuLabels;
    static Object[][] menuItems;
    static boolean[][] disabledItems;
    static int currentPage;
    static int selectedIndex;
    /**
     * When this is 1, the selected item is drawn with the third (pressed) frame of itemTile.
     */
    static int pressState = 0;
    /**
     * True draws items as icon rows itemHeight + 2 apart. paint clears it for one drawItems call
     * to list the labels as plain centred lines.
     */
    public static boolean largeMode = true;
    private static int[] pageOffsets;
    private static int[] scrollOffsets;
    public static boolean fromMainMenu = true;
    public static Image itemTile;
    public static Image frameImage;
    public static Image leftBarImage;
    public static Image rightBarImage;
    public static Image bottomBarImage;
    public static Image topBarImage;
    public static Image scrollArrows;
    public static Image titleImage;
    public static Image logoImage;
    /**
     * Vertical offset of the item list, always changed in steps of itemHeight + 2. It persists
     * between paints.
     */
    public static int listScroll;
    public static boolean scrollable;
    public static int drawY;
    /**
     * The background, bars, frames, label text and soft keys are drawn only while this is
     * non-zero. paint sets it to 1 when the list scrolls and lowers it by one after each paint.
     */
    public static int redrawFrames;
    /**
     * Set by drawLabels and read by paint to centre the scroll indicator beside the label frame.
     */
    public static int labelBoxHeight;
    /**
     * Widths of the left cap, the repeated middle slice and the right cap cut from itemTile.
     */
    private static int tileLeftWidth = 8;
    private static int tileMiddleWidth = 16;
    private static int tileRightWidth = 8;

    public static void initPages(int pageCount) {
        menuLabels = new String[pageCount][];
        menuItems = new Object[pageCount][];
        disabledItems = new boolean[pageCount][];
        scrollOffsets = new int[pageCount];
        pageOffsets = new int[pageCount];
        // Page 0 starts with one null label, which drawLabels treats as no label.
        menuLabels[0] = new String[1];
    }

    /**
     * Bit 0x100 flashes the pressed item and returns true. Bit 2 moves up and bit 0x40 moves down,
     * and both of these return false. A page with no items returns false at once. Each loop ends
     * only on a non-null, enabled item, so the page needs at least one such item. Example: with 3
     * items, item 2 disabled and index 0, pressing up wraps to 2, skips it and stops at 1.
     */
    public static boolean handleKey(int keys) {
        boolean handled = false;
        if (menuItems[currentPage] == null || menuItems[currentPage].length <= 0) {
            return false;
        }
        if ((keys & 0x100) != 0) {
            Pacman.canvas.flashPressedItem();
            handled = true;
        } else if ((keys & 2) != 0) {
            // move up, wrapping around and skipping empty or disabled entries
            do {
                if (Display.selectedIndex > 0) {
                    --Display.selectedIndex;
                    continue;
                }
                Display.selectedIndex = menuItems[Display.currentPage].length - 1;
            } while (menuItems[Display.currentPage][Display.selectedIndex] == null || disabledItems[Display.currentPage] != null && disabledItems[Display.currentPage][Display.selectedIndex]);
        } else if ((keys & 0x40) != 0) {
            // move down, wrapping around and skipping empty or disabled entries
            do {
                if (Display.selectedIndex < menuItems[Display.currentPage].length - 1) {
                    ++Display.selectedIndex;
                    continue;
                }
                Display.selectedIndex = 0;
            } while (menuItems[Display.currentPage][Display.selectedIndex] == null || disabledItems[Display.currentPage] != null && disabledItems[Display.currentPage][Display.selectedIndex]);
        }
        return handled;
    }

    /**
     * Null checks let this run before initPages. listScroll and selectedIndex are left unchanged.
     */
    public static void resetScroll() {
        if (pageOffsets != null) {
            for (int i = 0; i < pageOffsets.length; ++i) {
                pageOffsets[i] = 0;
            }
        }
        if (scrollOffsets != null) {
            for (int i = 0; i < scrollOffsets.length; ++i) {
                scrollOffsets[i] = 0;
            }
        }
    }

    /**
     * Walks the pages from last to first. Each non-null label array is rewrapped by
     * Localizer.wrapLines at width 114, and the canvas repaints after every page.
     */
    public static void refreshPages(Font font, int maxWidth, int maxHeight) {
        for (int page = menuLabels.length - 1; page >= 0; --page) {
            if (menuLabels[page] == null) continue;
            menuLabels[page] = Localizer.wrapLines(menuLabels[page], 114);
            Pacman.canvas.repaint();
            Pacman.canvas.serviceRepaints();
        }
    }

    /**
     * Compares the localized string for stringId against the current page's items with equals and
     * returns the first matching index.
     */
    public static int indexOfLabel(int stringId) {
        int n = menuItems[currentPage].length;
        String label = Localizer.strings[stringId];
        for (int i = 0; i < n; ++i) {
            if (!label.equals(menuItems[currentPage][i])) continue;
            return i;
        }
        // Returns -1 when no item equals the string; char[] items and empty slots never match.
        return -1;
    }

    public static void drawTopBar(Graphics graphics) {
        if (redrawFrames != 0) {
            graphics.setClip(0, 0, 128, 128);
            graphics.drawImage(topBarImage, 0, 0, 0);
        }
        // drawY advances even when the bar is not redrawn, so the layout below stays the same on
        // partial repaints.
        drawY += topBarImage.getHeight();
    }

    public static void drawLabels(Graphics graphics, String[] lines) {
        // Half of what remains of the frame image after the 8 px middle band; this is the height
        // of its top and bottom borders.
        int frameInset = (frameImage.getHeight() - 8) >> 1;
        int fontHeight = TextRenderer.font.lineHeight((byte) 1) + 1;
        int textLineCount = lines != null ? lines.length : 0;
        if (textLineCount == 0) {
            return;
        }
        // A single null line, or the literal empty string, draws nothing and leaves drawY and
        // labelBoxHeight unchanged.
        if (lines.length == 1 && (lines[0] == null || lines[0] == "")) {
            return;
        }
        // Rounds the text height plus 7 down to a multiple of frameInset. With a 24 px frame image
        // (frameInset = 8), 12 px lines and 2 lines: (24 - 1 + 8) / 8 * 8 = 24, top padding 0,
        // labelBoxHeight = 24 + 16 - 4 = 36.
        int textBoxHeight = (textLineCount * fontHeight - 1 + 8) / frameInset * frameInset;
        int paddingTop = (textBoxHeight - textLineCount * fontHeight) >> 1;
        labelBoxHeight = textBoxHeight + (frameInset << 1) - (frameInset >> 1);
        // The text start is taken before drawY moves, so it lands below the top border plus the
        // centring padding.
        int y = drawY + frameInset + paddingTop;
        if (redrawFrames != 0) {
            graphics.setClip(0, drawY, 128, frameInset);
            graphics.drawImage(frameImage, 0, drawY, 0);
        }
        drawY += frameInset;
        int clipTrim = 0;
        int oy;
        if (redrawFrames != 0) {
            // Middle rows come from the 8 px band just below the top corner. A strip that would
            // run past textBoxHeight is clipped by the negative clipTrim.
            for (oy = 0; oy < textBoxHeight; oy += 8) {
                if (oy > textBoxHeight - 8) {
                    clipTrim = textBoxHeight - oy - 8;
                }
                graphics.setClip(0, drawY + oy, 128, 8 + clipTrim);
                graphics.drawImage(frameImage, 0, drawY + oy - frameInset, 0);
            }
        }
        drawY += textBoxHeight;
        if (redrawFrames != 0) {
            graphics.setClip(0, drawY, 128, frameInset);
            // Shifting the image up by 8 + frameInset shows its bottom frameInset rows, so the
            // frame image is expected to be 2 * frameInset + 8 tall.
            graphics.drawImage(frameImage, 0, drawY - 8 - frameInset, 0);
        }
        drawY += frameInset;
        // Lines are drawn centred at x = 64, one every fontHeight pixels, only on redraw frames.
        if (redrawFrames != 0) {
            graphics.setColor(WHITE_COLOR);
            for (oy = 0; oy < textLineCount; ++oy) {
                TextRenderer.font.drawString(graphics, lines[oy],
                    64, y, Graphics.TOP | Graphics.HCENTER);
                y += fontHeight;
            }
        }
    }

    /**
     * Tiles both bar images every 16 px from the current drawY down to the bottom bar. The last
     * tile may overlap the bottom bar, which drawSoftKeys paints afterwards.
     */
    public static void drawSideBars(Graphics graphics) {
        if (redrawFrames == 0) {
            return;
        }
        int barsEndY = 128 - bottomBarImage.getHeight();
        int barY = drawY;
        int rightBarX = 128 - rightBarImage.getWidth();
        graphics.setClip(0, 0, 128, 128);
        while (barY < barsEndY) {
            graphics.drawImage(leftBarImage, 0, barY, 0);
            graphics.drawImage(rightBarImage, rightBarX, barY, 0);
            barY += 16;
        }
    }

    // itemTile holds three stacked frames: normal, selected, pressed
    private static void drawItemIcon(Graphics graphics, int y, int frame,
            int tileIndex) {
        // Each frame is a third of the image height. Shifting the image up by frame * h shows the
        // chosen frame inside the clip.
        int h = itemTile.getHeight() / 3;
        graphics.setClip(7, y, tileLeftWidth, h);
        graphics.drawImage(itemTile, 7, y - frame * h, 0);
        int clipTrim = 0;
        int bodyEndX = 115 - tileLeftWidth - tileRightWidth;
        // With the default widths, bodyEndX is 99 and strips start at 8, 24, ... 104. The strip
        // at 104 is clipped to 3 px, so the body ends at x = 114, where the right cap starts.
        for (int stripX = tileLeftWidth; stripX < bodyEndX + tileRightWidth;
                stripX += tileMiddleWidth) {
            if (stripX > bodyEndX - tileRightWidth) {
                clipTrim = bodyEndX - tileRightWidth - stripX;
            }
            graphics.setClip(stripX + 7, y, tileMiddleWidth + clipTrim, h);
            // With the default widths the image lands 8 px left of each strip, so every strip
            // shows image columns 8 to 23.
            graphics.drawImage(itemTile, stripX + 7 - tileRightWidth, y - frame * h, 0);
        }
        // With the default widths endX is 114. The image is drawn at x = 90, so the clip shows its
        // columns 24 to 31 as the right cap.
        int endX = 7 + (bodyEndX + tileRightWidth);
        graphics.setClip(endX, y, tileRightWidth, h);
        graphics.drawImage(itemTile, endX - tileMiddleWidth - tileRightWidth, y - frame * h, 0);
        // frameTable holds four shorts per tile; entries 2 and 3 give the width and height used
        // to place and vertically centre the icon.
        int tableIndex = tileIndex * 4;
        short iconWidth = LocaleSource.frameTable[tableIndex + 2];
        short iconHeight = LocaleSource.frameTable[tableIndex + 3];
        graphics.setClip(0, 0, 128, 128);
        // The icon's x is 11 plus half its width, and its y centres the icon height within the
        // frame height.
        Pacman.canvas.drawTile(graphics, tileIndex, 9 + 2 + iconWidth / 2, y +
            (h - iconHeight) / 2);
    }

    private static void drawItems(Graphics graphics, Object[] objects) {
        int selectedY;
        int index;
        // The pre-increment also moves drawY, leaving a 1 px gap above the first row.
        int listTop = ++drawY;
        int itemHeight = itemTile.getHeight() / 3;
        int fontHeight = TextRenderer.font.lineHeight((byte) 1);
        int itemCount = objects != null ? objects.length : 0;
        int listHeight = 128 - bottomBarImage.getHeight() - listTop;
        // Assumes one row per index up to the selected item.
        int selectedOffset = selectedIndex * (itemHeight + 2);
        // keep the selected item inside the visible list area
        for (selectedY = selectedOffset + listTop; selectedY + listScroll < listTop; listScroll += itemHeight + 2) {
        }
        // Example: with itemHeight 16 (step 18), listTop 40, listHeight 70 and selectedIndex 4,
        // selectedY is 112. Since 112 + 16 > 110, listScroll becomes -18 and the loop stops at
        // exactly 110.
        while (selectedY + listScroll + itemHeight > listTop + listHeight) {
            listScroll -= itemHeight + 2;
        }
        // Shifting drawY by listScroll lets the loop below skip rows that are scrolled above
        // listTop.
        drawY += listScroll;
        if (itemCount == 0) {
            // With no items, TextInput gets the vertically centred text position of the first row.
            TextInput.textY = drawY + (itemHeight - fontHeight >> 1);
            return;
        }
        for (index = 0; index < itemCount; ++index) {
            // Disabled and null items take up no row.
            if (!(disabledItems[currentPage] != null && disabledItems[currentPage][index])
                    && objects[index] != null) {
                // A row scrolled above the list top uses its height but is not drawn.
                if (drawY < listTop) {
                    drawY += itemHeight + 2;
                } else {
                    // Drawing stops at the first row that would cross the bottom of the list area.
                    if (drawY + itemHeight > listTop + listHeight) {
                        return;
                    }
                    String itemText = null;
                    char[] itemChars = null;
                    if (objects[index] instanceof char[]) {
                        itemChars = (char[])objects[index];
                    } else {
                        itemText = (String)objects[index];
                    }
                    // The default icon cycles through tiles 75 to 82 by index. The comparisons
                    // below pick fixed tiles for certain localized strings.
                    int iconTile = 75 + index % 8;
                    if (largeMode && itemText != null) {
                        if (itemText != null && Localizer.strings != null) {
                            if (itemText.equals(Localizer.strings[118])) {
                                iconTile = 4;
                            } else if (itemText.equals(Localizer.strings[101])) {
                                iconTile = 82;
                            } else if (itemText.equals(Localizer.strings[104]) || itemText.equals(Localizer.strings[105])) {
                                iconTile = 99;
                            } else if (itemText.equals(Localizer.strings[91])) {
                                iconTile = 81;
                            } else if (itemText.equals(Localizer.strings[99])) {
                                iconTile = 73;
                            } else if (itemText.equals(Localizer.strings[100])) {
                                iconTile = 71;
                            }
                        }
                        int frameIndex = 0;
                        if (selectedIndex == index) {
                            frameIndex = 1;
                            if (pressState == 1) {
                                frameIndex = 2;
                            }
                        }
                        Display.drawItemIcon(graphics, drawY, frameIndex, iconTile);
                    }
                    // Text is centred vertically in the row, 1 px lower.
                    int textY = drawY + (itemHeight - fontHeight >> 1) + 1;
                    if (itemText != null) {
                        if (largeMode) {
                            graphics.setColor(FG_COLOR);
                            // An item equal to localized string 117 is drawn in red.
                            if (Localizer.strings != null && itemText.equals(Localizer.strings[117])) {
                                graphics.setColor(0xFF0000);
                            }
                            // Large-mode text is left-aligned after the icon and small-mode text
                            // is centred.
                            TextRenderer.font.drawString(graphics, itemText, 21, textY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.setColor(WHITE_COLOR);
                            TextRenderer.font.drawString(graphics, itemText, 64, textY, Graphics.TOP | Graphics.HCENTER);
                        }
                    } else if (LocaleSource.gameVars[3] != 23 && itemChars != null) {
                        int frameIndex = 0;
                        if (selectedIndex == index) {
                            frameIndex = 1;
                            if (pressState == 1) {
                                frameIndex = 2;
                            }
                        }
                        Display.drawItemIcon(graphics, drawY, frameIndex, iconTile);
                        graphics.setColor(FG_COLOR);
                        TextRenderer.font.drawChars(graphics, itemChars, 0, itemChars.length, 21, textY, Graphics.TOP | Graphics.LEFT);
                    }
                    // Large mode steps a full tile row; small mode steps one font line.
                    drawY += largeMode ? itemHeight + 2 : fontHeight + 2;
                }
            }
        }
    }

    /**
     * Draws the bottom bar with the labels of the first and last commands centred at x 36 and 94.
     * A label that is the literal single space is not drawn. commandList must not be empty, since
     * firstElement throws on an empty Vector.
     */
    public static void drawSoftKeys(Graphics graphics) {
        String label;
        int barY = 128 - bottomBarImage.getHeight();
        if (redrawFrames != 0) {
            graphics.setClip(0, 0, 128, 128);
            graphics.drawImage(bottomBarImage, 0, barY, 0);
            graphics.setColor(WHITE_COLOR);
            if (((Command) Pacman.canvas.commandList.firstElement()).getLabel() != " ") {
                label = ((Command) Pacman.canvas.commandList.firstElement()).getLabel();
                TextRenderer.font.drawString(graphics, label, 36, 115, Graphics.TOP | Graphics.HCENTER);
            }
            if (((Command) Pacman.canvas.commandList.lastElement()).getLabel() != " ") {
                label = ((Command) Pacman.canvas.commandList.lastElement()).getLabel();
                TextRenderer.font.drawString(graphics, label, 94, 115, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    public static void paint(Graphics graphics, Font font) {
        // Keeps redrawing everything each frame while the list scrolls, or while gameVars[3] is
        // 59.
        if (scrollable || LocaleSource.gameVars[3] == 59) {
            redrawFrames = 1;
        }
        if (redrawFrames != 0) {
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
        }
        drawY = 0;
        Display.drawTopBar(graphics);
        // Labels go in the framed box only when the page has items, or gameVars[3] is 23.
        // Otherwise they are listed instead, further below.
        if (menuItems[currentPage] != null && (menuItems[currentPage].length != 0 || LocaleSource.gameVars[3] == 23)) {
            Display.drawLabels(graphics, menuLabels[currentPage]);
        }
        int itemCount = menuItems[currentPage] != null ? menuItems[currentPage].length : 0;
        int lastIndex = itemCount - 1;

        // Disabled items are taken out of the count used for the scroll test. lastIndex moves back
        // to the last enabled item for the lower arrow's state.
        if (disabledItems[currentPage] != null) {
            int disabledCount = 0;
            for (int i = 0; i < itemCount; ++i) {
                if (!disabledItems[currentPage][i]) continue;
                ++disabledCount;
            }
            // the last item that can be selected
            while (lastIndex > 0 && disabledItems[currentPage][lastIndex]) --lastIndex;
            itemCount -= disabledCount;
        }
        // Scrolls when the rows (itemHeight + 2 each) exceed the space between drawY and the
        // bottom bar less 1 px, and only in large mode.
        scrollable = 128 - bottomBarImage.getHeight() - drawY - 1 < itemCount *
                (itemTile.getHeight() / 3 + 2) && largeMode;
        if (scrollable) {
            int w = scrollArrows.getWidth();
            int h = scrollArrows.getHeight();
            int frameInset = frameImage.getHeight() - 8 >> 1;
            int indicatorX = 118 - w;
            // drawY - frameInset/2 - labelBoxHeight is the top of the label frame, so the indicator
            // is centred in its first labelBoxHeight pixels. With frameInset = 8 and a 36 px box it
            // sits (36 - h) / 2 below the frame top.
            int y = drawY - (frameInset >> 1) - labelBoxHeight + (labelBoxHeight - h >> 1);
            graphics.setClip(indicatorX, y, w, h);
            // The upper half is dimmed when the first item is selected, and the lower half when
            // the last enabled item is. The halves are filled with a 1 px gap between them before
            // the arrow image is drawn over them.
            graphics.setColor(selectedIndex == 0 ? 0x888800 : FG_COLOR);
            graphics.fillRect(indicatorX, y, w, h >> 1);
            graphics.setColor(selectedIndex == lastIndex ? 0x888800 : FG_COLOR);
            graphics.fillRect(indicatorX, y + (h >> 1) + 1, w, h >> 1);
            graphics.drawImage(scrollArrows, indicatorX, y, 0);
        }
        Display.drawSideBars(graphics);
        // A page without items shows its labels as a plain list, with scroll and selection reset.
        // largeMode is turned back on afterwards.
        drawPage : {
            if (menuItems[currentPage] != null && (menuItems[currentPage].length != 0 || LocaleSource.gameVars[3] == 23)) {
                Display.drawItems(graphics, menuItems[currentPage]);
                break drawPage;
            }
            largeMode = false;
            listScroll = 0;
            selectedIndex = 0;
            Display.drawItems(graphics, menuLabels[currentPage]);
            largeMode = true;
        }
        Display.drawSoftKeys(graphics);
        // Lowering the counter here makes one redraw request last exactly one paint.
        if (redrawFrames != 0) {
            --redrawFrames;
        }
    }
}
