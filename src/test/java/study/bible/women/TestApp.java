package study.bible.women;

import java.io.File;
import java.lang.reflect.Field;

import app.database.BibleDatabaseHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.AdapterView;

import org.robolectric.Robolectric;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric starts this instead of App (a "Test" + application class in the same package): every test
 * gets a fresh copy of the sample database and fresh singletons before App.onCreate prepares them, since
 * the app keeps them in statics that outlive one test's application.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        deleteTree(new File("data"));
        try {
            Field instance = BibleDatabaseHelper.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        AppState.databaseReady = false;
        AppState.blessingRetries = 0;
        AppState.backCount = 0;
        super.onCreate();
    }

    /** Runs the main looper until the database that App.onCreate prepares in the background is ready. */
    public static void awaitDatabase() {
        long end = System.currentTimeMillis() + 20000;
        while (!AppState.databaseReady && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!AppState.databaseReady) {
            throw new AssertionError("database not ready");
        }
    }

    /** Lets time pass on the main looper (100 ms a step) until the activity starts another one. */
    public static Intent nextStarted(Activity activity) {
        for (int i = 0; i < 200; i++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        throw new AssertionError(activity.getClass().getSimpleName() + " started nothing");
    }

    /** Starts the activity that the intent names, as Android would, and runs it to the resumed state. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for a loader to fill the list (CursorLoader queries on a background thread) and lays it out. */
    public static void awaitRows(AdapterView<?> list, int rows) {
        long end = System.currentTimeMillis() + 20000;
        while ((list.getAdapter() == null || list.getAdapter().getCount() < rows) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }
}
