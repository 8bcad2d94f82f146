/*
 * Runs as a foreground service whose ongoing, low-priority notification carries a custom layout of
 * five buttons. Each button is bound to a service PendingIntent that sends ACTION_OPEN back here
 * with a screen name. onStartCommand hands that name to openScreen, which logs it, stores it under
 * ExtraData and relaunches HomeActivity. Tapping elsewhere on the notification just opens the home
 * screen. The notification is built once in onCreate and removed in onDestroy.
 */
package study.bible.women.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import study.bible.women.HomeActivity;
import study.bible.women.R;

/**
 * The notification toolbar: an ongoing notification with buttons for the random verse, the daily
 * verse, notes, favourites and settings. A button writes the screen to open as "ExtraData" into
 * the app preferences and starts the home screen, which opens it.
 */
public class ToolbarService extends Service {

    public static final String ACTION_OPEN = "study.bible.women.toolbar.OPEN";
    public static final String EXTRA_SCREEN = "ExtraData";
    /**
     * Shared by startForeground and the cancel in onDestroy, so both act on the same notification.
     */
    private static final int NOTIFICATION_ID = 3020;
    private static final String CHANNEL_ID = "toolbar";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_OPEN.equals(intent.getAction())) {
            openScreen(intent.getStringExtra(EXTRA_SCREEN));
        }
        // START_STICKY lets the system recreate the service after it is killed, then with a null
        // intent, which the check above passes over.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    private void openScreen(String screen) {
        // A null or empty name, e.g. from an intent without the extra, opens and logs nothing.
        if (screen == null || screen.isEmpty()) {
            return;
        }
        Analytics.INSTANCE.logEvent(this, "Toolbar", "Click", screen);
        AppHelper.INSTANCE.getPreferences(this).edit().putString("ExtraData", screen).apply();
        Intent home = new Intent(this, HomeActivity.class);
        // The home screen reads ExtraData when it is created, so a live one is replaced.
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(home);
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from Android O; the channel is created only when missing, so
            // later starts keep the one already registered.
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        getString(R.string.channel_toolbar), NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
        }
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.toolbar_notification);
        // Each string becomes the ExtraData value the home screen reads, e.g. the notes button
        // stores Notes.
        views.setOnClickPendingIntent(R.id.tb_random, buttonIntent(1, "Random"));
        views.setOnClickPendingIntent(R.id.tb_daily, buttonIntent(2, "Daily"));
        views.setOnClickPendingIntent(R.id.tb_notes, buttonIntent(3, "Notes"));
        views.setOnClickPendingIntent(R.id.tb_favorites, buttonIntent(4, "Favorites"));
        views.setOnClickPendingIntent(R.id.tb_settings, buttonIntent(5, "Settings"));

        Intent home = new Intent(this, HomeActivity.class);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Android 12 and later require each PendingIntent to state its mutability; nothing fills
        // in these intents later, so immutable fits.
        PendingIntent openHome = PendingIntent.getActivity(this, 0, home,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Ongoing keeps it from being swiped away; low priority and no timestamp keep it quiet.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(AlarmReceiver.notificationIcon(this))
                .setCustomContentView(views)
                .setContentIntent(openHome)
                .setOngoing(true)
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    private PendingIntent buttonIntent(int requestCode, String screen) {
        // Targets this service rather than the activity, so a click passes through openScreen and
        // its preference write before the home screen starts.
        Intent intent = new Intent(this, ToolbarService.class);
        intent.setAction(ACTION_OPEN);
        intent.putExtra(EXTRA_SCREEN, screen);
        // One request code per button, so each keeps its own extra.
        return PendingIntent.getService(this, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
