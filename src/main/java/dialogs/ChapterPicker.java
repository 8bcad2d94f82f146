package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import study.bible.women.R;
import study.bible.women.helpers.AppHelper;

/**
 * A grid of the book's chapters, 1 to chapterCount. A tap opens that chapter in VersesActivity
 * with the same extras chapter navigation uses ("Book" is the libros id the chapter screen got)
 * and stores it as the last chapter read of the book.
 */
public class ChapterPicker {

    public static final ChapterPicker instance = new ChapterPicker();

    private Dialog dialog;

    private ChapterPicker() {
    }

    public void show(final Context context, final int bookNumber, final int chapterCount, final String bookName) {
        hide();
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.chapter_picker);
        GridView grid = dialog.findViewById(R.id.picker_grid);
        List<String> chapters = new ArrayList<>();
        for (int i = 1; i <= chapterCount; i++) {
            chapters.add(String.valueOf(i));
        }
        grid.setAdapter(new ArrayAdapter<String>(context, R.layout.chapter_item, chapters));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int chapter = position + 1;
                AppHelper.INSTANCE.getPreferences(context).edit().putString("last" + bookName, String.valueOf(chapter)).apply();
                hide();
                Intent intent = AppHelper.INSTANCE.chapterIntent(context, bookNumber, chapter, 0, chapterCount, bookName, 0);
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            }
        });
        dialog.show();
    }

    public void hide() {
        AppHelper.INSTANCE.dismiss(dialog);
        dialog = null;
    }
}
