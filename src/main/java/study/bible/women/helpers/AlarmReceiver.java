/*
 * Posts the day's verse as a notification when the alarm broadcast arrives. It reads the verse
 * from AppHelper.getDailyVerse, unpacks its fields by position and builds a chapter intent stacked
 * over HomeActivity. It then makes sure the channel exists and posts under a fixed id. A verse
 * list that is too short, or a notification the system refuses, is only logged.
 */
package study.bible.women.helpers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import java.util.ArrayList;

import study.bible.women.HomeActivity;
import study.bible.women.R;

/**
 * Receives the daily verse alarm set by AppHelper.setAlarm and posts the verse of the day as
 * notification 3010; a tap opens its chapter with the verse marked.
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * AppHelper.setAlarm must be given this action for the receiver to react; onReceive ignores
     * any other action.
     */
    public static final String ACTION_DAILY_VERSE = "marriedeow.BecausePestile";
    /**
     * A fixed id, so each day's notification replaces the previous one instead of piling up. It is
     * also the request code of the tap's PendingIntent.
     */
    public static final int NOTIFICATION_ID = 3010;
    private static final String CHANNEL_ID = "daily_verse";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && ACTION_DAILY_VERSE.equals(intent.getAction())) {
            showDailyVerse(context);
        }
    }

    private void showDailyVerse(Context context) {
        // The same verse the daily menu entries show today.
        ArrayList<String> verse = AppHelper.INSTANCE.getDailyVerse(context);
        // getDailyVerse returns an empty list when there is no context, the database is not ready
        // or no blessing was read. Anything under the eight entries it fills counts as no verse.
        if (verse.size() < 8) {
            Analytics.INSTANCE.logEvent(context, "Alarm", "Daily verse", "No verse");
            return;
        }
        // Fields are read at the positions getDailyVerse writes them. A non-numeric entry makes
        // parseInt throw out of onReceive.
        int chapterCount = Integer.parseInt(verse.get(0));
        // The stored text may hold HTML markup; fromHtml reduces it to plain text for the
        // notification.
        String text = Html.fromHtml(verse.get(1)).toString().trim();
        int bookId = Integer.parseInt(verse.get(2));
        String bookName = verse.get(3);
        int verseNumber = Integer.parseInt(verse.get(4));
        int chapter = Integer.parseInt(verse.get(5));

        // The last argument 1 marks the verse as the daily one, so it is shown as the featured
        // verse. Because the request code and FLAG_UPDATE_CURRENT stay the same, the next day's
        // extras overwrite the pending intent already issued.
        Intent open = AppHelper.INSTANCE.chapterIntent(context, bookId, chapter, verseNumber, chapterCount, bookName, 1);
        // The home screen sits under the chapter, so back leads into the app.
        PendingIntent contentIntent = TaskStackBuilder.create(context)
                .addNextIntent(new Intent(context, HomeActivity.class))
                .addNextIntent(open)
                .getPendingIntent(NOTIFICATION_ID, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // On Android 8 and later the channel must exist before posting.
        createChannel(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(notificationIcon(context))
                .setContentTitle(bookName + " " + chapter + ":" + verseNumber)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        try {
            // notify throws SecurityException when posting is not permitted. The analytics event
            // is logged only after a successful post.
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
            Analytics.INSTANCE.logEvent(context, "Alarm", "Daily verse", bookName + " " + chapter + ":" + verseNumber);
        } catch (SecurityException e) {
            // Notifications not allowed (Android 13 and later ask first).
            Log.w("AlarmReceiver", "Daily verse not posted: " + e.getMessage());
        }
    }

    private void createChannel(Context context) {
        // Below Android 8 there are no channels, and the builder's channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Checking first skips the create call on every later alarm once the channel exists.
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.channel_daily_verse), NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
    }

    /**
     * The app's icon from the manifest, or a system icon when it has none.
     */
    static int notificationIcon(Context context) {
        // ApplicationInfo.icon is 0 when the manifest sets no icon. A notification needs a valid
        // small icon, so a system icon stands in.
        int icon = context.getApplicationInfo().icon;
        return icon != 0 ? icon : android.R.drawable.ic_dialog_info;
    }
}
