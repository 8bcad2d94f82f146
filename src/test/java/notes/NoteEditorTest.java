/*
 * Drives the note editor dialog under Robolectric from four list screens: a chapter of verses, the
 * notes list, favourites and highlighted verses. Each test opens a row's context menu or the verse
 * sheet, types into the editor, presses save or delete, and checks the Intent the screen starts
 * next. That Intent names the screen to return to and, from a chapter, carries the row in "From".
 * Where the screen is restarted with it through newIntent, the test waits for the list to reload
 * before checking the snackbar and the row's note field. setUp waits for the database and opens
 * it, so tests can also read stored notes directly.
 */
package notes;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import app.database.BibleDatabaseHelper;
import study.bible.women.R;
import study.bible.women.TestApp;
import study.bible.women.activities.HighlightedVersesActivity;
import study.bible.women.activities.NotesActivity;
import study.bible.women.activities.VersesActivity;
import study.bible.women.fnuptfoursco.FavoriteVersesActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notes (the sample has notes on Genesis 1:3 and John 3:3). */
@RunWith(RobolectricTestRunner.class)
public class NoteEditorTest {

    /**
     * Opened helper used to check stored notes with getNote, without going through the screens.
     */
    private BibleDatabaseHelper db;

    @Before
    public void setUp() {
        // Runs before the helper is fetched and opened, so no test reads the database before
        // TestApp's wait returns.
        TestApp.awaitDatabase();
        db = BibleDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        db.openDatabase();
    }

