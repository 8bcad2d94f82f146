package study.bible.women;

import android.content.res.Configuration;
import android.location.Location;

/**
 * Process-wide state shared by the screens and helpers. Everything is a static field, so it lives
 * as long as the process and starts from the defaults below after a restart.
 */
public class AppState {

    private static final AppState instance = new AppState();

    // Key for the database's own text format, loaded from pref "zkeepinNeverth".
    public static String cipherKey = "DEFAULT";
    // Set once BibleDatabaseHelper has the database file in place.
    public static boolean databaseReady = false;
    // Empty blessing results counted across calls (BibleDatabaseHelper.getBlessing).
    public static int blessingRetries = 0;

    public static int chapterIndex = 0;
    public static int currentSection = 0;
    public static int activeScreen = 0;
    public static int pendingAction = 0;

    // Last seen screen orientation; UNDEFINED until a verses screen has been created.
    public static int orientation = Configuration.ORIENTATION_UNDEFINED;
    public static int launchCount = 0;
    // Back presses counted by the verses screens toward the exit dialog.
    public static int backCount = 0;
    // True while a verses screen is in the foreground.
    public static boolean exitFlag = false;

    // Ad networks the fallback chain may try; set by AppHelper.initAds.
    public static boolean admobEnabled = false;
    public static boolean facebookEnabled = false;
    // Last known location, passed to ad requests when known.
    public static Location lastLocation = null;

    private AppState() {
    }

    public static AppState getInstance() {
        return instance;
    }
}
