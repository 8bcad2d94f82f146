/*
 * Robolectric tests of VersesActivity, the chapter reader. Each test starts it with the Book,
 * Chap, ChapQuant and BookName extras and reads rows through the VerseHolder each row keeps as its
 * tag. They cover what a row shows and how prev, next, swipes and the chapter picker move between
 * chapters and across books. They also cover how the commentary, notes, numbers, font size and
 * night toggles are stored in the shared preferences that a reopened screen reads back. Navigation
 * is checked on the intent the screen starts, using the sample's chapter counts: three for
 * Genesis, Exodus and Psalms, and two for Revelation.
 */
package study.bible.women.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import adapters.VerseAdapter.VerseHolder;
import app.database.BibleDatabaseHelper;
import study.bible.women.HomeActivity;
import study.bible.women.R;
import study.bible.women.TestApp;
import study.bible.women.helpers.AppHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Read a chapter (VersesActivity), opened with the extras ChaptersActivity sends. */
@RunWith(RobolectricTestRunner.class)
public class VersesActivityTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestApp.awaitDatabase();
        // These are the preferences the screen writes, so each toggle's stored value can be read
        // back here.
        prefs = AppHelper.INSTANCE.getPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * count is the book's chapter total; with it the screen knows the book's last chapter, where
     * next moves on to the following book.
     */
    private static Intent chapter(int book, int chap, int count, String name) {
        return new Intent(RuntimeEnvironment.getApplication(), VersesActivity.class)
                .putExtra("Book", book).putExtra("Chap", chap).putExtra("ChapQuant", count).putExtra("BookName", name);
    }

    /**
     * Waits until the list has laid out that many child rows, then checks that the adapter count
     * matches, so a wrong count fails here rather than in a later child lookup.
     */
    private static ListView list(VersesActivity verses, int rows) {
        ListView list = verses.findViewById(android.R.id.list);
        TestApp.awaitRows(list, rows);
        assertEquals(rows, list.getCount());
        return list;
    }

    private static VerseHolder row(ListView list, int position) {
        return (VerseHolder) list.getChildAt(position).getTag();
    }

    /**
     * Checks that a start intent targets VersesActivity with these four extras; a missing int
     * extra reads as 0 and fails the check.
     */
    private static void assertOpens(Intent started, int book, int chap, int count, String name) {
        assertEquals(VersesActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(book, started.getIntExtra("Book", 0));
        assertEquals(chap, started.getIntExtra("Chap", 0));
        assertEquals(count, started.getIntExtra("ChapQuant", 0));
        assertEquals(name, started.getStringExtra("BookName"));
    }

    @Test
    public void aChapterShowsItsVersesWithSubheadingCommentaryAndNoteAndNextOpensTheFollowingOne() {
        VersesActivity verses = TestApp.start(chapter(1, 1, 3, "Genesis"));
        // Genesis 1 holds five verses in the sample.
        ListView list = list(verses, 5);
        assertEquals("Genesis 1", ((TextView) verses.getSupportActionBar().getCustomView().findViewById(R.id.vtheretoCamest)).getText().toString());
        VerseHolder first = row(list, 0);
        assertEquals("1", first.numberView.getText().toString());
        assertEquals("In the beginning God created the heaven and the earth.", first.textView.getText().toString());
        // Verse 1 carries the subheading and the commentary but no note; verse 3, at child 2,
        // carries the note.
        assertEquals(View.VISIBLE, first.subheadingView.getVisibility());
        assertEquals("The Creation", first.subheadingView.getText().toString());
        assertEquals(View.VISIBLE, first.commentView.getVisibility());
        assertTrue(first.commentView.getText().toString().startsWith("The opening line names God"));
        assertEquals(View.GONE, first.noteView.getVisibility());
        assertEquals("Light comes before the sun and the moon.", row(list, 2).noteView.getText().toString());

        // next from chapter 1 of 3 stays in Genesis and opens chapter 2.
        verses.findViewById(R.id.next).performClick();
        assertOpens(TestApp.nextStarted(verses), 1, 2, 3, "Genesis");
    }

    @Test
    public void prevNextAndSwipesCrossTheEndsOfBooksButNotOfTheBible() {
        VersesActivity genesis3 = TestApp.start(chapter(1, 3, 3, "Genesis"));
        // next on Genesis's last chapter crosses to Exodus 1 and stores "1" under lastExodus, the
        // key made of "last" and the book name.
        genesis3.findViewById(R.id.next).performClick();
        assertOpens(TestApp.nextStarted(genesis3), 2, 1, 3, "Exodus");
        assertEquals("1", prefs.getString("lastExodus", ""));

        VersesActivity exodus1 = TestApp.start(chapter(2, 1, 3, "Exodus"));
        // A swipe of +200 on Exodus 1 goes back across the book boundary to Genesis's last
        // chapter, 3.
        TestApp.swipe(list(exodus1, 3), 200);
        assertOpens(TestApp.nextStarted(exodus1), 1, 3, 3, "Genesis");

        VersesActivity genesis2 = TestApp.start(chapter(1, 2, 3, "Genesis"));
        genesis2.findViewById(R.id.prev).performClick();
        assertOpens(TestApp.nextStarted(genesis2), 1, 1, 3, "Genesis");

        VersesActivity psalms1 = TestApp.start(chapter(19, 1, 3, "Psalms"));
        ListView list = list(psalms1, 3);
        TestApp.swipe(list, -200); // over the highlighted verse 1, which a swipe must not tap
        assertOpens(TestApp.nextStarted(psalms1), 19, 2, 3, "Psalms");
        // The marked-verse count staying at 3 shows that the swipe did not toggle the highlight.
        assertEquals(3, BibleDatabaseHelper.getInstance(psalms1).getMarkedVerses().getCount()); // still marked

        VersesActivity genesis1 = TestApp.start(chapter(1, 1, 3, "Genesis"));
        genesis1.findViewById(R.id.prev).performClick();
        VersesActivity revelation2 = TestApp.start(chapter(66, 2, 2, "Revelation"));
        revelation2.findViewById(R.id.next).performClick();
        // prev on Genesis 1 and next on Revelation 2 start nothing, because these are the first
        // and last chapters of the Bible.
        assertNull(shadowOf(genesis1).getNextStartedActivity());
        assertNull(shadowOf(revelation2).getNextStartedActivity());

        revelation2.findViewById(R.id.home).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(revelation2).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theTogglesHideCommentaryNotesAndNumbersAndAreRemembered() {
        VersesActivity verses = TestApp.start(chapter(1, 1, 3, "Genesis"));
        list(verses, 5);
        // Commentary and notes are toggled by buttons and numbers by a menu item; list() is called
        // again because the toggles redraw the rows.
        verses.findViewById(R.id.comments).performClick();
        verses.findViewById(R.id.notes).performClick();
        shadowOf(verses).clickMenuItem(R.id.numbers);
        ListView list = list(verses, 5);
        assertEquals(View.GONE, row(list, 0).commentView.getVisibility());
        assertEquals(View.GONE, row(list, 2).noteView.getVisibility());
        // Hidden numbers are INVISIBLE, not GONE, so they keep their space; hidden commentary and
        // notes are GONE.
        assertEquals(View.INVISIBLE, row(list, 0).numberView.getVisibility());
        Toolbar bar = verses.findViewById(androidx.appcompat.R.id.action_bar);
        // The menu title switches to offer the opposite action.
        assertEquals("Show commentary", bar.getMenu().findItem(R.id.comen).getTitle().toString());

        // A fresh screen on the same chapter must read the three stored toggles back.
        VersesActivity again = TestApp.start(chapter(1, 1, 3, "Genesis"));
        list = list(again, 5);
        assertEquals(View.GONE, row(list, 0).commentView.getVisibility());
        assertEquals(View.GONE, row(list, 2).noteView.getVisibility());
        assertEquals(View.INVISIBLE, row(list, 0).numberView.getVisibility());
        // The comen item turns commentary back on and stores showComments as true.
        shadowOf(again).clickMenuItem(R.id.comen);
        assertEquals(View.VISIBLE, row(list(again, 5), 0).commentView.getVisibility());
        assertTrue(prefs.getBoolean("showComments", false));
    }

    @Test
    public void theNotesToggleDoesNothingWhileNoVerseHasANote() {
        VersesActivity verses = TestApp.start(chapter(1, 1, 3, "Genesis"));
        BibleDatabaseHelper database = BibleDatabaseHelper.getInstance(verses);
        // Deletes the notes found by these two getNoteId lookups before the notes toggle is
        // tapped.
        database.deleteNote(database.getNoteId(10, 1, 3));
        database.deleteNote(database.getNoteId(430, 3, 3));
        verses.findViewById(R.id.notes).performClick();
        list(verses, 5);
        // With no note to show, the toggle stores nothing and shows a snackbar instead.
        assertFalse(prefs.contains("showNotes"));
        TextView message = verses.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("No notes yet", message.getText().toString());
    }

    @Test
    public void thePickerOpensTheChosenChapter() {
        VersesActivity verses = TestApp.start(chapter(1, 1, 3, "Genesis"));
        // Tapping the title in the custom action bar opens the chapter picker dialog.
        verses.getSupportActionBar().getCustomView().findViewById(R.id.vtheretoCamest).performClick();
        GridView picker = ShadowDialog.getLatestDialog().findViewById(R.id.picker_grid);
        // The grid has one cell per chapter, three for Genesis; the click at position 2 picks
        // chapter 3 and stores "3" under lastGenesis.
        TestApp.awaitRows(picker, 3);
        assertEquals(3, picker.getCount());
        picker.performItemClick(picker.getChildAt(2), 2, 2);
        assertOpens(TestApp.nextStarted(verses), 1, 3, 3, "Genesis");
        assertEquals("3", prefs.getString("lastGenesis", ""));
    }

    @Test
    public void theFontSizeIsStoredAndTheReopenedScreensApplyIt() {
        VersesActivity verses = TestApp.start(chapter(1, 1, 3, "Genesis"));
        verses.findViewById(R.id.text).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.font_size_bar)).setProgress(3);
        dialog.findViewById(R.id.font_size_ok).performClick();
        assertEquals(3, prefs.getInt("fontSize", 0));
        assertTrue(verses.isFinishing());
        Intent reopened = TestApp.nextStarted(verses);
        assertOpens(reopened, 1, 1, 3, "Genesis");
        // The restarted screen reads fontSize 3 as a font scale of 1.3, and HomeActivity applies
        // the same scale.
        assertEquals(1.3f, TestApp.start(reopened).getResources().getConfiguration().fontScale, 0.001f);
        HomeActivity home = TestApp.start(new Intent(verses, HomeActivity.class));
        assertEquals(1.3f, home.getResources().getConfiguration().fontScale, 0.001f);
    }

    @Test
    public void theNightItemSwitchesModeAndRecreatesTheScreen() {
        // The activity is built through a controller so the recreated instance can be fetched
        // after the night item is tapped.
        ActivityController<VersesActivity> controller = Robolectric.buildActivity(VersesActivity.class, chapter(1, 1, 3, "Genesis")).setup();
        VersesActivity day = controller.get();
        shadowOf(day).clickMenuItem(R.id.menu_night);
        // The recreation runs only once the main looper is idled, so the new instance is read
        // after this.
        shadowOf(Looper.getMainLooper()).idle();
        // modType 2 stands for night: the default night mode becomes YES, the controller holds a
        // new instance, and its item offers "Day mode".
        assertEquals(2, prefs.getInt("modType", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(controller.get() != day);
        Toolbar bar = controller.get().findViewById(androidx.appcompat.R.id.action_bar);
        assertEquals("Day mode", bar.getMenu().findItem(R.id.menu_night).getTitle().toString());
        shadowOf(controller.get()).clickMenuItem(R.id.menu_night);
        // A second tap stores modType 1.
        assertEquals(1, prefs.getInt("modType", 0));
    }
}
