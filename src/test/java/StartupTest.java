/*
 * Starts the game from the shipped descriptor, then checks that its canvas becomes current and its
 * thread runs.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {
    @Test
    public void midletCreatesShowsAndRunsTheCanvas() {
        MidletHarness.start(MidletHarness.SHIPPED_JAD);
        MidletHarness.waitUntil("the canvas is current", MidletHarness::isCurrent);
        assertTrue(MidletHarness.canvasThreadRunning());
    }
}
