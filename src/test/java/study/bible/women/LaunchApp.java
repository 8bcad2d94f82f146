/*
 * Walks the app's first screens for viewing rather than checking. It resolves the launcher
 * activity through the package manager, then starts each screen in turn, up to three. For each it
 * waits for the database and the grid's first row, and lays the window out at 1080×1920. It then
 * prints each visible non-empty text and writes a PNG to target/. It follows the next started
 * activity when the screen is finishing or had a skip button, and stops when neither holds.
 */
package study.bible.women;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command (README), not a test: `mvn test -Dtest=LaunchApp`. It starts the manifest's launcher
 * activity under Robolectric, prints what each screen shows, saves a screenshot of it in target/, and
 * follows the app to the next screen; on the intro it taps the skip button, as a first-time user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws IOException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first activity that answers the launcher Intent and throws if there is
        // none.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Intent intent = launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        for (int screen = 1; screen <= 3 && intent != null; screen++) {
            Activity activity = TestApp.start(intent);
            TestApp.awaitDatabase();
            View root = activity.getWindow().getDecorView();
            View list = root.findViewById(R.id.zdiseasChief);
            // Only screens that have the book grid wait for a row.
            if (list instanceof AdapterView) {
                TestApp.awaitRows((AdapterView<?>) list, 1);
            }
            System.out.println("== Screen " + screen + ": " + activity.getClass().getSimpleName()
                    + " (Ref " + intent.getStringExtra("Ref") + ")");
            // Measuring and laying out by hand gives the decor view a size, so drawing and text
            // collection see real bounds.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            StringBuilder shown = new StringBuilder();
            collectText(root, shown);
            System.out.println(shown);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String file = "target/screen-" + screen + "-" + activity.getClass().getSimpleName() + ".png";
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + file);
            View skip = activity.findViewById(R.id.intro_skip);
            if (skip != null) {
                skip.performClick();
            }
            // A null Intent ends the loop early.
            intent = activity.isFinishing() || skip != null ? TestApp.nextStarted(activity) : null;
        }
    }

    /**
     * Depth-first walk that skips any view not VISIBLE together with its children, joining texts
     * with " | ".
     */
    private static void collectText(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(out.length() == 0 ? "" : " | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
