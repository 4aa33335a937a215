/*
 * Builds query URLs that carry an app id, a player name, an encoded score and flags, hands each
 * one to a WorkerThread on a background thread, and reports the outcome through the locale's
 * onNameEntered callback. The constructor loads and normalizes the base URL and the app id.
 * handleCommand unpacks its parameters and calls sendRequest, which escapes the name, encodes the
 * score and passes the URL to startRequest. run polls the worker every two seconds, turns the
 * outcome into a status, and pairs it with a message from selectResponse. While a run is active, a
 * new request only replaces pendingUrl.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class UrlTask extends AsyncTask implements Runnable {
    private String appId;
    private String baseUrl;

    private long startTime;
    private boolean configured;
    private boolean threadRunning;
    private int status;
    private long elapsedTime;

    private String playerName;
    private int score;
    private int flags;
    private int fileFlags;

    private String pendingUrl;
    private WorkerThread worker;

    /**
     * Radix used by encodeNumber.
     */
    private static int encodingBase = 51;

    public UrlTask() {
        threadRunning = false;
        appId = null;
        // 5 means no request has run yet. startRequest sets 0, and run later sets 1 to 4 or the
        // worker's own code.
        status = 5;
        elapsedTime = 0L;

        String url;
        // The loaded string is a property name, and its value from the locale source becomes the
        // base URL.
        if ((url = (String) Storage.load(51, true)) != null) {
            baseUrl = Storage.display.locale.getProperty(url);
        }
        if (baseUrl != null && baseUrl.trim().length() == 0) {
            baseUrl = null;
        }
        if (baseUrl != null) {
            if (baseUrl.indexOf("http://") == -1) {
                baseUrl = "http://" + baseUrl;
            }
            String rest;
            if ((rest = baseUrl.substring(7)).indexOf("/") == -1) {
                baseUrl = baseUrl + "/";
            } else if (rest.indexOf("/") != rest.length() - 1 && rest.charAt(rest.length() - 1) == '/') {
                baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            }
        }
        String name;
        if ((name = (String) Storage.load(37, true)) != null) {
            appId = Storage.display.locale.getProperty(name);
        }
        // An empty app id counts as unset.
        if ("".equals(appId)) {
            appId = null;
        }
        // Both an app id and a URL are needed. isReady reports only this flag.
        configured = appId != null && baseUrl != null;

        worker = new WorkerThread();
    }

    /**
     * params holds an Integer type, a String name, an Integer score, Integer flags and optional
     * Integer file flags; a missing or mistyped element throws. Types 0 to 2 send a request. Type
     * 3 passes the value stored under key 50 to display.submit and submits any non-null result
     * again, ignoring failures. Other types do nothing.
     */
    public final boolean handleCommand(Object[] params) {
        Storage.language = Storage.display.locale.getLanguage();
        int type = ((Integer) params[0]).intValue();
        playerName = (String) params[1];
        score = ((Integer) params[2]).intValue();
        flags = ((Integer) params[3]).intValue();
        // Without a fifth element, fileFlags keeps its value from an earlier call.
        if (params.length > 4) {
            fileFlags = ((Integer) params[4]).intValue();
        }
        switch (type) {
            case 0: sendRequest((byte) 0); break;
            case 1: sendRequest((byte) 1); break;
            case 2: sendRequest((byte) 2); break;
            case 3: {
                Object url = Storage.load(50, true);
                String urlStr = Storage.display.submit(url);
                try {
                    if (urlStr != null) {
                        Storage.display.submit(urlStr);
                        break;
                    }
                    break;
                } catch (Throwable t) {
                    break;
                }
            }
        }
        return true;
    }

    public final void sendRequest(byte mode) {
        // Without a base URL nothing is sent and status keeps its old value.
        if (baseUrl == null) return;
        status = 0;
        playerName = playerName.trim();
        if (playerName != null) {
            int spaceIdx;
            // Each pass swaps the first space for %20, so "Ann Lee" becomes "Ann%20Lee". Leading
            // and trailing spaces were already trimmed.
            while ((spaceIdx = playerName.indexOf(' ')) != -1) {
                String before = playerName.substring(0, spaceIdx) + "%20";
                String after = "";
                if (spaceIdx < playerName.length() - 1) {
                    after = playerName.substring(spaceIdx + 1, playerName.length());
                }
                playerName = before + after;
            }
        }
        if (appId != null) {
            // The underscored id is stored back in the field, so later requests reuse it.
            while (appId.indexOf(' ') != -1) {
                appId = appId.replace(' ', '_');
            }
        }
        // Mode 0 sends add=true and mode 1 sends add=false, both with name, encoded score and
        // flags. Mode 2 sends the app id, flags and file flags. Other modes send nothing, yet
        // leave status at 0.
        switch (mode) {
            case 0:
                startRequest(baseUrl + "?" + "add=true&ap=" + appId + "&n=" + playerName +
                    "&s=" + encodeNumber(score, encodingBase) + "&fl=" + flags); break;
            case 1:
                startRequest(baseUrl + "?" + "add=false&ap=" + appId + "&n=" + playerName +
                    "&s=" + encodeNumber(score, encodingBase) + "&fl=" + flags); break;
            case 2:
                startRequest(baseUrl + "?" + "ap=" + appId + "&fl=" + flags + "&ff=" + fileFlags); break;
        }
    }

    private void startRequest(String url) {
        pendingUrl = url;
        // A running thread keeps the URL it already copied from pendingUrl, so a later URL waits
        // for the next start.
        if (threadRunning) return;
        status = 0;
        threadRunning = true;
        new Thread(this).start();
    }

    private static String encodeNumber(int num, int base) {
        // For a score of 100, val is 101 * 7 + 61 = 768. If val is 0 or less, digits ends at -1
        // and the result is an empty string.
        long val = (num + 1) * 7 + 61;
        int digits = 0;
        // 768 = 15 * 51 + 3 needs two base-51 digits, so the top index is 1.
        for (long tmp = val; tmp > 0L; tmp /= base) digits++;
        digits--;
        int[] digitArr = new int[digits + 1];
        // Divides by descending powers of the base, storing the top digit at the highest index.
        // For 768, digitArr[1] is 15 and digitArr[0] is 3.
        for (int i = digits; i >= 0; --i) {
            long power = 1L;
            for (int j = 0; j < i; ++j) power *= base;
            int d = (int) (val / power);
            digitArr[i] = d;
            val -= d * power;
        }
        String out = "";
        for (int i = 0; i < digitArr.length; ++i) {
            // Digits 0 to 25 map to 'A' to 'Z', and 26 to 50 skip six characters to 'a' to 'y'.
            // Output runs least significant first, so 768 gives "DP".
            if (digitArr[i] > 25) digitArr[i] += 6;
            out = out + (char) (digitArr[i] + 65);
        }
        return out;
    }

    /**
     * Combines the four bytes big-endian, masking each with 255 to stop sign extension. Bytes 0,
     * 0, 1, 2 give 258.
     */
    public static int readInt(DataInputStream dis) throws IOException {
        byte[] one = new byte[1];
        byte[] four = new byte[4];
        for (int i = 0; i < 4; i++) {
            // At end of stream readFully throws EOFException.
            dis.readFully(one, 0, 1);
            four[i] = one[0];
        }
        return ((four[0] & 255) << 24) + ((four[1] & 255) << 16) +
               ((four[2] & 255) << 8) + (four[3] & 255);
    }

    public final boolean isReady() {
        return configured;
    }

    public final void onDone() {}

    public final void run() {
        try {
            // The worker is reset, and its request and result are set, before its thread starts,
            // so the loop below sees only this run's result.
            worker.prepare();
            worker.request = pendingUrl;
            worker.result = null;
            elapsedTime = 0L;
            startTime = System.currentTimeMillis();
            new Thread(worker).start();
            while (worker.result == null && !worker.finished) {
                // Only forward clock steps between polls are added, about 2000 ms per pass, so the
                // limit comes after roughly two dozen passes.
                if (System.currentTimeMillis() > startTime) {
                    elapsedTime += System.currentTimeMillis() - startTime;
                }
                // After about 45 seconds of polling the run gives up with status 4.
                if (elapsedTime > 45000L) {
                    status = 4;
                    break;
                }
                startTime = System.currentTimeMillis();
                Thread.sleep(2000L);
            }
            // A finished worker's resultCode overrides even a timeout status. Otherwise a result
            // that arrived counts as status 1.
            if (worker.finished) {
                status = worker.resultCode;
                Storage.display.locale.onNameEntered(1, worker.resultCode, selectResponse(worker.resultCode));
            } else {
                if (worker.result != null) status = 1;
                Storage.display.locale.onNameEntered(1, status, selectResponse(status));
            }
            threadRunning = false;
            Storage.display.update(1, false);
        } catch (Exception e) {
            // A SecurityException gives status 3 and any other exception gives 2, and the message
            // comes from selectResponse as on the normal path.
            if (e instanceof SecurityException) {
                status = 3;
            } else {
                status = 2;
            }
            Storage.display.locale.onNameEntered(1, status, selectResponse(status));
            threadRunning = false;
            Storage.display.update(1, false);
        }
        // Both paths above clear threadRunning, so the worker is prepared again unless a new
        // request has set the flag in the meantime. Exceptions from prepare are ignored.
        if (!threadRunning) {
            try {
                worker.prepare();
            } catch (Exception ex) {}
        }
    }

    /**
     * Code 1 returns the worker's text. Codes 2, 3 and 4 load the message under key 13, 15 or 10,
     * trying false and then true if the first gives null. Any other code returns null.
     */
    public final String selectResponse(int resultCode) {
        String output = null;
        switch (resultCode) {
            case 1:
                output = worker.result; break;
            case 2: {
                if ((output = (String) Storage.load(13, false)) == null) {
                    output = (String) Storage.load(13, true);
                }
                break;
            }
            case 3: {
                if ((output = (String) Storage.load(15, false)) == null) {
                    output = (String) Storage.load(15, true);
                }
                break;
            }
            case 4: {
                if ((output = (String) Storage.load(10, false)) == null) {
                    output = (String) Storage.load(10, true);
                }
                break;
            }
        }
        return output;
    }
}
