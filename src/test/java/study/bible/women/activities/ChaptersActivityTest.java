/*
 * Robolectric tests of ChaptersActivity opened as Home opens it, with book 66 and its name. The
 * grid fills from a loader and is checked by count and labels, and a tapped cell must start
 * VersesActivity with the book, chapter, chapter count and name. One test keeps an
 * ActivityController so the screen can be taken back to resumed after VersesActivity moves on,
 * then checks which cell is marked. The last test drops the name extra to check that the title is
 * read from the database.
 */
package study.bible.women.activities;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import study.bible.women.R;
import study.bible.women.TestApp;

import static org.junit.Assert.assertEquals;

/** Chapters (ChaptersActivity): the chapter numbers of the book Home opened it with. */
@RunWith(RobolectricTestRunner.class)
public class ChaptersActivityTest {

    /**
     * The intent as Home sends it. A test may remove an extra from it before starting the screen.
     */
    private Intent fromHome;

    @Before
    public void setUp() {
        TestApp.awaitDatabase();
        fromHome = new Intent(RuntimeEnvironment.getApplication(), ChaptersActivity.class).putExtra("Book", 66).putExtra("BookName", "Revelation");
    }

    @Test
    public void theBookShowsItsChapterNumbersAndOneOpensItsVerses() {
        ChaptersActivity chapters = TestApp.start(fromHome);
        GridView grid = chapters.findViewById(R.id.chapter_grid);
        // The grid's loader queries on a background thread; this waits until both chapters are in
        // and then lays them out.
        TestApp.awaitRows(grid, 2);
        assertEquals(2, grid.getCount());
        assertEquals("Revelation", chapters.getSupportActionBar().getTitle());
        // The cell at position 1 shows chapter 2, so each position is one less than its chapter
        // number.
        assertEquals("2", ((TextView) grid.getChildAt(1)).getText().toString());

        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        // nextStarted lets the looper run in 100 ms steps, so a start posted after the click is
        // still caught.
        Intent verses = TestApp.nextStarted(chapters);
        assertEquals(VersesActivity.class.getName(), verses.getComponent().getClassName());
        assertEquals(66, verses.getIntExtra("Book", 0));
        assertEquals(2, verses.getIntExtra("Chap", 0));
        // ChapQuant carries the book's chapter count, 2 here, the same as the grid's count.
        assertEquals(2, verses.getIntExtra("ChapQuant", 0));
        assertEquals("Revelation", verses.getStringExtra("BookName"));
    }

    @Test
    public void theChapterLastReadIsCheckedWhenTheScreenComesBack() {
        // A controller rather than TestApp.start, so the same activity can be taken through its
        // lifecycle further down.
        ActivityController<ChaptersActivity> controller = Robolectric.buildActivity(ChaptersActivity.class, fromHome).setup();
        GridView grid = controller.get().findViewById(R.id.chapter_grid);
        TestApp.awaitRows(grid, 2);
        // Before any chapter has been read, no cell is checked.
        assertEquals(-1, grid.getCheckedItemPosition());
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        VersesActivity verses = TestApp.start(TestApp.nextStarted(controller.get()));
        // Next moves reading from chapter 1 to chapter 2 within VersesActivity.
        verses.findViewById(R.id.next).performClick(); // reading goes on to chapter 2
        // Bringing the screen back to resumed must check the cell of the last chapter read:
        // position 1 for chapter 2.
        controller.pause().stop().restart().start().resume();
        assertEquals(1, grid.getCheckedItemPosition());
    }

    @Test
    public void anOpenWithoutTheBookNameTakesItFromTheDatabase() {
        fromHome.removeExtra("BookName");
        ChaptersActivity chapters = TestApp.start(fromHome);
        assertEquals("Revelation", chapters.getSupportActionBar().getTitle());
    }
}
