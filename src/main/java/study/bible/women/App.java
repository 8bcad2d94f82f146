package study.bible.women;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.io.File;

import app.database.BibleDatabaseHelper;
import study.bible.women.helpers.AppHelper;

/**
 * The application: prepares the database at start and keeps the onboarding step that the
 * permission pages share.
 */
public class App extends Application {

    private static App instance;
    // The R.string id of the onboarding page whose action is running, or 0.
    private int currentStep = 0;

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public int getCurrentStep() {
        return currentStep;
    }

    public void setCurrentStep(int step) {
        currentStep = step;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // BibleDatabaseHelper copies the database to this relative path, so the folder must exist
        // before initialize() runs.
        File folder = new File("data/data/study.bible.women/databases");
        if (!folder.exists() && !folder.mkdirs()) {
            Log.w("App", "Could not create " + folder.getAbsolutePath());
        }
        BibleDatabaseHelper.getInstance(this).initialize();
        AppHelper.INSTANCE.initAnalytics(this);
    }
}
