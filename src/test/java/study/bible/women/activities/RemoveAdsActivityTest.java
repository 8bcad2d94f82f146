/*
 * Robolectric tests of the remove-ads flow: each screen's menu must reach RemoveAdsActivity, a buy
 * tap without a recorded purchase must change nothing, and either a purchase or the noBanner
 * preference must hide the ads. The tests and the code under test share state through the app's
 * preferences. The tests read the isPurchased and noBanner keys directly, and
 * BillingStandIn.setPurchasedForTest records or clears a purchase. assertNoAds opens a chapter and
 * the share screen and checks that neither shows or loads a banner.
 */
package study.bible.women.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import study.bible.women.HomeActivity;
import study.bible.women.R;
import study.bible.women.TestApp;
import study.bible.women.billing.BillingStandIn;
import study.bible.women.common.SettingsActivity;
import study.bible.women.fnuptfoursco.FavoriteVersesActivity;
import study.bible.women.helpers.AppHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: remove ads. The store stand-in answers unpaid; only a test's own call records a purchase. */
@RunWith(RobolectricTestRunner.class)
public class RemoveAdsActivityTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestApp.awaitDatabase();
        // These are the preferences the app reads, so what the screens write is visible here.
        prefs = AppHelper.INSTANCE.getPreferences(app);
    }

    /**
     * Builds an intent for Genesis chapter 1 with the extras VersesActivity expects; a ChapQuant
     * of 3 is the chapter count the sample gives Genesis.
     */
    private static Intent genesis1(Application app) {
        return new Intent(app, VersesActivity.class).putExtra("Book", 1).putExtra("Chap", 1)
                .putExtra("ChapQuant", 3).putExtra("BookName", "Genesis");
    }

    /**
     * Returns the class name of the activity this one asked to start next.
     */
    private static String opened(Activity activity) {
        return TestApp.nextStarted(activity).getComponent().getClassName();
    }

    @Test
    public void homeMenuOpensRemoveAdsAndSubscribingStaysUnpaid() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(home).clickMenuItem(R.id.menu_ads));
        Intent open = TestApp.nextStarted(home);
        RemoveAdsActivity removeAds = TestApp.start(open);
        TextView status = removeAds.findViewById(R.id.remove_ads_status);
        View buy = removeAds.findViewById(R.id.remove_ads_buy);
        assertEquals(app.getString(R.string.remove_ads_unpaid), status.getText().toString());
        assertTrue(buy.isEnabled()); // both subscription strings are set

        // After the tap the status text and the button stay as they were, because no purchase was
        // completed.
        buy.performClick();
        assertEquals(app.getString(R.string.remove_ads_unpaid), status.getText().toString());
        assertEquals(View.VISIBLE, buy.getVisibility());
        // Neither the start, the screens nor the store stand-in record a purchase or hide the banner.
        assertFalse(prefs.contains("isPurchased"));
        assertFalse(prefs.contains("noBanner"));
    }

    @Test
    public void theOtherMenusAndTheSubscribePreferenceOpenRemoveAds() {
        String target = RemoveAdsActivity.class.getName();
        Class<?>[] screens = {NotesActivity.class, HighlightedVersesActivity.class, FavoriteVersesActivity.class};
        // Each screen is started on its own, and its ads item must open RemoveAdsActivity; the
        // simple name in the assertion messages tells which screen failed.
        for (Class<?> screen : screens) {
            Activity activity = TestApp.start(new Intent(app, screen));
            assertTrue(screen.getSimpleName(), shadowOf(activity).clickMenuItem(R.id.menu_ads));
            assertEquals(screen.getSimpleName(), target, opened(activity));
        }
        // VersesActivity needs chapter extras, so it is checked apart from the loop.
        VersesActivity verses = TestApp.start(genesis1(app));
        assertTrue(shadowOf(verses).clickMenuItem(R.id.menu_ads));
        assertEquals(target, opened(verses));

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(shadowOf(settings).clickMenuItem(R.id.menu_ads));
        assertEquals(target, opened(settings));
        // The preference fragment is fetched from its container, and a tap on pref_subscribe must
        // open the same screen as the menu item.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settings_container);
        fragment.findPreference("pref_subscribe").performClick();
        assertEquals(target, opened(settings));
    }

    @Test
    public void aRecordedPurchaseHidesTheBuyButtonAndBothAdAreas() {
        // The purchase is recorded before the screen is built, so its start-up reads the paid
        // state.
        BillingStandIn.setPurchasedForTest(app, true);
        RemoveAdsActivity removeAds = Robolectric.buildActivity(RemoveAdsActivity.class).setup().get();
        assertEquals(app.getString(R.string.remove_ads_paid),
                ((TextView) removeAds.findViewById(R.id.remove_ads_status)).getText().toString());
        assertEquals(View.GONE, removeAds.findViewById(R.id.remove_ads_buy).getVisibility());
        assertNoAds();

        // The second case clears the purchase and sets noBanner instead, showing that either one
        // alone hides the ads; commit writes at once, so the next screens read the new value.
        BillingStandIn.setPurchasedForTest(app, false);
        prefs.edit().putBoolean("noBanner", true).commit();
        assertNoAds();
    }

    private void assertNoAds() {
        VersesActivity verses = TestApp.start(genesis1(app));
        // Work posted during start-up runs here, before any visibility is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, verses.findViewById(R.id.gprevenCauset).getVisibility());
        // A null last-loaded URL means the banner WebView was never asked to load anything, not
        // merely hidden.
        assertNull(shadowOf((WebView) verses.findViewById(R.id.lephesusSavores)).getLastLoadedUrl());

        ShareVerseActivity share = TestApp.start(new Intent(app, ShareVerseActivity.class));
        shadowOf(Looper.getMainLooper()).idle();
        WebView banner = share.findViewById(R.id.lgospelJewel);
        assertEquals(View.GONE, banner.getVisibility());
        assertNull(shadowOf(banner).getLastLoadedUrl());
        assertEquals(View.GONE, share.findViewById(R.id.useasoLanguag).getVisibility());
        // With the ad area gone, this container keeps exactly two children.
        assertEquals(2, ((ViewGroup) share.findViewById(R.id.dshiloniDista)).getChildCount());
    }
}
