/*
 * Draws one scrollable text page, chosen by currentIndex, on a 128 by 128 screen from the static
 * tables that Localizer fills. On a page's first paint its rows are wrapped once and the page is
 * marked as wrapped. scrollOffset and scrollLimits hold pixel values shifted left 8 bits. scroll
 * moves by scrollStep and clamps to the current page's limit; the paint methods allocate and
 * recompute that limit, so a page must be painted before scroll is called. paintPlain draws plain
 * or centred rows 3 pixels apart, while paintHighlighted draws comma-separated rank, name and
 * score rows 1 pixel apart and shows one rank in red.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextListPanel {
  static String[] titles;

  static String[][] rows;
  static boolean[] wrapped;

  /**
   * Largest scrollOffset for each page, recomputed on every paint of that page.
   */
  private static int[] scrollLimits;

  static int currentIndex;
  /**
   * Set after every paint; nothing in this class reads it.
   */
  static boolean dirty;
  static int scrollOffset;
  /**
   * 1024 >> 8 is a step of 4 pixels.
   */
  static int scrollStep = 1024;


  private static int textColor = 16777215;
  static int colFill = 16777215;

  /**
   * Set by wrapItems; measuring and drawing here use TextRenderer.font instead.
   */
  private static Font font;

  private static int viewWidth, viewHeight, barHeight;



  /**
   * Bit 2 is checked first, so an action with both bits scrolls up. From an offset of 512, one
   * step up clamps to 0.
   */
  public static void scroll(int action) {
    // Bit 2 scrolls up, bit 64 scrolls down
    if ((action & 2) != 0) scrollOffset = (scrollOffset - scrollStep) > 0 ? (scrollOffset - scrollStep) : 0;
    else if ((action & 64) != 0) scrollOffset = (scrollOffset + scrollStep) < scrollLimits[currentIndex] ? (scrollOffset + scrollStep) : scrollLimits[currentIndex];
  }



  private static void wrapItems(int index, Font font) {
    if (rows[index] != null) {
      TextListPanel.font = font;
      // Rows are replaced by their wrapped form, which is why the wrapped flag must prevent a
      // second pass.
      rows[index] = Localizer.wrapLines(rows[index], 111);
    }
  }



  private static int lineHeight() {
    return TextRenderer.font.lineHeight((byte) 1);
  }



  public static void paintHighlighted(Graphics g, String highlightRank, int x) {
    // While redrawFrames is nonzero, each paint clears the whole screen and decrements the count
    // at the end.
    if(Display.redrawFrames != 0) {
      g.setClip(0, 0, 128, 128);
      g.setColor(0);
      g.fillRect(0, 0, 128, 128);
    }

    Display.drawY = 0;
    Display.drawTopBar(g);
    Display.drawLabels(g, new String[]{ TextListPanel.titles[TextListPanel.currentIndex] });
    Display.drawSideBars(g);

    if (!wrapped[currentIndex]) {
      wrapItems(currentIndex, font);
      wrapped[currentIndex] = true;
    }
    final int lineHeight = lineHeight();
    Display.drawY += 10;
    viewWidth = 115;
    // The view runs from drawY, already moved 10 pixels below the labels, down to 6 pixels above
    // the bottom bar image.
    viewHeight = 128 - Display.bottomBarImage.getHeight() - Display.drawY - 6;

    g.setColor(0);
    g.setClip(0, 0, 128, 128);
    g.fillRect(7 , Display.drawY-2, viewWidth, viewHeight+2);

    scrollLimits = ((scrollLimits == null) ?
                    new int [rows.length] :
                    scrollLimits);

    int nrows = (rows[currentIndex].length);
    // Content height minus view height, with a 1 pixel gap between rows: 10 rows of 12 pixels and
    // viewHeight of 100 gives 29, plus 2 margin, then shifted left 8 bits.
    scrollLimits[currentIndex] = (nrows*lineHeight() + nrows-1 - viewHeight);

    // Zero when all rows fit in the view, which also hides the scroll bar.
    if (scrollLimits[currentIndex] < 0) scrollLimits[currentIndex] = 0;
    else if (scrollLimits[currentIndex] != 0) scrollLimits[currentIndex] += 2;

    scrollLimits[currentIndex] = scrollLimits[currentIndex] << 8;

    int viewTop = Display.drawY,
        viewBottom =  Display.drawY + viewHeight;
    g.setColor(textColor);
    // The first row starts above drawY by the whole-pixel scroll offset, and drawing stops at the
    // first row that begins below the view.
    for (int y = Display.drawY - (scrollOffset >> 8), row = 0;
         (row < rows[currentIndex].length) && (y < viewBottom);
         y += lineHeight() + 1, row++)
    {
      // Rows that end above the view are skipped.
      if (y + lineHeight < viewTop) continue;

      // Each row is "rank,name,score"; the score ends at a fourth field's comma or at the end of
      // the line. "3,ANNA,1200" gives "3. ", "ANNA" and "1200".
      int posn = (rows[currentIndex][row]).indexOf(',', 0);
      String number = rows[currentIndex][row].substring(0, posn);
      // The row whose number equals highlightRank is drawn in red.
      if (number.equals(highlightRank)) g.setColor(0xff0000);
      else g.setColor(Display.accentColor);
      number += ". ";

      int nameEnd = (rows[currentIndex][row]).indexOf(',', posn+1);
      String name = rows[currentIndex][row].substring(posn+1, nameEnd);

      if ((posn = (rows[currentIndex][row]).indexOf(',', nameEnd+1)) == -1) posn =  (rows[currentIndex][row]).length();
      String score = rows[currentIndex][row].substring(nameEnd+1, posn);

      // The rank is right-aligned to end at x + 10, where the name starts; the score is
      // right-aligned to pixel 116.
      int posx = x + 10 - TextRenderer.font.stringWidth(number, (byte) 1);
      TextRenderer.font.drawString(g, number, posx, y, 0);

      TextRenderer.font.drawString(g, name, x + 10, y, 0);

      posx = 116 - TextRenderer.font.stringWidth(score, (byte) 1);
      TextRenderer.font.drawString(g, score, posx, y, 0);
    }

    g.setColor(0);
    g.setClip(0,0,128,128);
    // Black bands over the edges above and below the view hide rows that spill past them.
    g.fillRect(7, viewTop - 10, viewWidth, 8);
    g.fillRect(7, viewBottom , viewWidth, 6);

    final int maxScroll = scrollLimits[currentIndex] >> 8;
    final int scrollY = (scrollOffset >> 8);
    if (maxScroll > 0)
    {
      // With viewHeight 100 and maxScroll 50 this gives 100, which is then clamped to 2/3 of the
      // view, 66. The minimum is two line heights, 24 for 12-pixel lines.
      barHeight = 50 * viewHeight / maxScroll;
      if (barHeight < (lineHeight << 1)) barHeight = (lineHeight << 1);
      if (barHeight > (viewHeight << 1)/3) barHeight = (viewHeight << 1)/3;
      int barX = 7 + viewWidth-3;
      // Maps scroll 0 to maxScroll onto positions drawY to drawY + viewHeight - barHeight.
      int barY = Display.drawY + scrollY * (viewHeight - barHeight) / maxScroll;
      g.setColor(0xffffff);
      g.fillRect(barX, barY, 3, barHeight);
      // A 1-pixel track line runs the full height of the view beside the bar.
      g.fillRect(barX+1, Display.drawY, 1, viewHeight);
    }

    Display.drawSoftKeys(g);

    if(Display.redrawFrames != 0) { Display.redrawFrames--; }
    dirty = true;
    g.setClip(0, 0, 128, 128);
  }



  public static void paintPlain(Graphics g) {
    if(Display.redrawFrames != 0) {
      g.setClip(0, 0, 128, 128);
      g.setColor(0);
      g.fillRect(0, 0, 128, 128);
    }

    Display.drawY = 0;
    Display.drawTopBar(g);
    Display.drawLabels(g, new String[]{ titles[currentIndex] });
    Display.drawSideBars(g);

    if (!wrapped[currentIndex]) {
      wrapItems(currentIndex, font);
      wrapped[currentIndex] = true;
    }
    final int lineHeight = lineHeight();
    Display.drawY += 10;
    viewWidth = 115;
    viewHeight = 128 - Display.bottomBarImage.getHeight() - Display.drawY - 6;

    g.setColor(0);
    g.setClip(0, 0, 128, 128);
    g.fillRect(7 , Display.drawY-2, viewWidth, viewHeight+2);

    scrollLimits = ((scrollLimits == null) ? new int [rows.length] : scrollLimits);

    // The same limit rule as paintHighlighted, with a 3-pixel gap between rows instead of 1.
    scrollLimits[currentIndex] = (rows[currentIndex].length * lineHeight() + (rows[currentIndex].length-1)*3 - viewHeight);

    if (scrollLimits[currentIndex] < 0) scrollLimits[currentIndex] = 0;
    else if (scrollLimits[currentIndex] != 0) scrollLimits[currentIndex] += 2;


    scrollLimits[currentIndex] = scrollLimits[currentIndex] << 8;

    int viewTop = Display.drawY,
        viewBottom =  Display.drawY + viewHeight;
    g.setColor(textColor);
    for (int y = Display.drawY - (scrollOffset >> 8), row = 0;
         (row < rows[currentIndex].length) && (y < viewBottom);
         y += lineHeight + 3, row++)
    {
      if (y + lineHeight < viewTop) continue;
      String txt = rows[currentIndex][row];
      // Rows marked %C% are drawn centred on x 64 without the marker; other rows are drawn
      // left-aligned at x 7.
      if (txt.indexOf("%C%") != 0) {
        TextRenderer.font.drawString(g, txt, 7, y, Graphics.TOP | Graphics.LEFT);
      }
      else {
        txt = txt.substring("%C%".length());
        TextRenderer.font.drawString(g, txt, 128 >> 1, y, Graphics.TOP | Graphics.HCENTER);
      }
    }

    g.setColor(0);
    g.setClip(0, 0, 128, 128);
    g.fillRect(7, viewTop - 10, viewWidth, 8);
    g.fillRect(7, viewBottom , viewWidth, 6);

    final int maxScroll = scrollLimits[currentIndex] >> 8;
    final int scrollY = (scrollOffset >> 8);
    if (maxScroll > 0)
    {
      barHeight = 50 * viewHeight / maxScroll;
      if (barHeight < (lineHeight << 1)) barHeight = (lineHeight << 1);
      if (barHeight > (viewHeight << 1)/3) barHeight = (viewHeight << 1)/3;
      int barX = 7 + viewWidth-3;
      int barY = Display.drawY + scrollY * (viewHeight - barHeight) / maxScroll;
      g.setColor(0xffffff);
      g.fillRect(barX, barY, 3, barHeight);
      g.fillRect(barX+1, Display.drawY, 1, viewHeight);
    }

    Display.drawSoftKeys(g);

    if(Display.redrawFrames != 0) { Display.redrawFrames--; }
    dirty = true;
    g.setClip(0, 0, 128, 128);
  }
}
