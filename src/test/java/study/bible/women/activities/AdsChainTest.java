/*
 * Robolectric tests of the ad fallback chain on VersesActivity and ShareVerseActivity. Each case
 * writes ad settings into the app's preferences and then starts a screen through run, which idles
 * the main looper. run then collects the ad errors from the "Analytics" log, in order, as "Network
 * / Format" labels. The first network comes from the adPlacement setting, and the chain then
 * rotates through the networks in a fixed order. In every connected case the screen's WebView ends
 * with the web banner loaded. setUp reports a connected Wi-Fi network, and the last test switches
 * it off.
 */
package study.bible.women.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import study.bible.women.R;
import study.bible.women.TestApp;
import study.bible.women.helpers.AppHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 18: the ad fallback chain of the verses and share screens. The stand-ins serve no ad, so every
 * network fails (each failure is logged) until the count passes six and the web banner loads.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsChainTest {

    /**
     * These are the expected error labels: the part of each log message between "event: " and " /
     * Error".
     */
    private static final String F = "Facebook / Native", N = "Admob / Native", B = "Admob / Banner";
    private static final String BANNER_URL = "http://localhost/banners/a/study.bible.women.banner.html";
    private Application app;
    /**
     * The screen that run started most recently; bannerUrl reads its WebView.
     */
    private Activity last;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestApp.awaitDatabase();
        // Connected by default, since without a network no ad is tried and no banner loads.
        network(true);
    }

    private void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow ConnectivityManager returns this NetworkInfo as the active network, so it
        // decides whether the app sees a connection.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private SharedPreferences.Editor prefs() {
        // Edits the same SharedPreferences that the app reads through AppHelper, so the values
        // apply at the next screen start.
        return AppHelper.INSTANCE.getPreferences(app).edit();
    }

    private void settings(int placement, int nativeType) {
        prefs().putInt("adPlacement", placement).putInt("adNativeType", nativeType).commit();
    }

    /** Starts the screen, lets the stand-ins answer, and returns the ad failures in the order they came. */
    private List<String> run(Class<? extends Activity> screen) {
        // Clears earlier log entries so that only this screen's events are collected.
        ShadowLog.reset();
        Intent intent = new Intent(app, screen);
        if (screen == VersesActivity.class) {
            // VersesActivity is given a chapter to open: book 1, chapter 1 of 3.
            intent.putExtra("Book", 1).putExtra("Chap", 1).putExtra("ChapQuant", 3).putExtra("BookName", "Genesis");
        }
        last = TestApp.start(intent);
        // Lets the ad callbacks posted during the start run before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> errors = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            // For a message such as "event: Admob / Banner / Error: x", the substring from index 7
            // (just past "event: ") up to " / Error" gives "Admob / Banner".
            if (item.msg.matches("event: (Facebook|Admob) / \\w+ / Error: .*")) {
                errors.add(item.msg.substring(7, item.msg.indexOf(" / Error")));
            }
        }
        return errors;
    }

    private String bannerUrl() {
        // Each screen has its own banner WebView. The last loaded URL stays null if nothing was
        // loaded.
        return shadowOf((WebView) last.findViewById(
                last instanceof VersesActivity ? R.id.lephesusSavores : R.id.lgospelJewel)).getLastLoadedUrl();
    }

    @Test
    public void aChapterWithTheDefaultSettingsFallsThroughEveryNetworkToTheWebBanner() {
        // With the default settings the chain starts at Facebook native and goes round the three
        // formats twice before the banner.
        assertEquals(Arrays.asList(F, N, B, F, N, B), run(VersesActivity.class));
        assertEquals(BANNER_URL, bannerUrl());
        assertEquals(View.VISIBLE, last.findViewById(R.id.lephesusSavores).getVisibility());
    }

    @Test
    public void eachPlacementStartsItsOwnNetworkAndZeroHidesTheArea() {
        // Each row holds the placement, the native type and the expected failures. Placement 2
        // starts at AdMob native and placement 4 at the banner, keeping the same rotation.
        // Placement 3 logs no failures, yet the banner still loads.
        Object[][] cases = {
                {2, 1, Arrays.asList(N, B, F, N, B, F)},
                {4, 1, Arrays.asList(B, F, N, B, F, N)},
                {2, 0, Arrays.asList(B, F, B, F, B, F)}, // native type 0: the AdMob step asks for a banner
                {3, 1, Collections.emptyList()},
        };
        for (Object[] c : cases) {
            settings((Integer) c[0], (Integer) c[1]);
            assertEquals("placement " + c[0], c[2], run(VersesActivity.class));
            assertEquals("placement " + c[0], BANNER_URL, bannerUrl());
        }
        // Placement 0 logs nothing, hides the ad area and leaves it with no child views.
        settings(0, 1);
        assertEquals(Collections.emptyList(), run(VersesActivity.class));
        View area = last.findViewById(R.id.gprevenCauset);
        assertEquals(View.GONE, area.getVisibility());
        assertEquals(0, ((android.view.ViewGroup) area).getChildCount());
    }

    @Test
    public void networksSwitchedOffCountAsFailedAttempts() {
        // With AdMob switched off, only the Facebook step logs a failure, three times over. The
        // banner still loads, so the skipped steps must still count toward the chain.
        prefs().putBoolean("admobEnabled", false).commit();
        assertEquals(Arrays.asList(F, F, F), run(VersesActivity.class));
        assertEquals(BANNER_URL, bannerUrl());

        prefs().putBoolean("facebookEnabled", false).commit();
        // With both networks off, nothing is logged but the banner still loads.
        assertEquals(Collections.emptyList(), run(VersesActivity.class));
        assertEquals(BANNER_URL, bannerUrl());
    }

    @Test
    public void theShareScreenSkipsFacebookWhenItsAppIsMissing() {
        AppHelper.INSTANCE.initAds(app); // as Home's start does before the share screen opens
        // Without the Facebook app package installed, the share screen rotates through the two
        // AdMob formats only: four failures before the banner instead of six.
        assertEquals(Arrays.asList(N, B, N, B), run(ShareVerseActivity.class));
        assertEquals(BANNER_URL, bannerUrl());

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // Once the package is registered as installed, Facebook rejoins the rotation and the full
        // six failures come back.
        shadowOf(app.getPackageManager()).installPackage(facebook);
        assertEquals(Arrays.asList(F, N, B, F, N, B), run(ShareVerseActivity.class));
        assertEquals(BANNER_URL, bannerUrl());
        // Placement 3 logs no failures on the share screen either, and the banner still loads.
        settings(3, 1);
        assertEquals(Collections.emptyList(), run(ShareVerseActivity.class));
        assertEquals(BANNER_URL, bannerUrl());
    }

    @Test
    public void withoutANetworkNoAdLoads() {
        // When disconnected, neither screen tries a network, so nothing is logged and no banner
        // URL is loaded.
        network(false);
        AppHelper.INSTANCE.initAds(app);
        for (Class<? extends Activity> screen : Arrays.asList(VersesActivity.class, ShareVerseActivity.class)) {
            assertEquals(Collections.emptyList(), run(screen));
            assertNull(bannerUrl());
        }
    }
}
