/*
 * Robolectric tests of SettingsFragment inside SettingsActivity. They tap rows as a user would and
 * check the permission requests, system screens, service starts and preference values that follow.
 * rows lays the list out tall enough for every row and reads the titles. tap finds a row by title
 * and clicks it. fragment re-reads the activity because night mode recreates the screen, and a
 * shadow subclass makes the speech engine return no voices after shutdown.
 */
package app.settings;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import study.bible.women.HomeActivity;
import study.bible.women.R;
import study.bible.women.TestApp;
import study.bible.women.activities.HighlightedVersesActivity;
import study.bible.women.activities.NotesActivity;
import study.bible.women.activities.RemoveAdsActivity;
import study.bible.women.common.SettingsActivity;
import study.bible.women.fnuptfoursco.FavoriteVersesActivity;
import study.bible.women.helpers.AppHelper;
import study.bible.women.helpers.ToolbarService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AppHelper.INSTANCE.getPreferences(app);
    /**
     * Kept so the audio test can pause and resume the screen and so fragment can read the current
     * activity.
     */
    private ActivityController<SettingsActivity> screen;
    private SettingsActivity settings;

    @Before
    public void openSettings() {
        TestApp.awaitDatabase();
        screen = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup();
        settings = screen.get();
    }

    /** The fragment of the screen now shown (night mode recreates the screen). */
    private SettingsFragment fragment() {
        settings = screen.get();
        return (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    /** The titles of the rows the list shows (all of them: the list is laid out very tall). */
    private List<String> rows() {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = fragment().getListView();
        // An exact 20000 px height lets RecyclerView lay out every row at once; with a normal
        // height, rows past the screen would have no child view and be missed.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row, category headers such as Permissions and General included, has an
            // android.R.id.title view.
            TextView title = list.getChildAt(i).findViewById(android.R.id.title);
            titles.add(title.getText().toString());
        }
        return titles;
    }

    /** Taps the row with that title, as the user would. */
    private void tap(String title) {
        // indexOf matches the child position only because every row is laid out; an unknown title
        // gives -1 and the tap fails.
        int i = rows().indexOf(title);
        fragment().getListView().getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void dayAgain() {
        // The default night mode is process-wide static state; without this reset it would carry
        // into the next test.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private SwitchPreference switchPref(String key) {
        return (SwitchPreference) fragment().findPreference(key);
    }

    @Test
    public void theUserSeesTheSettingsAndADeniedLocationTurnsItsSwitchOffWithAToast() {
        // Phone state is absent: it shows only once Verse after calls is on.
        assertEquals(Arrays.asList("Permissions", "Location", "Show over other apps", "General", "Notification toolbar",
                "Verse after calls", "Night mode", "Text size", "Daily verse", "Daily verse reminder", "Reminder time",
                "Audio", "Speech language", "Voice", "Subscription", "Remove ads"), rows());

        tap("Location");
        ShadowActivity.PermissionsRequest asked = shadowOf(settings).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, asked.requestedPermissions);
        // The denial goes through the activity's callback; idling then lets the fragment turn the
        // switch off and toast.
        settings.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(switchPref("pref_perm_location").isChecked());
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());

        tap("Text size");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The text size row opens a dialog holding a SeekBar.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.font_size_bar) instanceof SeekBar);
        tap("Remove ads");
        assertEquals(RemoveAdsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thePhoneStateSwitchShowsWithTheCallerSwitchAndAsksOnlyWhileTheGrantIsMissing() {
        assertFalse(rows().contains("Phone state"));
        // Turning on Verse after calls reveals the dependent Phone state row.
        tap("Verse after calls");
        assertTrue(rows().contains("Phone state"));

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        tap("Phone state");
        // Already granted, so nothing is asked; the next tap switches it off again, so the tap
        // after that switches it on.
        assertNull(shadowOf(settings).getLastRequestedPermission());
        tap("Phone state");

        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        tap("Phone state");
        ShadowActivity.PermissionsRequest asked = shadowOf(settings).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, asked.requestedPermissions);
        settings.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(switchPref("pref_perm_state").isChecked());
    }

    @Test
    public void theOverlaySwitchOpensTheSystemScreenAndComingBackWithoutTheGrantTurnsItOff() {
        tap("Show over other apps");
        // Started for a result, so the returning result decides the switch.
        Intent screen = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, screen.getAction());
        // Cancelled with overlays still not allowed, so the switch goes back off.
        shadowOf(settings).receiveResult(screen, android.app.Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(switchPref("pref_perm_overlay").isChecked());
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theToolbarSwitchStartsAndStopsTheToolbarService() {
        tap("Notification toolbar");
        assertEquals(ToolbarService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Switching on stores toolbar_mode 1 along with the service start; switching off stores 2.
        assertEquals(1, prefs.getInt("toolbar_mode", 0));
        tap("Notification toolbar");
        assertEquals(ToolbarService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(2, prefs.getInt("toolbar_mode", 0));
    }

    @Test
    public void theNightModeSwitchFlipsModTypeAndTheNightMode() {
        assertFalse(switchPref("pref_night_mode").isChecked());
        tap("Night mode");
        // modType 2 goes with night mode and 1 with day, each set together with the app-wide mode.
        assertEquals(2, prefs.getInt("modType", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // Read through fragment(), since the mode change recreated the screen.
        assertTrue(switchPref("pref_night_mode").isChecked());
        tap("Night mode");
        assertEquals(1, prefs.getInt("modType", 0));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void theMenuOpensItsScreensAndHidesSettings() {
        Menu menu = shadowOf(settings).getOptionsMenu();
        // The Settings item is hidden while the settings screen itself is shown.
        assertFalse(menu.findItem(R.id.menu_settings).isVisible());
        int[] items = {R.id.menu_fav, R.id.menu_notes, R.id.menu_high, R.id.menu_ads, R.id.menu_home};
        Class<?>[] screens = {FavoriteVersesActivity.class, NotesActivity.class, HighlightedVersesActivity.class,
                RemoveAdsActivity.class, HomeActivity.class};
        // Each menu item and its expected screen share an index in the two arrays.
        for (int i = 0; i < items.length; i++) {
            shadowOf(settings).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
        shadowOf(settings).clickMenuItem(R.id.menu_feedback);
        // Feedback starts a chooser; the mail intent is its EXTRA_INTENT, typed message/rfc822,
        // with the address taken from a string resource.
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{app.getString(R.string.fwritingUnclea)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        shadowOf(settings).clickMenuItem(R.id.menu_video);
        // The video item opens a link built from a string resource plus a fixed page path.
        assertEquals(app.getString(R.string.zsacrifiTaber) + "vid/study.bible.women.html",
                shadowOf(settings).getNextStartedActivity().getDataString());
    }

    /** A device engine gives no voices once it is shut down; Robolectric's shadow still lists them. */
    @Implements(TextToSpeech.class)
    public static class DeviceTts extends ShadowTextToSpeech {
        @Implementation
        protected Set<Voice> getVoices() {
            return isShutdown() ? null : super.getVoices();
        }
    }

    @Test
    @Config(shadows = DeviceTts.class)
    public void theAudioListsFillFromTheSpeechEngineAndTheVoicesFollowTheChosenLanguage() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY);
        // Only these two locales are available, each with one voice added below.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        for (Locale locale : new Locale[]{Locale.US, Locale.GERMANY}) {
            // The fragment turns each voice name into its entry text, e.g. en-us-x-sfg-local is
            // shown as en_US (sfg local).
            String name = locale == Locale.US ? "en-us-x-sfg-local" : "de-de-x-nfh#female_1-local";
            ShadowTextToSpeech.addVoice(new Voice(name, locale, 300, 300, false, Collections.<String>emptySet()));
        }
        // Calling onInit with SUCCESS makes the fragment fill both lists.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ListPreference language = (ListPreference) fragment().findPreference("pref_audio_lang");
        ListPreference voice = (ListPreference) fragment().findPreference("pref_audio_voices");
        // Only languages the engine has without the exact country are offered.
        List<CharSequence> languages = Arrays.asList(language.getEntries());
        assertTrue(languages.contains("German (Austria)"));
        // Germany was registered, so German (Germany) is dropped while German (Austria) stays;
        // French was never registered and is absent.
        assertFalse(languages.contains("German (Germany)"));
        assertFalse(languages.contains("French (France)"));
        // The stored language value is the bare code en.
        assertEquals("en", language.getValue());
        assertArrayEquals(new CharSequence[]{"en_US (sfg local)"}, voice.getEntries());

        screen.pause().resume(); // e.g. back from another app: the lists come from a working engine again
        // Resuming made a new engine, so onInit is fired on the last instance again.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        tap("Speech language");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()
                .performItemClick(null, languages.indexOf("German (Austria)"), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing German (Austria) stores de_AT and refills the voices with the German one.
        assertEquals("de_AT", language.getValue());
        assertArrayEquals(new CharSequence[]{"de_DE (female 1 local)"}, voice.getEntries());
        // The entry value starts with the voice name and locale joined by semicolons; only that
        // start is checked.
        assertTrue(voice.getEntryValues()[0].toString().startsWith("de-de-x-nfh#female_1-local;de_DE;"));
    }
}
