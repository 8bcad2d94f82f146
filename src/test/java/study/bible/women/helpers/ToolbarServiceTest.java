/*
 * Tests of the toolbar notification service. Home starts ToolbarService when the pref_toolbar
 * setting is on, and the service posts notification 3020. A button click records a start of the
 * service, that start makes the service open Home, and Home opens the button's screen. tap runs
 * that whole chain on the notification's inflated view, and nextToolbarStart picks the toolbar's
 * own start from the recorded service starts. The last test covers a sticky restart with a null
 * intent and removing the notification on destroy.
 */
package study.bible.women.helpers;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;

import study.bible.women.HomeActivity;
import study.bible.women.R;
import study.bible.women.TestApp;
import study.bible.women.activities.NotesActivity;
import study.bible.women.activities.ShareVerseActivity;
import study.bible.women.common.SettingsActivity;
import study.bible.women.fnuptfoursco.FavoriteVersesActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job: the notification toolbar; each button opens its screen through Home's ExtraData. */
@RunWith(RobolectricTestRunner.class)
public class ToolbarServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @Before
    public void setUp() {
        // Home and the daily verse button read the database, so it must be ready first.
        TestApp.awaitDatabase();
    }

    /** The next service start the app asked the system for (the ads SDK asks for others). */
    private Intent nextToolbarStart() {
        Intent next;
        // Each start it skips is taken off the queue for good; if the queue runs out, the test
        // fails with the AssertionError below.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(ToolbarService.class.getName())) {
                return next;
            }
        }
        throw new AssertionError("the toolbar was not started");
    }

    /** Taps a button of the toolbar notification; returns the screen Home opens for it. */
    private Intent tap(ServiceController<ToolbarService> toolbar, int button) {
        // Notification 3020 must already be posted; its RemoteViews are inflated into a real view
        // tree so that a button can be clicked.
        View views = notifications.getNotification(3020).contentView.apply(app, new FrameLayout(app));
        views.findViewById(button).performClick();
        // The start recorded by the click is handed back to the service with flags 0 and start id
        // 1, which makes it open Home.
        toolbar.withIntent(nextToolbarStart()).startCommand(0, 1);
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Home is launched for real, and the next activity it starts is the button's screen.
        return TestApp.nextStarted(TestApp.start(home));
    }

    @Test
    public void homeStartsTheSwitchedOnToolbarWhoseNotesButtonOpensTheNotes() {
        // commit writes synchronously, so Home sees the setting on.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_toolbar", true).commit();
        TestApp.start(new Intent(app, HomeActivity.class));
        ServiceController<ToolbarService> toolbar =
                Robolectric.buildService(ToolbarService.class, nextToolbarStart()).create().startCommand(0, 1);
        assertNotNull(notifications.getNotification(3020));
        assertEquals(NotesActivity.class.getName(), tap(toolbar, R.id.tb_notes).getComponent().getClassName());
    }

    @Test
    public void randomDailyFavoritesAndSettingsOpenTheirScreens() {
        // No start command is given, so create alone must post notification 3020, because tap
        // reads it first.
        ServiceController<ToolbarService> toolbar = Robolectric.buildService(ToolbarService.class).create();
        Intent random = tap(toolbar, R.id.tb_random);
        assertEquals(ShareVerseActivity.class.getName(), random.getComponent().getClassName());
        // The random screen gets no "from" extra, while the daily one gets "daily".
        assertNull(random.getStringExtra("from"));
        Intent daily = tap(toolbar, R.id.tb_daily);
        assertEquals(ShareVerseActivity.class.getName(), daily.getComponent().getClassName());
        // Items 3, 5 and 4 of the daily verse are compared with the book name, chapter and verse
        // passed to the screen, as in "Name C:V".
        ArrayList<String> verse = AppHelper.INSTANCE.getDailyVerse(app);
        assertEquals("daily " + verse.get(3) + " " + verse.get(5) + ":" + verse.get(4),
                daily.getStringExtra("from") + " " + daily.getStringExtra("b_name") + " "
                        + daily.getIntExtra("c_number", 0) + ":" + daily.getIntExtra("v_number", 0));
        assertEquals(FavoriteVersesActivity.class.getName(), tap(toolbar, R.id.tb_favorites).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), tap(toolbar, R.id.tb_settings).getComponent().getClassName());
    }

    @Test
    public void aRestartWithoutAnIntentOpensNothingAndStoppingRemovesTheToolbar() {
        ServiceController<ToolbarService> toolbar = Robolectric.buildService(ToolbarService.class).create();
        // The system restarts a sticky service with no intent.
        assertEquals(Service.START_STICKY, toolbar.get().onStartCommand(null, 0, 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        // Destroying the service must remove notification 3020.
        toolbar.destroy();
        assertNull(notifications.getNotification(3020));
    }
}
