/*
 * Builds the settings screen from a preference XML chosen by API level, hides rows that do not
 * apply, and reacts to each preference change by requesting runtime permissions through
 * EasyPermissions, starting or stopping the toolbar service, switching night mode or scheduling
 * the daily verse alarm. A TextToSpeech engine is created in onCreatePreferences and rebuilt in
 * onResume after onPause shuts it down. Its onInit callback fills the language list and then the
 * voice list, which is filtered by the stored language. The daily time is edited either in the
 * platform TimePickerDialog or in a custom spinner dialog, and both paths end in the same setAlarm
 * call that a change of the frequency preference makes. The context and activity are captured in
 * onAttach, and the options menu opens other screens and logs each click.
 */
package app.settings;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.MenuCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;
import androidx.preference.TwoStatePreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;

import dialogs.FontDialogs;
import pub.devrel.easypermissions.EasyPermissions;
import study.bible.women.App;
import study.bible.women.HomeActivity;
import study.bible.women.fnuptfoursco.FavoriteVersesActivity;
import study.bible.women.activities.HighlightedVersesActivity;
import study.bible.women.activities.NotesActivity;
import study.bible.women.activities.RemoveAdsActivity;
import study.bible.women.helpers.AppHelper;
import study.bible.women.helpers.Analytics;
import study.bible.women.helpers.ToolbarService;

/**
 * The fragment itself is handed out as the listener for preference changes, the platform time
 * picker, the TTS engine's init and EasyPermissions results, so all four callback sets arrive on
 * this one instance and share its fields.
 */
public class SettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener, TimePickerDialog.OnTimeSetListener, TextToSpeech.OnInitListener, EasyPermissions.PermissionCallbacks {

