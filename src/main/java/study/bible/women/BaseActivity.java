package study.bible.women;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.database.BibleDatabaseHelper;
import study.bible.women.helpers.Analytics;
import study.bible.women.helpers.AppHelper;

/**
 * Base of the app's screens: the shared helpers, the app preferences ("BiblePreferences") and the
 * database helper. The database is opened on first use and kept open, like the helper's own lazy
 * opens.
 */
public class BaseActivity extends AppCompatActivity {

    protected AppHelper appHelper = AppHelper.INSTANCE;
    protected Analytics analytics = Analytics.INSTANCE;
    protected Context context = this;
    protected Context appContext = this;
    protected SharedPreferences prefs;
    protected BibleDatabaseHelper database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so fragments restored there and the subclass's onCreate both
        // find them.
        prefs = appHelper.getPreferences(this);
        database = BibleDatabaseHelper.getInstance(getApplicationContext());
        openDatabase();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The first start may come before the database file was in place.
        openDatabase();
    }

    /**
     * Opens the database once the file is ready. A failed open gives its count back at once, so
     * a later call tries again.
     */
    private void openDatabase() {
        if (database != null && AppState.databaseReady) {
            appHelper.openDatabase(database);
        }
    }
}
