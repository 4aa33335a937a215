/*
 * Stand-in for the game-services and try-and-buy framework (not available): the framework's base
 * class of the tasks it runs. UrlTask extends it.
 */
public abstract class AsyncTask {
    abstract boolean handleCommand(Object[] params);

    abstract boolean isReady();

    abstract void onDone();
}
