import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Menus and screens (issue 5), keyed headless as a new user would; the tests run in name order on
 * one game, each starting where the previous one ended.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * These are the device key codes listed in MidletHarness.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static LocaleSource game;

    @BeforeClass
    public static void start() {
        // The check is off, so no licence server is needed.
        game = MidletHarness.start(MidletHarness.jadWith("NAMCO-AUTHON: N"));
        // 51 is the sound question and 3 is the title.
        at(51);
        MidletHarness.tap(FIRE); // sound question: its first item, no
        at(3);
    }

    @Test
    public void t1_optionsSwitchSoundOnAndOff() throws Exception {
        MidletHarness.tap(SOFT_LEFT);
        // SOFT_LEFT on the title opens the main menu (4).
        at(4);
        MidletHarness.tap(DOWN);
        MidletHarness.tap(FIRE);
        at(52);
        assertEquals(1, MidletHarness.lines(0, 32, 0xffffff)); // the page's heading, in white
        MidletHarness.tap(FIRE);
        // the choice is taken after the pressed item's 550 ms flash
        MidletHarness.waitUntil("the sound label", () -> Localizer.strings[104].equals(Display.menuItems[15][0]));
        // gameVars[40] toggles between 2 and 1. The record saves the last value.
        assertEquals(2, LocaleSource.gameVars[40]);
        MidletHarness.tap(FIRE);
        // the choice is taken after the pressed item's 550 ms flash
        MidletHarness.waitUntil("the sound label", () -> Localizer.strings[105].equals(Display.menuItems[15][0]));
        assertEquals(1, LocaleSource.gameVars[40]);
        MidletHarness.tap(SOFT_RIGHT);
        at(4);
        assertEquals(1, record()[0]); // saved
    }

    @Test
    public void t2_helpPageOpensAndScrolls() {
        MidletHarness.tap(DOWN);
        MidletHarness.tap(DOWN); // the online ranking
        MidletHarness.tap(DOWN);
        MidletHarness.tap(FIRE);
        at(16);
        MidletHarness.tap(FIRE);
        at(5);
        assertEquals(0, TextListPanel.currentIndex);
        // Holding the key for 500 ms lets the game loop, which polls the key, scroll several
        // times.
        MidletHarness.keyDown(DOWN);
        MidletHarness.sleep(500);
        MidletHarness.keyUp(DOWN);
        assertTrue(TextListPanel.scrollOffset > 0);
        MidletHarness.tap(SOFT_RIGHT);
        at(16);
    }

    @Test
    public void t3_aboutShowsNameVendorAndVersion() {
        MidletHarness.tap(UP); // the last help item
        MidletHarness.tap(FIRE);
        at(5);
        // The current row's words are joined so each property can be searched as one string.
        String about = String.join(" ", TextListPanel.rows[TextListPanel.currentIndex]);
        for (String key : new String[] {"MIDlet-Name", "MIDlet-Vendor", "MIDlet-Version"}) {
            // Each descriptor property must appear in the about text.
            assertTrue(about, about.contains(game.midlet.getAppProperty(key)));
        }
        MidletHarness.tap(SOFT_RIGHT);
        at(16);
        MidletHarness.tap(SOFT_RIGHT);
        at(4);
    }

    @Test
    public void t4_nameEntrySavesATypedName() throws Exception {
        MidletHarness.tap(DOWN);
        MidletHarness.tap(FIRE);
        at(52);
        MidletHarness.tap(DOWN);
        MidletHarness.tap(FIRE);
        at(23);
        MidletHarness.tap(SOFT_LEFT); // OK on a blank name does nothing
        MidletHarness.sleep(200);
        assertEquals(23, LocaleSource.gameVars[3]);
        // A char used as a key code equals Canvas.KEY_NUM: '2' is 50, which is KEY_NUM2.
        MidletHarness.tap('2'); // A
        MidletHarness.tap('3'); // D
        MidletHarness.sleep(200);
        MidletHarness.tap(SOFT_LEFT);
        at(52);
        // The name's characters are read from every second byte of the record, 37 and 39.
        assertEquals("AD", new String(new char[] {(char) record()[37], (char) record()[39]}));
        MidletHarness.tap(SOFT_RIGHT);
        at(4);
        MidletHarness.tap(SOFT_RIGHT); // back out to the title
        at(3);
    }

    @Test
    public void t5_inGameMenuResumesAndQuitsTheGame() {
        MidletHarness.tap(FIRE);
        at(4);
        MidletHarness.tap(FIRE); // play
        // 10 is play and 11 is the in-game menu.
        at(10);
        MidletHarness.tap(SOFT_LEFT);
        at(11);
        MidletHarness.tap(SOFT_RIGHT); // back: resume
        at(10);
        MidletHarness.tap(SOFT_LEFT);
        at(11);
        MidletHarness.tap(UP); // quit the game
        MidletHarness.tap(FIRE);
        // 55 is the question after quit. Its second item returns to the title.
        at(55);
        MidletHarness.tap(DOWN);
        MidletHarness.tap(FIRE);
        at(3);
    }

    @Test
    public void t6_exitEndsTheMidlet() {
        MidletHarness.tap(SOFT_RIGHT);
        // 53 is the exit question.
        at(53);
        MidletHarness.tap(FIRE); // no
        at(3);
        MidletHarness.tap(SOFT_RIGHT);
        at(53);
        MidletHarness.tap(DOWN);
        MidletHarness.tap(FIRE); // yes
        // After this the MIDlet is gone, so the later tests use only static methods and fields.
        MidletHarness.waitUntil("the MIDlet ends", MidletHarness::destroyed);
    }

    /**
     * The timeout fails the test instead of letting it hang if wrapping never ends.
     */
    @Test(timeout = 5000)
    public void t7_anIndentedLineOfOneLongWordOrWithAnAtSignIsWrapped() {
        String word = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW";
        // "%I%" gives a leading space. A word wider than 114 stays whole on its own line.
        assertArrayEquals(new String[] {" " + word, " NAME@HOST"},
            Localizer.wrapLines(new String[] {"%I%" + word, "%I%NAME@HOST"}, 114));
    }

    @Test
    public void t8_labelLookUpPassesAnEmptySlot() {
        // The assignment inside the index also sets the current page to 1.
        Object[] items = Display.menuItems[Display.currentPage = 1];
        // An empty slot must be passed over by the lookup.
        items[0] = null;
        assertEquals(Localizer.strings[119], items[Display.indexOfLabel(119)]);
        // A label not on the page gives -1.
        assertEquals(-1, Display.indexOfLabel(0));
    }

    @Test
    public void t9_noLocaleLoadsTheDefaultStrings() throws Exception {
        java.lang.reflect.Field lang = Localizer.class.getDeclaredField("lang");
        lang.setAccessible(true);
        lang.set(null, null); // no language set yet
        Localizer.strings = null;
        // Loading the default strings refills page 1, whose last item is strings[119].
        new Localizer(null, false, false, false);
        assertEquals(Localizer.strings[119], Display.menuItems[1][Display.menuItems[1].length - 1]);
    }

    // The save record, as the next start reads it back.
    static byte[] record() throws Exception {
        // false means the store is not created, so it throws if the game has not saved yet.
        RecordStore store = RecordStore.openRecordStore("vs_pacman", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    // Waits for a screen state and for its first paint, which installs its soft keys.
    static void at(int state) {
        at(state, MidletHarness.TIMEOUT_MS);
    }

    // Like at(state), for a wait of up to ms.
    static void at(int state, long ms) {
        MidletHarness.waitUntil("state " + state, ms, () -> LocaleSource.gameVars != null && LocaleSource.gameVars[3] == state);
        MidletHarness.sleep(200);
    }
}
