/*
 * Robolectric tests of the daily verse reminder. Choosing a time in Settings (with the time
 * picker, or with the spinner dialog when SDK_INT reads as M), choosing a period, and Home's first
 * counted run each leave the reminder alarm set or removed. Firing the alarm posts notification
 * 3010, and tapping it opens the verse's chapter with the verse's row coloured. alarmAt is the
 * shared check that exactly one repeating RTC_WAKEUP alarm exists. sql edits the bless table
 * directly, either to decide which verse is sent or to leave none.
 */
package study.bible.women.helpers;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;

import app.settings.SettingsFragment;
import study.bible.women.HomeActivity;
import study.bible.women.R;
import study.bible.women.TestApp;
import study.bible.women.activities.VersesActivity;
import study.bible.women.common.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job: the daily verse reminder, from Settings or Home's first run to the notification and its chapter. */
@RunWith(RobolectricTestRunner.class)
public class DailyVerseTest {

    /**
     * One week is 7 × INTERVAL_DAY, the interval a weekly reminder repeats at.
     */
    private static final long WEEK = AlarmManager.INTERVAL_DAY * 7;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadows of the app's alarm and notification managers, which the tests read to see what the
     * app scheduled or posted.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @Before
    public void setUp() {
        // The database must exist before sql opens its file or a screen queries it.
        TestApp.awaitDatabase();
    }

    private static void sql(String statement) {
        // Opens the app's database file read-write without the app's helper, runs one statement
        // and closes it before the test goes on.
        SQLiteDatabase raw = SQLiteDatabase.openDatabase("data/data/study.bible.women/databases/bible.db", null,
                SQLiteDatabase.OPEN_READWRITE);
        raw.execSQL(statement);
        raw.close();
    }

    private SettingsFragment openSettings() {
        // setup() creates, starts and resumes the activity, so the fragment is attached and its
        // preferences can be found.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    /** The one alarm set, checked to fire the daily verse broadcast next at hour:minute, then every interval. */
    private ScheduledAlarm alarmAt(int hour, int minute, long interval) {
        List<ScheduledAlarm> all = alarms.getScheduledAlarms();
        // Rescheduling must replace the earlier alarm, since a second alarm fails this check.
        assertEquals(1, all.size());
        ScheduledAlarm alarm = all.get(0);
        assertEquals("marriedeow.BecausePestile", shadowOf(alarm.operation).getSavedIntent().getAction());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(interval, alarm.getIntervalMs());
        // The first trigger must be in the future and at most one day ahead, even for the weekly
        // interval.
        long wait = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(wait > 0 && wait <= AlarmManager.INTERVAL_DAY);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // Hour and minute are compared without zero padding, for example "15:5" for 3:05 PM and
        // "12:0" for noon.
        assertEquals(hour + ":" + minute, at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
        return alarm;
    }

    @Test
    public void aTimeChosenInSettingsPostsTheDailyVerseWhoseTapOpensItMarked() throws Exception {
        // Genesis 1:1 is the least sent blessing, so it is today's verse.
        sql("UPDATE bless SET sent = 1 WHERE id <> 1");
        // On the current SDK this preference opens a TimePickerDialog.
        openSettings().findPreference("btnDateFilter").performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Setting 21:30 and pressing the positive button must schedule a daily alarm at 21:30.
        picker.updateTime(21, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Firing the alarm sends its broadcast; idling the main looper lets the receiver post the
        // notification before it is read.
        alarms.fireAlarm(alarmAt(21, 30, AlarmManager.INTERVAL_DAY));
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = notifications.getNotification(3010);
        assertEquals("Genesis 1:1", notification.extras.getString(Notification.EXTRA_TITLE));

        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(VersesActivity.class.getName(), open.getComponent().getClassName());
        // Expected: book 1, chapter 1, verse 1, a chapter count of 3, the book name Genesis and a
        // Daily extra of 1.
        assertEquals("1 1 1 3 Genesis 1", open.getIntExtra("Book", 0) + " " + open.getIntExtra("Chap", 0) + " "
                + open.getIntExtra("Ver", 0) + " " + open.getIntExtra("ChapQuant", 0) + " "
                + open.getStringExtra("BookName") + " " + open.getIntExtra("Daily", 0));
        VersesActivity verses = TestApp.start(open);
        ListView list = verses.findViewById(android.R.id.list);
        TestApp.awaitRows(list, 2);
        // Opening the chapter from the notification removes notification 3010.
        assertNull(notifications.getNotification(3010));
        // The first row, verse 1, must carry the xsubstEncampe colour as its background.
        assertEquals(verses.getResources().getColor(R.color.xsubstEncampe),
                ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
    }

    /** Opens the spinner time dialog (API 21 to 23), picks the hour and minute with PM and saves. */
    private void saveSpinnerTime(SettingsFragment settings, int hour, int minute) {
        // SDK_INT is restored in finally, so a failing click does not leave the rest of the run
        // reporting API 23.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            settings.findPreference("btnDateFilter").performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The dialog was shown while SDK_INT read as M; its spinners are set after SDK_INT is
        // restored.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.hour_spinner)).setSelection(hour);
        ((Spinner) dialog.findViewById(R.id.minute_spinner)).setSelection(minute);
        ((Spinner) dialog.findViewById(R.id.am_pm_spinner)).setSelection(1);
        dialog.findViewById(R.id.save_button).performClick();
    }

    @Test
    public void onApi21To23TheSpinnerDialogSchedulesTheChosenAfternoonTime() {
        SettingsFragment settings = openSettings();
        // Hour item 3 with PM selected must give 15:05.
        saveSpinnerTime(settings, 3, 5);
        alarmAt(15, 5, AlarmManager.INTERVAL_DAY);
        // Hour item 12 with PM gives 12:00, not 24:00.
        saveSpinnerTime(settings, 12, 0); // noon
        alarmAt(12, 0, AlarmManager.INTERVAL_DAY);
    }

    @Test
    public void weeklyKeepsTheStoredTimeAndNeverCancels() {
        // "0:00" is what an unset time looks like: the default 8:00 is used instead.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("verTime", "0:00").commit();
        // Opening Settings after storing "0:00" must not schedule anything at midnight.
        SettingsFragment settings = openSettings();
        ListPreference period = settings.findPreference("pref_daily_verses");
        // Value "1" gives a weekly alarm at the default 8:00.
        period.setValue("1");
        alarmAt(8, 0, WEEK);
        // Value "2" must leave no alarm scheduled.
        period.setValue("2");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void homesFirstCountedRunSchedulesTheReminderOnlyOnce() {
        // The "Splash" extra marks the run that Home counts.
        Intent splash = new Intent(app, HomeActivity.class).putExtra("Ref", "Splash");
        TestApp.start(splash);
        // The first counted run schedules a daily alarm at 8:00.
        alarmAt(8, 0, AlarmManager.INTERVAL_DAY);
        // The user then moves it to weekly at 6:15; the next run leaves that alone.
        AppHelper.INSTANCE.setAlarm(1, "6:15", app, "week", "marriedeow.BecausePestile", 1, "verTime");
        // A second start with the same extra must keep the weekly 6:15 alarm, not reset it to the
        // daily 8:00.
        TestApp.start(splash);
        alarmAt(6, 15, WEEK);
    }

    @Test
    public void aReminderWithNoVerseToShowPostsNothing() {
        // With the bless table empty there is no verse to send.
        sql("DELETE FROM bless");
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).setAction("marriedeow.BecausePestile"));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver must return without posting any notification.
        assertEquals(0, notifications.size());
    }
}
