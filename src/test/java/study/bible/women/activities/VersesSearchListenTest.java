/*
 * Robolectric tests of search and text-to-speech on VersesActivity, each opening Genesis 1 with
 * its five sample verses. Search is driven through the SearchView found in the window. Each search
 * check waits until the list's CursorAdapter takes a new cursor with the expected row count.
 * Speech runs on Robolectric's TextToSpeech shadow, overridden so that isSpeaking() stays true
 * until stop. Each speech test finishes engine start-up itself by calling the init listener with a
 * status, then reads the list of spoken strings. setUp clears the screen's static ttsRef field by
 * reflection before each test.
 */
package study.bible.women.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

import study.bible.women.R;
import study.bible.women.TestApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4 and 5 on Genesis 1 (five verses, subheading "The Creation" on verse 1, "light" in verses 3-5). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VersesSearchListenTest.SpeakingTts.class)
public class VersesSearchListenTest {

    /** A device engine reports isSpeaking() until it is stopped; Robolectric's shadow leaves it false. */
    @Implements(TextToSpeech.class)
    public static class SpeakingTts extends ShadowTextToSpeech {
        @Implementation
        protected boolean isSpeaking() {
            // The engine counts as speaking until it is stopped, so the screen treats a second
            // sound tap as a stop.
            return !isStopped();
        }
    }

    /**
     * The five verses of Genesis 1 as the sample stores them; index i holds verse i + 1.
     */
    private static final String[] GENESIS_1 = {
            "In the beginning God created the heaven and the earth.",
            "And the earth was without form, and void; and darkness was upon the face of the deep. And the Spirit of God moved upon the face of the waters.",
            "And God said, Let there be light: and there was light.",
            "And God saw the light, that it was good: and God divided the light from the darkness.",
            "And God called the light Day, and the darkness he called Night. And the evening and the morning were the first day."};

    private VersesActivity screen;
    private ListView list;

