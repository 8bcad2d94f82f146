/*
 * Tests the bless table behind Home's random and daily verse. It reads the table through a second,
 * raw read-write connection to the app's database file. number() runs a one-value query, mostly
 * the sum of the sent column, which grows by one each time a blessing is handed out. The random
 * verse must show all nine rows before any repeats, and the daily verse is picked once and served
 * again the same day. A damaged or stale stored daily verse is picked anew, and a dropped table is
 * rebuilt by the next initialize. tearDown closes the raw connection that setUp opened.
 */
package study.bible.women;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.database.BibleDatabaseHelper;
import study.bible.women.activities.ShareVerseActivity;
import study.bible.women.helpers.AppHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 20: the blessings (bless table from bless.sql) behind the random and the daily verse. */
@RunWith(RobolectricTestRunner.class)
public class BlessingTest {

    private Application app;
    private SharedPreferences prefs;
    private SQLiteDatabase raw;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestApp.awaitDatabase();
        prefs = AppHelper.INSTANCE.getPreferences(app);
        // Opened only after awaitDatabase, since OPEN_READWRITE without CREATE fails on a missing
        // file; the relative path reaches the same file the app uses.
        raw = SQLiteDatabase.openDatabase("data/data/study.bible.women/databases/bible.db", null,
                SQLiteDatabase.OPEN_READWRITE);
    }

    @After
    public void tearDown() {
        raw.close();
    }

    /**
     * Reads column 0 of the first row, so every query passed here must return exactly one value.
     */
    private int number(String sql) {
        Cursor c = raw.rawQuery(sql, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    private static String shown(ShareVerseActivity share, int id) {
        return ((TextView) share.findViewById(id)).getText().toString();
    }

    /**
     * Idles the main looper after start, so text set by posted work is on screen before it is
     * read.
     */
    private ShareVerseActivity open(Intent intent) {
        ShareVerseActivity share = TestApp.start(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return share;
    }

    @Test
    public void homesRandomVerseShowsEachBlessingOnceBeforeAnyRepeats() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(shadowOf(home).clickMenuItem(R.id.menu_random));
        Intent random = TestApp.nextStarted(home);
        assertEquals(ShareVerseActivity.class.getName(), random.getComponent().getClassName());
        ShareVerseActivity share = open(random);

        Map<String, String> seen = new HashMap<>();
        // The first pass reads what the screen shows on opening; each later pass asks for a new
        // verse first.
        for (int i = 0; i < 9; i++) {
            if (i > 0) {
                share.findViewById(R.id.owrougMouth).performClick(); // "new verse"
            }
            // Keyed by reference, with the quote marks the screen puts around the text removed.
            seen.put(shown(share, R.id.vbrawlinBrough), shown(share, R.id.itemptiDedicat).replace("\"", ""));
        }
        assertEquals(9, seen.size()); // the nine rows of bless.sql, least sent first
        assertEquals("In the beginning God created the heaven and the earth.", seen.get("Genesis 1:1"));
        assertTrue(seen.get("Psalms 1:1"), seen.get("Psalms 1:1").startsWith("Blessed is the man"));
        // Each of the nine shows took one blessing: 9 × 1 = 9 sent.
        assertEquals(9, number("SELECT sum(sent) FROM bless"));
    }

    @Test
    public void theDailyVerseIsOneBlessingKeptForTheWholeDay() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(shadowOf(home).clickMenuItem(R.id.menu_daily));
        Intent daily = TestApp.nextStarted(home);
        assertEquals("daily", daily.getStringExtra("from"));
        // Builds "Book C:V" from the extras, compared later with the share screen's reference.
        String reference = daily.getStringExtra("b_name") + " " + daily.getIntExtra("c_number", 0) + ":"
                + daily.getIntExtra("v_number", 0);
        BibleDatabaseHelper db = BibleDatabaseHelper.getInstance(app);
        assertEquals(db.getBookName(daily.getIntExtra("b_id", 0)), daily.getStringExtra("b_name"));
        // Book name and chapter count in the extras must agree with the database for the book id.
        assertEquals(db.getChapterCount(daily.getIntExtra("b_id", 0)), daily.getIntExtra("ChapQuant", 0));

        assertTrue(shadowOf(home).clickMenuItem(R.id.menu_daily));
        Intent again = TestApp.nextStarted(home);
        assertEquals(daily.getStringExtra("v_text"), again.getStringExtra("v_text"));
        assertEquals(daily.getIntExtra("v_number", 0), again.getIntExtra("v_number", -1));
        assertEquals(1, number("SELECT sum(sent) FROM bless")); // only the first ask took a blessing

        // Opening the first daily Intent shows its reference and its text inside quotes.
        ShareVerseActivity share = open(daily);
        assertEquals(reference, shown(share, R.id.vbrawlinBrough));
        assertEquals("\"" + daily.getStringExtra("v_text") + "\"", shown(share, R.id.itemptiDedicat));
    }

    @Test
    public void aDamagedOrOldStoredDailyVerseIsPickedAnew() {
        // The first call picks today's verse and takes a blessing, so sent is 1.
        ArrayList<String> today = AppHelper.INSTANCE.getDailyVerse(app);
        // A cut-off stored value must not break the call: it is picked anew (eight fields, sent
        // 2).
        prefs.edit().putString("dailyVerse", "[\"3\", \"cut short").commit();
        ArrayList<String> repaired = AppHelper.INSTANCE.getDailyVerse(app);
        assertEquals(8, repaired.size());
        assertEquals(2, number("SELECT sum(sent) FROM bless"));

        // An old stored day forces a new pick: sent becomes 3.
        prefs.edit().putString("dailyVerseDay", "20000101").commit();
        ArrayList<String> next = AppHelper.INSTANCE.getDailyVerse(app);
        // Field 6 is expected to stay the same across the two picks.
        assertEquals(today.get(6), next.get(6));
        // A repeat call the same day returns the same list without taking another blessing.
        assertEquals(next, AppHelper.INSTANCE.getDailyVerse(app));
        assertEquals(3, number("SELECT sum(sent) FROM bless"));
    }

    @Test
    public void aDatabaseWithoutTheBlessTableGetsItAtTheNextStart() {
        // The flag and AppState.databaseReady are reset after the drop, so initialize runs its
        // upgrade and awaitDatabase waits for it again.
        raw.execSQL("DROP TABLE bless");
        prefs.edit().putBoolean("isUpgraded", false).commit();
        AppState.databaseReady = false;
        BibleDatabaseHelper.getInstance(app).initialize(); // what App.onCreate runs at a start
        TestApp.awaitDatabase();
        // The rebuilt table holds the nine rows again, and the upgrade flag is set back.
        assertEquals(9, number("SELECT count(*) FROM bless"));
        assertTrue(prefs.getBoolean("isUpgraded", false));

        ShareVerseActivity share = open(new Intent(app, ShareVerseActivity.class));
        assertTrue(shown(share, R.id.vbrawlinBrough).matches("\\w+ \\d+:\\d+"));
        // Opening the share screen with no extras takes exactly one blessing.
        assertEquals(1, number("SELECT sum(sent) FROM bless"));
    }
}
