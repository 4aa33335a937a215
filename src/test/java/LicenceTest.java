import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import org.junit.Test;

/** The licence check asks the licence server and stays in force; tests begin behind it. */
public class LicenceTest {
    @Test
    public void refusedByTheLicenceServerStartupShowsTheRefusalAndGoesNoFurther() throws Exception {
        // The server is stopped in finally, so the port is free for the next test even when an
        // assertion fails.
        HttpServer server = LicenceServer.start(8089); // the shipped descriptor's NAMCO-URL
        try {
            MidletHarness.start(MidletHarness.SHIPPED_JAD);
            // The strings are null until they are loaded, so they are checked first.
            MidletHarness.waitUntil("the refusal", () -> Localizer.strings != null
                && MidletHarness.field("messageLine1") != null
                && MidletHarness.field("messageLine1").equals(Localizer.strings[64]));
            assertEquals(Localizer.strings[67], MidletHarness.field("messageLine2"));
            // the message screen shows its two lines in white
            MidletHarness.waitUntil("the two lines drawn", () -> MidletHarness.lines(0, 128, 0xffffff) == 2);
            // After a second the screen must be unchanged: a refusal stays in force.
            MidletHarness.sleep(1000);
            // State 0 is the server's refusal.
            assertEquals(0, ((AuthSession) MidletHarness.field("authSession")).state);
            assertEquals(Localizer.strings[64], MidletHarness.field("messageLine1"));
            assertEquals(19, LocaleSource.gameVars[3]); // still the message screen, not the sound prompt
            assertEquals(2, MidletHarness.lines(0, 128, 0xffffff));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void withTheCheckOffInItsOwnPropertiesATestGetsToTheSoundPrompt() {
        // With the check off, the canvas sets state 1 itself, so the sound question (51) follows.
        MidletHarness.start(MidletHarness.jadWith("NAMCO-AUTHON: N"));
        MidletHarness.waitUntil("the sound prompt", () -> LocaleSource.gameVars[3] == 51);
    }
}