    @Before
    public void openGenesisOne() throws ReflectiveOperationException {
        Field engine = VersesActivity.class.getDeclaredField("ttsRef"); // static: outlives the last test's screen
        engine.setAccessible(true);
        // A static field is set with a null target.
        engine.set(null, null);
        TestApp.awaitDatabase();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VersesActivity.class); // as ChaptersActivity does
        intent.putExtra("Book", 1);
        intent.putExtra("Chap", 1);
        intent.putExtra("ChapQuant", 3);
        intent.putExtra("BookName", "Genesis");
        screen = TestApp.start(intent);
        list = screen.findViewById(android.R.id.list);
        TestApp.awaitRows(list, 5);
    }

    /** Taps the search icon: the search view opens empty, which reloads the whole chapter. */
    private SearchView openSearch() {
        // The cursor from before the tap lets the wait tell when the reload has arrived.
        Cursor before = cursor();
        screen.findViewById(R.id.krefraJuniper).performClick();
        awaitNewCursor(before, 5, "");
        return find(screen.getWindow().getDecorView());
    }

    /**
     * Searches the view tree depth first and returns the first SearchView, or null if none is
     * found.
     */
    private static SearchView find(View v) {
        if (v instanceof SearchView) {
            return (SearchView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            SearchView found = find(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private Cursor cursor() {
        return ((CursorAdapter) list.getAdapter()).getCursor();
    }

    private void type(SearchView search, String text, int rows) {
        Cursor before = cursor();
        // The query is set without being submitted, which is enough to filter the list; rows is
        // the expected result count.
        search.setQuery(text, false);
        awaitNewCursor(before, rows, text);
    }

    /** Waits until the list has taken another cursor (filter or loader) with that many rows. */
    private void awaitNewCursor(Cursor before, int rows, String what) {
        long end = System.currentTimeMillis() + 20000;
        // Loops until the adapter holds a different cursor object with the expected count, for up
        // to 20 seconds, idling the looper and sleeping 5 ms between checks. Checking the cursor's
        // identity too means the old cursor cannot pass when the count is unchanged, as when 5
        // rows are reloaded as 5.
        while ((cursor() == before || list.getAdapter().getCount() != rows) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(what, cursor() != before);
        TestApp.awaitRows(list, rows);
        assertEquals(what, rows, list.getAdapter().getCount());
    }

    private String number(int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.tpossesAbsalom)).getText().toString();
    }

    /**
     * Calls the latest engine's init listener with the given status to finish its start-up; the
     * screen's response to that status follows this call.
     */
    private ShadowTextToSpeech engineStarts(int status) {
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(status);
        return engine;
    }

    /** Long-presses a verse and picks "Listen to the verse", the first entry of the menu. */
    private void listenTo(int row) {
        list.showContextMenuForChild(list.getChildAt(row));
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Entry 0 must be the listen item before it is tapped; performItemClick needs no view or
        // id for this menu.
        assertEquals(screen.getString(R.string.ctx_listen), menu.getAdapter().getItem(0).toString());
        menu.performItemClick(null, 0, 0);
    }

    @Test
    public void searchLeavesTheVersesWithTheWordHighlightedAndClearingBringsBackTheChapter() {
        SearchView search = openSearch();
        // "light" occurs in verses 3, 4 and 5, so three rows remain, numbered 3 to 5.
        type(search, "light", 3);
        assertEquals("3", number(0));
        assertEquals("5", number(2));
        Spanned verse = (Spanned) ((TextView) list.getChildAt(0).findViewById(R.id.siwtpzHallow)).getText();
        assertEquals(GENESIS_1[2], verse.toString());
        BackgroundColorSpan[] marks = verse.getSpans(0, verse.length(), BackgroundColorSpan.class);
        // Verse 3 holds "light" twice, so it gets two background spans, and the first covers
        // exactly the word.
        assertEquals(2, marks.length);
        assertEquals("light", verse.subSequence(verse.getSpanStart(marks[0]), verse.getSpanEnd(marks[0])).toString());

        // An empty query brings back all five verses, with verse 1 first.
        type(search, "", 5);
        assertEquals("1", number(0));
    }

    @Test
    public void oneLetterKeepsTheWholeChapterAndAWordNotInItLeavesNone() {
        SearchView search = openSearch();
        // A single letter leaves all five rows; a word absent from the chapter leaves none, and
        // the empty view shows.
        type(search, "l", 5);
        type(search, "zebra", 0);
        assertEquals(View.VISIBLE, screen.findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void theSoundIconSpeaksTheChapterASecondTapStopsAndTheMenuItemSpeaksItAgain() {
        screen.findViewById(R.id.sound).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // A progress dialog stays up until the engine reports that it has started.
        assertTrue(progress.isShowing());
        ShadowTextToSpeech engine = engineStarts(TextToSpeech.SUCCESS);
        // The chapter is spoken as the title, then the subheading, then each verse: seven strings
        // in all.
        assertEquals(Arrays.asList("Genesis 1", "The Creation", GENESIS_1[0], GENESIS_1[1], GENESIS_1[2], GENESIS_1[3],
                GENESIS_1[4]), engine.getSpokenTextList());
        shadowOf(Looper.getMainLooper()).idle(); // the engine reports that it started
        assertFalse(progress.isShowing());

        screen.findViewById(R.id.sound).performClick();
        // The second tap stops the engine because isSpeaking() is true at that point.
        assertTrue(engine.isStopped());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.listen));
        // The listen item reuses the same engine and queues the same seven strings again, so the
        // list grows to 14 and item 7 begins the second run.
        assertSame(engine, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()));
        assertEquals(14, engine.getSpokenTextList().size());
        assertEquals("Genesis 1", engine.getSpokenTextList().get(7));
        assertEquals(GENESIS_1[4], engine.getLastSpokenText());
    }

    @Test
    public void listenOnAVerseSpeaksThatVerseAndAnotherAfterAStop() {
        listenTo(2);
        ShadowTextToSpeech engine = engineStarts(TextToSpeech.SUCCESS);
        // A single verse is spoken as its reference, then its text.
        assertEquals(Arrays.asList("Genesis 1 3", GENESIS_1[2]), engine.getSpokenTextList());

        screen.findViewById(R.id.sound).performClick();
        assertTrue(engine.isStopped());
        listenTo(0);
        // Verse 1 also brings its subheading, between its reference and its text, and is added to
        // the same engine after the stop.
        assertEquals(Arrays.asList("Genesis 1 3", GENESIS_1[2], "Genesis 1 1", "The Creation", GENESIS_1[0]),
                engine.getSpokenTextList());
    }

    @Test
    public void listeningIsRefusedWhenTheEngineFailsAndWhileSearching() {
        // The refusal is the first entry of this string array, shown as a toast.
        String refusal = screen.getResources().getStringArray(R.array.jekronComest)[0];
        screen.findViewById(R.id.sound).performClick();
        // An ERROR status shows the refusal and closes the progress dialog.
        ShadowTextToSpeech failed = engineStarts(TextToSpeech.ERROR);
        assertEquals(refusal, ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        type(openSearch(), "light", 3); // the list holds only part of the chapter
        screen.findViewById(R.id.sound).performClick();
        ShadowTextToSpeech engine = engineStarts(TextToSpeech.SUCCESS);
        // A new engine is created after the failure, but while search filters the list it speaks
        // nothing, and a second toast is shown.
        assertNotSame(failed, engine);
        assertTrue(engine.getSpokenTextList().isEmpty());
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
