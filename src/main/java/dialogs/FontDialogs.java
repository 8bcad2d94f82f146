/*
 * Shows a dialog whose seek bar holds the stored text-size step and whose sample text grows as the
 * bar moves. OK stores the chosen step, and only when it differs from the stored one does it
 * rebuild the calling screen. show and hide share the single dialog field, and show first hides
 * any earlier dialog, so at most one is up per instance. The chapter arguments given to show are
 * used only to build the reopen intent.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import study.bible.women.R;
import study.bible.women.helpers.AppHelper;

/**
 * The text size dialog. The size is stored as "fontSize" (0 to 9) and read by the screens as the
 * scale "1." + fontSize, so a screen shows the new size once it is built again: a chapter is
 * reopened at the same verse, any other screen (Settings passes daily 7) is recreated.
 */
public class FontDialogs {

    public static final FontDialogs instance = new FontDialogs();

    /** The preview size before scaling, in dp so the current font scale does not count twice. */
    private static final float SAMPLE_SIZE_DP = 18f;
    private static final int FROM_SETTINGS = 7;

    /**
     * Set by show and cleared by hide.
     */
    private Dialog dialog;

    private FontDialogs() {
    }

    public void show(final Context context, final int verse, final int bookNumber, final int chapter, final int chapterCount, final String bookName, final int daily) {
        hide();
        final SharedPreferences prefs = AppHelper.INSTANCE.getPreferences(context);
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.font_dialog);
        final SeekBar sizeBar = dialog.findViewById(R.id.font_size_bar);
        final TextView sample = dialog.findViewById(R.id.font_size_sample);
        Button okButton = dialog.findViewById(R.id.font_size_ok);
        // The preview's base size in pixels, for example 18 dp at a density of 2.0 gives 36 px.
        final float baseSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SAMPLE_SIZE_DP, context.getResources().getDisplayMetrics());

        // A stored value outside 0 to 9 is clamped only for display, for example 12 shows as 9.
        int fontSize = Math.max(0, Math.min(9, prefs.getInt("fontSize", 0)));
        // A maximum of 9 keeps the steps to the single digits that scaleOf turns into 1.0 to 1.9.
        sizeBar.setMax(9);
        sizeBar.setProgress(fontSize);
        sample.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize * scaleOf(fontSize));
        sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the preview changes while dragging; nothing is stored before OK.
                sample.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize * scaleOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int chosen = sizeBar.getProgress();
                // This compares with the raw stored value, not the clamped one, so a stored 12
                // with the bar left at 9 still counts as changed.
                boolean changed = chosen != prefs.getInt("fontSize", 0);
                prefs.edit().putInt("fontSize", chosen).apply();
                // The dialog is dismissed before the screen is finished or recreated.
                hide();
                if (changed) {
                    reopen(context, verse, bookNumber, chapter, chapterCount, bookName, daily);
                }
            }
        });
        dialog.show();
    }

    public void hide() {
        AppHelper.INSTANCE.dismiss(dialog);
        dialog = null;
    }

    /** Same rule as the screens: 0 gives 1.0, 3 gives 1.3. */
    private static float scaleOf(int fontSize) {
        // Float.parseFloat accepts the trailing f suffix, so 7 becomes "1.7f" and then 1.7.
        return Float.parseFloat("1." + fontSize + "f");
    }

    private void reopen(Context context, int verse, int bookNumber, int chapter, int chapterCount, String bookName, int daily) {
        // A non-Activity context with daily 7 gets nothing rebuilt.
        if (daily == FROM_SETTINGS) {
            if (context instanceof Activity) {
                ((Activity) context).recreate();
            }
            return;
        }
        // The intent carries the verse, so the reopened chapter lands at the same place.
        Intent intent = AppHelper.INSTANCE.chapterIntent(context, bookNumber, chapter, verse, chapterCount, bookName, daily);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // Finishing first and turning off the transition makes the chapter seem to redraw in
            // place.
            activity.finish();
            activity.startActivity(intent);
            activity.overridePendingTransition(0, 0);
        } else {
            // Starting an activity from a non-Activity context needs NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
