/*
 * Robolectric tests that drive BibleDatabaseHelper against the sample database copied from the
 * assets. They check reading books, chapters and verses, search highlighting, bookmark and mark
 * toggles, the note lifecycle, subheadings and commentaries, and the blessing table with its
 * upgrade. setUp waits for the copy to finish, then opens the shared helper before each test.
 * Tests that need raw access open the file at PATH directly with SQLiteDatabase.
 */
package app.database;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

import study.bible.women.AppState;
import study.bible.women.TestApp;
import study.bible.women.helpers.AppHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The data layer as the app uses it: App.onCreate prepares the sample database from the assets. */
@RunWith(RobolectricTestRunner.class)
public class BibleDatabaseHelperTest {

    /**
     * Where the asset copy lands; the last test opens it raw to change tables without going
     * through the helper.
     */
    private static final String PATH = "data/data/study.bible.women/databases/bible.db";
    private BibleDatabaseHelper db;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Waits until preparation is done, so the tests see a finished copy.
        TestApp.awaitDatabase();
        db = BibleDatabaseHelper.getInstance(app);
        // Opened for every test; the blessing test closes it again first.
        db.openDatabase();
        prefs = AppHelper.INSTANCE.getPreferences(app);
    }

    private static String text(Cursor c) {
        return c.getString(c.getColumnIndexOrThrow("texto"));
    }

    @Test
    public void initializeCopiesTheDatabaseFromTheAssets() {
        assertTrue(AppState.databaseReady);
        assertTrue(new File(PATH).isFile());
        // bookTotal and isUpgraded are written during preparation; the sample counts 66 books.
        assertEquals(66, prefs.getInt("bookTotal", 0));
        assertTrue(prefs.getBoolean("isUpgraded", false));
    }

    @Test
    public void booksChaptersAndVersesComeBackReadable() {
        Cursor books = db.getBooksInRange(1, 39);
        assertEquals(39, books.getCount());
        books.close();
        assertEquals("Genesis", db.getBookName(1));
        // Book numbers are stored in steps of 10, e.g. book id 1 has number 10 and id 43 has 430;
        // this lookup takes that stored number.
        assertEquals("Revelation", db.getBookNameByNumber(660));
        assertEquals(10, db.getBookNumber(1));
        assertEquals(43, db.getBookId(430));
        // Genesis holds verses in three chapters of the sample; the count follows the verses
        // present.
        assertEquals(3, db.getChapterCount(1));
        assertEquals(0, db.getChapterCount(3)); // Leviticus has no verses in the sample

        Cursor verses = db.getVersesOfChapter(1, 1);
        assertEquals(5, verses.getCount());
        verses.moveToFirst();
        assertEquals("In the beginning God created the heaven and the earth.", text(verses));
        verses.close();
    }

    @Test
    public void searchKeepsOnlyTheMatchingVersesWithTheMatchWrapped() {
        // Matching ignores case, so LIGHT finds light; only the three matching verses of Genesis 1
        // come back, the first being verse 3.
        Cursor found = db.searchVerses(1, 1, "LIGHT");
        assertEquals(3, found.getCount());
        found.moveToFirst();
        assertEquals(3, found.getInt(found.getColumnIndexOrThrow("numero")));
        String verse = text(found);
        // The match is wrapped in a highlight span and font tag while the text around it is kept;
        // the colour value is not pinned.
        assertTrue(verse, verse.startsWith("And God said, Let there be <span style='background-color: #"));
        assertTrue(verse, verse.endsWith("'>light</font></span>."));
        found.close();

        // With no match the method returns a cursor already closed rather than an open empty one.
        assertTrue("no match gives a closed cursor", db.searchVerses(1, 1, "zebra").isClosed());
    }

    @Test
    public void bookmarksAndMarksToggleOnAndOff() {
        assertFalse(db.isBookmarked("2"));
        // The toggle returns the new state: true when it added the bookmark, false when it removed
        // it.
        assertTrue(db.toggleBookmark("2"));
        assertTrue(db.isBookmarked("2"));
        assertFalse(db.toggleBookmark("2"));
        assertFalse(db.isBookmarked("2"));

        Cursor marked = db.getMarkedVerses();
        // The sample already holds marks, so the count is checked relative to it.
        int sampleMarks = marked.getCount();
        marked.close();
        assertTrue(db.toggleMark("2", 1));
        assertTrue(db.isMarked("2"));
        marked = db.getMarkedVerses();
        assertEquals(sampleMarks + 1, marked.getCount());
        marked.close();
        // A second toggle, here with colour 0, removes the mark and returns false.
        assertFalse(db.toggleMark("2", 0));
        assertFalse(db.isMarked("2"));

        // The colour sheet stores the colour's code (6 is yellow); the same toggle again clears it.
        assertTrue(db.toggleMark("2", 6));
        assertTrue(db.isMarked("2"));
        assertFalse(db.toggleMark("2", 6));
        assertFalse(db.isMarked("2"));
    }

    @Test
    public void aNoteIsInsertedThenUpdatedThenDeleted() {
        assertNull(db.getNote(10, 1, 2));
        // saveNote inserts when book 10, chapter 1, verse 2 has no note and otherwise updates in
        // place, as the unchanged id shows.
        db.saveNote(10, 1, 2, "first");
        int id = db.getNoteId(10, 1, 2);
        // getNote gives the text followed by a | and more, so only the prefix is checked.
        assertTrue(db.getNote(10, 1, 2).startsWith("first|"));
        db.saveNote(10, 1, 2, "second");
        assertEquals(id, db.getNoteId(10, 1, 2));
        assertTrue(db.getNote(10, 1, 2).startsWith("second|"));

        Cursor notes = db.getNotesWithVerses();
        assertEquals(3, notes.getCount()); // two sample notes and this one
        // The new note sorts after the two sample notes.
        notes.moveToLast();
        assertEquals("second", notes.getString(notes.getColumnIndexOrThrow("notas")));
        assertEquals(2, notes.getInt(notes.getColumnIndexOrThrow("numero")));
        notes.close();

        db.deleteNote(id);
        assertNull(db.getNote(10, 1, 2));
    }

    @Test
    public void subheadingsAndCommentariesAreReadable() {
        assertEquals("The Creation", db.getSubheading(10, 1, 1));
        assertNull(db.getSubheading(10, 1, 2));
        assertTrue(db.getCommentary(10, 1, 1).startsWith("The opening line names God"));
        assertNull(db.getCommentary(10, 1, 2));
    }

    @Test
    public void aBlessingIsReadAfterTheFirstStartCountedTheBooksAndClosedTheDatabase() {
        db.closeDatabase(); // gives back setUp's open: the handle is closed, as the first start left it
        assertFalse(db.isOpen());
        // Even with the helper's handle closed, the call still returns the five strings of one
        // verse.
        assertEquals(5, db.getBlessing().size());
    }

    @Test
    public void theUpgradeMakesTheBlessTableAndGetBlessingPicksTheLeastSentVerse() {
        // A second, raw handle lets the test drop and inspect the table outside the helper.
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(PATH, null, SQLiteDatabase.OPEN_READWRITE);
        raw.execSQL("DROP TABLE bless");
        // commit writes synchronously, so the reset flag is in place before the next call.
        prefs.edit().putBoolean("isUpgraded", false).commit();

        assertTrue(db.getBlessing().isEmpty()); // this call runs the upgrade from bless.sql
        assertTrue(prefs.getBoolean("isUpgraded", false));
        Cursor rows = raw.rawQuery("SELECT count(*) FROM bless", null);
        rows.moveToFirst();
        assertEquals(9, rows.getInt(0));
        rows.close();

        // Every row but id 4 gets sent=5, which leaves id 4 as the least sent.
        raw.execSQL("UPDATE bless SET sent = 5 WHERE id <> ?", new Object[]{4});
        ArrayList<String> verse = db.getBlessing();
        // Row 4 comes back as the strings 1, 19, 1, Psalms and the verse text.
        assertEquals("1", verse.get(0));
        assertEquals("19", verse.get(1));
        assertEquals("1", verse.get(2));
        assertEquals("Psalms", verse.get(3));
        assertTrue(verse.get(4), verse.get(4).startsWith("Blessed is the man"));
        Cursor sent = raw.rawQuery("SELECT sent FROM bless WHERE id = ?", new String[]{"4"});
        sent.moveToFirst();
        // Being picked leaves the row's sent count at 1.
        assertEquals(1, sent.getInt(0));
        sent.close();
        raw.close();
    }
}
