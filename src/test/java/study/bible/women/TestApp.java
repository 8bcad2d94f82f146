package study.bible.women;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collection;

import androidx.appcompat.app.AppCompatDelegate;

import app.database.BibleDatabaseHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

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
            // Screens left open by earlier tests stay in AppCompat's static list; a night-mode switch
            // would recreate them too.
            Field open = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
            open.setAccessible(true);
            ((Collection<?>) open.get(null)).clear();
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

    /** A quick horizontal finger swipe by dx pixels (negative: to the left) across the middle of a list's first row. */
    public static void swipe(View view, float dx) {
        // Laid out again at its exact size as on a phone, so the rows span the list's width.
        ViewGroup list = (ViewGroup) view;
        for (int i = 0; i < list.getChildCount(); i++) {
            list.getChildAt(i).forceLayout();
        }
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        long t = SystemClock.uptimeMillis();
        View row = list.getChildAt(0);
        float x = row.getLeft() + row.getWidth() / 2f - dx / 2;
        float y = row.getTop() + row.getHeight() / 2f;
        for (int i = 0; i <= 4; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(t, t + i * 10, action, x + dx * i / 4, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS); // a tap would have been taken by now
    }

    /**
     * Long-presses a list row as a user would and, when its context menu offers an item with this
     * title, taps it. Returns false (and closes the menu) when the menu has no such visible item.
     */
    public static boolean contextMenu(View row, String title) {
        if (!row.performLongClick()) {
            throw new AssertionError("no context menu");
        }
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(null, i, items.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        menu.dismiss();
        return false;
    }

    /** Runs the user's action, then waits until the list's loader swaps in a new cursor (the screen reloaded) and lays it out. */
    public static void awaitReload(AdapterView<?> list, Runnable action) {
        android.database.Cursor before = cursorOf(list);
        action.run();
        long end = System.currentTimeMillis() + 20000;
        while (cursorOf(list) == before && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(5);
        }
        if (cursorOf(list) == before) {
            throw new AssertionError("the list was not reloaded");
        }
        awaitRows(list, 0);
    }

    private static android.database.Cursor cursorOf(AdapterView<?> list) {
        android.widget.Adapter adapter = list.getAdapter();
        if (adapter instanceof android.widget.HeaderViewListAdapter) {
            adapter = ((android.widget.HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return ((android.widget.CursorAdapter) adapter).getCursor();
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
