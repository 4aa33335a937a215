/*
 * Stand-in for the game-services framework's part in the online ranking (the framework is not
 * available), as one example: it runs UrlTask with the parameters that handleCommand() reads
 * ({Integer type, String payload, Integer score, Integer flags, [Integer fileFlags]}), submits a
 * score (type 0) under the player's name, fetches the ranking (type 2) and hands the answer to the
 * canvas through BackgroundCall, which shows it on the ranking screen. UrlTask asks the address in
 * the descriptor's NAMCO-UPSCORE-HTML (RankingServer stands in for the server). The game must be
 * running; RankingTest runs this example.
 */
public final class RankingExample {
    /** Returns the ranking handed to the canvas, or null when the task is not set up or a request failed. */
    public static String run(LocaleSource canvas, String name, int score) throws InterruptedException {
        UrlTask task = new UrlTask();
        if (!task.isReady() || !request(task, 0, name, score) || !request(task, 2, "", 0)) {
            return null;
        }
        String ranking = task.selectResponse(1);
        new Thread(new BackgroundCall(canvas, ranking)).start();
        return ranking;
    }

    // The framework is busy (the game waits) until UrlTask reports the end with update(1, false).
    private static boolean request(UrlTask task, int type, String payload, int score) throws InterruptedException {
        Storage.display.update(1, true);
        task.handleCommand(new Object[] {new Integer(type), payload, new Integer(score), new Integer(0), new Integer(0)});
        while (Storage.display.isBusy()) {
            Thread.sleep(100);
        }
        return task.selectResponse(1) != null;
    }
}
