/*
 * Robolectric tests of the options menus on the home and notes screens. Each test builds a menu
 * through the screen's own onCreateOptionsMenu, taps an item through onOptionsItemSelected, and
 * checks the Intent the screen started. Before each test, setUp waits for the database that starts
 * in the background and then starts the home screen. One test swaps the screen's appContext for a
 * wrapper whose resources return "0" for the store and video section flags, so those items'
 * visibility can be checked. Another registers a browser for the web store page and turns on
 * activity checking, so the rate item has to fall back to that page.
 */
package study.bible.women;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import study.bible.women.activities.NotesActivity;
import study.bible.women.common.SettingsActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: the options menus' app items (feedback, rate, share, more apps, store, video, home, settings). */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * The web store page of this package. The share text must end with it, and the rate item falls
     * back to it when no app can open the market link.
     */
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=study.bible.women";
    private final Application app = RuntimeEnvironment.getApplication();
    private HomeActivity home;

    @Before
    public void setUp() {
        // Waits for the database that App.onCreate prepares in the background, so HomeActivity
        // starts with its data ready.
        TestApp.awaitDatabase();
        home = TestApp.start(new Intent(app, HomeActivity.class));
    }

    /** The screen's options menu as it builds it. */
    private static Menu menuOf(Activity screen) {
        // The PopupMenu is never shown. It only supplies an empty Menu tied to the screen, which
        // onCreateOptionsMenu then fills with the items and the visibility the screen chooses.
        Menu menu = new PopupMenu(screen, screen.getWindow().getDecorView()).getMenu();
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Taps a shown item of the screen's options menu; returns what it started. */
    private static Intent tap(Activity screen, int id) {
        MenuItem item = menuOf(screen).findItem(id);
        // A user can't tap a hidden item, so tapping one fails the test here instead of producing
        // an intent.
        assertTrue(item.isVisible());
        screen.onOptionsItemSelected(item);
        // Takes the next started intent off the shadow's queue, so each later tap reads its own
        // intent; it returns null if the tap started nothing.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void feedbackSendsAnEmailToTheFeedbackAddress() {
        Intent chooser = tap(home, R.id.menu_feedback);
        // Feedback goes through a chooser, and the email itself travels as the chooser's
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // The RFC 822 message type marks the wrapped intent as an email.
        assertEquals("message/rfc822", email.getType());
        assertArrayEquals(new String[]{"feedback@localhost"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback: study.bible.women", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void eachAppItemOpensItsPageOrScreen() {
        assertEquals("market://details?id=study.bible.women", tap(home, R.id.menu_rateus).getDataString());
        // Share also goes through a chooser, so the type and text are read from the wrapped
        // intent.
        Intent share = ((Intent) tap(home, R.id.menu_share).getParcelableExtra(Intent.EXTRA_INTENT));
        assertEquals("text/plain", share.getType());
        // Only the end of the text is fixed: whatever text comes first, the store page must follow
        // a single space.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + STORE_PAGE));
        assertEquals("http://localhost/more-apps", tap(home, R.id.menu_more).getDataString());
        assertEquals("http://localhost/banners/str/study.bible.women.html", tap(home, R.id.menu_store).getDataString());
        assertEquals("http://localhost/banners/vid/study.bible.women.html", tap(home, R.id.menu_video).getDataString());
        assertEquals(SettingsActivity.class.getName(), tap(home, R.id.menu_settings).getComponent().getClassName());
        // Home has no home item; the other screens' one leads back to it.
        NotesActivity notes = TestApp.start(new Intent(app, NotesActivity.class));
        // The notes screen's home item must start HomeActivity by class name.
        assertEquals(HomeActivity.class.getName(), tap(notes, R.id.menu_home).getComponent().getClassName());
    }

    @Test
    public void storeAndVideoAreHiddenUnlessTheirSectionIsEnabled() {
        // Replaces the screen's appContext, which this test expects the menu to read its section
        // flags through. The wrapper's Resources return "0" for the store and video flag ids and
        // pass every other id to the real resources.
        home.appContext = new ContextWrapper(home) {
            // Built from home's own assets, display metrics and configuration, so every other
            // string resolves as it normally would.
            final Resources flagsOff = new Resources(home.getAssets(), home.getResources().getDisplayMetrics(),
                    home.getResources().getConfiguration()) {
                @Override
                public String getString(int id) {
                    boolean flag = id == R.string.section_store_enabled || id == R.string.section_video_enabled;
                    return flag ? "0" : super.getString(id);
                }
            };

            @Override
            public Resources getResources() {
                return flagsOff;
            }
        };
        Menu menu = menuOf(home);
        assertFalse(menu.findItem(R.id.menu_store).isVisible());
        assertFalse(menu.findItem(R.id.menu_video).isVisible());
        // More apps has no section flag in the wrapper, so it must stay visible while the other
        // two are hidden.
        assertTrue(menu.findItem(R.id.menu_more).isVisible());
    }

    @Test
    public void rateWithoutAStoreAppOpensTheStorePageOnTheWeb() {
        // The ResolveInfo registered below makes a browser appear able to view the web store page;
        // nothing is registered for the market link.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.android.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PAGE)), browser);
        // With activity checking on, an intent that nothing resolves can't be started. The market
        // link therefore fails, and the rate item must open the web page instead.
        shadowOf(app).checkActivities(true);
        assertEquals(STORE_PAGE, tap(home, R.id.menu_rateus).getDataString());
    }
}
