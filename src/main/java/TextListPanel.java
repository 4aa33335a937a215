import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws one scrollable text page chosen by currentIndex; scrollOffset and scrollLimits are in
 * 1/256 pixel units.
 */
public final class TextListPanel {
  static String[] items;

  static String[][] rows;
  static boolean[] loaded;

  private static int[] scrollLimits;

  static int currentIndex;
  static boolean dirty;
  // ### scrollオフセット。単位はピクセルの256倍
  static int scrollOffset;
  static int scrollStep = 1024;


  private static int col = 16777215;
  static int colFill = 16777215;

  private static Font font;

  private static int w, h, barHeight;



  /**
   * Offsets are clamped to the range 0 to the page's limit; scrollLimits must already be set by a
   * paint of the current page.
   */
  public static void scroll(int action) {
    // Bit 2 scrolls up, bit 64 scrolls down
    if ((action & 2) != 0) scrollOffset = (scrollOffset - scrollStep) > 0 ? (scrollOffset - scrollStep) : 0;
    else if ((action & 64) != 0) scrollOffset = (scrollOffset + scrollStep) < scrollLimits[currentIndex] ? (scrollOffset + scrollStep) : scrollLimits[currentIndex];
  }



  private static void wrapItems(int index, Font font) {
    if (rows[index] != null) {
      TextListPanel.font = font;
      // Wrapping happens lazily, once per page on first paint, and replaces the raw rows in place.
      rows[index] = Localizer.wrapLines(rows[index], 111);
    }
  }



  private static int TextMetrics_lineHeight() {
    return TextRenderer.font.lineHeight((byte) 1);
  }



