/*
 * Stand-in for the game-services and try-and-buy framework (not available): its billing settings.
 * It answers unpaid (trial on) unless a test's own call sets it paid; the online ranking is on;
 * features these machines lack answer false.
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

    // Flag 1: the online ranking, served here by the ranking-server stand-in (RankingServer);
    // flag 3: trial on; others: not available.
    boolean getFlag(int id) {
        return id == 1 || id == 3 && !paid;
    }

    long getValue(int group, int id) {
        return TRIAL_LEVELS;
    }
}
