/*
 * Tests Home's book grid and its three tabs, holding 66, 39 and 27 books. Tab clicks and
 * horizontal swipes on the grid reload it. awaitBooks therefore polls until the adapter count
 * reaches the expected size before any row is read. The opened book and the tab are stored in
 * preferences as lastBook and lastTab. The next start reads them, restores the tab and selects the
 * book only when that tab holds it.
 */
package study.bible.women;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import study.bible.women.activities.ChaptersActivity;
import study.bible.women.helpers.AppHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Books (HomeActivity): the grid of books in three tabs, as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private SharedPreferences prefs;
    private HomeActivity home;
    private GridView grid;

    @Before
    public void setUp() {
        TestApp.awaitDatabase();
        prefs = AppHelper.INSTANCE.getPreferences(RuntimeEnvironment.getApplication());
    }

    private void startHome() {
        home = TestApp.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("Ref", "Splash"));
        grid = home.findViewById(R.id.zdiseasChief);
    }

    /** Waits until the grid holds exactly n books (a tab change reloads it), then lays it out. */
    private void awaitBooks(int n) {
        // Up to 400 rounds of 50 ms looper time plus a 5 ms real sleep, so a load on another
        // thread can finish; if the count never arrives, awaitRows and the assert fail the test.
        for (int i = 0; i < 400 && (grid.getAdapter().getCount() != n); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        TestApp.awaitRows(grid, n);
        assertEquals(n, grid.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idleFor(1100, TimeUnit.MILLISECONDS); // scroll and tab-tap lock
    }

    private String book(int position) {
        // Builds a fresh row view from the adapter, so positions not laid out on screen, such as
        // 65, can be read.
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.aqsekzNazar)).getText().toString();
    }

    private int tabColor(int id) {
        return ((TextView) home.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void theTabsShowTheSectionsAndABookOpensItsChaptersAndIsRememberedWithItsTab() {
        startHome();
        awaitBooks(66);
        assertEquals("Genesis", book(0));
        assertEquals("Revelation", book(65));
        home.findViewById(R.id.rconsideRedempt).performClick();
        awaitBooks(39);
        assertEquals("Malachi", book(38));
        home.findViewById(R.id.hwinepreJoine).performClick();
        awaitBooks(27);
        assertEquals("Matthew", book(0));
        assertEquals("Revelation", book(26));

        // Position 3 of the 27-book tab is book 39 + 3 + 1 = 43, John.
        grid.performItemClick(grid.getChildAt(3), 3, grid.getItemIdAtPosition(3));
        Intent chapters = TestApp.nextStarted(home);
        assertEquals(ChaptersActivity.class.getName(), chapters.getComponent().getClassName());
        assertEquals(43, chapters.getIntExtra("Book", 0));
        assertEquals("John", chapters.getStringExtra("BookName"));

        startHome(); // the next start of the app
        awaitBooks(27);
        assertEquals(home.getResources().getColor(R.color.rzebadiCorpse), tabColor(R.id.hwinepreJoine));
        // -1 is opaque white as an int: the other tab's text is white while the remembered tab
        // uses the highlight colour.
        assertEquals(-1, tabColor(R.id.hvillainSilent));
        // The book opened before is selected again in the restored tab.
        assertEquals(3, grid.getSelectedItemPosition()); // John
    }

    @Test
    public void swipesOnTheGridCycleThroughTheTabsAndAShortMoveDoesNot() {
        startHome();
        awaitBooks(66);
        // A negative move steps forward through the tabs (66, 39, 27, back to 66); a positive one
        // steps backward.
        TestApp.swipe(grid, -200);
        awaitBooks(39);
        assertEquals("rconsideRedempt", prefs.getString("lastTab", ""));
        TestApp.swipe(grid, -200);
        awaitBooks(27);
        TestApp.swipe(grid, -200);
        awaitBooks(66);
        TestApp.swipe(grid, 200);
        awaitBooks(27);
        TestApp.swipe(grid, 200);
        awaitBooks(39);
        TestApp.swipe(grid, 200);
        awaitBooks(66);
        assertNull("a swipe opens no book", shadowOf(home).getNextStartedActivity());

        TestApp.swipe(grid, -40); // a short slip of the finger is no swipe
        awaitBooks(66);
        // After a full cycle each way, lastTab names the first tab again.
        assertEquals("hvillainSilent", prefs.getString("lastTab", ""));
    }

    @Test
    public void theLastBookIsScrolledToOnlyInATabThatHoldsIt() {
        // Book 45 with the 39-book tab stored, as a previous run would leave them.
        prefs.edit().putInt("lastBook", 45).putString("lastTab", "rconsideRedempt").commit();
        startHome();
        awaitBooks(39);
        assertEquals(0, grid.getSelectedItemPosition()); // Deuteronomy is not in this tab: stays at the top
        home.findViewById(R.id.hvillainSilent).performClick();
        awaitBooks(66);
        // In the full list book 45 sits at position 45 − 1 = 44.
        assertEquals(44, grid.getSelectedItemPosition());
        home.findViewById(R.id.hwinepreJoine).performClick();
        awaitBooks(27);
        // In the 27-book tab it is at 45 − 39 − 1 = 5.
        assertEquals(5, grid.getSelectedItemPosition());
    }
}
