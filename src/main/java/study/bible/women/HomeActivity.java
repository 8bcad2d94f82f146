/*
 * Home screen that lists books in a grid loaded through a CursorLoader from one of three content
 * URIs: all books, the first section or the second section. The tab strip and left or right swipes
 * pick the URI. selectTab stores it in currentTab, restartLoader rebuilds the query through
 * onCreateLoader, and onLoadFinished swaps the new cursor into the adapter. The last tab and the
 * last opened book are kept in preferences, and onCreate restores both, then scrolls back after a
 * delay. Back presses show an exit dialog, the options menu opens other screens, and onResume
 * opens a screen named by the stored ExtraData value.
 */
package study.bible.women;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import adapters.BookCursorAdapter;

import study.bible.women.helpers.SwipeTouchListener;

import java.util.ArrayList;

import pub.devrel.easypermissions.EasyPermissions;

import study.bible.women.helpers.Analytics;
import study.bible.women.common.BookContract;
import study.bible.women.common.SettingsActivity;
import study.bible.women.activities.ChaptersActivity;
import study.bible.women.fnuptfoursco.FavoriteVersesActivity;
import study.bible.women.activities.HighlightedVersesActivity;
import study.bible.women.activities.NotesActivity;
import study.bible.women.activities.RemoveAdsActivity;
import study.bible.women.activities.ShareVerseActivity;

