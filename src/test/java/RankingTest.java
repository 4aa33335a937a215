import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import org.junit.Test;

/**
 * Online ranking (issue 12): the main menu's ranking item sends a waiting high score under the
 * typed name through UrlTask and WorkerThread to RankingServer, then fetches the ranking and shows
 * it with the player's row red; with the server stopped it shows the error text.
 */
public class RankingTest {
    /**
     * Key codes as MidletHarness.tap takes them; letters and digits are tapped as characters
     * instead.
     */
    static final int DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    @Test
    public void aWaitingHighScoreIsSentAndTheRankingShownElseTheErrorText() throws Exception {
        // Port 0 binds any free port, and mainMenu builds the descriptor's ranking address from
        // the bound port.
        HttpServer server = RankingServer.start(0);
        mainMenu(server);
        // the player's name, typed in the options
        MidletHarness.tap(DOWN);
        MidletHarness.tap(FIRE);
        MenuTest.at(52);
        MidletHarness.tap(DOWN);
        MidletHarness.tap(FIRE);
        MenuTest.at(23);
        MidletHarness.tap('2'); // A
        MidletHarness.tap('3'); // D
        MidletHarness.sleep(200);
        MidletHarness.tap(SOFT_LEFT);
        MenuTest.at(52);
        MidletHarness.tap(SOFT_RIGHT);
        MenuTest.at(4);
        // a high score of 1230 waits, as game over leaves it
        byte[] save = (byte[]) MidletHarness.field("saveBuffer");
        // A 1 at index 33 marks a score as waiting to be sent, and index 47 holds the score in
        // tens: 123 shows as 1230.
        save[33] = 1;
        LocaleSource.gameVars[47] = 123;

        ranking();
        MenuTest.at(58);
        // The server is new, so the list holds only this score, as a "rank,name,score" row.
        assertArrayEquals(new String[] {"1,AD,1230"}, TextListPanel.rows[23]);
        assertEquals("1", MidletHarness.field("cheatCode")); // the rank of the score sent, highlighted
        // Drawing happens apart from the state change, so this is polled. Exactly one red line
        // means only the player's row is highlighted.
        MidletHarness.waitUntil("the player's row drawn red", () -> MidletHarness.lines(0, 128, 0xff0000) == 1);
        // Once sent, the flag is cleared both in memory and in the stored record.
        assertEquals(0, save[33]);
        assertEquals(0, MenuTest.record()[33]); // saved
        MidletHarness.tap(SOFT_RIGHT);
        MenuTest.at(4);

        server.stop(0);
        // The flag is set again so the send runs once more, this time against the stopped port.
        save[33] = 1;
        ranking();
        MenuTest.at(57);
        assertArrayEquals(new String[] {"[13]"}, TextListPanel.rows[18]); // the framework's error text 13
        // The failed send leaves the flag set, so the score still waits for a later attempt.
        assertEquals(1, save[33]);
        MidletHarness.tap(SOFT_RIGHT);
        MenuTest.at(4);
    }

    @Test
    public void slowAnswersAreWaitedForAndNoAnswerEndsInTheTimeoutText() throws Exception {
        // This is an array so that the handler sees the later change to 120 s.
        long[] delay = {24000}; // two answers of 24 s: more than the 45 s that one request may take
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The default executor runs every exchange on one thread, so a sleeping handler would hold
        // back the next request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            MidletHarness.sleep(delay[0]);
            // The add request is answered with the name. The list answer has own rank 1, count 1,
            // then the single row.
            byte[] body = (exchange.getRequestURI().getQuery().startsWith("add") ? "AD" : "1,1,1,AD,1230").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        mainMenu(server);
        byte[] save = (byte[]) MidletHarness.field("saveBuffer");
        save[33] = 1; // a high score waits: it is sent first, then the ranking is fetched

        ranking();
        // 60 s covers the two 24 s answers, 48 s in all.
        MenuTest.at(58, 60000);
        assertArrayEquals(new String[] {"1,AD,1230"}, TextListPanel.rows[23]);
        MidletHarness.tap(SOFT_RIGHT);
        MenuTest.at(4);

        // 120 s is past the 45 s limit of a request, so the fetch ends in the timeout text before
        // the 60 s wait runs out.
        delay[0] = 120000; // no answer
        ranking();
        MenuTest.at(57, 60000);
        assertArrayEquals(new String[] {"[10]"}, TextListPanel.rows[18]); // the framework's timeout text 10
        MidletHarness.tap(SOFT_RIGHT);
        MenuTest.at(4);
        server.stop(0);
    }

    // Starts the game with the ranking server's address and goes to the main menu.
    static void mainMenu(HttpServer server) {
        MidletHarness.start(MidletHarness.jadWith("NAMCO-AUTHON: N",
            "NAMCO-UPSCORE-HTML: http://localhost:" + server.getAddress().getPort() + "/"));
        MenuTest.at(51);
        MidletHarness.tap(FIRE);
        MenuTest.at(3);
        MidletHarness.tap(FIRE);
        MenuTest.at(4);
    }

    // The main menu's third item.
    static void ranking() {
        MidletHarness.tap(DOWN);
        MidletHarness.tap(DOWN);
        MidletHarness.tap(FIRE);
    }
}