  public static void paintHighlighted(Graphics g, String selected, int x) {
    if(Display.redrawFrames != 0) {
      g.setClip(0, 0, 128, 128);
      g.setColor(0);
      g.fillRect(0, 0, 128, 128);
    }

    Display.drawY = 0;
    Display.drawTopBar(g);
    Display.drawLabels(g, new String[]{ TextListPanel.items[TextListPanel.currentIndex] });
    Display.drawSideBars(g);

    String text = selected;
    if (!loaded[currentIndex]) {
      wrapItems(currentIndex, font);
      loaded[currentIndex] = true;
    }
    final int lineHeight = TextMetrics_lineHeight();
    Display.drawY += 10;
    w = 115;
    h = 128 - Display.bottomBarImage.getHeight() - Display.drawY - 6;

    g.setColor(0);
    g.setClip(0, 0, 128, 128);
    g.fillRect(7 , Display.drawY-2, w, h+2);

    // Limits array is created on first paint, sized to rows.length, and then reused.
    scrollLimits = ((scrollLimits == null) ?
                    new int [rows.length] :
                    scrollLimits);

    int nrows = (rows[currentIndex].length);
    // Content height minus view height, with a 1 pixel gap between rows: 10 rows of 12 pixels and
    // h of 100 gives 29, plus 2 margin, then shifted left 8 bits.
    scrollLimits[currentIndex] = (nrows*TextMetrics_lineHeight() + nrows-1 - h);

    if (scrollLimits[currentIndex] < 0) scrollLimits[currentIndex] = 0;
    else if (scrollLimits[currentIndex] != 0) scrollLimits[currentIndex] += 2;

    scrollLimits[currentIndex] = scrollLimits[currentIndex] << 8;

    int drawtopy = Display.drawY,
        drawbottomy =  Display.drawY + h;
    g.setColor(col);
    for (int y = Display.drawY - (scrollOffset >> 8), row = 0;
         (row < rows[currentIndex].length) && (y < drawbottomy);
         y += TextMetrics_lineHeight() + 1, row++)
    {
      if (y + lineHeight < drawtopy) continue;

      // Each row must be "number,name,score" with an optional trailing field; a row without two
      // commas throws.
      int posn = (rows[currentIndex][row]).indexOf(',', 0);
      String number = rows[currentIndex][row].substring(0, posn);
      // The row whose number equals the selected value is drawn in red.
      if (number.equals(text)) g.setColor(0xff0000);
      else g.setColor(Display.accentColor);
      number += ". ";

      int pos2 = (rows[currentIndex][row]).indexOf(',', posn+1);
      String name = rows[currentIndex][row].substring(posn+1, pos2);

      if ((posn = (rows[currentIndex][row]).indexOf(',', pos2+1)) == -1) posn =  (rows[currentIndex][row]).length();
      String score = rows[currentIndex][row].substring(pos2+1, posn);

      int posx = x + 10 - TextRenderer.font.stringWidth(number, (byte) 1);
      TextRenderer.font.drawString(g, number, posx, y, 0);

      TextRenderer.font.drawString(g, name, x + 10, y, 0);

      posx = 116 - TextRenderer.font.stringWidth(score, (byte) 1);
      TextRenderer.font.drawString(g, score, posx, y, 0);
    }

    g.setColor(0);
    g.setClip(0,0,128,128);
    // Painting over the strips above and below the view hides rows that were partly drawn outside
    // it.
    g.fillRect(7, drawtopy - 10, w, 8);
    g.fillRect(7, drawbottomy , w, 6);

    final int maxis = scrollLimits[currentIndex] >> 8;
    final int sofs = (scrollOffset >> 8);
    if (maxis > 0)
    {
      // Bar height shrinks as content grows, limited to between two lines and two thirds of the
      // view.
      barHeight = 50 * h / maxis;
      if (barHeight < (lineHeight << 1)) barHeight = (lineHeight << 1);
      if (barHeight > (h << 1)/3) barHeight = (h << 1)/3;
      int sbx = 7 + w-3;
      int sby = Display.drawY + sofs * (h - barHeight) / maxis;
      g.setColor(0xffffff);
      g.fillRect(sbx, sby, 3, barHeight);
      g.fillRect(sbx+1, Display.drawY, 1, h);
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
    Display.drawLabels(g, new String[]{ items[currentIndex] });
    Display.drawSideBars(g);

    if (!loaded[currentIndex]) {
      wrapItems(currentIndex, font);
      loaded[currentIndex] = true;
    }
    final int lineHeight = TextMetrics_lineHeight();
    Display.drawY += 10;
    w = 115;
    h = 128 - Display.bottomBarImage.getHeight() - Display.drawY - 6;

    g.setColor(0);
    g.setClip(0, 0, 128, 128);
    g.fillRect(7 , Display.drawY-2, w, h+2);

    scrollLimits = ((scrollLimits == null) ? new int [rows.length] : scrollLimits);

    // Like the scores page, but with a 3 pixel gap between rows.
    scrollLimits[currentIndex] = (rows[currentIndex].length * TextMetrics_lineHeight() + (rows[currentIndex].length-1)*3 - h);

    if (scrollLimits[currentIndex] < 0) scrollLimits[currentIndex] = 0;
    else if (scrollLimits[currentIndex] != 0) scrollLimits[currentIndex] += 2;


    scrollLimits[currentIndex] = scrollLimits[currentIndex] << 8;

    int drawtopy = Display.drawY,
        drawbottomy =  Display.drawY + h;
    g.setColor(col);
    for (int y = Display.drawY - (scrollOffset >> 8), row = 0;
         (row < rows[currentIndex].length) && (y < drawbottomy);
         y += lineHeight + 3, row++)
    {
      if (y + lineHeight < drawtopy) continue;
      String txt = rows[currentIndex][row];
      // Rows marked "%C%" are drawn centred without the marker; others are drawn left-aligned at x
      // 7.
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
    g.fillRect(7, drawtopy - 10, w, 8);
    g.fillRect(7, drawbottomy , w, 6);

    final int maxis = scrollLimits[currentIndex] >> 8;
    final int sofs = (scrollOffset >> 8);
    if (maxis > 0)
    {
      barHeight = 50 * h / maxis;
      if (barHeight < (lineHeight << 1)) barHeight = (lineHeight << 1);
      if (barHeight > (h << 1)/3) barHeight = (h << 1)/3;
      int sbx = 7 + w-3;
      int sby = Display.drawY + sofs * (h - barHeight) / maxis;
      g.setColor(0xffffff);
      g.fillRect(sbx, sby, 3, barHeight);
      g.fillRect(sbx+1, Display.drawY, 1, h);
    }

    Display.drawSoftKeys(g);

    if(Display.redrawFrames != 0) { Display.redrawFrames--; }
    dirty = true;
    g.setClip(0, 0, 128, 128);
  }
}
