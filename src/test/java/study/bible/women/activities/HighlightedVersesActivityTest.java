/*
 * Robolectric tests of the highlighted-verses screen, whose ListView has a header as its first row
 * followed by one row per marked verse. Each test waits for the sample database and opens the
 * screen, either from the home menu or directly. The first test checks each sample mark's
 * reference and background colour, adds one verse to favourites through its context menu and
 * removes another highlight. The second test unmarks every verse in the database before opening
 * the screen, then expects only the header and an empty message.
 */
package study.bible.women.activities;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.database.BibleDatabaseHelper;
import study.bible.women.HomeActivity;
import study.bible.women.R;
import study.bible.women.TestApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: the list of highlighted verses, each in its colour, and unmarking one. */
@RunWith(RobolectricTestRunner.class)
public class HighlightedVersesActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Every test reads the sample database, so no screen may start before it is ready.
        TestApp.awaitDatabase();
    }

    /**
     * Runs the main looper's pending work until the condition holds or 20 seconds pass, yielding
     * so background threads can progress. It then asserts the condition once more, so a timeout
     * fails the test instead of falling through.
     */
    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Searches the view tree depth first for a TextView with exactly this text; isShown also
     * requires every ancestor to be visible, so a hidden message does not count.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Joins the book view, a space, then the two other views with no separator, so for "Genesis
     * 1:3" those last two together must read "1:3".
     */
    private String reference(View row) {
        return ((TextView) row.findViewById(R.id.verse_book)).getText() + " "
                + ((TextView) row.findViewById(R.id.dconcerDestroy)).getText()
                + ((TextView) row.findViewById(R.id.zknowethJonatha)).getText();
    }

    /**
     * The row background must be a plain ColorDrawable; any other drawable makes the cast throw.
     */
    private int background(View row) {
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    @Test
    public void theMarkedVersesAreListedInTheirColoursAndUnmarkingOneRemovesIt() {
        HomeActivity home = TestApp.start(new Intent(app, HomeActivity.class));
        shadowOf(home).clickMenuItem(R.id.menu_high);
        HighlightedVersesActivity marked = TestApp.start(shadowOf(home).getNextStartedActivity());
        ListView list = marked.findViewById(R.id.oprovokSayest);
        TestApp.awaitRows(list, 4); // the header and the three marked verses of the sample
        // The rows are read at child indices 1 to 3 because index 0 is the header; Genesis,
        // Psalms, John is the order the screen lists them in.
        assertEquals("Genesis 1:3", reference(list.getChildAt(1)));
        assertEquals(ContextCompat.getColor(app, R.color.softGray), background(list.getChildAt(1)));
        assertEquals("Psalms 1:1", reference(list.getChildAt(2)));
        assertEquals(ContextCompat.getColor(app, R.color.softMarineblue), background(list.getChildAt(2)));
        assertEquals("John 1:4", reference(list.getChildAt(3)));
        assertEquals(ContextCompat.getColor(app, R.color.softGreen), background(list.getChildAt(3)));

        // Genesis 1:3 is highlighted but no favourite: its item offers to add it, and does.
        TestApp.awaitReload(list, () -> assertTrue(TestApp.contextMenu(list.getChildAt(1), "Add to favorites")));
        // The favourite is looked up by the id string "3", the id this sample gives Genesis 1:3.
        assertTrue(BibleDatabaseHelper.getInstance(app).isBookmarked("3"));

        assertTrue(TestApp.contextMenu(list.getChildAt(2), "Remove highlight"));
        // Waits for the adapter itself to drop to three entries (header and two verses), because
        // the visible rows can still hold the old data until the reload lands.
        await(() -> list.getAdapter().getCount() == 3);
        TestApp.awaitRows(list, 3);
        assertEquals("Genesis 1:3", reference(list.getChildAt(1)));
        assertEquals("John 1:4", reference(list.getChildAt(2)));
        // The confirmation text may sit anywhere in the window, so the whole decor view is
        // searched.
        assertTrue(shows(marked.getWindow().getDecorView(), "Highlight removed"));
    }

    @Test
    public void withNothingHighlightedTheListSaysSo() {
        BibleDatabaseHelper db = BibleDatabaseHelper.getInstance(app);
        db.openDatabase();
        Cursor marks = db.getMarkedVerses();
        // Sets the mark of each highlighted verse to 0 through toggleMark, keyed by the cursor's
        // _id column, so no verse stays marked.
        for (marks.moveToFirst(); !marks.isAfterLast(); marks.moveToNext()) {
            db.toggleMark(marks.getString(marks.getColumnIndexOrThrow("_id")), 0);
        }
        marks.close();

        HighlightedVersesActivity marked = TestApp.start(new Intent(app, HighlightedVersesActivity.class));
        ListView list = marked.findViewById(R.id.oprovokSayest);
        // The empty message is awaited rather than asserted at once, because the list fills only
        // after start returns.
        await(() -> shows(marked.getWindow().getDecorView(), "No highlighted verses yet"));
        assertEquals(1, list.getAdapter().getCount()); // the header alone
    }
}
