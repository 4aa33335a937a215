import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet and the program's start: creates the canvas once, shows it and starts its thread;
 * the canvas's run() is the whole life cycle and ends with notifyDestroyed().
 */
public class Pacman extends MIDlet {
    static LocaleSource canvas;

    protected void startApp() {
        // startApp is called again after pauseApp.
        if (canvas == null) {
            canvas = new LocaleSource(this);
            javax.microedition.lcdui.Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    // The canvas's hideNotify and showNotify handle pausing.
    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Ending the canvas ends its run(), which calls notifyDestroyed().
        canvas.stopGame();
    }
}
