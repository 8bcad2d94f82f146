/*
 * Robolectric tests of the seven-page intro pager. Each test starts IntroActivity, moves the
 * ViewPager to a page, finds that page's fragment by its slider-position argument and taps its
 * buttons. The tests check the pages' titles, texts and images, the permission request, system
 * screens and vendor autostart screens the pages open, and the preference flags they write. The
 * last step checks the hand-over to the home screen. The package manager shadow decides which
 * vendor screens resolve, so each test registers only the components it needs.
 */
package app.settings;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import study.bible.women.HomeActivity;
import study.bible.women.IntroActivity;
import study.bible.women.R;
import study.bible.women.TestApp;
import study.bible.women.helpers.AppHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OnboardingPageFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Two stores are read: the app preferences hold counters and flags, the default shared
     * preferences hold the pref_ keys the settings screen shows.
     */
    private final SharedPreferences prefs = AppHelper.INSTANCE.getPreferences(app);
    private final SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(app);
    private IntroActivity intro;
    private ViewPager pager;

    @Before
    public void startIntro() {
        TestApp.awaitDatabase();
        // setup runs create, start and resume, so the pager and its first fragments exist.
        intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        pager = (ViewPager) intro.findViewById(R.id.intro_pager);
    }

    /** Swipes to the page and returns its view. */
    private View page(int position) {
        pager.setCurrentItem(position);
        // Idling lets the pager create and attach the fragment for the new page before it is
        // searched.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : intro.getSupportFragmentManager().getFragments()) {
            // Fragments are matched by argument rather than list order, since the manager also
            // keeps neighbouring pages.
            if (f.getArguments().getInt("slider-position") == position) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + position);
    }

    private String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private void tap(View page, int id) {
        page.findViewById(id).performClick();
        // Runs whatever the click posted, such as a dialog or a started screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewUserSwipesThroughTheSevenPagesTheirActionsRunAndHomeCountsTheRun() {
        // A Xiaomi phone: it has the MIUI autostart and permission screens.
        ComponentName autostart = AppHelper.INSTANCE.autostartIntents.get(0).getComponent();
        // The first entry of autostartIntents is registered, so it resolves here.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(autostart);
        ComponentName editor = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
        IntentFilter action = new IntentFilter("miui.intent.action.APP_PERM_EDITOR");
        action.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(editor);
        // An implicit action resolves only through an intent filter, so the editor activity is
        // given one with the default category as well as being registered.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(editor, action);
        ShadowActivity screen = shadowOf(intro);
        String[] titles = new String[7];
        String[] texts = new String[7];
        int[] images = new int[7];
        String[] started = new String[7];
        for (int i = 0; i < 7; i++) {
            View p = page(i);
            titles[i] = text(p, R.id.lpelethiWaters);
            texts[i] = text(p, R.id.description);
            // getCreatedFromResId gives the resource the drawable came from, to compare with the
            // R.drawable ids.
            images[i] = shadowOf(((ImageView) p.findViewById(R.id.vmeribLean)).getDrawable()).getCreatedFromResId();
            // Moving onto page i runs the action of page i-1, so started[i] holds that page's
            // start, e.g. started[4] is the overlay screen from page 3.
            Intent next = screen.getNextStartedActivity();
            // An explicit start has no action, so its component class name is recorded instead.
            started[i] = next == null ? null : next.getAction() != null ? next.getAction() : next.getComponent().getClassName();
        }
        assertArrayEquals(new String[]{"Welcome", "A verse every day", "Phone state", "Show over other apps",
                "Start automatically", "Extra permissions", "All set"}, titles);
        assertEquals("Allow reading the phone state to show a verse after calls.", texts[2]);
        assertEquals("You are ready to start reading.", texts[6]);
        assertArrayEquals(new int[]{R.drawable.shigga_knops, R.drawable.tongue_gushed, R.drawable.manner_forsak,
                R.drawable.stock_theref, R.drawable.thereof_called, R.drawable.baths_shede, R.drawable.wherea_biuko}, images);
        // Each page's action runs when the user moves on from it.
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, screen.getLastRequestedPermission().requestedPermissions);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started[4]);
        assertEquals(autostart.getClassName(), started[5]);
        assertEquals("miui.intent.action.APP_PERM_EDITOR", started[6]);
        // Each counter reads 1 after the single pass through the pages.
        assertEquals(1, prefs.getInt("chinesePermission", 0));
        assertEquals(1, prefs.getInt("xiaomiPermission", 0));
        // Opening an autostart screen also switches on the matching setting in the default
        // preferences.
        assertTrue(defaults.getBoolean("pref_perm_autostart", false));

        View last = page(6);
        assertEquals("Never ask for permissions", text(last, R.id.nhalakForehea));
        // This button opens a confirmation dialog; only its positive button sets neverPermissions.
        tap(last, R.id.nhalakForehea);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("neverPermissions", false));

        // On the last page the skip button reads Next; tapping it starts the home screen with Ref
        // set to IntroActivity.
        assertEquals("Next", ((TextView) intro.findViewById(R.id.intro_skip)).getText().toString());
        intro.findViewById(R.id.intro_skip).performClick();
        Intent home = TestApp.nextStarted(intro);
        assertEquals("IntroActivity", home.getStringExtra("Ref"));
        // numRun is 1 once the home screen has been started from that intent.
        assertTrue(TestApp.start(home) instanceof HomeActivity);
        assertEquals(1, prefs.getInt("numRun", 0));
    }

    @Test
    public void thePhoneStatePageAsksOnlyWhileTheGrantIsMissingAndADenialIsToasted() {
        View p = page(2);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Already granted, so tapping asks for nothing.
        tap(p, R.id.nhalakForehea);
        assertNull(shadowOf(intro).getLastRequestedPermission());

        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // Once denied, this button asks again, and a denied answer is toasted.
        tap(p, R.id.vmeribLean);
        ShadowActivity.PermissionsRequest asked = shadowOf(intro).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, asked.requestedPermissions);
        intro.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theOverlayPageOpensTheScreenOnlyWhileNotAllowedAndToastsWhenTheUserComesBackWithout() {
        View p = page(3);
        ShadowSettings.setCanDrawOverlays(true);
        // Overlays already allowed, so nothing is opened.
        tap(p, R.id.nhalakForehea);
        assertNull(shadowOf(intro).getNextStartedActivity());

        ShadowSettings.setCanDrawOverlays(false);
        tap(p, R.id.nhalakForehea);
        // Not allowed, so the system screen is opened for a result, aimed at this package's URI.
        Intent screen = shadowOf(intro).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, screen.getAction());
        assertEquals("package:study.bible.women", screen.getDataString());
        // Feeds a cancelled result back as if the user returned from the system screen without
        // granting.
        shadowOf(intro).receiveResult(screen, android.app.Activity.RESULT_CANCELED, null);
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAutostartPageOpensOnlyTheFirstScreenThatResolvesAndRecordsIt() {
        View p = page(4);
        // Nothing is registered yet, so no entry resolves: nothing starts and the setting key is
        // not even written.
        tap(p, R.id.nhalakForehea);
        assertNull(shadowOf(intro).getNextStartedActivity());
        assertFalse(defaults.contains("pref_perm_autostart"));

        ComponentName oppo = AppHelper.INSTANCE.autostartIntents.get(6).getComponent();
        ComponentName huawei = AppHelper.INSTANCE.autostartIntents.get(3).getComponent();
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(oppo);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(huawei);
        tap(p, R.id.vmeribLean);
        // Entries 3 and 6 both resolve, yet only entry 3 starts: the list is tried in order and
        // the first match wins.
        assertEquals(huawei, shadowOf(intro).getNextStartedActivity().getComponent());
        // A second start here would mean more than one screen opened.
        assertNull(shadowOf(intro).getNextStartedActivity());
        assertEquals(1, prefs.getInt("chinesePermission", 0));
        assertTrue(defaults.getBoolean("pref_perm_autostart", false));
    }

    @Test
    public void onAPhoneWithoutTheMiuiScreenTheLastPagesOpenNothingAndRecordNothing() {
        // With checkActivities on, starting an activity that resolves nowhere throws, so any
        // attempt to open a missing screen fails the test.
        shadowOf(app).checkActivities(true);
        page(4);
        // Passing pages 4 and 5 runs their actions with nothing registered.
        page(5);
        tap(page(6), R.id.vmeribLean);
        tap(page(5), R.id.nhalakForehea);
        assertNull(shadowOf(intro).getNextStartedActivity());
        // xiaomiPermission stays unset when the screen is missing.
        assertFalse(prefs.contains("xiaomiPermission"));
    }
}
