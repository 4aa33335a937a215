import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Display {
    private static int WHITE_COLOR = 0x00FFFFFF;
    static int accentColor = 0xFFDDDD00;
    private static int FG_COLOR = 0x00FFFF00;
    
    static String[][] menuLabels;
    static Object[][] menuItems;
    /**
     * A null row means no item on that page is disabled.
     */
    static boolean[][] disabledItems;
    static int currentPage;
    static int selectedIndex;
    static int pressState = 0;
    public static boolean largeMode = true;
    private static int[] pageOffsets;
    private static int[] scrollOffsets;
    public static boolean enabled = true;
    public static Image itemTile;		//menuItems_tileimage
    public static Image frameImage;
    public static Image leftBarImage;
    public static Image rightBarImage;
    public static Image bottomBarImage;
    public static Image topBarImage;
    public static Image scrollThumb;
    public static Image cursorImage;
    public static Image bgImage;
    public static int listScroll;
    public static boolean scrollable;
    public static int drawY;
    public static int redrawFrames;
    public static int labelBoxHeight;
    private static int tileLeftWidth = 8;
    private static int tileMiddleWidth = 16;
    private static int tileRightWidth = 8;

    public static void initPages(int pageCount) {
        menuLabels = new String[pageCount][];
        menuItems = new Object[pageCount][];
        disabledItems = new boolean[pageCount][];
        scrollOffsets = new int[pageCount];
        pageOffsets = new int[pageCount];
        // Page 0 starts with one null label, which drawLabels treats as nothing to draw.
        menuLabels[0] = new String[1];
    }

    public static boolean handleKey(int keys) {
        boolean bl = false;
        if (menuItems[currentPage] == null || menuItems[currentPage].length <= 0) {
            return false;
        }
        if ((keys & 0x100) != 0) {
            // Only this key reports the press as handled; moving the selection returns false.
            Pacman.canvas.flashPressedItem();
            bl = true;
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
        return bl;
    }

    public static void resetScroll() {
        // These arrays stay null until initPages runs.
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

    public static void refreshPages(Font font, int maxWidth, int maxHeight) {
        for (int page = menuLabels.length - 1; page >= 0; --page) {
            if (menuLabels[page] == null) continue;
            // Wraps every non-null page's labels to 114 px, repainting after each page.
            menuLabels[page] = Localizer.wrapLines(menuLabels[page], 114);
            Pacman.canvas.repaint();
            Pacman.canvas.serviceRepaints();
        }
    }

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
        // drawY advances even when nothing is drawn, so the layout stays the same on paints that
        // skip the frames.
        drawY += topBarImage.getHeight();
    }

    public static void drawLabels(Graphics graphics, String[] lines) {
        int n = (frameImage.getHeight() - 8) >> 1;
        int fontHeight = TextRenderer.font.lineHeight((byte) 1) + 1;
        int textLineCount = lines != null ? lines.length : 0;
        if (textLineCount == 0) {
            return;
        }
        if (lines.length == 1 && (lines[0] == null || lines[0] == "")) {
            return;
        }
        // Rounds the text height plus 7 down to a multiple of the frame inset n. With a 24 px
        // frame image (n = 8), 12 px lines and 2 lines: (24 - 1 + 8) / 8 * 8 = 24, top padding 0,
        // labelBoxHeight = 24 + 16 - 4 = 36.
        int finalHeight = (textLineCount * fontHeight - 1 + 8) / n * n;
        int finalPaddingTop = (finalHeight - textLineCount * fontHeight) >> 1;
        labelBoxHeight = finalHeight + (n << 1) - (n >> 1);
        int y = drawY + n + finalPaddingTop;
        if (redrawFrames != 0) {
            graphics.setClip(0, drawY, 128, n);
            graphics.drawImage(frameImage, 0, drawY, 0);
        }
        // The layout and labelBoxHeight are updated on every call; only the drawing depends on
        // redrawFrames.
        drawY += n;
        int o = 0;
        int oy;
        if (redrawFrames != 0) {
            // Middle rows come from the 8 px band just below the top corner. A strip that would
            // run past finalHeight is clipped by the negative o.
            for (oy = 0; oy < finalHeight; oy += 8) {
                if (oy > finalHeight - 8) {
                    o = finalHeight - oy - 8;
                }
                graphics.setClip(0, drawY + oy, 128, 8 + o);
                graphics.drawImage(frameImage, 0, drawY + oy - n, 0);
            }
        }
        drawY += finalHeight;
        if (redrawFrames != 0) {
            graphics.setClip(0, drawY, 128, n);
            // Shifting the image up by 8 + n shows its bottom n rows, so the frame image is
            // expected to be 2n + 8 tall.
            graphics.drawImage(frameImage, 0, drawY - 8 - n, 0);
        }
        drawY += n;
        if (redrawFrames != 0) {
            graphics.setColor(WHITE_COLOR);
            for (oy = 0; oy < textLineCount; ++oy) {
                TextRenderer.font.drawString(graphics, lines[oy],
                    64, y, 17);
                y += fontHeight;
            }
        }
    }

    public static void drawSideBars(Graphics graphics) {
        if (redrawFrames == 0) {
            return;
        }
        int finalMaxY = 128 - bottomBarImage.getHeight();
        int barY = drawY;
        int finalMinX = 128 - rightBarImage.getWidth();
        graphics.setClip(0, 0, 128, 128);
        while (barY < finalMaxY) {
            graphics.drawImage(leftBarImage, 0, barY, 0);
            graphics.drawImage(rightBarImage, finalMinX, barY, 0);
            barY += 16;
        }
    }

    // itemTile holds three stacked frames: normal, selected, pressed
    private static void drawItemIcon(Graphics graphics, int y, int frame,
            int tileIndex) {
        int h = itemTile.getHeight() / 3;
        graphics.setClip(7, y, tileLeftWidth, h);
        graphics.drawImage(itemTile, 7, y - frame * h, 0);
        int w = 0;
        int finalMaxX = 115 - tileLeftWidth - tileRightWidth;
        // With the default widths, finalMaxX is 99 and strips start at 8, 24, ... 104. The strip
        // at 104 is clipped to 3 px, so the body ends at x = 114, where the right cap starts.
        for (int fillWidth = tileLeftWidth; fillWidth < finalMaxX + tileRightWidth;
                fillWidth += tileMiddleWidth) {
            if (fillWidth > finalMaxX - tileRightWidth) {
                w = finalMaxX - tileRightWidth - fillWidth;
            }
            graphics.setClip(fillWidth + 7, y, tileMiddleWidth + w, h);
            // The image is offset so that column tileRightWidth of the tile sits at the strip
            // start; this only lines up with the middle section while tileRightWidth equals
            // tileLeftWidth.
            graphics.drawImage(itemTile, fillWidth + 7 - tileRightWidth, y - frame * h, 0);
        }
        int endX = 7 + (finalMaxX + tileRightWidth);
        graphics.setClip(endX, y, tileRightWidth, h);
        // The right cap is taken from the columns after tileLeftWidth + tileMiddleWidth of the
        // tile.
        graphics.drawImage(itemTile, endX - tileMiddleWidth - tileRightWidth, y - frame * h, 0);
        // frameTable holds four shorts per tile; entries 2 and 3 give the offsets used to place
        // and vertically centre the icon.
        int id = tileIndex * 4;
        short w2 = LocaleSource.frameTable[id + 2];
        short h2 = LocaleSource.frameTable[id + 3];
        graphics.setClip(0, 0, 128, 128);
        Pacman.canvas.drawTile(graphics, tileIndex, 9 + 2 + w2 / 2, y +
            (h - h2) / 2);
    }

    private static void drawItems(Graphics graphics, Object[] objects) {
        int fixedY;
        int n;
        // Leaves a one-pixel gap below the label frame.
        int listTop = ++drawY;
        int itemHeight = itemTile.getHeight() / 3;
        int fontHeight = TextRenderer.font.lineHeight((byte) 1);
        int finalItemCount = objects != null ? objects.length : 0;
        int listHeight = 128 - bottomBarImage.getHeight() - listTop;
        int selectedOffset = selectedIndex * (itemHeight + 2);
        // keep the selected item inside the visible list area
        for (fixedY = selectedOffset + listTop; fixedY + listScroll < listTop; listScroll += itemHeight + 2) {
        }
        while (fixedY + listScroll + itemHeight > listTop + listHeight) {
            listScroll -= itemHeight + 2;
        }
        drawY += listScroll;
        if (finalItemCount == 0) {
            // With no items, textY is set to where a first row's text would be centred.
            TextInput.textY = drawY + (itemHeight - fontHeight >> 1);
            return;
        }
        for (n = 0; n < finalItemCount; ++n) {
            if (!(disabledItems[currentPage] != null && disabledItems[currentPage][n])
                    && objects[n] != null) {
                // Rows scrolled above the list still advance drawY but are not drawn. The loop
                // stops at the first row that would cross the bottom bar.
                if (drawY < listTop) {
                    drawY += itemHeight + 2;
                } else {
                    if (drawY + itemHeight > listTop + listHeight) {
                        return;
                    }
                    String itemText = null;
                    char[] itemDescs = null;
                    if (objects[n] instanceof char[]) {
                        itemDescs = (char[])objects[n];
                    } else {
                        itemText = (String)objects[n];
                    }
                    // The default icon cycles through 8 tiles by position; the string checks below
                    // replace it for specific entries.
                    int finalMessageIndex = 75 + n % 8;
                    if (largeMode && itemText != null) {
                        if (itemText != null && Localizer.strings != null) {
                            if (itemText.equals(Localizer.strings[118])) {
                                finalMessageIndex = 4;
                            } else if (itemText.equals(Localizer.strings[101])) {
                                finalMessageIndex = 82;
                            } else if (itemText.equals(Localizer.strings[104]) || itemText.equals(Localizer.strings[105])) {
                                finalMessageIndex = 99;
                            } else if (itemText.equals(Localizer.strings[91])) {
                                finalMessageIndex = 81;
                            } else if (itemText.equals(Localizer.strings[99])) {
                                finalMessageIndex = 73;
                            } else if (itemText.equals(Localizer.strings[100])) {
                                finalMessageIndex = 71;
                            }
                        }
                        int frameIndex = 0;
                        if (selectedIndex == n) {
                            frameIndex = 1;
                            if (pressState == 1) {
                                frameIndex = 2;
                            }
                        }
                        Display.drawItemIcon(graphics, drawY, frameIndex, finalMessageIndex);
                    }
                    int textY = drawY + (itemHeight - fontHeight >> 1) + 1;
                    if (itemText != null) {
                        if (largeMode) {
                            graphics.setColor(FG_COLOR);
                            if (Localizer.strings != null && itemText.equals(Localizer.strings[117])) {
                                graphics.setColor(0xFF0000);
                            }
                            // Anchor 20 is TOP|LEFT and 17 is TOP|HCENTER, so large-mode text is
                            // left-aligned after the icon and small-mode text is centred.
                            TextRenderer.font.drawString(graphics, itemText, 21, textY, 20);
                        } else {
                            graphics.setColor(WHITE_COLOR);
                            TextRenderer.font.drawString(graphics, itemText, 64, textY, 17);
                        }
                    } else if (LocaleSource.gameVars[3] != 23 && itemDescs != null) {
                        int frameIndex = 0;
                        if (selectedIndex == n) {
                            frameIndex = 1;
                            if (pressState == 1) {
                                frameIndex = 2;
                            }
                        }
                        Display.drawItemIcon(graphics, drawY, frameIndex, finalMessageIndex);
                        graphics.setColor(FG_COLOR);
                        TextRenderer.font.drawChars(graphics, itemDescs, 0, itemDescs.length, 21, textY, 20);
                    }
                    // Small mode packs rows at the font height instead of the tile height.
                    drawY += largeMode ? itemHeight + 2 : fontHeight + 2;
                }
            }
        }
    }

    public static void drawSoftKeys(Graphics graphics) {
        String label;
        int fixedY = 128 - bottomBarImage.getHeight();
        if (redrawFrames != 0) {
            graphics.setClip(0, 0, 128, 128);
            graphics.drawImage(bottomBarImage, 0, fixedY, 0);
            graphics.setColor(WHITE_COLOR);
            // The first command labels the left soft key and the last command the right one.
            if (((Command) Pacman.canvas.commandList.firstElement()).getLabel() != " ") {
                label = ((Command) Pacman.canvas.commandList.firstElement()).getLabel();
                TextRenderer.font.drawString(graphics, label, 36, 115, 17);
            }
            if (((Command) Pacman.canvas.commandList.lastElement()).getLabel() != " ") {
                label = ((Command) Pacman.canvas.commandList.lastElement()).getLabel();
                TextRenderer.font.drawString(graphics, label, 94, 115, 17);
            }
        }
    }

    public static void paint(Graphics graphics, Font font) {
        // The scrollable flag still holds the result of the previous paint. While it or state 59
        // holds, every paint redraws the frames; otherwise frames are redrawn only until
        // redrawFrames counts down to 0.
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
        if (menuItems[currentPage] != null && (menuItems[currentPage].length != 0 || LocaleSource.gameVars[3] == 23)) {
            Display.drawLabels(graphics, menuLabels[currentPage]);
        }
        Graphics g1 = graphics;
        int finalItemCount = menuItems[currentPage] != null ? menuItems[currentPage].length : 0;
        int lastIndex = finalItemCount - 1;

        if (disabledItems[currentPage] != null) {
            int paradisabledCount = 0;
            for (int i = 0; i < finalItemCount; ++i) {
                if (!disabledItems[currentPage][i]) continue;
                ++paradisabledCount;
            }
            // the last item that can be selected
            while (lastIndex > 0 && disabledItems[currentPage][lastIndex]) --lastIndex;
            finalItemCount -= paradisabledCount;
        }
        // Only enabled items count toward overflow, and scrolling applies only in large mode.
        scrollable = 128 - bottomBarImage.getHeight() - drawY - 1 < finalItemCount *
                (itemTile.getHeight() / 3 + 2) && largeMode;
        if (scrollable) {
            int w = scrollThumb.getWidth();
            int h = scrollThumb.getHeight();
            int frameInset = frameImage.getHeight() - 8 >> 1;
            int n = 118 - w;
            // drawY - n/2 - labelBoxHeight is the top of the label frame, so the indicator is
            // centred in its first labelBoxHeight pixels. With n = 8 and a 36 px box it sits (36 -
            // h) / 2 below the frame top.
            int y = drawY - (frameInset >> 1) - labelBoxHeight + (labelBoxHeight - h >> 1);
            g1.setClip(n, y, w, h);
            g1.setColor(selectedIndex == 0 ? 0x888800 : FG_COLOR);
            g1.fillRect(n, y, w, h >> 1);
            // The up or down half of the indicator is dimmed at the first or last position.
            g1.setColor(selectedIndex == lastIndex ? 0x888800 : 16776960);
            g1.fillRect(n, y + (h >> 1) + 1, w, h >> 1);
            g1.drawImage(scrollThumb, n, y, 0);
        }
        Display.drawSideBars(graphics);
        block9 : {
            if (menuItems[currentPage] != null && (menuItems[currentPage].length != 0 || LocaleSource.gameVars[3] == 23)) {
                Display.drawItems(graphics, menuItems[currentPage]);
                break block9;
            }
            // A page with no items shows its labels as a centred, unscrolled list; large mode is
            // switched off just for this call and then restored.
            largeMode = false;
            listScroll = 0;
            selectedIndex = 0;
            Display.drawItems(graphics, (Object[])menuLabels[currentPage]);
            largeMode = true;
        }
        Display.drawSoftKeys(graphics);
        if (redrawFrames != 0) {
            --redrawFrames;
        }
    }
}
