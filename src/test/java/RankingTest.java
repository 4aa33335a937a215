import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Online ranking (issue 8): RankingExample, in the running game, submits scores through the real
 * UrlTask and WorkerThread to RankingServer, fetches the ranking and hands it to the canvas through
 * BackgroundCall; then the server stops and the next request fails.
 */
public class RankingTest {
    @Test
    public void scoresAreSubmittedAndTheRankingShownWithThePlayersRowRed() throws Exception {
        HttpServer server = RankingServer.start(0);
        LocaleSource game = MidletHarness.start(MidletHarness.jadWith("NAMCO-AUTHON: N",
            "NAMCO-UPSCORE-HTML: http://localhost:" + server.getAddress().getPort() + "/"));
        MidletHarness.waitUntil("the title", () -> {
            if (LocaleSource.gameVars[3] == 51) {
                MidletHarness.tap(-5); // the sound question
            }
            return LocaleSource.gameVars[3] == 3;
        });
        RankingExample.run(game, "ANN", 1230);
        // The game paints nothing while the framework is busy: ANN's list is drawn before BOB's comes.
        MidletHarness.waitUntil("ANN's ranking drawn, her row red", () -> redLines() == 1);
        assertEquals("2,2,1,ANN,1230,2,BOB,500", RankingExample.run(game, "BOB", 500));
        MidletHarness.waitUntil("the ranking screen with two rows", () -> LocaleSource.gameVars[3] == 58
            && TextListPanel.rows[23].length == 2);
        assertArrayEquals(new String[] {"1,ANN,1230", "2,BOB,500"}, TextListPanel.rows[23]);
        // Of the two lines of text on the screen, only the second (BOB's, rank 2) has red in it.
        MidletHarness.waitUntil("BOB's row drawn red", () -> redLines() == 2);

        server.stop(0);
        assertNull(RankingExample.run(game, "CAT", 10));
        assertEquals((byte) 2, MidletHarness.field("dirtyFlags")); // onNameEntered(1, 2, error text)
    }

    /** A bit mask of the text lines in the list area of the screen that have red (0xff0000) pixels. */
    static int redLines() {
        BufferedImage screen = (BufferedImage) ((J2SEMutableImage)
            DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        int line = -1, red = 0;
        boolean inText = false;
        for (int y = 4; y < 110; y++) {
            boolean text = false;
            for (int x = 7; x < 122; x++) {
                int c = screen.getRGB(x, y) & 0xffffff;
                text |= c != 0;
                if (text && !inText) {
                    line++;
                    inText = true;
                }
                if (c == 0xff0000) {
                    red |= 1 << line;
                }
            }
            inText = text;
        }
        return red;
    }
}
