/*
 * Follows the launcher path: IntroActivity shows seven pages, and skip starts HomeActivity with
 * Ref "IntroActivity", whose grid fills with all 66 books, Genesis first. A second IntroActivity
 * built later in the same test skips the pages: it starts Home with Ref "Splash" and finishes
 * itself, showing the intro's behaviour once it has been seen.
 */
package study.bible.women;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void theLauncherShowsTheIntroThenHomeWithTheSampleBooks() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals(7, ((ViewPager) intro.findViewById(R.id.intro_pager)).getAdapter().getCount());
        intro.findViewById(R.id.intro_skip).performClick();
        Intent next = TestApp.nextStarted(intro);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("IntroActivity", next.getStringExtra("Ref"));

        HomeActivity home = TestApp.start(next);
        GridView grid = (GridView) home.findViewById(R.id.zdiseasChief);
        // awaitRows comes before getChildAt, because only laid-out rows are children of the grid.
        TestApp.awaitRows(grid, 66);
        assertEquals(66, grid.getAdapter().getCount());
        TextView first = (TextView) grid.getChildAt(0).findViewById(R.id.aqsekzNazar);
        assertEquals("Genesis", first.getText().toString());

        IntroActivity later = Robolectric.buildActivity(IntroActivity.class).setup().get();
        Intent again = TestApp.nextStarted(later);
        assertEquals("Splash", again.getStringExtra("Ref"));
        assertTrue(later.isFinishing());
    }
}
