/*
 * Loads the localized text tables and lays them out for the menus and text pages. The constructor
 * splits a locale tag into language and region, then opens the most specific string file it can
 * find. From that file it reads a count-prefixed list of UTF strings and a list of
 * newline-separated string arrays into static tables. It then fills Display's menu tables and
 * TextListPanel's page texts, titles and wrap flags from fixed indices into those tables.
 * wrapLines cuts text into rows that fit a pixel width, honouring the %C% centre and %I% indent
 * markers; langMode, set by the constructor, picks breaking at spaces and punctuation or breaking
 * at any character.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

public final class Localizer {
  /**
   * 2 when the language is Japanese or Chinese, otherwise 0; wrapLines breaks at spaces and
   * punctuation only in mode 0 and at any character in mode 2.
   */
  private static int langMode;

  /**
   * Lowercased when the locale contains a dash, otherwise stored exactly as given; as statics,
   * both fields keep the previous values when the constructor gets a null locale.
   */
  private static String lang;
  /**
   * Everything after the second dash, or after the first if there is only one, lowercased: "en-GB"
   * gives "gb" and "zh-Hant-TW" gives "tw".
   */
  private static String region;

  public String newVersion1 = "STR_NEW_VERSION_1";
  public String newVersion2 = "STR_NEW_VERSION_2";

  /**
   * Filled from strings[41] to strings[46] by the constructor.
   */
  private String[] menuLabels = new String[6];

  /**
   * One slot per text page; handed over whole to TextListPanel.rows at the end of the constructor,
   * after which this field is cleared.
   */
  private String[][] helpTexts = new String[25][];

  /**
   * Indexed by fixed positions throughout the constructor, so the resource file must supply
   * strings in that order.
   */
  public static String[] strings;
  public static String[][] stringArrays;



  public static String getLang() {
    return lang;
  }



  /**
   * equals(null) is false, so a null lang never matches.
   */
  private static boolean isLang(String l) {
    return (l.toLowerCase().equals(lang));
  }



  /**
   * Counts the newlines first to size the array exactly, then cuts between them: n newlines give
   * n+1 entries, "a\nb" gives {"a", "b"} and a trailing newline gives an empty last entry.
   */
  static String[] splitLines(String text) {
    if (text == null) return null;
    int count = 1, idx = -1;
    while ((idx = text.indexOf('\n', idx + 1)) != -1) count++;
    String[] lines = new String[count];
    int start = 0, end = 0;
    for (int i = 0; i < count - 1; i++) {
      end = text.indexOf('\n', start);
      lines[i] = text.substring(start, end);
      start = end + 1;
    }
    lines[count - 1] = text.substring(start);
    return lines;
  }



  /**
   * Each input line loses a leading %C%, is trimmed, and turns each leading %I% into one space of
   * margin. It is then cut repeatedly into rows no wider than width minus 4 pixels. Every row of a
   * centred line is prefixed with %C% again, and every continuation row starts with the margin
   * again. A null array gives the single row "null".
   */
  public static String[] wrapLines(String[] lines, int width) {
    if (lines == null) return (new String[] {"null"});

    Vector rows = new Vector(0, 1);
    // TextListPanel passes 111, so rows may be up to 107 pixels wide.
    int maxWidth = width - 4;

    for (int i = 0; i < lines.length; i++) {
      boolean centred = false;
      if (lines[i].indexOf("%C%") == 0) centred = true;
      String margin = "";
      String continuation;
      if (centred) continuation = lines[i].substring("%C%".length());
      else continuation = lines[i];
      // Trimming comes after %C% is removed and before the %I% markers are read, so spaces that
      // follow a %I% survive into the text.
      continuation = continuation.trim();
      while (continuation.indexOf("%I%") == 0) {
        continuation = continuation.substring("%I%".length());
        margin = margin + " ";
      }
      continuation = margin + continuation;
      boolean lineDone = false;
      while (!lineDone) {
        int split = -1;
        boolean keepBreakChar = false;

        if (langMode == 0) {
          // The search runs when the text is too wide and has a break character, or whenever it
          // contains '@', even if it fits.
          if (((textWidth(continuation) > maxWidth) && ((continuation.indexOf(" ", 0) != -1) || (continuation.indexOf("/", 0) != -1) || (continuation.indexOf("-", 0) != -1) || (continuation.indexOf("\u00ad", 0) != -1))) || (continuation.indexOf("@", 0) != -1)) {
            boolean outOfRoom = false;
            int startAt = 0;
            // Break at the previous space once the text up to the next space no longer fits; the
            // spaces of the margin are no break
            while (!outOfRoom) {
              int lastSplit = startAt - 1;
              // Worked case: for "the quick brown fox" where "the quick" fits but "the quick
              // brown" does not, the passes stop at spaces 3, 9 and 15. lastSplit is 9 on the last
              // pass, so the row is "the quick" and the rest starts at "brown".
              startAt = continuation.indexOf(" ", Math.max(startAt, margin.length()));
              // With no further space, everything up to the last space fitted, so the break goes
              // there; if there was no space at all, the break falls back to punctuation.
              if (startAt == -1) {
                outOfRoom = true;
                if (lastSplit != -1) split = lastSplit;
                else split = startAt;
                if ((split == -1) && (textWidth(continuation) > maxWidth)) {
                  keepBreakChar = true;
                  if (lastSplit != -1) split = lastSplit;
                  else split = startAt;
                  // Each split here is one past the break character, so that character stays on
                  // the emitted row and keepBreakChar keeps it from being dropped.
                  if (continuation.indexOf('-') != -1) split = continuation.indexOf('-') + 1;
                  if (continuation.indexOf('\u00ad') != -1) split = continuation.indexOf('\u00ad') + 1;
                  if (continuation.indexOf('@') != -1) split = continuation.indexOf('@') + 1;
                  if (continuation.indexOf('/') != -1) split = continuation.indexOf('/') + 1;
                }
              }
              else if (textWidth(continuation.substring(0, startAt)) > maxWidth) {
                outOfRoom = true;
                if (lastSplit != -1) split = lastSplit;
                else split = startAt;
                // A split of 0 would emit an empty row, so punctuation is tried instead.
                if (split == 0) {
                  if (continuation.indexOf('-') != -1) split = continuation.indexOf('-') + 1;
                  if (continuation.indexOf('\u00ad') != -1) split = continuation.indexOf('\u00ad') + 1;
                  if (continuation.indexOf('@') != -1) split = continuation.indexOf('@') + 1;
                  if (continuation.indexOf('/') != -1) split = continuation.indexOf('/') + 1;
                  keepBreakChar = true;
                }
              }
              else startAt++;
            }
          }
        }
        else {
          // The prefix grows by one character until it no longer fits; split is then the longest
          // fitting length. If 5 characters fit, the sixth fails, the row is the first 5, and the
          // rest starts at character 5.
          if (textWidth(continuation) > maxWidth) {
            boolean outOfRoom = false;
            int startAt = 0;
            while (!outOfRoom) {
              startAt++;
              if ((startAt > continuation.length()) || (textWidth(continuation.substring(0, startAt)) > maxWidth)) {
                outOfRoom = true;
                if (startAt > continuation.length()) split = -1;
                else split = startAt - 1;
              }
            }
          }
        }
        // -1 means the remaining text fits, so it becomes the last row of this line.
        if (split == -1) {
          lineDone = true;
          // %C% is tested on the original line, so every row cut from a centred line stays
          // centred.
          rows.addElement(((lines[i].indexOf("%C%") != 0) ? "" : "%C%") + continuation);
        }
        else {
          rows.addElement(((lines[i].indexOf("%C%") != 0) ? "" : "%C%") + continuation.substring(0, split));
          if (langMode == 0) {
            // In word mode the space at split is dropped unless the break was at punctuation,
            // which already sits on the emitted row.
            if (keepBreakChar) continuation = margin + continuation.substring(split);
            else continuation = margin + continuation.substring(split + 1);
          }
          else continuation = margin + continuation.substring(split);
        }
      }
    }

    String[] r = new String[rows.size()];
    for (int i = 0; i < rows.size(); i++) r[i] = (String)rows.elementAt(i);
    System.gc();
    return r;
  }



  /**
   * Pixel width as measured by TextRenderer.font, with the same (byte) 1 argument used by every
   * other measuring call in this document.
   */
  private static int textWidth(String str) {
    return TextRenderer.font.stringWidth(str, (byte) 1);
  }



  public Localizer(String locale, boolean doBlueTooth, boolean rankingEnabled, boolean isTouchPhone) {
    try {
      // "de-AT" gives lang "de" and region "at"; a locale without a dash sets lang only and leaves
      // region as it was.
      if (locale != null) {
        int idx = locale.indexOf('-');
        if (idx != -1) {
          lang = locale.substring(0, idx).toLowerCase();
          String tail = locale.substring(idx + 1);
          idx = tail.indexOf('-');
          if (idx == -1) region = tail.toLowerCase();
          else region = tail.substring(idx + 1).toLowerCase();
        }
        else lang = locale;
      }

      if (isLang("ja") || isLang("zh")) langMode = 2;
      else langMode = 0;

      InputStream input = null;
      DataInputStream dataInput = null;
      // Tries the most specific file first: "de-AT" looks for /local_de_at.dat, then
      // /local_de.dat, then /local.dat, then local_en.dat. The last name has no leading slash, so
      // getResourceAsStream resolves it against the class's package.
      if (region != null) input = getClass().getResourceAsStream("/local_" + lang + "_" + region + ".dat");
      if ((input == null) && (lang != null))
        input = getClass().getResourceAsStream("/local_" + lang + ".dat");
      if (input == null) input = getClass().getResourceAsStream("/local.dat");
      if (input == null) input = getClass().getResourceAsStream("local_en.dat");

      // File layout is two shorts giving the string count and the array count, then the plain UTF
      // strings, then UTF strings that are split into lines. Read errors are printed here and do
      // not stop the constructor.
      try {
        dataInput = new DataInputStream(input);
        strings = new String[dataInput.readShort()];
        stringArrays = new String[dataInput.readShort()][];
        for(int i = 0; i < strings.length; i++) strings[i] = dataInput.readUTF();
        for(int i = 0; i < stringArrays.length; i++) stringArrays[i] = splitLines(dataInput.readUTF());
      }
      catch (Exception e) { System.err.println("### Localize:" + e.toString()); e.printStackTrace(); }
      finally {
        // Both streams are closed even after a read error, and errors while closing are ignored.
        try {
          if(null != dataInput) dataInput.close();
          if(null != input) input.close();
        }
        catch (Exception e) { }
      }

      // These are Display's own arrays, so the assignments below fill Display's tables in place.
      Object[] pageItems = Display.menuItems;
      String[][] pageLabels = Display.menuLabels;
      newVersion1 = "NewVersion1";
      newVersion2 = "NewVersion2";
      menuLabels[0] = strings[41];
      menuLabels[1] = strings[42];
      menuLabels[2] = strings[43];
      menuLabels[3] = strings[44];
      menuLabels[4] = strings[45];
      menuLabels[5] = strings[46];
      // Pages 1 and 2 share one label array.
      pageLabels[1] = pageLabels[2] = new String[] {Storage.instance.getText(3, 4)};
      pageLabels[18] = new String[] {strings[126]};
      pageLabels[3] = new String[] {strings[97]};
      pageLabels[4] = splitLines(strings[93]);
      // Ranking menu slots 22 to 25 stay unset when the ranking is off.
      if (rankingEnabled) {
        pageLabels[22] = splitLines(strings[121]);
        pageLabels[23] = splitLines(strings[145]);
        pageLabels[24] = splitLines(strings[146]);
        pageLabels[25] = splitLines(strings[148]);
      }
      pageLabels[5] = new String[] {strings[19]};
      // Pages 6 and 7 use the loaded string arrays directly rather than copies.
      pageLabels[6] = stringArrays[2];
      pageLabels[7] = stringArrays[3];
      pageLabels[8] = splitLines(strings[25]);
      pageLabels[9] = splitLines(strings[26]);
      pageLabels[10] = new String[1];
      pageLabels[10][0] = strings[28];
      pageLabels[11] = splitLines(strings[33]);
      pageLabels[12] = splitLines(strings[16]);
      pageLabels[13] = splitLines(strings[94]);
      pageLabels[14] = splitLines(strings[95]);
      pageLabels[15] = splitLines(strings[101]);
      pageLabels[17] = splitLines(strings[119]);
      pageLabels[16] = splitLines(strings[96]);
      pageItems[18] = new String [] {strings[91]};

      // The Bluetooth entry (strings[117]) and ranking entry (strings[60]) are each included only
      // when that feature is on; touch phones add one trailing entry.
      if (doBlueTooth && rankingEnabled) {
        // For example, Bluetooth and ranking both on for a non-touch phone gives five entries: the
        // Storage text, then strings 101, 117, 60 and 119.
        if (isTouchPhone) pageItems[1] = new String[] {Storage.instance.getText(3, 5), strings[101], strings[117], strings[60], strings[119], Storage.instance.getText(3, 6)};
        else pageItems[1] = new String[] {Storage.instance.getText(3, 5), strings[101], strings[117], strings[60], strings[119]};
      }
      else if (rankingEnabled && !doBlueTooth) {
        if (isTouchPhone) pageItems[1] = new String[] {Storage.instance.getText(3, 5), strings[101], strings[60], strings[119], Storage.instance.getText(3, 6)};
        else pageItems[1] = new String[] {Storage.instance.getText(3, 5), strings[101], strings[60], strings[119]};
      }
      else if (!rankingEnabled && doBlueTooth) {
        if (isTouchPhone) pageItems[1] = new String[] {Storage.instance.getText(3, 5), strings[101], strings[117], strings[119], Storage.instance.getText(3, 6)};
        else pageItems[1] = new String[] {Storage.instance.getText(3, 5), strings[101], strings[117], strings[119]};
      }
      else {
        if (isTouchPhone) pageItems[1] = new String[] {Storage.instance.getText(3, 5), strings[101], strings[119], Storage.instance.getText(3, 6)};
        else pageItems[1] = new String[] {Storage.instance.getText(3, 5), strings[101], strings[119]};
      }

      pageItems[2] = new Object[] {strings[98], strings[101], strings[119], strings[91]};
      pageItems[3] = new String[] {strings[98], strings[38]};
      // Five pages share one two-entry array, so changing an entry on one page changes it on all
      // five.
      pageItems[4] = pageItems[11] = pageItems[13] = pageItems[14] = pageItems[16] = new String[] {strings[66], strings[56]};

      // Touch phones get only the first of the two page 5 entries.
      if (isTouchPhone) {
        pageItems[5] = new String[] {strings[20]};
      }
      else {
        pageItems[5] = new String[] {strings[20], strings[21]};
      }

      // Page 6 gets an empty item list.
      pageItems[6] = new Object[0];
      pageItems[7] = new String[] {strings[23], strings[24]};
      pageItems[8] = new String[] {strings[27]};
      pageItems[9] = new String[] {strings[27]};
      pageItems[15] = new String[] {strings[104], strings[59], strings[103], strings[102]};
      pageItems[17] = new String[] {strings[87], strings[88], strings[89], strings[90], strings[85]};

      if (rankingEnabled) {
        pageItems[25] = new String[] {strings[29]};
        pageItems[22] = new String[] {strings[29]};
        pageItems[23] = new String[] {strings[149], strings[150], strings[151]};
        pageItems[24] = new String[] {strings[152], strings[153]};
      }

      helpTexts[0] = splitLines(strings[0]);
      helpTexts[1] = splitLines(strings[1]);
      // Pages 2 and 11 take preloaded arrays as they are instead of splitting a string.
      helpTexts[2] = stringArrays[0];
      helpTexts[3] = splitLines(strings[2]);
      String splashString = strings[3];
      // Only the first occurrence of each placeholder is replaced. getAppProperty returns null for
      // a missing property, and concatenation then inserts "null". The result is written back to
      // strings[3] before it is split.
      int foundIdx = splashString.indexOf("<MIDLET-NAME>");
      if (foundIdx != -1) splashString = splashString.substring(0, foundIdx) + Pacman.canvas.midlet.getAppProperty("MIDlet-Name") + splashString.substring(foundIdx + "<MIDLET-NAME>".length());
      foundIdx = splashString.indexOf("<MIDLET-VENDOR>");
      if (foundIdx != -1) splashString = splashString.substring(0, foundIdx) + Pacman.canvas.midlet.getAppProperty("MIDlet-Vendor") + splashString.substring(foundIdx + "<MIDLET-VENDOR>".length());
      foundIdx = splashString.indexOf("<MIDLET-VERSION>");
      if (foundIdx != -1) splashString = splashString.substring(0, foundIdx) + Pacman.canvas.midlet.getAppProperty("MIDlet-Version") + splashString.substring(foundIdx + "<MIDLET-VERSION>".length());
      strings[3] = splashString;
      helpTexts[4] = splitLines(strings[3]);
      helpTexts[5] = splitLines(strings[4]);
      helpTexts[6] = splitLines(strings[5]);
      helpTexts[7] = splitLines(strings[6]);
      helpTexts[8] = splitLines(strings[7]);
      helpTexts[9] = splitLines(strings[8]);
      helpTexts[10] = splitLines(strings[9]);
      helpTexts[11] = stringArrays[1];
      helpTexts[12] = splitLines(strings[10]);
      helpTexts[13] = splitLines(strings[11]);
      // Same source as page 5, but splitLines makes a separate array, so the two are padded
      // differently below.
      helpTexts[14] = splitLines(strings[4]);
      // Null pages are skipped by TextListPanel.wrapItems.
      helpTexts[15] = null;
      helpTexts[16] = null;
      helpTexts[17] = splitLines(Storage.instance.getText(3, 2));

      if (rankingEnabled) {
        helpTexts[18] = splitLines(strings[124]);
        helpTexts[19] = splitLines(strings[123]);
        helpTexts[20] = splitLines(strings[125]);
        helpTexts[21] = splitLines(strings[122]);
        helpTexts[22] = splitLines(strings[127]);
        helpTexts[23] = null;
        helpTexts[24] = splitLines(strings[155]);
      }

      // All flags start false, so each page is wrapped once, on its first paint.
      TextListPanel.wrapped = new boolean[25];



      // Pairs of (first line offset, total line count) for the padded texts below
      final int padLayout[] =
      {
        0,                                  helpTexts[5].length + 1 + 5,
        0,                                  helpTexts[14].length +  1 + 5,
        3,                                  3 + helpTexts[6].length + 2,
        3,                                  3 + helpTexts[10].length,
      };

      // Walked backwards over the padLayout pairs; entry i uses padLayout[2i] as the offset and
      // padLayout[2i+1] as the new length. With helpTexts[5] of 4 lines, the array grows to 10 with
      // the text at rows 0 to 3.
      int paddedTexts[] = { 5, 14, 6, 10 };
      // Pad each selected text with blank lines before and after
      for (int i = paddedTexts.length-1; i >= 0; --i)
      {
        String padded[] = new String[padLayout[(i<<1)+1]];

        for (int j = padded.length-1; j >= 0; --j) padded[j] = "";
        // For example, helpTexts[6] of 2 lines becomes 3 + 2 + 2 = 7 rows with the text at rows 3
        // and 4, and empty strings everywhere else.
        System.arraycopy(helpTexts[paddedTexts[i]], 0, padded, padLayout[(i<<1)], helpTexts[paddedTexts[i]].length );
        // The padding must be sized before replacing helpTexts[5], [14], [6] and [10], since
        // padLayout was computed from their original lengths.
        helpTexts[paddedTexts[i]] = padded;
      }
      // Pages 8 and 9 share one array holding a single empty line, which replaces their split
      // texts.
      helpTexts[9] = helpTexts[8] = new String[]{ "" };

      // TextListPanel now holds the only reference to the page table.
      TextListPanel.rows = helpTexts;
      helpTexts = null;
      // Titles not assigned below stay null.
      TextListPanel.titles = new String[25];
      TextListPanel.titles[0] = strings[87];
      TextListPanel.titles[1] = strings[88];
      TextListPanel.titles[2] = strings[89];
      TextListPanel.titles[3] = strings[90];
      TextListPanel.titles[4] = strings[85];
      TextListPanel.titles[11] = strings[17];
      TextListPanel.titles[13] = strings[74];

      if (rankingEnabled) {
        TextListPanel.titles[18] = strings[82];
        TextListPanel.titles[19] = strings[83];
        TextListPanel.titles[20] = strings[83];
        TextListPanel.titles[21] = strings[83];
        TextListPanel.titles[22] = strings[82];
        TextListPanel.titles[23] = strings[82];
        TextListPanel.titles[24] = null;
      }

      TextListPanel.titles[15] = Storage.instance.getText(3, 6);
      TextListPanel.titles[16] = Storage.instance.getText(3, 5);
    } catch(Exception e) { e.printStackTrace(); }
  }
}
