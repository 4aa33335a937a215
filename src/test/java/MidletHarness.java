import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet in the test's JVM through MicroEmulator's Headless runner (no window, no X) on a
 * 128x128 device. The system class loader is used, so tests see the same classes and statics
 * (Pacman.canvas, LocaleSource.gameVars). The game keeps state in statics, so surefire gives each
 * test class its own JVM; start() again restarts the game (the memory record store is then new).
 */
final class MidletHarness {
    static final String SHIPPED_JAD = "src/main/jad/Pacman.jad";
    static final long TIMEOUT_MS = 10000;

    /**
     * Starts Pacman with the application properties of the given .jad file and returns its canvas
     * once created. Headless.main does not block: the MIDlet goes on in its own threads.
     */
    static LocaleSource start(String jadPath) {
        // destroyed() reads Pacman.canvas, so the null check must come first.
        if (Pacman.canvas != null && !destroyed()) {
            // A restart: the running MIDlet ends first, as on a device.
            Pacman.canvas.stopGame();
            waitUntil("the previous MIDlet is destroyed", MidletHarness::destroyed);
        }
        // The canvas is cleared so the wait below sees the new MIDlet's canvas and not the old
        // one.
        Pacman.canvas = null;
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jadPath,
            "--resizableDevice", "128", "128", "Pacman"});
        waitUntil("Pacman.canvas is created", () -> Pacman.canvas != null);
        return Pacman.canvas;
    }

    /**
     * A copy of the shipped descriptor in which the given "Name: value" lines replace the lines of
     * the same name or are added, e.g. jadWith("NAMCO-AUTHON: N"). Returns the path of the copy.
     */
    static String jadWith(String... lines) {
        try {
            StringBuilder text = new StringBuilder();
            for (String shipped : Files.readAllLines(Paths.get(SHIPPED_JAD), StandardCharsets.UTF_8)) {
                boolean replaced = false;
                for (String line : lines) {
                    // Names are compared up to and including the colon: "MIDlet-Name: X" replaces
                    // "MIDlet-Name:" lines but not "MIDlet-Name-Extra:". A line without a colon
                    // gives an empty prefix, which matches and drops every shipped line.
                    replaced |= shipped.startsWith(line.substring(0, line.indexOf(':') + 1));
                }
                if (!replaced) {
                    text.append(shipped).append('\n');
                }
            }
            // The given lines go at the end, not in place of the lines they replace.
            for (String line : lines) {
                text.append(line).append('\n');
            }
            File jad = File.createTempFile("test", ".jad");
            // The copy is deleted when the JVM exits.
            jad.deleteOnExit();
            Files.write(jad.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
            return jad.getPath();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Key events go to the current MIDlet through the emulator's event thread, as on a device. Key
     * codes: Canvas.KEY_NUM0..9, KEY_STAR, KEY_POUND, -1..-5 arrows and fire, -6/-7 soft keys.
     */
    static void keyDown(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    static void keyUp(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    /** Presses a key, holds it for a few frames (the game loop polls what keyPressed set), releases it. */
    static void tap(int keyCode) {
        keyDown(keyCode);
        // 150 ms spans a few frames, so the polling loop sees the key down and then up.
        sleep(150);
        keyUp(keyCode);
        sleep(150);
    }

    /** Polls the condition every 20 ms; fails the test if it is still false after TIMEOUT_MS. */
    static void waitUntil(String what, BooleanSupplier condition) {
        waitUntil(what, TIMEOUT_MS, condition);
    }

    /** Like waitUntil(what, condition), for a wait of up to timeoutMs. */
    static void waitUntil(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            // The clock is checked only after a false condition, so a condition already true never
            // times out. The timeout is exact to about 20 ms.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            sleep(20);
        }
    }

    /** Whether the canvas is the current Displayable of the MIDlet's display. */
    static boolean isCurrent() {
        return javax.microedition.lcdui.Display.getDisplay(Pacman.canvas.midlet).getCurrent() == Pacman.canvas;
    }

    /** Whether a thread is inside LocaleSource.run(), the canvas's life cycle. */
    static boolean canvasThreadRunning() {
        // Every thread's stack is searched. The class name is matched as it stands, with no
        // package.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("LocaleSource") && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the MIDlet called notifyDestroyed(): the emulator then shows its launcher instead. */
    static boolean destroyed() {
        // This needs Pacman.canvas to be set.
        return MIDletBridge.getCurrentMIDlet() != Pacman.canvas.midlet;
    }

    /** The emulator's screen image, as the player sees it. */
    static BufferedImage screen() {
        // The casts hold only for MicroEmulator's J2SE device.
        return (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
    }

    /** How many bands of screen rows from top to bottom (exclusive) have pixels of the colour: its lines of text. */
    static int lines(int top, int bottom, int rgb) {
        BufferedImage screen = screen();
        int lines = 0;
        boolean inLine = false;
        // bottom is exclusive. Rows with the colour that are separated by a row without it count
        // as separate lines: rows 10-17 and 20-27 give 2.
        for (int y = top; y < bottom; y++) {
            boolean found = false;
            // The width is the 128-pixel device of start().
            for (int x = 0; x < 128; x++) {
                // Alpha is masked off, so only the RGB is compared.
                found |= (screen.getRGB(x, y) & 0xffffff) == rgb;
            }
            lines += found && !inLine ? 1 : 0;
            inLine = found;
        }
        return lines;
    }

    /** A private field of the canvas, read as the game itself sees it. */
    static Object field(String name) {
        try {
            return declared(name).get(Pacman.canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets a private field of the canvas, to set up a case. */
    static void setField(String name, Object value) {
        try {
            declared(name).set(Pacman.canvas, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static java.lang.reflect.Field declared(String name) throws NoSuchFieldException {
        // Only fields declared by LocaleSource itself are found, not inherited ones.
        java.lang.reflect.Field f = LocaleSource.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
