/*
 * Robolectric tests of the favourites screen: one marks two Genesis verses from the chapter screen
 * and checks their rows and the chapter a row opens, one runs every row action on the Psalms row,
 * and one clears the bookmarks and checks the empty message. setUp waits for the shared database
 * before any screen is started. Every list read goes through a wait for the expected row count,
 * since rows are only read once that count has appeared. message idles the main looper before it
 * reads the snackbar that the last action posted.
 */
package study.bible.women.fnuptfoursco;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import app.database.BibleDatabaseHelper;
import study.bible.women.R;
import study.bible.women.TestApp;
import study.bible.women.activities.ShareVerseActivity;
import study.bible.women.activities.VersesActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Favourites (sample bookmarks: Genesis 1:1, Psalms 3:3, John 3:3). */
@RunWith(RobolectricTestRunner.class)
public class FavoriteVersesActivityTest {

    @Before
    public void setUp() {
        // Each test starts a screen that reads verses or bookmarks, so the database must be ready
        // first.
        TestApp.awaitDatabase();
    }

    private static String message(Activity activity) {
        // Idling 500 ms lets the snackbar posted by the last action appear, so its text view can
        // be found under the window's decor view.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        return text(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text);
    }

    /**
     * The id must name a TextView under the given row, or the cast or the getText call fails.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static VersesActivity genesisOne() {
        // Opens Genesis chapter 1 with a chapter count of 3, and returns only after the list shows
        // 5 rows.
        VersesActivity verses = TestApp.start(new Intent(RuntimeEnvironment.getApplication(), VersesActivity.class)
                .putExtra("Book", 1).putExtra("Chap", 1).putExtra("ChapQuant", 3).putExtra("BookName", "Genesis"));
        TestApp.awaitRows((ListView) verses.findViewById(android.R.id.list), 5);
        return verses;
    }

    /**
     * Waits for the favourites plus the header, so favourite n sits at child n; for example, 3
     * favourites means 4 children, and 0 waits for the header alone.
     */
    private static ListView favourites(FavoriteVersesActivity screen, int rows) {
        ListView list = screen.findViewById(R.id.oprovokSayest);
        TestApp.awaitRows(list, rows + 1); // the title is the list's header
        return list;
    }

    @Test
    public void versesMadeFavouriteAreListedAndARowOpensTheChapterAtThatVerse() {
        VersesActivity verses = genesisOne();
        ListView chapter = verses.findViewById(android.R.id.list);
        // Child 1 of the chapter list is verse 2, as the favourites row checked below shows;
        // awaitReload waits for the list to reload after the bookmark changes.
        TestApp.awaitReload(chapter, () -> assertTrue(TestApp.contextMenu(chapter.getChildAt(1), "Add to favorites")));
        assertEquals("Added to favorites", message(verses));
        // A plain tap on child 3 (position 3, id 4), which is verse 4, is a second way to add a
        // favourite, and it gives the same message.
        chapter.performItemClick(chapter.getChildAt(3), 3, 4);
        ShadowDialog.getLatestDialog().findViewById(R.id.fhrjqgChaldea).performClick(); // the sheet's button
        assertEquals("Added to favorites", message(verses));

        // The intent that the menu item starts is launched for real, so the favourites screen
        // loads its rows.
        shadowOf(verses).clickMenuItem(R.id.favorites);
        FavoriteVersesActivity screen = TestApp.start(TestApp.nextStarted(verses));
        ListView list = favourites(screen, 5);
        View row = list.getChildAt(2);
        // Book, chapter and verse are three separate views joined with spaces here, so the chapter
        // view must read "1:" and the verse view "2".
        assertEquals("Genesis 1: 2", text(row, R.id.verse_book) + " " + text(row, R.id.dconcerDestroy) + " " + text(row, R.id.zknowethJonatha));
        assertTrue(text(row, R.id.siwtpzHallow).startsWith("And the earth was without form, and void;"));
        // Child 3 holds verse 4, the verse added by the tap.
        assertEquals("4", text(list.getChildAt(3), R.id.zknowethJonatha));

        row.performClick();
        Intent open = TestApp.nextStarted(screen);
        assertEquals(VersesActivity.class.getName(), open.getComponent().getClassName());
        // Expected: book 1, chapter 1, verse 2 and a chapter count of 3; any missing extra would
        // read as 0 and fail.
        assertEquals("1 1 2 3", open.getIntExtra("Book", 0) + " " + open.getIntExtra("Chap", 0) + " "
                + open.getIntExtra("Ver", 0) + " " + open.getIntExtra("ChapQuant", 0));
    }

    @Test
    public void theRowActionsOfTheListWorkOnThePressedVerse() {
        // Started directly, so only the sample bookmarks are listed: child 2 is Psalms 3:3.
        FavoriteVersesActivity screen = TestApp.start(new Intent(RuntimeEnvironment.getApplication(), FavoriteVersesActivity.class));
        ListView list = favourites(screen, 3);
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        String psalm = "Psalms 3:3 But thou, O LORD, art a shield for me; my glory, and the lifter up of mine head.";

        assertTrue(TestApp.contextMenu(list.getChildAt(2), "Copy verse"));
        // Only the start is compared, so text after the verse does not fail the check.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith(psalm));
        assertTrue(TestApp.contextMenu(list.getChildAt(2), "Share"));
        // The shared text sits in the intent nested under EXTRA_INTENT of the started one.
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(psalm));
        assertTrue(TestApp.contextMenu(list.getChildAt(2), "Share as image"));
        Intent image = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShareVerseActivity.class.getName(), image.getComponent().getClassName());
        // Psalms is passed as book 19, with chapter 3 and verse 3.
        assertEquals("19 3 3", image.getIntExtra("b_id", 0) + " " + image.getIntExtra("c_number", 0) + " " + image.getIntExtra("v_number", 0));

        assertTrue(TestApp.contextMenu(list.getChildAt(2), "Highlight"));
        // The background is read only after the list reloads, since the new colour shows only
        // then.
        TestApp.awaitReload(list, () -> ShadowDialog.getLatestDialog().findViewById(R.id.blue).performClick());
        assertEquals(screen.getColor(R.color.softBlue), ((ColorDrawable) list.getChildAt(2).getBackground()).getColor());

        TestApp.awaitReload(list, () -> TestApp.contextMenu(list.getChildAt(2), "Remove from favorites"));
        assertEquals("Removed from favorites", message(screen));
        // The adapter count includes the header: 3 is the header plus Genesis 1:1 and John 3:3, so
        // John moves up to child 2.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("John", text(list.getChildAt(2), R.id.verse_book));
    }

    @Test
    public void withoutFavouritesTheListSaysSo() {
        // After these three ids are toggled the test expects no favourites left.
        BibleDatabaseHelper db = BibleDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        db.openDatabase();
        for (String id : new String[]{"1", "29", "48"}) {
            db.toggleBookmark(id);
        }
        FavoriteVersesActivity screen = TestApp.start(new Intent(RuntimeEnvironment.getApplication(), FavoriteVersesActivity.class));
        // A count of 0 waits for the header row only.
        favourites(screen, 0);
        assertEquals("No favorite verses yet", message(screen));
    }
}
