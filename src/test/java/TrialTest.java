/*
 * Drives one shared game through two tests that must run in name order, because t1 ends at state 3
 * and t2 starts from there. launch() starts the game once, with NAMCO-AUTHON set to N, and reaches
 * state 3. Each step taps keys through MidletHarness and uses at() to wait for gameVars[3] to
 * reach a state before going on.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Command;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The trial (issue 7): unpaid play stops at the trial's last level and offers the purchase. (Paid
 * play going on past that level is PlayTest.t08, whose class sets paid.)
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialTest {
    static final int UP = -1, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final String BUY_URL = "http://localhost:8091/buy";
    static final StringBuilder messages = new StringBuilder();
    static LocaleSource game;

    @BeforeClass
    public static void launch() {
        game = MidletHarness.start(MidletHarness.jadWith("NAMCO-AUTHON: N"));
        at(51);
        MidletHarness.tap(FIRE);
        at(3);
    }

    @Test
    public void t1_clearingTheLastAllowedLevelShowsTheTrialPage() throws Exception {
        // a new game on the last level the trial allows: its dots eaten, its cut-scene cut short
        MidletHarness.tap(FIRE);
        at(4);
        MidletHarness.tap(FIRE);
        MidletHarness.waitUntil("play", () -> LocaleSource.gameVars[1] == 24);
        MidletHarness.tap(SOFT_LEFT);
        at(11);
        LocaleSource.gameVars[25] = 1;
        int[] cells = (int[]) MidletHarness.field("boardCells");
        // Clears the low four bits of every cell whose kind is 1 or 2, leaving the higher bits as
        // they are, so no dots remain when play resumes.
        for (int i = 0; i < cells.length; i++) {
            if ((cells[i] & 15) == 1 || (cells[i] & 15) == 2) {
                cells[i] &= ~15;
            }
        }
        MidletHarness.tap(SOFT_RIGHT);
        MidletHarness.waitUntil("the cut-scene", () -> LocaleSource.gameVars[3] == 13);
        LocaleSource.gameVars[85] = 0;
        at(74);
        // Storage.getText answers "[group,id]", so the trial page's first row and first command
        // show framework texts by their keys.
        assertEquals(15, TextListPanel.currentIndex);
        assertEquals("[3,0]", TextListPanel.rows[15][0]);
        assertEquals("[3,8]", ((Command) game.commandList.firstElement()).getLabel());
        assertEquals(Localizer.strings[78], ((Command) game.commandList.lastElement()).getLabel());
        MidletHarness.tap(SOFT_RIGHT);
        at(3);
    }

    @Test
    public void t2_mainMenuTrialItemShowsTheTrialPageWhoseBuyKeyOpensThePurchaseAddress() {
        System.setProperty("storage.50", BUY_URL); // the framework's stored purchase address
        // Collects each framework message's text, so the test can wait for the purchase address to
        // appear in one.
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> messages.append(text));
        MidletHarness.tap(FIRE);
        at(4);
        MidletHarness.tap(UP); // its last item
        MidletHarness.tap(FIRE);
        at(74);
        assertEquals(15, TextListPanel.currentIndex);
        MidletHarness.tap(SOFT_LEFT);
        MidletHarness.waitUntil("platformRequest", () -> messages.indexOf(BUY_URL) >= 0);
    }

    static void at(int state) {
        // gameVars is checked for null first because the game may not have created it yet.
        MidletHarness.waitUntil("state " + state, () -> LocaleSource.gameVars != null && LocaleSource.gameVars[3] == state);
        MidletHarness.sleep(200);
    }
}
