/*
 * Tests the exit dialog shown on Back: always on the Home screen, and in a chapter only on the
 * tenth Back. home() starts Home with Ref "Splash"; back() presses Back and returns the latest
 * dialog after asserting it is showing. No keeps Home open with appRunning true. Yes finishes
 * Home, sets appRunning false and starts nothing. More closes the dialog, starts an ACTION_VIEW
 * Intent and finishes. In chapters the Back count lives in AppState.backCount, which stays across
 * new chapter screens and reads 0 after No.
 */
package study.bible.women;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import study.bible.women.activities.VersesActivity;
import study.bible.women.helpers.AppHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: the exit dialog (layout princes_borders) on Back in Home, and on the tenth Back in a chapter. */
@RunWith(RobolectricTestRunner.class)
public class ExitDialogTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestApp.awaitDatabase();
        prefs = AppHelper.INSTANCE.getPreferences(RuntimeEnvironment.getApplication());
    }

    private static HomeActivity home() {
        return TestApp.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("Ref", "Splash"));
    }

    private static Dialog back(Activity screen) {
        screen.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        return exit;
    }

    @Test
    public void backOnHomeAsksAndNoKeepsTheApp() {
        HomeActivity home = home();
        Dialog exit = back(home);
        exit.findViewById(R.id.no).performClick();
        assertFalse(exit.isShowing());
        assertFalse(home.isFinishing());
        // appRunning stays true, so No leaves the running flag as it was.
        assertTrue(prefs.getBoolean("appRunning", false));
    }

    @Test
    public void yesClosesTheAppAndMoreOpensTheMoreAppsLinkThenCloses() {
        HomeActivity home = home();
        back(home).findViewById(R.id.yes).performClick();
        assertTrue(home.isFinishing());
        assertFalse(prefs.getBoolean("appRunning", true));
        // Yes finishes Home without starting any other screen.
        assertNull(shadowOf(home).getNextStartedActivity());

        HomeActivity again = home();
        Dialog exit = back(again);
        exit.findViewById(R.id.more).performClick();
        assertFalse(exit.isShowing());
        Intent more = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals("http://localhost/more-apps", more.getDataString());
        assertTrue(again.isFinishing());
    }

    @Test
    public void theTenthBackInAChapterAsksAndNoGoesBackAsUsual() {
        Intent chapter = new Intent(RuntimeEnvironment.getApplication(), VersesActivity.class)
                .putExtra("Book", 1).putExtra("Chap", 1).putExtra("ChapQuant", 3).putExtra("BookName", "Genesis");
        // Nine fresh chapter screens each finish on Back with no dialog; the count still builds
        // up, since it is kept outside the activity.
        for (int i = 1; i < 10; i++) {
            VersesActivity screen = TestApp.start(chapter);
            screen.onBackPressed();
            assertTrue(screen.isFinishing());
            assertNull(ShadowDialog.getLatestDialog());
        }
        VersesActivity tenth = TestApp.start(chapter);
        Dialog exit = back(tenth);
        // On the tenth Back the screen stays open until a button in the dialog is chosen.
        assertFalse(tenth.isFinishing());
        exit.findViewById(R.id.no).performClick();
        assertFalse(exit.isShowing());
        // No then lets the chapter finish as a normal Back would, and the count starts again from
        // 0.
        assertTrue(tenth.isFinishing());
        assertEquals(0, AppState.backCount);
    }
}
