/*
 * Stand-in for the game's ranking server (not available), which UrlTask asks at the address in the
 * descriptor's NAMCO-UPSCORE-HTML. It keeps the submitted scores in memory, one list per ap and fl.
 * Runs on this machine only (localhost). Start: java -cp <classes> RankingServer [port]   (port
 * defaults to 8090). HTTP GET, the request is in the query:
 *   ?add=true&ap=APP&n=NAME&s=CODE&fl=F    adds a score; add=false updates the score of NAME.
 *       CODE is UrlTask.encodeNumber(score, 51): the base-51 digits of (score + 1) * 7 + 61, least
 *       significant first, 0-25 written 'A'-'Z' and 26-50 'a'-'y'. The answer is NAME.
 *   ?ap=APP&fl=F&ff=X                       the list, best score first (ff is not used). The answer
 *       is what parseRankingList() reads: "own,count,rank,name,score,rank,name,score,..." where own is
 *       the rank of the score last submitted to this list (0 if none); the ranking screen
 *       highlights the row of that rank.
 */
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RankingServer {
    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
    }

    /** Starts the server (port 0: any free port); call stop(0) on the result to end it. */
    public static HttpServer start(int port) throws IOException {
        Map<String, List<Object[]>> lists = new HashMap<>(); // {name, score} best first
        Map<String, Object[]> last = new HashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> q = new HashMap<>();
            String query = exchange.getRequestURI().getQuery();
            for (String pair : (query == null ? "" : query).split("&")) {
                int eq = pair.indexOf('=');
                q.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
            String key = q.get("ap") + "&" + q.get("fl"), answer;
            synchronized (lists) {
                List<Object[]> list = lists.computeIfAbsent(key, k -> new ArrayList<>());
                if (q.containsKey("add")) {
                    Object[] entry = null;
                    for (Object[] e : list) {
                        if (q.get("add").equals("false") && e[0].equals(q.get("n"))) entry = e;
                    }
                    if (entry == null) entry = new Object[] {q.get("n"), 0};
                    list.remove(entry);
                    entry[1] = decode(q.get("s"));
                    int i = 0;
                    while (i < list.size() && (Integer) list.get(i)[1] >= (Integer) entry[1]) i++;
                    list.add(i, entry);
                    last.put(key, entry);
                    answer = q.get("n");
                } else {
                    StringBuilder rows = new StringBuilder();
                    for (int i = 0; i < list.size(); i++) {
                        rows.append(',').append(i + 1).append(',').append(list.get(i)[0]).append(',').append(list.get(i)[1]);
                    }
                    answer = (list.indexOf(last.get(key)) + 1) + "," + list.size() + rows;
                }
            }
            byte[] body = answer.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Inverts UrlTask.encodeNumber(score, 51). */
    static int decode(String code) {
        long value = 0;
        for (int i = code.length() - 1; i >= 0; i--) {
            int digit = code.charAt(i) - 'A';
            value = value * 51 + (digit > 25 ? digit - 6 : digit);
        }
        return (int) ((value - 61) / 7 - 1);
    }
}
