package study.bible.women.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;
import java.util.List;

import study.bible.women.BaseActivity;
import study.bible.women.R;

/**
 * The chapters of one book, opened from Home with the extras "Book" (the libros _id) and
 * "BookName". A chapter opens VersesActivity. The chapter last read in this book (the
 * "last" + bookName preference that VersesActivity and this screen keep) is the checked item and
 * is scrolled into view.
 */
public class ChaptersActivity extends BaseActivity {
    private int book;
    private String bookName;
    private int chapterCount;
    private GridView chapterGrid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chapters);
        appHelper.applyWindowStyle(context, getWindow());
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            book = extras.getInt("Book");
            bookName = extras.getString("BookName");
        }
        if (bookName == null) {
            bookName = database.getBookName(book);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(bookName);
        }
        // getChapterCount takes the same libros _id that versiculos.libro holds.
        chapterCount = database.getChapterCount(book);
        List<String> chapters = new ArrayList<>();
        for (int chapter = 1; chapter <= chapterCount; chapter++) {
            chapters.add(String.valueOf(chapter));
        }
        chapterGrid = findViewById(R.id.chapter_grid);
        chapterGrid.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        chapterGrid.setAdapter(new ArrayAdapter<>(this, R.layout.chapter_item, R.id.chapter_number, chapters));
        chapterGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openChapter(position + 1);
            }
        });
        analytics.logScreen(this, "Chapters");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reading may have moved on to another chapter, so the check is refreshed on every return.
        int lastChapter = 0;
        try {
            lastChapter = Integer.parseInt(prefs.getString("last" + bookName, "0"));
        } catch (NumberFormatException ignore) {
        }
        if (lastChapter >= 1 && lastChapter <= chapterCount) {
            chapterGrid.setItemChecked(lastChapter - 1, true);
            chapterGrid.setSelection(lastChapter - 1);
        } else {
            chapterGrid.clearChoices();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private void openChapter(int chapter) {
        analytics.logEvent(context, "Chapters", "Click", bookName + " " + chapter);
        prefs.edit().putString("last" + bookName, String.valueOf(chapter)).apply();
        startActivity(appHelper.chapterIntent(this, book, chapter, 0, chapterCount, bookName, 0));
    }
}
