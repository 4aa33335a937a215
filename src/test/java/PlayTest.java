import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.function.BooleanSupplier;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Play (issue 6): the game frames, run headless and steered with keys. To set up a case a test
 * opens the in-game menu (the game stands still there), moves pieces on the board, and resumes.
 * The tests run in name order on one game; each one sets up what it needs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static final int LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * The colour is compared without alpha, as cellPixel returns it.
     */
    static final int DOT = 0xffb8ae; // the dot's colour in dot.png
    static LocaleSource game;

    @BeforeClass
    public static void start() {
        Settings.setPaid(true); // the trial would stop at its last level before the cut-scene
        game = MidletHarness.start(MidletHarness.jadWith("NAMCO-AUTHON: N"));
        // FIRE is tapped whenever the sound question shows, since it may come up after the title
        // is awaited.
        await("the title", () -> {
            if (v(3) == 51) {
                MidletHarness.tap(FIRE); // the sound question
            }
            return v(3) == 3;
        });
    }

    @Test
    public void t01_keysMoveThePlayerWhoEatsDots() {
        newGame();
        // gameVars[16] and [17] are the player's pixel x and y, and [11] is the score. The dot
        // checked is two cells to the right of the player: x 108 gives cell 13 + 2 = 15.
        int score = v(11), x = v(16), cell = x / 8 + 2, row = v(17) / 8;
        assertEquals(DOT, cellPixel(cell, row));
        MidletHarness.tap(RIGHT);
        // 40 pixels is five 8-pixel cells, far enough to pass the checked dot.
        await("the player moves right, eating", () -> v(16) > x + 40 && v(11) > score);
        // An eaten dot leaves a black pixel.
        await("the eaten dot is gone from the screen", () -> cellPixel(cell, row) == 0);
    }

    @Test
    public void t02_wallsBlock() {
        pause();
        player(12, 23, 2); // row 23 is open from column 4 to 24
        resume();
        // 4 * 8 + 4 = 36 is the centre of column 4.
        await("the player stops at the wall", () -> v(16) == 4 * 8 + 4);
        // x must still be 36 300 ms later, so the player has stopped and not only slowed.
        MidletHarness.sleep(300);
        assertEquals(4 * 8 + 4, v(16));
    }

    @Test
    public void t03_tunnelWraps() {
        pause();
        player(2, 14, 2); // row 14 is the tunnel
        resume();
        // The player starts at column 2 going left, so x past 26 * 8 = 208 means it came out on
        // the far side.
        await("the player comes out on the right", () -> v(16) > 26 * 8);
    }

    @Test
    public void t03a_theComputersGhostsTakeTheNextSpeedRow() throws Exception {
        pause();
        int[] g = ghosts()[1]; // steered by the computer, as every ghost in a game for one
        int mode = g[7];
        // Mode and the movement fields are set for a single tick, so g[13] afterwards is the
        // distance of that one tick. The mode is put back before resuming.
        g[7] = 1;
        g[13] = g[15] = LocaleSource.gameVars[13] = 0;
        java.lang.reflect.Method move = LocaleSource.class.getDeclaredMethod("moveGhosts");
        move.setAccessible(true);
        move.invoke(game); // one tick
        int moved = g[13];
        g[7] = mode;
        resume();
        byte[][] speed = (byte[][]) MidletHarness.field("speedTable");
        // The expected row is counts[6] + 1, capped at 3: 0 gives row 1, and 2 or more gives row
        // 3. Column 4 is the ghosts' speed.
        assertEquals(speed[Math.min(((byte[]) MidletHarness.field("counts"))[6] + 1, 3)][4], moved);
    }

    @Test
    public void t04_powerPelletMakesGhostsEdibleAndTurnsThem() {
        pause();
        player(1, 4, 3); // below the pellet at (1,3)
        ghost(0, 20, 29, 2); // bottom row: no turn for 5 cells to the left, 6 to the right
        resume();
        // g[7] == 2 is blue.
        await("the ghosts turn blue", () -> ghosts()[0][7] == 2 && ghosts()[3][7] == 2);
        assertEquals(0, ghosts()[0][5]); // it turned round
    }

    @Test
    public void t05_eatingAnEdibleGhostScores() {
        pause();
        player(26, 4, 3); // below the pellet at (26,3)
        resume();
        await("the ghosts turn blue", () -> ghosts()[0][7] == 2);
        pause();
        int score = v(11);
        // >> 3 is / 8 for these non-negative coordinates, so the ghost lands on the player's cell.
        ghost(0, v(16) >> 3, v(17) >> 3, 2);
        resume();
        // g[7] == 3 is eaten. The score must have risen by at least 20.
        await("the ghost is eaten", () -> v(11) >= score + 20 && ghosts()[0][7] == 3);
    }

    @Test
    public void t06_touchingAGhostCostsALife() {
        pause();
        int lives = v(28);
        ghosts()[0][7] = 1; // not blue
        ghost(0, v(16) >> 3, v(17) >> 3, 2);
        resume();
        // v(1) == 24 is the running play phase after the lost life.
        await("a life is lost and play goes on", () -> v(28) == lives - 1 && v(1) == 24);
    }

    @Test
    public void t07_ghostsLeaveTheHouseAndTurnToChase() {
        pause(); // after a lost life no ghost is let out at first
        ghosts()[1][8] = 7; // ghost 1 waits at the door
        resume();
        // g[14] == 0 means the ghost is out of the house.
        await("ghost 1 comes out", () -> ghosts()[1][14] == 0);
        // v(31) == 1 and g[8] == 2 mean chase.
        await("the ghosts chase", () -> v(31) == 1 && ghosts()[1][8] == 2);
    }

    @Test
    public void t08_clearedMazeLeadsToTheNextLevel() {
        pause();
        int level = v(25);
        // Removing every dot ends the maze on the next frame.
        clearDots();
        resume();
        await("the next level is played", () -> v(25) == level + 1 && v(1) == 24);
        // The new level's maze is filled again.
        assertTrue(dotsLeft() > 0);
        assertEquals(level + 1, ((byte[]) MidletHarness.field("counts"))[0]); // the level's bonus item
    }

    @Test
    public void t09_firstCutSceneReturnsToPlay() {
        pause();
        LocaleSource.gameVars[25] = 1; // the cut-scene follows the second maze
        clearDots();
        resume();
        await("the cut-scene", () -> v(3) == 13);
        // Play goes on at level 2 after the cut-scene.
        await("play again", () -> v(3) == 10 && v(25) == 2 && v(1) == 24);
    }

    @Test
    public void t10_lastLifeEndsTheGameAndTheHighScoreIsKept() throws Exception {
        pause();
        // The score is set 100 above the high score v(47), so it must become the new one.
        int score = v(47) + 100;
        LocaleSource.gameVars[11] = score;
        // With no lives left, touching the ghost ends the game.
        LocaleSource.gameVars[28] = 0;
        ghosts()[0][7] = 1;
        ghost(0, v(16) >> 3, v(17) >> 3, 2);
        resume();
        await("game over, at the title", () -> v(3) == 3);
        assertEquals(score, v(47)); // the title shows it
        RecordStore store = RecordStore.openRecordStore("vs_pacman", false);
        byte[] record = store.getRecord(1); // what a restart reads back
        store.closeRecordStore();
        // Record bytes 1 to 4 hold the high score as a big-endian int, as readInt reads it.
        assertEquals(score, new DataInputStream(new ByteArrayInputStream(record, 1, 4)).readInt());
        assertEquals(1, record[33]); // it waits to be sent to the online ranking
    }

    @Test
    public void t11_attractModeEndsAtAKey() {
        MidletHarness.setField("startTime", 0L); // the title has been idle long enough
        // 67 is the intro.
        await("the intro", () -> v(3) == 67 && (Integer) MidletHarness.field("introFrame") > 5);
        MidletHarness.setField("introFinished", true); // it would take a while yet
        // 68 is the demo.
        await("the demo", () -> v(3) == 68 && v(1) == 24);
        int x = v(16), y = v(17);
        await("the player moves by itself", () -> v(16) != x || v(17) != y);
        // Any key ends the demo.
        MidletHarness.tap(LEFT);
        await("back at the title", () -> v(3) == 3);
    }

    // --- setting up ---

    static void newGame() {
        MidletHarness.tap(FIRE); // title: to the main menu
        await("the main menu", () -> v(3) == 4);
        MidletHarness.tap(FIRE); // its first item: play
        await("play", () -> v(3) == 10 && v(1) == 24);
    }

    static void pause() {
        // The wait for play comes first, so SOFT_LEFT reaches the play screen and opens its menu.
        await("play", () -> v(3) == 10 && v(1) == 24);
        MidletHarness.tap(SOFT_LEFT);
        await("the in-game menu", () -> v(3) == 11);
        for (int[] g : ghosts()) {
            g[8] = 0; // the ghosts stand still unless a test moves one
        }
    }

    static void resume() {
        MidletHarness.tap(SOFT_RIGHT);
        // Only the state is awaited, so a phase change can follow.
        await("play", () -> v(3) == 10);
    }

    // Puts the player on the centre of cell (x, y), heading in direction d (0 right, 1 down, 2
    // left, 3 up).
    static void player(int x, int y, int d) {
        int[] v = LocaleSource.gameVars;
        // v[16] and v[22] are both set to x and kept equal.
        v[16] = v[22] = x * 8 + 4;
        v[17] = y * 8 + 4;
        v[20] = d;
        ((int[]) MidletHarness.field("counters"))[4] = d;
    }

    // Puts ghost i, outside the house and moving (scatter), on the centre of cell (x, y); a blue
    // ghost stays blue.
    static void ghost(int i, int x, int y, int d) {
        int[] g = ghosts()[i];
        // g[2] is kept equal to the x in g[0].
        g[0] = g[2] = x * 8 + 4;
        g[1] = y * 8 + 4;
        g[5] = d;
        // g[8] is 3 for a blue ghost and 1 otherwise, so a blue ghost stays blue.
        g[8] = g[7] == 2 ? 3 : 1;
        g[9] = g[14] = 0;
    }

    static void clearDots() {
        int[] cells = (int[]) MidletHarness.field("boardCells");
        for (int i = 0; i < cells.length; i++) {
            // Low-nibble values 1 and 2 are cleared and the other bits are kept. dotsLeft counts
            // only value 1.
            if ((cells[i] & 15) == 1 || (cells[i] & 15) == 2) {
                cells[i] &= ~15;
            }
        }
    }

    static int dotsLeft() {
        int n = 0;
        for (int c : (int[]) MidletHarness.field("boardCells")) {
            n += (c & 15) == 1 ? 1 : 0;
        }
        return n;
    }

    // The screen pixel in the middle of board cell (x, y): the board's cells are 3 pixels apart
    // from gameVars[70], gameVars[71].
    static int cellPixel(int x, int y) {
        // Each cell is 3 pixels wide, and + 1 is its middle: cell (3, 5) with the board at (10,
        // 20) is pixel (20, 36).
        return MidletHarness.screen().getRGB(v(70) + x * 3 + 1, v(71) + y * 3 + 1) & 0xffffff;
    }

    static int v(int i) {
        return LocaleSource.gameVars[i];
    }

    static int[][] ghosts() {
        return (int[][]) MidletHarness.field("ghosts");
    }

    // Like MidletHarness.waitUntil, with room for the longer waits of play (a maze flashing, a
    // cut-scene).
    static void await(String what, BooleanSupplier condition) {
        // 30 s, three times the harness's TIMEOUT_MS, to allow for maze flashing and cut-scenes.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            // The message names the state and phase the game was stuck in.
            assertTrue("timed out waiting for " + what + " in state " + v(3) + "/" + v(1), System.currentTimeMillis() < end);
            MidletHarness.sleep(20);
        }
    }
}
