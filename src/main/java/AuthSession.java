/**
 * Licence check. When flag is "Y" it asks the licence server on its own thread: an HTTP GET of
 * url + query (query is NAMCO-AUTH-HTML + "&v=" + version, so NAMCO-AUTH-HTML carries the path and
 * the start of the query), at most countMax attempts within timeMax seconds. The first character
 * of the body is the answer: '1' licensed, '2' licensed and a newer version exists, '0' refused.
 * state: -3 pending, then 1, 2 or 0 from the answer, -1 no answer or no connection, -2 not
 * permitted (SecurityException). When flag is not "Y" nothing is asked; the caller sets state 1.
 */
public final class AuthSession implements Runnable {
    String flag;
    volatile int state = -3;
    private String url;
    private int countMax;
    private long timeMax;

    public AuthSession(String authOn, String url, String authQuery, String countMax, String timeMax) {
        flag = authOn;
        if ("Y".equals(authOn)) {
            this.url = url + authQuery;
            this.countMax = Integer.parseInt(countMax);
            // The seconds become milliseconds as a long, so "30" gives 30000.
            this.timeMax = Integer.parseInt(timeMax) * 1000L;
            // The check runs on its own thread, so the constructor returns at once and state stays
            // -3 until an answer arrives or the attempts end.
            new Thread(this).start();
        }
    }

    public void run() {
        // There is one deadline for all attempts together, not one per attempt.
        long end = System.currentTimeMillis() + timeMax;
        // The loop ends at the first answer (state leaves -3), after countMax attempts, or at the
        // deadline.
        for (int i = 0; i < countMax && state == -3 && System.currentTimeMillis() < end; i++) {
            WorkerThread worker = new WorkerThread();
            worker.request = url;
            new Thread(worker).start();
            try {
                while (!worker.finished && System.currentTimeMillis() < end) Thread.sleep(50L);
            } catch (InterruptedException e) {}
            // A SecurityException is final: state -2 leaves -3, so no further attempt is made.
            if (worker.resultCode == 3) {
                state = -2;
            } else if (worker.resultCode == 1 && worker.result.length() > 0
                    && "012".indexOf(worker.result.charAt(0)) != -1) {
                // '0', '1' and '2' minus '0' give states 0, 1 and 2. An empty body or any other
                // first character counts as no answer, so the next attempt follows.
                state = worker.result.charAt(0) - '0';
            }
            try {
                worker.prepare();
            } catch (Exception e) {}
        }
        // If no attempt gave an answer before the count or the deadline ran out, state becomes -1.
        if (state == -3) state = -1;
    }
}
