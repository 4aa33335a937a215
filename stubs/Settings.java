/*
 * Stand-in for the game-services and try-and-buy framework (not available): its billing settings.
 * It answers unpaid (trial on) unless a test's own call sets it paid; features these machines lack
 * answer false.
 */
public class Settings {
    static Settings current = new Settings();
    // Last level the trial allows.
    private static final long TRIAL_LEVELS = 2;
    private static boolean paid;

    // Only tests call this.
    static void setPaid(boolean value) {
        paid = value;
    }

    // Flag 3: trial on; flag 1 and others: not available.
    boolean getFlag(int id) {
        return id == 3 && !paid;
    }

    long getValue(int group, int id) {
        return TRIAL_LEVELS;
    }
}
