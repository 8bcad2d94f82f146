/*
 * Robolectric tests of verse highlighting in VersesActivity at Genesis 1. Tapping a row opens a
 * BottomSheetDialog of colours, and picking a colour stores a mark in the database and reloads the
 * list with a new row background. Each action that changes data runs inside TestApp.awaitReload,
 * which waits for the list's loader to swap in a new cursor. The stored mark is then read back
 * through BibleDatabaseHelper, the row colour from its ColorDrawable, and the message from the
 * snackbar. The expected marks are 6 for yellow, 9 for green, 3 for pink and 0 for none.
 */
package study.bible.women.activities;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Highlighting a verse of Genesis 1 (verse 3 carries mark 1 in the sample). */
@RunWith(RobolectricTestRunner.class)
public class HighlightTest {

    private VersesActivity screen;
    private ListView list;

    @Before
    public void openGenesisOne() {
        TestApp.awaitDatabase();
        screen = TestApp.start(new Intent(RuntimeEnvironment.getApplication(), VersesActivity.class)
                .putExtra("Book", 1).putExtra("Chap", 1).putExtra("ChapQuant", 3).putExtra("BookName", "Genesis"));
        list = screen.findViewById(android.R.id.list);
        TestApp.awaitRows(list, 5);
    }

    private String message() {
        // Lets 500 ms pass so the snackbar is shown before its text is read.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        return ((TextView) screen.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    private int markOf(int position) {
        // Reads the stored mark from the database, so the check doesn't depend on which rows are
        // laid out.
        Cursor verses = BibleDatabaseHelper.getInstance(screen).getVersesOfChapter(1, 1);
        verses.moveToPosition(position);
        return verses.getInt(verses.getColumnIndexOrThrow("mark"));
    }

    private int background(int position) {
        // Rows are expected to carry a plain ColorDrawable; any other background fails the cast.
        return ((ColorDrawable) list.getChildAt(position).getBackground()).getColor();
    }

    private void tap(int position) {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    private void pick(int colour) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The colour sheet must be the latest dialog and still showing, so a stale or closed sheet
        // fails here.
        assertTrue(sheet instanceof BottomSheetDialog && sheet.isShowing());
        sheet.findViewById(colour).performClick();
    }

    @Test
    public void tappingAVerseOpensTheSheetAColourMarksItAndASecondTapClearsIt() {
        // Verse 2 at position 1 has no mark, so the tap opens the sheet; picking yellow then has
        // to reload the list.
        tap(1);
        TestApp.awaitReload(list, () -> pick(R.id.yellow));
        assertEquals("Verse highlighted", message());
        assertEquals(6, markOf(1));
        assertEquals(screen.getColor(R.color.softYellow), background(1));

        // Tapping a verse that is already marked clears it without a sheet, and the earlier sheet
        // must be closed.
        TestApp.awaitReload(list, () -> tap(1));
        assertEquals("Highlight removed", message());
        assertEquals(0, markOf(1));
        assertEquals(screen.getColor(R.color.qcoverBiznd), background(1));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theLongPressMarkItemClearsAMarkedVerseAndOpensTheSheetForAnUnmarkedOne() {
        // Verse 3 carries mark 1, so its menu offers removal, and choosing it must reload the
        // list.
        TestApp.awaitReload(list, () -> assertTrue(TestApp.contextMenu(list.getChildAt(2), "Remove highlight")));
        assertEquals("Highlight removed", message());
        assertEquals(0, markOf(2));

        assertTrue(TestApp.contextMenu(list.getChildAt(4), "Highlight"));
        TestApp.awaitReload(list, () -> pick(R.id.green));
        assertEquals(9, markOf(4));
        assertEquals(screen.getColor(R.color.softGreen), background(4));
        // After the reload, verse 3 still shows the unmarked background from its earlier removal.
        assertEquals(screen.getColor(R.color.qcoverBiznd), background(2));
    }

    @Test
    public void aColourPickedAfterTheVerseScrolledOutOfSightIsStillStored() {
        // Opens the sheet for verse 5, then shrinks the list to 120 px so that row is out of sight
        // before a colour is picked.
        tap(4);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 120);
        assertTrue(list.getLastVisiblePosition() < 4);
        pick(R.id.pink);
        assertEquals("Verse highlighted", message());
        // The pick still stores mark 3 for verse 5 even though its row is no longer shown.
        assertEquals(3, markOf(4));
    }
}