public class HomeActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Number of books in the first section, parsed in onCreate from a string resource. selectTab
     * uses it to turn lastBook into a position inside a section: with a value of 39 and lastBook
     * 45, the second-section tab scrolls to 6. It is static, so every instance shares the last
     * parsed value.
     */
    public static int firstSectionSize;

    /**
     * The three dialogs are kept in fields so that onDestroy can dismiss any that are still open.
     */
    Dialog toolDialog;
    Dialog exitDialog;
    Dialog rateDialog;

    //Controles del layout
    private TextView selectedBookView;//nombre del libro seleccionado
    /**
     * The grid the loader fills. Tab clicks and swipe gestures are attached to it.
     */
    private GridView bookGrid;//es la cuadricula de libros
    private BookCursorAdapter cursorAdapter;//muestra los libros en la cuadricula
    //Opciones de menu del toolbar
    private int nightMode; //modo de visualizacion:Modo noche o modo dia
    /**
     * Font step read from preferences. onResume turns it into the scale text "1." + fontSize, so 0
     * gives 1.0, 5 gives 1.5 and 10 gives "1.10", which is 1.1.
     */
    private int fontSize;//Manejo de fuentes:guardaremos el tamaño de la fuente
    /**
     * Cursor row id of the last book tapped in the grid. selectTab uses it as the scroll target,
     * and it is saved under "lastBook".
     */
    private int lastBook;
    /**
     * One editor, created in onCreate from prefs and reused by the tab and grid click listeners,
     * so those listeners must not run before onCreate sets it.
     */
    private SharedPreferences.Editor prefEditor;
    private TextView titleView;

    /**
     * Value of the "Ref" extra, or the "nulo" marker when the extra is missing or empty. Only
     * "Splash" and "IntroActivity" start the run-count logic in onCreate.
     */
    private String reference = "nulo";// es la referencia
    /**
     * Compared by reference (==) against the BookContract singleton's URIs in switchTab, so it
     * must hold those same objects and not equal copies. onCreateLoader queries whatever it holds.
     */
    private Uri currentTab;
    private TextView firstTab;
    private TextView secondTab;
    private TextView thirdTab;
    /**
     * Screen request loaded from preferences in onCreate and used up in onResume.
     */
    private String extraData;
    /**
     * Set to this in onCreate. It scopes the LoaderManager and is checked before the exit dialog
     * is shown.
     */
    private AppCompatActivity loaderHost;//Mantiene el lifecicle del loader
    private BookCursorAdapter.BindListener adapterListener;//mantiene el bindlistener del adaptador
    /**
     * Pairs by index with viewIds: the "nombre" column is bound into the text view with the
     * matching id, and onItemClick reads the book name back from that same view.
     */
    private final String[] columnNames = {
            "nombre"
    };//es la columna que se muestra en la cuadricula

    private final int[] viewIds = {
            R.id.aqsekzNazar

    };//es el id del view donde se muestra la columna
    /**
     * Holds only the runnable posted most recently, so onPause and onDestroy can cancel just that
     * one.
     */
    private Runnable scrollRunnable;

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor from the adapter and closes the one it returns, so the grid stops
        // reading from data the loader is about to drop.
        SimpleCursorAdapter adapter = cursorAdapter;
        if (adapter != null) {
            Cursor oldCursor = adapter.swapCursor(null);
            if (oldCursor != null) {
                oldCursor.close();
            }
        }
    }

    /**
     * Scrolls after 500 ms, so the loader has time to fill the grid. Position is treated as
     * one-based, and 0 or less means no scroll. For position 10 it selects row 9 and
     * smooth-scrolls row 8 to the top over 120 ms.
     */
    public void scrollToPosition(GridView grid, int position) {
        if (grid != null) {
            grid.postDelayed(scrollRunnable = new Runnable() {
                @Override
                public void run() {
                    if (position > 0) {
                        grid.setSelection(position - 1);
                        grid.smoothScrollToPositionFromTop(position - 2, 0, 120);
                    }
                }
            }, 500L);
        }
    }

    // Cambia a la pestaña siguiente o anterior segun la pestaña actual
    public void switchTab(String direction) {
        // Tabs cycle in the order all, first section, second section. "next" moves forward and
        // "prev" moves backward, each wrapping around. If currentTab is none of the three URIs, or
        // the direction is any other word, nothing happens.
        TextView tab;
        if (direction.equals("next")) {
            if (currentTab == BookContract.getInstance().allBooksUri) {
                tab = secondTab;
            } else if (currentTab == BookContract.getInstance().firstSectionUri) {
                tab = thirdTab;
            } else if (currentTab == BookContract.getInstance().secondSectionUri) {
                tab = firstTab;
            } else {
                return;
            }
        } else if (direction.equals("prev")) {
            if (currentTab == BookContract.getInstance().allBooksUri) {
                tab = thirdTab;
            } else if (currentTab == BookContract.getInstance().firstSectionUri) {
                tab = firstTab;
            } else if (currentTab == BookContract.getInstance().secondSectionUri) {
                tab = secondTab;
            } else {
                return;
            }
        } else {
            return;
        }
        // performClick runs the tab's own click listener, so a swipe saves the tab, highlights it
        // and restarts the loader just as a tap does.
        tab.performClick();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null or closed cursor is ignored. swapCursor returns the old cursor without closing
        // it, and the loader owns and closes its cursors.
        if (cursor != null && !cursor.isClosed()) {
            cursorAdapter.swapCursor(cursor);
        }
    }

    /**
     * Highlights the tab named by the key and sets currentTab, which must happen before the loader
     * starts or restarts, because onCreateLoader reads it. It then derives a scroll position from
     * lastBook for that section. Any key other than the two section keys, including a stored value
     * that no longer matches, falls through to the all-books tab.
     */
    public void selectTab(String tabName, GridView grid) {
        int position;
        switch (tabName) {
            case "rconsideRedempt":
                secondTab.setBackgroundResource(R.drawable.threes_indigna);
                thirdTab.setBackgroundResource(0);
                firstTab.setBackgroundResource(0);
                firstTab.setTextColor(Color.WHITE);
                thirdTab.setTextColor(Color.WHITE);
                secondTab.setTextColor(getResources().getColor(R.color.rzebadiCorpse));
                currentTab = BookContract.getInstance().firstSectionUri;
                position = lastBook;
                // A last book past the first section has no row on this tab, so scrolling is
                // skipped. Position 0 is ignored by scrollToPosition.
                if (position > firstSectionSize) {
                    scrollToPosition(grid, 0);
                    return;
                }
                break;
            case "hwinepreJoine":
                thirdTab.setBackgroundResource(R.drawable.threes_indigna);
                firstTab.setBackgroundResource(0);
                secondTab.setBackgroundResource(0);
                firstTab.setTextColor(Color.WHITE);
                thirdTab.setTextColor(getResources().getColor(R.color.rzebadiCorpse));
                secondTab.setTextColor(Color.WHITE);
                currentTab = BookContract.getInstance().secondSectionUri;
                // A last book before the second section has no row on this tab, so no scroll is
                // made.
                if (lastBook < firstSectionSize) {
                    scrollToPosition(grid, 0);
                    return;
                }
                // Turns the book number into an offset inside the second section. If lastBook
                // equals firstSectionSize the result is 0, which means no scroll.
                position = lastBook - firstSectionSize;
                break;
            default:
                firstTab.setBackgroundResource(R.drawable.threes_indigna);
                thirdTab.setBackgroundResource(0);
                secondTab.setBackgroundResource(0);
                firstTab.setTextColor(getResources().getColor(R.color.rzebadiCorpse));
                thirdTab.setTextColor(Color.WHITE);
                secondTab.setTextColor(Color.WHITE);
                currentTab = BookContract.getInstance().allBooksUri;
                position = lastBook;
                break;
        }
        scrollToPosition(grid, position);
    }

    @Override
    public void onBackPressed() {
        (exitDialog = new Dialog(this, R.style.popupRationaleStyle)).requestWindowFeature(Window.FEATURE_NO_TITLE);
        exitDialog.setCancelable(true);
        LinearLayout layout = (LinearLayout) LayoutInflater.from(this)
                .inflate(R.layout.princes_borders, null);
        Button yesButton = layout.findViewById(R.id.yes);
        Button moreButton = layout.findViewById(R.id.more);
        Button noButton = layout.findViewById(R.id.no);
        ImageView closeView = layout.findViewById(R.id.mservingProceed);
        exitDialog.setContentView(layout);
        Activity activity = loaderHost;
        if (activity != null && !activity.isFinishing()) {
            exitDialog.show();
        }
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "Yes" clears the running flag through appHelper, then finishAffinity closes this
                // activity and those below it in the task that share its affinity.
                exitDialog.dismiss();
                exitDialog.cancel();
                appHelper.setAppRunning(getApplicationContext(), false);
                finishAffinity();
            }
        });
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitDialog.dismiss();
                exitDialog.cancel();
                Analytics tracker = analytics;
                if (tracker != null) {
                    tracker.logEvent(appContext, "Exit menu", "Button", "More");
                }
                // "More" opens the address stored in a string resource with a VIEW intent, then
                // exits the same way "Yes" does.
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(getString(R.string.xfortresMinist)));
                startActivity(intent);
                appHelper.setAppRunning(getApplicationContext(), false);
                finishAffinity();
            }
        });
        // "No" only closes the dialog, and the home screen stays.
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitDialog.dismiss();
            }
        });
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (exitDialog != null) {
                    exitDialog.dismiss();
                }
            }
        });
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle bundle) {
        // Order matters here. The tab views and firstSectionSize must be set before selectTab, and
        // selectTab must set currentTab before initLoader, so the first query uses the restored
        // tab.
        super.onCreate(bundle);
        setContentView(R.layout.mercif_locus);
        loaderHost = this;
        appHelper.applyWindowStyle(appContext, getWindow());
        firstTab = findViewById(R.id.hvillainSilent);
        secondTab = findViewById(R.id.rconsideRedempt);
        thirdTab = findViewById(R.id.hwinepreJoine);
        // Integer.parseInt throws NumberFormatException if this resource does not hold a plain
        // integer.
        firstSectionSize = Integer.parseInt(appContext.getString(R.string.barmiesSpread));
        LinearLayout tabsLayout = findViewById(R.id.phypocriSecond);
        // With fewer than 30 books in the first section the tab bar is hidden, and only the
        // all-books tab stays in effect.
        if (firstSectionSize < 30) {
            tabsLayout.setVisibility(View.GONE);
        }
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Copied into the static AppState field before appHelper.applyState runs at the end of
        // onCreate.
        AppState.cipherKey = prefs.getString("zkeepinNeverth", "DEFAULT");
        fontSize = prefs.getInt("fontSize", 0);
        lastBook = prefs.getInt("lastBook", 0);
        String lastTab = prefs.getString("lastTab", "hvillainSilent");
        int runCount = prefs.getInt("numRun", 0);
        int alarmSet = prefs.getInt("isAlarm", 0);
        nightMode = prefs.getInt("modType", 1);
        String verseTime = defaultPreferences.getString("verTime", appHelper.getDefaultTime());
        extraData = prefs.getString("ExtraData", "");
        int rateShown = prefs.getInt("rateMeNow", 0);
        int toolShown = prefs.getInt("rateMeTool", 0);
        // The current location, phone-state and overlay permission results are written to the
        // default preferences on each create. Overlay counts as false below API 23, where
        // Settings.canDrawOverlays does not exist.
        boolean hasLocation = EasyPermissions.hasPermissions(loaderHost.getApplicationContext(),
                "android.permission.ACCESS_COARSE_LOCATION");
        boolean hasPhoneState = EasyPermissions.hasPermissions(loaderHost.getApplicationContext(),
                "android.permission.READ_PHONE_STATE");
        boolean canOverlay = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(appContext);
        defaultPreferences.edit().putBoolean("pref_perm_location", hasLocation).apply();
        defaultPreferences.edit().putBoolean("pref_perm_state", hasPhoneState).apply();
        defaultPreferences.edit().putBoolean("pref_perm_overlay", canOverlay).apply();
        // With readAgain false, the defaults from the pref XML are applied only if they have never
        // been applied before, so values the user has set are kept.
        PreferenceManager.setDefaultValues(this, R.xml.pref, false);
        prefEditor = prefs.edit();
        // The stored 1 or 2 matches AppCompatDelegate's MODE_NIGHT_NO and MODE_NIGHT_YES values,
        // and a missing value means day mode.
        AppCompatDelegate.setDefaultNightMode(nightMode);
        Bundle extras = getIntent().getExtras();
        if (extras != null && !extras.isEmpty()) {
            reference = extras.getString("Ref");
        }
        if (reference == null || reference.isEmpty()) {
            reference = "nulo";
        }
        appHelper.initialize(appContext.getApplicationContext());
        appHelper.initializeServices(appContext.getApplicationContext());
        Analytics tracker = analytics;
        if (tracker != null) {
            tracker.logScreen(this, "Home");
        }
        // Only starts coming from the splash or intro screens count as runs. The new count is
        // saved first, and then decides whether the tool dialog or rate dialog is shown.
        if (reference.equals("Splash") || reference.equals("IntroActivity")) {
            int newRunCount = runCount + 1;
            prefs.edit().putInt("numRun", newRunCount).apply();
            if (alarmSet == 0 && getResources().getString(R.string.ilustsPlenti).equals("1")) {
                // Expects the "hour:minute" form and throws if there is no colon. The parts are
                // rebuilt without zero padding, so "08:05" becomes "8:5". isAlarm is then set to
                // 1, so this runs only once.
                String[] timeParts = verseTime.split(":");
                int minute = Integer.parseInt(timeParts[1]);
                int hour = Integer.parseInt(timeParts[0]);
                appHelper.setAlarm(1, hour + ":" + minute, appContext, "day", "marriedeow.BecausePestile", 1,
                        "verTime");
                prefs.edit().putInt("isAlarm", 1).apply();
            }
            // The tool dialog is offered on even runs from 2 (2, 4, 6 and so on) while the
            // rateMeTool preference is still 0.
            if (toolShown == 0 && newRunCount >= 2 && newRunCount % 2 == 0) {
                toolDialog = appHelper.showToolDialog(appContext, "tool");
            }
            // The rate dialog is offered only on the listed run counts, such as run 3 or 5 but not
            // run 4. It also needs appHelper's permission check and an analytics instance.
            if (rateShown == 0 && (newRunCount == 3 || newRunCount == 5 || newRunCount == 7 || newRunCount == 11
                    || newRunCount == 15 || newRunCount == 19 || newRunCount == 23 || newRunCount == 27
                    || newRunCount == 33 || newRunCount == 39 || newRunCount == 45)
                    && appHelper.canShowRateDialog(appContext) && reference != null && analytics != null) {
                rateDialog = appHelper.showRateDialog(appContext, this);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Replaces the action bar title with a custom layout. titleView is assigned only on
            // this path.
            View titleLayout = LayoutInflater.from(this).inflate(R.layout.stand_murmu, null);
            titleView = titleLayout.findViewById(R.id.vtheretoCamest);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(titleLayout);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setElevation(0.0F);
            titleView.setText(getResources().getString(R.string.ukjwbdMeekn));
        }
        (bookGrid = findViewById(R.id.zdiseasChief)).setTextFilterEnabled(true);
        bookGrid.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        selectTab(lastTab, bookGrid);
        // Loader id 112 must match the restartLoader calls in the tab listeners, or those would
        // start a second loader.
        LoaderManager.getInstance(loaderHost).initLoader(112, null, this);
        // The adapter starts with no cursor. onLoadFinished supplies one once the query for
        // currentTab completes.
        bookGrid.setAdapter(cursorAdapter = new BookCursorAdapter(appContext, R.layout.depar_accordi, null,
                columnNames, viewIds, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {});
        // Each tab listener saves its key as lastTab, calls selectTab to switch currentTab, then
        // restartLoader, which drops the old loader and builds a new one through onCreateLoader.
        // selectTab has to come first, or the old URI would be queried again.
        firstTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appHelper.disableTemporarily(bookGrid, 1000);
                prefEditor.putString("lastTab", "hvillainSilent").apply();
                selectTab("hvillainSilent", bookGrid);
                LoaderManager.getInstance(loaderHost).restartLoader(112, null, HomeActivity.this);
            }
        });
        secondTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appHelper.disableTemporarily(bookGrid, 1000);
                prefEditor.putString("lastTab", "rconsideRedempt").apply();
                selectTab("rconsideRedempt", bookGrid);
                LoaderManager.getInstance(loaderHost).restartLoader(112, null, HomeActivity.this);
            }
        });
        thirdTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appHelper.disableTemporarily(bookGrid, 1000);
                prefEditor.putString("lastTab", "hwinepreJoine").apply();
                selectTab("hwinepreJoine", bookGrid);
                LoaderManager.getInstance(loaderHost).restartLoader(112, null, HomeActivity.this);
            }
        });
        bookGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The book name is read from the cell's text view. The id is the adapter's row id
                // from the cursor, cast to int, and it is saved as lastBook and sent as the "Book"
                // extra.
                selectedBookView = itemView.findViewById(R.id.aqsekzNazar);
                String bookName = selectedBookView.getText().toString();
                int bookId = (int) id;
                prefEditor.putInt("lastBook", bookId);
                prefEditor.apply();
                lastBook = bookId;
                itemView.setSelected(true);
                Intent intent = new Intent(HomeActivity.this, ChaptersActivity.class);
                intent.putExtra("Book", bookId);
                intent.putExtra("BookName", bookName);
                startActivity(intent);
            }
        });
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A title tap logs the event and opens the rate dialog, but only when analytics is
                // present.
                Analytics tracker = analytics;
                if (tracker != null) {
                    tracker.logEvent(appContext, "Home title", "Click", "Play");
                    rateDialog = appHelper.showRateDialog(appContext, HomeActivity.this);
                }
            }
        });
        // A left swipe moves to the next tab and a right swipe to the previous one, both through
        // switchTab.
        bookGrid.setOnTouchListener(new SwipeTouchListener(this) {
            @Override
            public void onSwipeLeft() {
                switchTab("next");
            }

            @Override
            public void onSwipeRight() {
                switchTab("prev");
            }
        });
        appHelper.applyState(AppState.getInstance());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Store and video items are hidden when appHelper reports those sections off. In night
        // mode (2) the night item gets the other title, from a string resource.
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(R.menu.father_jvygm, menu);
        MenuItem nightItem = menu.findItem(R.id.menu_night);
        MenuItem storeItem = menu.findItem(R.id.menu_store);
        MenuItem videoItem = menu.findItem(R.id.menu_video);
        if (!appHelper.isSectionEnabled(appContext, "str")) {
            storeItem.setVisible(false);
        }
        if (!appHelper.isSectionEnabled(appContext, "vid")) {
            videoItem.setVisible(false);
        }
        if (nightMode == 2) {
            nightItem.setTitle(getResources().getString(R.string.tcallinIncline));
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the grid's adapter and cursor, dismisses any open dialog and cancels a pending
        // scroll. The grid adapter is cleared before the cursor is swapped out.
        appHelper.setActive(false, this);
        extraData = null;
        GridView grid = bookGrid;
        if (grid != null) {
            grid.setAdapter(null);
        }
        SimpleCursorAdapter adapter = cursorAdapter;
        if (adapter != null) {
            adapter.swapCursor(null);
        }
        if (adapterListener != null) {
            adapterListener = null;
        }
        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog.cancel();
        }
        if (rateDialog != null) {
            rateDialog.dismiss();
            rateDialog.cancel();
        }
        if (toolDialog != null) {
            toolDialog.dismiss();
            toolDialog.cancel();
        }
        if (bookGrid != null && scrollRunnable != null) {
            bookGrid.removeCallbacks(scrollRunnable);
        }
        // An empty ExtraData means the next start opens no extra screen from onResume.
        getApplicationContext().getSharedPreferences("BiblePreferences", Context.MODE_MULTI_PROCESS).edit().putString("ExtraData", "").apply();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each branch either builds an intent that is started at the end, or handles the action
        // itself and returns early. An unknown item id does nothing and still reports the item as
        // handled.
        int itemId = item.getItemId();
        Intent intent;
        if (itemId == R.id.menu_fav) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Home menu", "Click", "Favorites");
            }
            intent = new Intent(this, FavoriteVersesActivity.class);
        } else if (itemId == R.id.menu_notes) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Home menu", "Click", "Notes");
            }
            intent = new Intent(this, NotesActivity.class);
        } else if (itemId == R.id.menu_high) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Home menu", "Click", "Marked");
            }
            intent = new Intent(this, HighlightedVersesActivity.class);
        } else if (itemId == R.id.menu_daily) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter menu", "Click", "Daily");
            }
            intent = new Intent(this, ShareVerseActivity.class);
            ArrayList<String> verse = appHelper.getDailyVerse(appContext);
            // Fields are read by position from 0 to 7, and index 6 is not used. An empty list
            // still opens ShareVerseActivity, but with no extras.
            if (verse.size() > 0) {
                // Integer.parseInt throws if any numeric field of the daily verse is not a plain
                // integer.
                int chapterCount = Integer.parseInt(verse.get(0));
                String verseText = verse.get(1);
                int bookId = Integer.parseInt(verse.get(2));
                String bookName = verse.get(3);
                int verseNumber = Integer.parseInt(verse.get(4));
                int chapterNumber = Integer.parseInt(verse.get(5));
                int background = Integer.parseInt(verse.get(7));
                intent.putExtra("ChapQuant", chapterCount);
                intent.putExtra("v_text", verseText);
                intent.putExtra("b_name", bookName);
                intent.putExtra("v_number", verseNumber);
                intent.putExtra("c_number", chapterNumber);
                intent.putExtra("b_id", bookId);
                intent.putExtra("imgBg", background);
                intent.putExtra("from", "daily");
            }
        } else if (itemId == R.id.menu_random) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter menu", "Click", "Random");
            }
            intent = new Intent(this, ShareVerseActivity.class);
        } else if (itemId == R.id.menu_night) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Home menu", "Click", "Night");
            }
            // Any value other than 1 switches to day mode and 1 switches to night, so 2 goes to 1
            // and 1 goes to 2. The choice is saved, then recreate() rebuilds the screen so the
            // theme takes effect.
            if (nightMode == 2 || nightMode != 1) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                nightMode = 1;
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                nightMode = 2;
            }
            prefs.edit().putInt("modType", nightMode).apply();
            recreate();
            return true;
        } else if (itemId == R.id.menu_rateus) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Home menu", "Click", "Rate Us");
            }
            appHelper.rateApp(appContext);
            return true;
        } else if (itemId == R.id.menu_more) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Home menu", "Click", "More apps");
            }
            intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(getResources().getString(R.string.xfortresMinist)));
        } else if (itemId == R.id.menu_feedback) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Home menu", "Click", "Feedback");
            }
            Intent sendIntent = new Intent("android.intent.action.SEND");
            // Sends to the address in a string resource through a chooser. The message/rfc822 type
            // limits the choice to apps that handle email, and the subject ends with the package
            // name.
            sendIntent.putExtra("android.intent.extra.EMAIL",
                    new String[]{getResources().getString(R.string.fwritingUnclea)});
            sendIntent.putExtra("android.intent.extra.SUBJECT",
                    getResources().getString(R.string.edispleaGedera) + ": " + getPackageName());
            sendIntent.setType("message/rfc822");
            intent = Intent.createChooser(sendIntent, getResources().getString(R.string.lxkurtHope));
        } else if (itemId == R.id.menu_settings) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Home menu", "Click", "Settings");
            }
            intent = new Intent(this, SettingsActivity.class);
        } else if (itemId == R.id.menu_ads) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Home menu", "Click", "Remove ads");
            }
            // Remove Ads opens only when both string resources hold a value. Otherwise the click
            // is consumed with no screen opened.
            if (getResources().getString(R.string.ltinklinFloods).equals("")
                    || getResources().getString(R.string.jsojournThat).equals("")) {
                return true;
            }
            intent = new Intent(this, RemoveAdsActivity.class);
        } else if (itemId == R.id.menu_share) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Home menu", "Click", "Share app");
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction("android.intent.action.SEND");
            sendIntent.putExtra("android.intent.extra.SUBJECT",
                    getResources().getString(R.string.uexaminEnoug));
            // The shared text is a resource string followed by the store listing address for this
            // package.
            sendIntent.putExtra("android.intent.extra.TEXT",
                    getResources().getString(R.string.ysqgfyMedit)
                    + "\n https://play.google.com/store/apps/details?id="
                    + getApplicationContext().getPackageName());
            sendIntent.setType("text/plain");
            intent = Intent.createChooser(sendIntent, getResources().getString(R.string.vstretchUrgent));
        } else if (itemId == R.id.menu_store) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Home menu", "Click", "Store");
            }
            appHelper.openSection(appContext, "str");
            return true;
        } else if (itemId == R.id.menu_video) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Home menu", "Click", "Video");
            }
            appHelper.openSection(appContext, "vid");
            return true;
        } else {
            return true;
        }
        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels a scroll that has not run yet, so it does not fire while the screen is paused.
        if (bookGrid != null && scrollRunnable != null) {
            bookGrid.removeCallbacks(scrollRunnable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (appHelper.shouldFinish(this)) {
            finish();
        }
        // For example, a fontSize of 3 gives "1.3f", which Float.parseFloat reads as 1.3.
        String scale = "1." + fontSize + "f";
        appHelper.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat(scale));
        // Abre la pantalla pedida desde fuera (por ejemplo una notificacion)
        if (extraData != null && !extraData.equals("")) {
            Intent intent;
            // Only these five keys open a screen. Any other value leaves extraData unchanged, so
            // it is checked again on the next resume.
            switch (extraData) {
                case "Random":
                    intent = new Intent(appContext, ShareVerseActivity.class);
                    break;
                case "Daily": {
                    intent = new Intent(appContext, ShareVerseActivity.class);
                    ArrayList<String> verse = appHelper.getDailyVerse(appContext);
                    if (verse.size() > 0) {
                        int chapterCount = Integer.parseInt(verse.get(0));
                        String verseText = verse.get(1);
                        int bookId = Integer.parseInt(verse.get(2));
                        String bookName = verse.get(3);
                        int verseNumber = Integer.parseInt(verse.get(4));
                        int chapterNumber = Integer.parseInt(verse.get(5));
                        Integer.parseInt(verse.get(6));
                        int background = Integer.parseInt(verse.get(7));
                        intent.putExtra("ChapQuant", chapterCount);
                        intent.putExtra("v_text", verseText);
                        intent.putExtra("b_name", bookName);
                        intent.putExtra("v_number", verseNumber);
                        intent.putExtra("c_number", chapterNumber);
                        intent.putExtra("b_id", bookId);
                        intent.putExtra("imgBg", background);
                        intent.putExtra("from", "daily");
                    }
                    break;
                }
                case "Notes":
                    intent = new Intent(appContext, NotesActivity.class);
                    break;
                case "Favorites":
                    intent = new Intent(appContext, FavoriteVersesActivity.class);
                    break;
                case "Settings":
                    intent = new Intent(appContext, SettingsActivity.class);
                    break;
                default:
                    intent = null;
                    break;
            }
            if (intent != null) {
                // The request is cleared in the field and in preferences before the screen starts,
                // so coming back to home does not open it a second time.
                extraData = null;
                prefs.edit().putString("ExtraData", "").apply();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs the same appHelper finish check as onResume, so a start that should not go on ends
        // here.
        if (appHelper.shouldFinish(this)) {
            finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null tab, for example when selectTab has not run yet, falls back to all books. The
        // query asks for every column, with no filter and the provider's default sort.
        if (currentTab == null) {
            currentTab = BookContract.getInstance().allBooksUri;
        }
        return new CursorLoader(loaderHost, currentTab, null, null, null, null);
    }
}
