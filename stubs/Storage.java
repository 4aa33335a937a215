/*
 * Stand-in for the game-services and try-and-buy framework (not available): its facade. Its own
 * texts are placeholders naming their key; its stored strings come from a system property
 * "storage.KEY" or else from stubs/framework.properties, and are null when unset.
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Storage {
    static Storage instance = new Storage();
    static Storage display = instance;
    static String language;
    LocaleSource locale;
    private boolean busy;

    void init(LocaleSource locale) {
        this.locale = locale;
    }

    // Feature query: these machines have none of the framework's features.
    boolean load(int id) {
        return false;
    }

    boolean isBusy() {
        return busy;
    }

    String getText(int group, int id) {
        return "[" + group + "," + id + "]";
    }

    // Stored strings by key: 51 and 37 name the application properties of the ranking server's
    // address and of the app id, 50 address of the link command, 13/15/10 error texts. b (default
    // or localized) makes no difference here.
    static Object load(int key, boolean b) {
        String value = System.getProperty("storage." + key);
        if (value != null) {
            return value;
        }
        Properties stored = new Properties();
        try (InputStream in = new FileInputStream("stubs/framework.properties")) {
            stored.load(in);
        } catch (IOException e) {
        }
        return stored.getProperty(String.valueOf(key));
    }

    // Opens the address; nothing is left for the caller to open.
    String submit(Object url) {
        if (url != null) {
            locale.openUrl((String) url);
        }
        return null;
    }

    void update(int id, boolean busy) {
        this.busy = busy;
    }
}