    /**
     * Advances the main looper by 500 ms so the snackbar posted after a reload is shown, then
     * reads its text from the decor view; with no snackbar the lookup gives null and the cast call
     * throws.
     */
    private static String message(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        return text(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Takes the most recent dialog and asserts it is still showing, so an editor that closed fails
     * here instead of at a later read.
     */
    private static EditText editor() {
        Dialog editor = ShadowDialog.getLatestDialog();
        assertTrue(editor.isShowing());
        return editor.findViewById(R.id.note_text);
    }

    /**
     * Picks the titled item from the context menu of a laid-out child; positions are child
     * indices, so a list header counts as row 0.
     */
    private static EditText editor(ListView list, int position, String item) {
        assertTrue(TestApp.contextMenu(list.getChildAt(position), item));
        return editor();
    }

    /**
     * Clicks a button in the dialog's window and returns the activity the screen started next, or
     * null when none was started.
     */
    private static Intent press(EditText note, int button, Activity screen) {
        note.getRootView().findViewById(button).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    /**
     * A fully set up chapter screen for Genesis 1, with the three chapters the book has in the
     * extras.
     */
    private static ActivityController<VersesActivity> genesisOne() {
        return Robolectric.buildActivity(VersesActivity.class, new Intent(RuntimeEnvironment.getApplication(), VersesActivity.class)
                .putExtra("Book", 1).putExtra("Chap", 1).putExtra("ChapQuant", 3).putExtra("BookName", "Genesis")).setup();
    }

    /**
     * Finds the list and waits through TestApp until it holds the given number of rows, so
     * getChildAt reads laid-out rows.
     */
    private static ListView rows(Activity screen, int id, int rows) {
        ListView list = screen.findViewById(id);
        TestApp.awaitRows(list, rows);
        return list;
    }

    @Test
    public void aNoteIsWrittenEditedAndDeletedAndTheVerseRowFollows() {
        ActivityController<VersesActivity> chapter = genesisOne();
        VersesActivity verses = chapter.get();
        ListView list = rows(verses, android.R.id.list, 5);
        // Child 1 is the second verse; the last test shows child 2 holds verse 3.
        EditText note = editor(list, 1, "Add note");
        note.setText("Formless and empty");
        Intent back = press(note, R.id.note_save, verses);
        // Class name and the "From" row are joined into one string, so a failure shows both: the
        // save restarts VersesActivity at row 1.
        assertEquals(VersesActivity.class.getName() + " 1", back.getComponent().getClassName() + " " + back.getIntExtra("From", 0));
        // The newIntent call runs inside awaitReload, so the reload it starts has finished before
        // the snackbar and row are read.
        TestApp.awaitReload(list, () -> chapter.newIntent(back));
        assertEquals("Note saved", message(verses));
        assertEquals("Formless and empty", text(list.getChildAt(1), R.id.verse_note));

        // With a note stored, the menu offers "Edit note" and the editor opens filled with the
        // saved text.
        note = editor(list, 1, "Edit note");
        assertEquals("Formless and empty", note.getText().toString());
        Intent deleted = press(note, R.id.note_delete, verses);
        TestApp.awaitReload(list, () -> chapter.newIntent(deleted));
        assertEquals("Note deleted", message(verses));
        // After a delete the row hides its note view (GONE) rather than showing it empty.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.verse_note).getVisibility());
    }

    @Test
    public void theNotesListShowsEachNoteWithItsVerseAndDateAndReloadsAfterAnEdit() {
        ActivityController<NotesActivity> controller = Robolectric.buildActivity(NotesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NotesActivity.class)).setup();
        NotesActivity screen = controller.get();
        // Three rows: the header plus the two sample notes.
        ListView list = rows(screen, R.id.oprovokSayest, 3); // the title is the list's header
        // Child 0 is the header, so the Genesis note is child 1 and the John note child 2.
        View genesis = list.getChildAt(1);
        assertEquals("Genesis 3 And God said, Let there be light: and there was light.", text(genesis, R.id.verse_book)
                + " " + text(genesis, R.id.zknowethJonatha) + " " + text(genesis, R.id.siwtpzHallow));
        assertEquals("Light comes before the sun and the moon.", text(genesis, R.id.xenemieJdfbz));
        // Only the start of the date field is checked; the message argument shows the whole text
        // on failure.
        assertTrue(text(genesis, R.id.lpkunvHundr), text(genesis, R.id.lpkunvHundr).startsWith("(Jan 15, 2024"));

        EditText note = editor(list, 2, "Edit note");
        assertEquals("Read together with verse 16.", note.getText().toString());
        note.setText("Born from above.");
        Intent back = press(note, R.id.note_save, screen);
        // From the notes list the Intent only has to name NotesActivity; no row is checked.
        assertEquals(NotesActivity.class.getName(), back.getComponent().getClassName());
        TestApp.awaitReload(list, () -> controller.newIntent(back));
        assertEquals("Note saved", message(screen));
        assertEquals("Born from above.", text(list.getChildAt(2), R.id.xenemieJdfbz));
    }

    @Test
    public void theFavouritesAndHighlightedListsGetTheirOwnScreenBack() {
        FavoriteVersesActivity favourites = TestApp.start(new Intent(RuntimeEnvironment.getApplication(), FavoriteVersesActivity.class));
        ListView list = rows(favourites, R.id.oprovokSayest, 4);
        EditText shield = editor(list, 2, "Add note");
        shield.setText("A shield");
        Intent[] back = new Intent[1];
        // Here the save itself is wrapped in awaitReload and no newIntent is delivered; the
        // one-slot array holds the Intent because a lambda can only assign through an effectively
        // final reference.
        TestApp.awaitReload(list, () -> back[0] = press(shield, R.id.note_save, favourites));
        assertEquals(FavoriteVersesActivity.class.getName(), back[0].getComponent().getClassName());
        // The favourites row shows the new note after the reload that the save alone triggered.
        assertEquals("A shield", text(list.getChildAt(2), R.id.verse_note));

        HighlightedVersesActivity highlighted = TestApp.start(new Intent(RuntimeEnvironment.getApplication(), HighlightedVersesActivity.class));
        EditText note = editor(rows(highlighted, R.id.oprovokSayest, 4), 1, "Edit note");
        note.setText("Light first");
        // For highlighted verses only the target of the returned Intent is checked.
        assertEquals(HighlightedVersesActivity.class.getName(), press(note, R.id.note_save, highlighted).getComponent().getClassName());
    }

    @Test
    public void savingAnEmptyNoteStoresNothingAndEmptyingANoteDeletesIt() {
        VersesActivity verses = genesisOne().get();
        ListView list = rows(verses, android.R.id.list, 5);
        // A plain item click on child 3 (verse 4) opens the verse sheet, not the context menu.
        list.performItemClick(list.getChildAt(3), 3, list.getItemIdAtPosition(3));
        ShadowDialog.getLatestDialog().findViewById(R.id.ojypqtWine).performClick(); // the sheet's note button
        EditText note = editor();
        note.setText("   ");
        // Text of blanks counts as empty: nothing is started, the dialog closes and verse 4 has no
        // stored note.
        assertNull(press(note, R.id.note_save, verses));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(db.getNote(10, 1, 4));

        // Tapping a shown note opens the editor directly, already filled.
        list.getChildAt(2).findViewById(R.id.verse_note).performClick(); // a tap on the shown note
        note = editor();
        assertEquals("Light comes before the sun and the moon.", note.getText().toString());
        note.setText("");
        // Saving empty text over an existing note deletes it and restarts the chapter at row 2.
        assertEquals(2, press(note, R.id.note_save, verses).getIntExtra("From", 0));
        assertNull(db.getNote(10, 1, 3));
    }
}