    private final AppHelper settingsHelper = AppHelper.INSTANCE;
    private final Analytics analytics = Analytics.INSTANCE;
    /**
     * Default SharedPreferences, assigned in onCreatePreferences. populateLanguages,
     * onActivityResult and onPermissionsDenied read or write it, so they depend on
     * onCreatePreferences having run first.
     */
    private SharedPreferences prefs;
    /**
     * These three list preferences are looked up by key in onCreatePreferences and stay null if
     * the XML lacks the key.
     */
    private ListPreference dailyVersesPref;
    private ListPreference voicesPref;
    private ListPreference audioLangPref;
    private SwitchPreference statePref;
    private SwitchPreference overlayPref;
    private SwitchPreference locationPref;
    /**
     * Set to null in onPause and built again in onResume, so code that runs between those two
     * calls sees no engine.
     */
    private TextToSpeech tts;
    private TimePickerDialog timePickerDialog;
    /**
     * Night mode state as read from the theme preferences: 2 means night mode is on and 1 means it
     * is off, with 1 as the default when nothing is stored.
     */
    private int modType;
    /**
     * Daily verse time as an "H:MM" string read from the "verTime" key, for example "7:30".
     */
    private String dailyTime;
    /**
     * Assigned in onAttach, with App.getContext() as a fallback in onCreatePreferences, and set to
     * null in onDetach.
     */
    private Context context;
    private Activity activity;
    /**
     * Custom spinner dialog used on API 21 to 23; the platform picker in timePickerDialog is used
     * on every other level.
     */
    private Dialog timeDialog;
    /**
     * Becomes true in onCreatePreferences when any of the helper's autostart intents resolves to
     * an activity, and decides whether the autostart switch is shown.
     */
    private boolean autostartAvailable = false;
    /**
     * Becomes true once the font size dialog has been opened here. Teardown calls hide only
     * in that case.
     */
    private boolean fontDialogOpened;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Group dividers are enabled on the menu before it is inflated, so the groups declared in
        // settings_menu are drawn with separators.
        MenuCompat.setGroupDividerEnabled(menu, true);
        inflater.inflate(study.bible.women.R.menu.settings_menu, menu);
        MenuItem settings = menu.findItem(study.bible.women.R.id.menu_settings);
        MenuItem store = menu.findItem(study.bible.women.R.id.menu_store);
        MenuItem video = menu.findItem(study.bible.women.R.id.menu_video);
        // The store and video items stay only when the helper reports their sections enabled,
        // while the settings item is always hidden on this screen.
        if (!settingsHelper.isSectionEnabled(context, "str"))
            store.setVisible(false);
        if (!settingsHelper.isSectionEnabled(context, "vid"))
            video.setVisible(false);
        settings.setVisible(false);
    }

    @Override
    public void onDestroy() {
        // The engine is stopped and shut down here; shutdownTts ignores null, which is the usual
        // value after onPause.
        shutdownTts(tts);
        if (fontDialogOpened)
            FontDialogs.instance.hide();
        // Both dialogs are dismissed and cancelled, so no dialog window stays open after the
        // fragment is destroyed.
        if (timeDialog != null) {
            timeDialog.dismiss();
            timeDialog.cancel();
        }
        if (timePickerDialog != null) {
            timePickerDialog.dismiss();
            timePickerDialog.cancel();}
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Shuts the engine down with the view; when onPause already cleared tts, this call does
        // nothing.
        shutdownTts(tts);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A second shutdown runs here in case an engine was created after the view was destroyed.
        // Then context is cleared, so any later callback that uses it would get null.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        context = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Branches that set intent fall through to the single startActivity call at the end.
        // Feedback, store and video return early because they launch their own targets.
        Intent intent;
        int id = item.getItemId();
        if (id == study.bible.women.R.id.menu_fav) {
            analytics.logEvent(context, "Conf menu", "Click", "Favorites");
            intent = new Intent(activity, FavoriteVersesActivity.class);
        } else if (id == study.bible.women.R.id.menu_notes) {
            analytics.logEvent(context, "Conf menu", "Click", "Notes");
            intent = new Intent(activity, NotesActivity.class);
        } else if (id == study.bible.women.R.id.menu_high) {
            analytics.logEvent(context, "Conf menu", "Click", "High");
            intent = new Intent(activity, HighlightedVersesActivity.class);
        } else if (id == study.bible.women.R.id.menu_feedback) {
            analytics.logEvent(context, "Conf menu", "Click", "Feedback");
            // The subject is the feedback subject string, then ": ", then the package name. The
            // message/rfc822 type together with the chooser limits the offered apps to ones that
            // handle mail.
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(study.bible.women.R.string.feedback_email)});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(study.bible.women.R.string.feedback_subject) + ": " + context.getPackageName());
            emailIntent.setType("message/rfc822");
            startActivity(Intent.createChooser(emailIntent, getResources().getString(study.bible.women.R.string.feedback_chooser_title)));
            return true;
        } else if (id == study.bible.women.R.id.menu_store) {
            analytics.logEvent(context, "Conf menu", "Click", "Store");
            settingsHelper.openSection(context, "str");
            return true;
        } else if (id == study.bible.women.R.id.menu_video) {
            analytics.logEvent(context, "Conf menu", "Click", "Video");
            settingsHelper.openSection(context, "vid");
            return true;
        } else if (id == study.bible.women.R.id.menu_ads) {
            analytics.logEvent(context, "Conf menu", "Click", "Remove ads");
            // The Remove ads screen opens only when both subscription resource strings are
            // non-empty. Otherwise the click is still consumed by returning true, but nothing is
            // opened.
            if (!context.getResources().getString(study.bible.women.R.string.subscription_key).equals("") && !context.getResources().getString(study.bible.women.R.string.subscription_product).equals("")) {
                intent = new Intent(activity, RemoveAdsActivity.class);
            } else return true;
        } else if (id == study.bible.women.R.id.menu_home) {
            analytics.logEvent(context, "Conf menu", "Click", "Home");
            intent = new Intent(activity, HomeActivity.class);
        } else if (id == android.R.id.home) {
            // The Up button calls onBackPressed and still passes the item on to super.
            activity.onBackPressed();
            return super.onOptionsItemSelected(item);
        } else return super.onOptionsItemSelected(item);
        activity.startActivity(intent);
        return true;
    }

    private void showTimePicker() {
        // Reads "verTime", and a stored "0:00" is replaced by the helper's default time. The value
        // must have the form "H:M", because split(":") and parseInt below throw on anything else;
        // for example "7:30" gives hour 7 and minute 30.
        dailyTime = PreferenceManager.getDefaultSharedPreferences(context).getString("verTime", settingsHelper.getDefaultTime());
        if (dailyTime.equals("0:00"))
            dailyTime = settingsHelper.getDefaultTime();
        String[] time = dailyTime.split(":");
        final int minute = Integer.parseInt(time[1]);
        int hour = Integer.parseInt(time[0]);

        // The platform TimePickerDialog is used except on API 21, 22 and 23, where a custom dialog
        // with three spinners is built instead. isLollipop covers 21 and 22, and the second test
        // adds 23.
        if (!isLollipop() && Build.VERSION.SDK_INT != Build.VERSION_CODES.M) {
            timePickerDialog = new TimePickerDialog(getActivity(), 0, this, hour, minute, true);
            if (activity != null && !activity.isFinishing()) timePickerDialog.show();
        } else {
            String s_hour;
            String s_minute;
            String amPmStr;
            // Converts the 24-hour value into spinner labels. 15:05 becomes "03", "05" and "PM",
            // while 12:30 and 9:00 stay at 12 and 9 with "AM".
            if (hour > 12) {
                hour = hour - 12;
                amPmStr = "PM";
            } else
                amPmStr = "AM";
            // Single digits are zero-padded to match the spinner items built below. Without the
            // padding, getPosition would not find "3" among "00".."12" and would return -1.
            s_hour = hour < 10 ? "0" + hour : String.valueOf(hour);
            s_minute = minute < 10 ? "0" + minute : String.valueOf(minute);
            //hours
            ArrayList<String> hour_items = new ArrayList<>();
            // Hour items run from "00" to "12", which is thirteen entries, each padded to two
            // digits.
            for (int i = 0; i <= 12; i++) {
                String value = Integer.toString(i);
                if (i < 10) value = "0" + value;
                hour_items.add(value);
            }
            ArrayAdapter<String> adapter_hour = new ArrayAdapter<>(context, study.bible.women.R.layout.spinner_item, hour_items);
            //minutes
            ArrayList<String> minute_items = new ArrayList<>();
            // Minute items run from "00" to "59", sixty entries.
            for (int i = 0; i <= 59; i++) {
                String value = Integer.toString(i);
                if (i < 10) value = "0" + value;
                minute_items.add(value);
            }
            ArrayAdapter<String> adapter_minute = new ArrayAdapter<>(context, study.bible.women.R.layout.spinner_item, minute_items);

            ArrayList<String> amPm_items = new ArrayList<>();
            amPm_items.add("AM");
            amPm_items.add("PM");
            ArrayAdapter<String> adapter_amPm = new ArrayAdapter<>(context, study.bible.women.R.layout.spinner_item, amPm_items);

            // The dialog is cancelable, so a back press or an outside tap closes it without
            // saving, the same as the Cancel button.
            timeDialog = new Dialog(context, study.bible.women.R.style.popupRationaleStyle);
            timeDialog.setCancelable(true);
            LinearLayout dialogView = (LinearLayout) LayoutInflater.from(context).inflate(study.bible.women.R.layout.time_picker_dialog, null);
            final Spinner hourSpinner = dialogView.findViewById(study.bible.women.R.id.hour_spinner);
            hourSpinner.setAdapter(adapter_hour);
            final Spinner minuteSpinner = dialogView.findViewById(study.bible.women.R.id.minute_spinner);
            minuteSpinner.setAdapter(adapter_minute);
            final Spinner amPmSpinner = dialogView.findViewById(study.bible.women.R.id.am_pm_spinner);
            amPmSpinner.setAdapter(adapter_amPm);
            // Each spinner is positioned by looking up the padded string in its adapter, so the
            // three strings above must match the adapter items exactly.
            hourSpinner.setSelection(adapter_hour.getPosition(s_hour));
            minuteSpinner.setSelection(adapter_minute.getPosition(s_minute));
            amPmSpinner.setSelection(adapter_amPm.getPosition(amPmStr));
            Button cancel = dialogView.findViewById(study.bible.women.R.id.cancel_button);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    timeDialog.dismiss();
                }
            });
            Button save = dialogView.findViewById(study.bible.women.R.id.save_button);
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Adding 12 for PM reverses the conversion above: "03" with PM saves 15, and
                    // "12" with AM or PM saves 12. The minute keeps its padding, so 15:05 is
                    // stored as "15:05".
                    int hour = Integer.parseInt(hourSpinner.getSelectedItem().toString());
                    if (amPmSpinner.getSelectedItem().toString().equals("PM") && hour < 12) {
                        hour = hour + 12;
                    }
                    // Frequency value "0" schedules a daily alarm and "1" a weekly one. With any
                    // other value, such as "2", nothing is scheduled, but the dialog still closes.
                    if (dailyVersesPref.getValue().equals("0")) { //day
                        settingsHelper.setAlarm(1, hour + ":" + minuteSpinner.getSelectedItem().toString(), context, "day", "marriedeow.BecausePestile", 1, "verTime");
                    } else if (dailyVersesPref.getValue().equals("1")) { //week
                        settingsHelper.setAlarm(1, hour + ":" + minuteSpinner.getSelectedItem().toString(), context, "week", "marriedeow.BecausePestile", 1, "verTime");
                    }
                    timeDialog.dismiss();
                }
            });
            timeDialog.setContentView(dialogView);
            // getWindow() can be null, so the full-width, wrap-height layout is applied only when
            // a window exists.
            if (timeDialog.getWindow() != null) {
                timeDialog.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // The dialog is shown only while the activity exists and is not finishing, which
            // avoids attaching a window to an activity that is going away.
            if (activity != null && !activity.isFinishing()) timeDialog.show();
        }
    }

    /**
     * Unregisters the listener added in onResume. Keep the two paired so changes stop reaching this
     * fragment between those calls.
     */
    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        // The engine is released while the screen is paused, and the field is set to null so
        // onResume knows to build a new one.
        shutdownTts(tts);
        tts = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // The engine shut down in onPause is built again; onInit refills the lists.
        if (tts == null) tts = new TextToSpeech(App.getContext(), this, "com.google.android.tts");
    }

    @Override
    public void onStop() {
        super.onStop();
        // The font dialog is hidden when the screen stops, but only if this fragment opened it.
        if (fontDialogOpened)
            FontDialogs.instance.hide();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // API 21 and above load pref, where the toggles are SwitchPreference. Older levels load
        // pref_low, where they are CheckBoxPreference, which is why the branch below casts by API
        // level.
        int xmlId = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? study.bible.women.R.xml.pref : study.bible.women.R.xml.pref_low;
        setHasOptionsMenu(true);
        addPreferencesFromResource(xmlId);
        // If onAttach has not set context yet, the application context is used for everything in
        // this method.
        if (context == null) context = App.getContext();
        if (getActivity() != null && getActivity().getWindow() != null)
            settingsHelper.applyWindowStyle(context, getActivity().getWindow());
        SharedPreferences themePrefs = settingsHelper.getPreferences(context);
        // themePrefs comes from the helper and is separate from the default prefs held in prefs.
        // modType, fontSize, state, find and toolbar are all read from it.
        modType = themePrefs.getInt("modType", 1);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int fontTextInt = themePrefs.getInt("fontSize", 0);
        int stateType = themePrefs.getInt("state", Integer.parseInt(context.getString(study.bible.women.R.string.default_state)));
        int findVersesType = themePrefs.getInt("find", Integer.parseInt(context.getString(study.bible.women.R.string.default_find)));
        locationPref = findPreference("pref_perm_location");
        statePref = findPreference("pref_perm_state");
        overlayPref = findPreference("pref_perm_overlay");
        SwitchPreference autoStartPref = findPreference("pref_perm_autostart");
        dailyVersesPref = findPreference("pref_daily_verses");
        audioLangPref = findPreference("pref_audio_lang");
        voicesPref = findPreference("pref_audio_voices");
        // The stored font step becomes the digit after "1.": 0 gives 1.0 and 3 gives 1.3. The
        // result is applied to the current configuration before any rows are adjusted.
        String scale = "1." + fontTextInt + "f";
        float fontScale = Float.parseFloat(scale);
        settingsHelper.applyFontScale(context, getResources().getConfiguration(), fontScale);
        // The phone-state switch is hidden on every API level before the branches run.
        if (statePref != null) statePref.setVisible(false);
        Preference toolbar;
        Preference caller;
        TwoStatePreference nightMode;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar = (SwitchPreference) findPreference("pref_toolbar");
            caller = (SwitchPreference) findPreference("pref_caller");
            nightMode = (SwitchPreference) findPreference("pref_night_mode");
            if (toolbar != null) {
                // The toolbar switch is hidden when the stored toolbar flag is 0 or when the
                // helper reports the toolbar as unsupported on this device.
                int toolbarInt = themePrefs.getInt("toolbar", Integer.parseInt(context.getString(study.bible.women.R.string.default_toolbar)));
                if ((toolbarInt == 0) || settingsHelper.isToolbarUnsupported(context))
                    toolbar.setVisible(false);
            }
            // With state type 0, the caller switch and the overlay switch are hidden, since both
            // belong to the caller feature.
            if (stateType == 0) {
                if (caller != null) caller.setVisible(false);
                if (overlayPref != null) overlayPref.setVisible(false);
            }
            // The night mode box mirrors modType == 2. This runs before the change listener is
            // registered later in this method, so setting the box here does not reach
            // onSharedPreferenceChanged and does not flip modType.
            if (modType == 2 && nightMode != null) {
                nightMode.setChecked(true);
            } else if (nightMode != null) {
                nightMode.setChecked(false);
            }
        } else {
            toolbar = (CheckBoxPreference) findPreference("pref_toolbar");
            caller = (CheckBoxPreference) findPreference("pref_caller");
            nightMode = (CheckBoxPreference) findPreference("pref_night_mode");
            if (toolbar != null) {
                int toolbarInt = themePrefs.getInt("toolbar", Integer.parseInt(context.getString(study.bible.women.R.string.default_toolbar)));
                if ((toolbarInt == 0) || settingsHelper.isToolbarUnsupported(context))
                    toolbar.setVisible(false);
            }
            if (stateType == 0) {
                if (caller != null) caller.setVisible(false);
                if (statePref != null) statePref.setVisible(false);
                if (overlayPref != null) overlayPref.setVisible(false);
            }
            if (modType == 2 && nightMode != null) {
                nightMode.setChecked(true);
            } else if (nightMode != null) {
                nightMode.setChecked(false);
            }
        }
        // Runtime permissions exist only from API 23, so below that every permission switch and
        // their category get setVisible(false).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (locationPref != null) locationPref.setVisible(false);
            if (statePref != null) statePref.setVisible(false);
            if (overlayPref != null) overlayPref.setVisible(false);
            if (autoStartPref != null)
                autoStartPref.setVisible(false);
            PreferenceCategory permissionsCat = findPreference("pref_permissions");
            if (permissionsCat != null)
                permissionsCat.setVisible(false);
        } else {
            // On API 23 and above, the location switch is hidden when the stored find type is 0.
            // This line dereferences locationPref without a null check, unlike the other lookups.
            if (findVersesType == 0)
                locationPref.setVisible(false);
        }
        // The first autostart intent that resolves to a default activity marks autostart as
        // available. The same list is walked again when the switch changes.
        for (Intent intent : settingsHelper.autostartIntents) {
            if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                autostartAvailable = true;
                break;
            }
        }
        if (autoStartPref != null) autoStartPref.setVisible(autostartAvailable);
        // onInit runs on this fragment once the engine is ready and fills the language and voice
        // lists.
        tts = new TextToSpeech(App.getContext(), this, "com.google.android.tts");
        analytics.logScreen(activity, "Settings");
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);
        Preference btnDateFilter = findPreference("btnDateFilter");
        if (btnDateFilter != null) {
            btnDateFilter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showTimePicker();
                    // Returning false lets the preference's default click handling continue after
                    // the picker opens.
                    return false;
                }
            });
        }
        Preference btnSubscribe = findPreference("pref_subscribe");
        if (btnSubscribe != null) {
            btnSubscribe.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    analytics.logEvent(context, "Preferences", "Button", "Subscribe");
                    Intent intent = new Intent(activity, RemoveAdsActivity.class);
                    startActivity(intent);
                    return true;
                }
            });
        }
        Preference textSize = findPreference("pref_text_size");
        if (textSize != null) {
            textSize.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The flag set next tells onStop and onDestroy that this fragment opened the
                    // font dialog and must hide it.
                    FontDialogs.instance.show(context, 1, 1, 1, 1, "", 7);
                    fontDialogOpened = true;
                    return true;
                }
            });
        }
        // The category gets setVisible(false) only when all four switches exist and each isVisible() returns
        // false. If any switch is null, this block is skipped.
        if ((statePref != null && !statePref.isVisible()) && (autoStartPref != null && !autoStartPref.isVisible())
                && (locationPref != null && !locationPref.isVisible()) && (overlayPref != null && !overlayPref.isVisible())) {
            PreferenceCategory permissionsCat = findPreference("pref_permissions");
            if (permissionsCat != null)
                permissionsCat.setVisible(false);
        }
    }

    @Override
    public void onInit(int status) {
        // Languages are filled first because populateLanguages stores the default language when
        // none is set, and populateVoices then reads that stored language. The status argument is
        // not checked.
        populateLanguages();
        populateVoices();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passing the result to EasyPermissions is what routes it to onPermissionsGranted or
        // onPermissionsDenied with the original request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
        // Each key is tested in its own if statement and matches at most one block. Counters and
        // modes are written to themePrefs, while toggle values are read from the changed
        // sharedPreferences.
        SharedPreferences themePrefs = settingsHelper.getPreferences(App.getContext());
        if (sharedPreferences != null) {
            String[] perm;
            // Turning the switch on requests ACCESS_COARSE_LOCATION with request code 25. The onPermissionsDenied
            // and onPermissionsGranted callbacks match on that code, so the three places must stay in step. Turning
            // it off only shows a toast and revokes nothing.
            if (key.equals("pref_perm_location")) {
                boolean locationPerm = sharedPreferences.getBoolean("pref_perm_location", true);
                if (locationPerm) {
                    perm = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
                    if (!EasyPermissions.hasPermissions(context, perm[0]))
                        EasyPermissions.requestPermissions(
                                settingsHelper.buildPermissionRequest(context, SettingsFragment.this, 25, perm[0]));
                } else {
                    Toast.makeText(context, String.valueOf(getResources().getText(study.bible.women.R.string.permission_disabled)), Toast.LENGTH_LONG).show();
                }
            }
            // This works the same way as the location switch, but for READ_PHONE_STATE with
            // request code 35, which onPermissionsDenied and onPermissionsGranted also match.
            if (key.equals("pref_perm_state")) {
                boolean statePerm = sharedPreferences.getBoolean("pref_perm_state", true);
                if (statePerm) {
                    perm = new String[]{Manifest.permission.READ_PHONE_STATE};
                    if (!EasyPermissions.hasPermissions(context, perm[0]))
                        EasyPermissions.requestPermissions(settingsHelper.buildPermissionRequest(context, SettingsFragment.this, 35, perm[0]));
                } else {
                    Toast.makeText(context, String.valueOf(getResources().getText(study.bible.women.R.string.permission_disabled)), Toast.LENGTH_LONG).show();
                }
            }
            if (key.equals("pref_perm_overlay")) {
                boolean overlay = sharedPreferences.getBoolean("pref_perm_overlay", true);
                // Only turning the switch on triggers a request. The result comes back through
                // onActivityResult, which turns the switch off again when canDrawOverlays is
                // false.
                if (overlay) {
                    settingsHelper.requestOverlayPermission(context, this);
                }
            }
            if (key.equals("pref_perm_autostart")) {
                // Any change to the autostart switch, on or off, opens the first resolvable
                // autostart intent and stores chinesePermission = 1 in the theme preferences.
                for (Intent intent : settingsHelper.autostartIntents) {
                    if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        startActivity(intent);
                        if (themePrefs != null)
                            themePrefs.edit().putInt("chinesePermission", 1).apply();
                        break;
                    }
                }
            }
            if (key.equals("pref_toolbar")) {
                // The state is read through the helper rather than from sharedPreferences. Off
                // stops ToolbarService and stores toolbar_mode 2; on stores toolbar_mode 1 and
                // then starts the toolbar.
                boolean toolbar = settingsHelper.isToolbarEnabled(context);
                if (!toolbar) {
                    context.stopService(new Intent(context, ToolbarService.class));
                    if (themePrefs != null) themePrefs.edit().putInt("toolbar_mode", 2).apply();
                } else {
                    if (themePrefs != null) themePrefs.edit().putInt("toolbar_mode", 1).apply();
                    settingsHelper.startToolbar(context);
                }
                analytics.logEvent(context, "Preferences", "Toolbar", String.valueOf(toolbar));
            }
            if (key.equals("pref_caller")) {
                // The caller toggle shows or hides the phone-state and overlay switches to match
                // its own value.
                boolean caller = sharedPreferences.getBoolean("pref_caller", true);
                if (statePref != null) statePref.setVisible(caller);
                if (overlayPref != null) overlayPref.setVisible(caller);
            }
            // modType flips between 2 and 1, and any other value resets to 1. The field is the
            // copy read in onCreatePreferences, kept current by writing it back on each flip.
            if (key.equals("pref_night_mode")) {
                analytics.logEvent(App.getContext(), "Preferences", "Action", "NightMode");
                // modType is flipped instead of reading the checkbox value, so modType and the box
                // must start in step; onCreatePreferences ensures this by checking the box from
                // modType. Each branch writes the new value to themePrefs and applies the night
                // mode.
                if (modType == 2) {
                    modType = 1;
                    if (themePrefs != null) themePrefs.edit().putInt("modType", modType).apply();
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                } else if (modType == 1) {
                    modType = 2;
                    if (themePrefs != null) themePrefs.edit().putInt("modType", modType).apply();
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                } else {
                    modType = 1;
                    if (themePrefs != null) themePrefs.edit().putInt("modType", modType).apply();
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                }
            }
            if (key.equals("pref_audio_voices")) {
                // On API 21 and above, the list's current value is written back under the same
                // key.
                if (voicesPref != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    edit.putString("pref_audio_voices", voicesPref.getValue());
                    edit.apply();
                }
            }
            if (key.equals("pref_audio_lang")) {
                // A language change rebuilds the voice list, because populateVoices keeps only
                // voices whose locale starts with the stored language.
                populateVoices();
            }
            if (key.equals("pref_daily_verses")) {
                if (dailyVersesPref != null) {
                    // The stored time is parsed again here and rejoined without padding, so "7:05"
                    // is scheduled as "7:5". The value "2" schedules with "never", and any value
                    // other than "0", "1" or "2" does nothing.
                    dailyTime = sharedPreferences.getString("verTime", settingsHelper.getDefaultTime());
                    if (dailyTime.equals("0:00"))
                        dailyTime = settingsHelper.getDefaultTime();
                    String[] time = dailyTime.split(":");
                    int minute = Integer.parseInt(time[1]);
                    int hour = Integer.parseInt(time[0]);
                    switch (dailyVersesPref.getValue()) {
                        case "0":
                            settingsHelper.setAlarm(1, hour + ":" + minute, context, "day", "marriedeow.BecausePestile", 1, "verTime");
                            analytics.logEvent(context, "Alarm", "Set", "day");
                            break;
                        case "1":
                            settingsHelper.setAlarm(1, hour + ":" + minute, context, "week", "marriedeow.BecausePestile", 1, "verTime");
                            analytics.logEvent(context, "Alarm", "Set", "week");
                            break;
                        case "2":
                            analytics.logEvent(context, "Alarm", "Set", "never");
                            settingsHelper.setAlarm(1, hour + ":" + minute, context, "never", "marriedeow.BecausePestile", 1, "verTime");
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        // The platform picker reports a 24-hour hour and a minute that are not padded, so 9:05 is
        // passed as "9:5". A frequency value of "2" schedules nothing.
        if (dailyVersesPref.getValue().equals("0")) { //day
            settingsHelper.setAlarm(1, hour + ":" + minute, context, "day", "marriedeow.BecausePestile", 1, "verTime");
        } else if (dailyVersesPref.getValue().equals("1")) { //week
            settingsHelper.setAlarm(1, hour + ":" + minute, context, "week", "marriedeow.BecausePestile", 1, "verTime");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Whatever the request or result code, on API 23 and above the overlay grant is checked
        // again. When it is missing, the stored value and the switch are both set to false; the
        // write reaches onSharedPreferenceChanged, but the overlay block there acts only on true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context.getApplicationContext())) {
                prefs.edit().putBoolean("pref_perm_overlay", false).apply();
                overlayPref.setChecked(false);
                Toast.makeText(context, String.valueOf(getResources().getText(study.bible.women.R.string.permission_denied)), Toast.LENGTH_LONG).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context mContext) {
        super.onAttach(mContext);
        // getActivity() is read here, so activity is the host for later startActivity calls and
        // isFinishing checks.
        context = mContext;
        activity = getActivity();
    }

    private void shutdownTts(TextToSpeech engine) {
        // Accepts null, so callers can pass tts whether or not an engine currently exists.
        if (engine != null) {
            engine.stop();
            engine.shutdown();
        }
    }

    private static boolean isSdkInRange(int min, int max) {
        // Both bounds are inclusive: isSdkInRange(21, 22) is true on API 21 and 22 only.
        return Build.VERSION.SDK_INT >= min && Build.VERSION.SDK_INT <= max;
    }

    private static boolean isLollipop() {
        return isSdkInRange(Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    private void populateLanguages() {
        List<ChoiceEntry> data = new ArrayList<>();
        // Every locale the runtime knows is tested, and only those for which the engine returns
        // exactly LANG_AVAILABLE are kept, so locales reported with country or variant
        // availability are left out.
        Locale[] locales = Locale.getAvailableLocales();
        for (Locale _locale : locales) {
            try {
                if (tts != null && tts.isLanguageAvailable(_locale) == TextToSpeech.LANG_AVAILABLE) {
                    // Only the first character is uppercased; for example "français (France)"
                    // becomes "Français (France)".
                    String displayName = _locale.getDisplayName().substring(0, 1).toUpperCase() + _locale.getDisplayName().substring(1);
                    data.add(new ChoiceEntry(String.valueOf(_locale), displayName));
                }
            } catch (MissingResourceException ignored) {
            }
        }
        // The list is sorted by label ignoring case, and the values are copied in the same order,
        // so entries[i] and entryValues[i] always describe the same locale.
        Collections.sort(data, ChoiceEntry.byLabel);
        int size = data.size();
        CharSequence[] entries = new CharSequence[size];
        CharSequence[] entryValues = new CharSequence[data.size()];
        for (int ii = 0; ii < size; ii++) {
            entries[ii] = data.get(ii).getLabel();
            entryValues[ii] = data.get(ii).value;
        }
        // When no language qualifies, the list keeps whatever entries and enabled state the XML
        // gave it.
        if (size > 0) {
            audioLangPref.setEntries(entries);
            audioLangPref.setEntryValues(entryValues);
            audioLangPref.setEnabled(true);
        }
        // With no stored language, the resource default is set; setValue also persists it, which
        // is what populateVoices then reads.
        String value = prefs.getString("pref_audio_lang", null);
        if (value == null) {
            audioLangPref.setValue(getString(study.bible.women.R.string.default_audio_lang));
        }
    }

    private void populateVoices() {
        // Below API 21 the voice list is hidden instead, because getVoices is not available there.
        if (tts != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            List<ChoiceEntry> data = new ArrayList<>();
            try {
                Set<Voice> voices = tts.getVoices();
                if (voices != null) {
                    for (Voice _voice : voices) {
                        // The stored language is cut at the first "_", so "en_US" becomes "en" and
                        // the filter keeps every voice whose locale string starts with "en", for
                        // example "en_GB" as well.
                        String currentLocaleIso = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_audio_lang", getString(study.bible.women.R.string.default_audio_lang));
                        if (currentLocaleIso.contains("_")) {
                            String[] currentLocaleSplit = currentLocaleIso.split("_");
                            currentLocaleIso = currentLocaleSplit[0];
                        }
                        if (_voice.getLocale().toString().startsWith(currentLocaleIso)) {
                            // The value packs name, locale, quality, latency, network flag and
                            // features, joined by ";". The label is the raw voice name, and the
                            // code below rewrites it for display.
                            String voiceValue = _voice.getName() + ";" + _voice.getLocale() + ";" + _voice.getQuality() + ";" + _voice.getLatency() + ";" + _voice.isNetworkConnectionRequired() + ";" + _voice.getFeatures();
                            data.add(new ChoiceEntry(voiceValue, _voice.getName()));
                        }
                    }
                } else {
                    // A null voice set opens the engine's install-data screen. Exceptions from
                    // this block are swallowed, which leaves data with whatever was collected so
                    // far.
                    Intent installIntent = new Intent();
                    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(installIntent);
                }
            } catch (Exception ignored) {
            }
            Collections.sort(data, ChoiceEntry.byLabel);
            int size = data.size();
            CharSequence[] titles = new CharSequence[size];
            CharSequence[] entryValues = new CharSequence[data.size()];
            for (int ii = 0; ii < size; ii++) {
                String entry = data.get(ii).getLabel();

                // Turn raw voice names into readable "lang_COUNTRY (variant)" titles
                if (entry.contains("#")) {
                    String[] parts;
                    parts = entry.split("#");
                    // For "#" names the part after "#" is passed to getLanguageName, with "_" and
                    // "-" replaced by spaces.
                    String lang = parts[1].replace("_", " ").replace("-", " ");
                    // Example: "en-us-x-sfg#male_1-local" becomes "en_US (" +
                    // getLanguageName("male 1 local") + ")". The part before "#" needs at least
                    // one "-", or parts[1] throws, and this loop has no catch.
                    parts = parts[0].split("-");
                    entry = parts[0] + "_" + parts[1].toUpperCase() + " (" + settingsHelper.getLanguageName(lang) + ")";
                }
                // Example: "en-us-x-sfg-network" gives locale part "en-us" and lang "sfg network",
                // producing "en_US (" + getLanguageName("sfg network") + ")".
                if (entry.contains("-x-")) {
                    String[] parts;
                    parts = entry.split("-x-");
                    String localePart = parts[0];
                    String lang = parts[1].replace("-", " ");
                    parts = localePart.split("-");
                    entry = parts[0] + "_" + parts[1].toUpperCase() + " (" + settingsHelper.getLanguageName(lang) + ")";
                }
                // Hyphens left over are handled by their count: "de-DE" gives "de (" +
                // getLanguageName("DE") + ")", and "en-GB-foo" gives "en_GB (" +
                // getLanguageName("foo") + ")". Names with any other number of parts keep their
                // text.
                if (entry.contains("-")) {
                    String lang;
                    String[] parts;
                    parts = entry.split("-");
                    if (parts.length == 2) {
                        lang = parts[0] + " (" + settingsHelper.getLanguageName(parts[1]) + ")";
                        entry = lang;
                    } else if (parts.length == 3) {
                        lang = parts[0] + "_" + parts[1] + " (" + settingsHelper.getLanguageName(parts[2]) + ")";
                        entry = lang;
                    }
                }
                // Titles and values are taken from the same sorted index, so a rewritten title
                // still maps to its original voice value.
                titles[ii] = entry;
                entryValues[ii] = data.get(ii).value;
            }
            // An empty result leaves the list's previous entries and enabled state as they were.
            if (size > 0) {
                voicesPref.setEntries(titles);
                voicesPref.setEntryValues(entryValues);
                voicesPref.setEnabled(true);
            }
        } else voicesPref.setVisible(false);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Codes 25 and 35 reset both the stored value and the switch for location or phone state.
        // The toast is shown for every denied code, including ones not matched here.
        switch (requestCode) {
            case 25:
                analytics.logEvent(context, "Permission", "Location", "Denied");
                prefs.edit().putBoolean("pref_perm_location", false).apply();
                locationPref.setChecked(false);
                break;
            case 35: {
                analytics.logEvent(context, "Permission", "State", "Denied");
                prefs.edit().putBoolean("pref_perm_state", false).apply();
                statePref.setChecked(false);
                break;
            }
        }
        Toast.makeText(context, String.valueOf(getResources().getText(study.bible.women.R.string.permission_denied)), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // A grant only logs an event; the switch is already on, because turning it on is what
        // started the request.
        switch (requestCode) {
            case 25:
                analytics.logEvent(context, "Permission", "Location", "Granted");
                break;
            case 35:
                analytics.logEvent(context, "Permission", "State", "Granted");
                break;
        }
    }

    /**
     * Pairs a stored value with a display label for the language and voice lists; the outer class
     * reads value directly.
     */
    static class ChoiceEntry implements Comparable<ChoiceEntry> {
        /**
         * Both labels are uppercased and then compared ignoring case, which orders entries
         * alphabetically without regard to case.
         */
        public static Comparator<ChoiceEntry> byLabel = new Comparator<ChoiceEntry>() {
            @Override
            public int compare(ChoiceEntry left, ChoiceEntry right) {
                return (left.getLabel().toUpperCase().compareToIgnoreCase(right.getLabel().toUpperCase()));
            }
        };
        private final String value;
        private final String label;

        ChoiceEntry(String _value, String _label) {
            value = _value;
            label = _label;
        }

        @Override
        public int compareTo(ChoiceEntry another) {
            // Returns 0 for every pair, so only the byLabel comparator gives these entries an
            // order.
            return 0;
        }

        public String getLabel() {
            return (label);
        }
    }
}
