/*
 * Shows one chapter of a book as a list of verses and lets the reader mark, bookmark, annotate,
 * copy, share and listen to each verse. onCreate reads the book and chapter from the intent
 * extras, starts cursor loader 112 and installs an adapter from createAdapter, whose getView
 * styles each row from the cursor's mark and bis columns and from database subheadings, commentary
 * and notes. Most user actions write to the database or to preferences and then restart loader
 * 112, so the list is rebuilt from the stored state. Speech goes through one static TextToSpeech
 * engine that startSpeech creates and that speakChapter or speakVerse feed. A separate ad path
 * moves between Admob and Facebook loaders and counts failures in adStage until it falls back to a
 * web banner.
 */
package study.bible.women.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import adapters.VerseAdapter;
import dialogs.ChapterPicker;
import dialogs.FontDialogs;
import notes.NoteEditor;
import study.bible.women.helpers.ClickableMovementMethod;
import study.bible.women.helpers.SwipeTouchListener;
import study.bible.women.helpers.AlarmReceiver;
import study.bible.women.AppState;
import study.bible.women.BaseActivity;
import study.bible.women.HomeActivity;
import study.bible.women.common.BookContract;
import study.bible.women.common.SettingsActivity;
import study.bible.women.fnuptfoursco.FavoriteVersesActivity;

public class VersesActivity extends BaseActivity implements SearchView.OnQueryTextListener, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Static, so every instance of this activity shares one engine. The SoftReference lets the
     * engine be collected under memory pressure, which is why each use checks both ttsRef and
     * ttsRef.get() for null before calling it.
     */
    private static SoftReference<TextToSpeech> ttsRef;
    /**
     * Parallel to toViews by index: the cursor's numero column is bound to the tpossesAbsalom view
     * and texto to siwtpzHallow when createAdapter builds the VerseAdapter.
     */
    private final String[] fromColumns = {"numero", "texto"};
    private final int[] toViews = {study.bible.women.R.id.tpossesAbsalom, study.bible.women.R.id.siwtpzHallow};
    /**
     * Used only to post the delayed message in onNewIntent. The runnable is kept in
     * pendingRunnable so that onPause and onDestroy can remove it before it runs.
     */
    private final WeakHandler handler = new WeakHandler(this);
    private Runnable pendingRunnable;
    /**
     * Registered on the list in onCreate. Both callbacks are empty, so scrolling does no work in
     * this class.
     */
    public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    };
    /**
     * Text colour for the number, menu icon and subheading of the daily target verse, and for
     * marked rows in night mode; loaded once in onCreate.
     */
    private int markedTextColor;
    /**
     * Subheading colour on ordinary rows, loaded from the cgirdlGrizzle colour in onCreate.
     */
    private int noteTextColor;
    /**
     * Bottom toolbar that the swipe listener hides on an upward swipe and shows on a downward
     * swipe.
     */
    private LinearLayout bottomLayout;
    /**
     * Holds whichever ad view is currently loaded. Several ad paths treat a null container as a
     * failed attempt.
     */
    private LinearLayout adContainer;
    /**
     * The window's content view. It anchors every appHelper.showMessage call and receives the
     * loading overlay.
     */
    private ViewGroup rootView;
    /**
     * Set to this in onCreate. It is the target for LoaderManager calls and for the isFinishing
     * checks before dialogs are shown.
     */
    private AppCompatActivity activity;
    /**
     * Kept from onCreateOptionsMenu so toggleOption can retitle the comment, note and number
     * items. It stays null until the options menu is created.
     */
    private Menu menu;
    private ListView listView;
    private VerseAdapter adapter;
    private TextView titleView;
    private TextView emptyView;
    private ImageView notesIcon;
    private ImageView soundIcon;
    private ImageView commentsIcon;
    private ImageView numbersIcon;
    private BottomSheetDialog bottomSheet;
    private Dialog exitDialog;
    private ProgressDialog loadingDialog;
    /**
     * Reassigned from getView, the item click and the context menu to the adapter's current cursor
     * or an item of it. onDestroy closes whatever it last held.
     */
    private Cursor cursor;
    /**
     * Book number from the "Book" extra. It drives the loader, the search and chapter navigation,
     * while bookCode, derived from it, keys the subheading, commentary and note lookups.
     */
    private int bookNumber;
    private int bookCode;
    private String bookName;
    private String referer;
    /**
     * Rate and pitch passed to the engine. startSpeech derives both from integer preferences
     * divided by ten.
     */
    private double speechRate;
    private double speechPitch;
    private String audioLang;
    private boolean showComments;
    private boolean showNotes;
    private boolean showNumbers;
    /**
     * True while the search view is expanded or a non-empty query is being typed. speakChapter and
     * speakVerse refuse to speak while it is set.
     */
    private boolean searching;
    /**
     * Set by a successful onInit and cleared by engine or utterance errors. When it is false, the
     * speech controls call startSpeech instead of speaking directly.
     */
    private boolean ttsReady;
    /**
     * Read from "isPurchased". When it is true, no ad is requested, the ad container is hidden and
     * onResume skips the rate dialog.
     */
    private boolean purchased;
    /**
     * These three flags record that a dialog singleton was opened, so onPause, onStop and
     * onDestroy only hide or release dialogs this activity showed.
     */
    private boolean fontDialogShown;
    private boolean noteDialogShown;
    private boolean chapterDialogShown;
    /**
     * Holds 1 or 2, the values of AppCompatDelegate.MODE_NIGHT_NO and MODE_NIGHT_YES. It is passed
     * straight to setDefaultNightMode, and getView and onCreateOptionsMenu test it for 2.
     */
    private int nightMode;
    private String audioVoices;
    /**
     * Holder of the row getView handled most recently; onDestroy drops it.
     */
    private VerseAdapter.VerseHolder itemHolder;
    private UtteranceProgressListener utteranceListener;
    private AdView adView;
    private LinearLayout nativeBannerView;
    private NativeAdLayout nativeAdLayout;
    private com.google.android.gms.ads.nativead.NativeAd admobNativeAd;
    private NativeAdView nativeAdView;
    private WebView webView;
    /**
     * Set by onReceivedError during a page load and cleared when the next page starts.
     * onPageFinished hides the WebView when it is set.
     */
    private boolean pageError;
    /**
     * Counts ad attempts across the Admob and Facebook loaders, starting at 1. Each loader first
     * checks adStage <= 6 and otherwise shows the web banner, so a chain of failures ends after a
     * bounded number of steps.
     */
    private int adStage = 1;
    /**
     * One-based target verse from the "Ver" extra. 0 means none, in which case no scroll is posted
     * and no row gets the target background.
     */
    private int verse;
    /**
     * Value of the "Daily" extra. 1 highlights the target verse in getView and records reading
     * progress in onCreate. Any non-zero value makes navigateChapter finish this activity before
     * it starts the next one.
     */
    private int daily;
    /**
     * Set on an orientation change, in onRestart and in onNewIntent. While it is true, onResume
     * does not show the rate dialog.
     */
    private boolean needsRefresh;
    private int chapter;
    /**
     * Number of chapters in the current book, from the "ChapQuant" extra. navigateChapter compares
     * chapter with it to decide whether to move to the next book.
     */
    private int chapterCount;
    /**
     * Number of books, read from the "bookTotal" preference with default 0. It bounds forward
     * navigation and decides whether the next arrow is greyed.
     */
    private int bookTotal;
    /**
     * Full-screen overlay with a spinner, added over the content in onCreate and hidden when the
     * first cursor arrives in onLoadFinished.
     */
    private RelativeLayout loadingLayout;
    /**
     * Cursor position from which speakChapter resumes queueing; 0 also makes it announce the book
     * and chapter first. The utterance listener in startSpeech advances and resets it.
     */
    private int speechIndex;
    private NativeBannerAd nativeBannerAd;
    /**
     * Row count of the last cursor speakChapter read. onDone compares speechIndex against it.
     */
    private int cursorCount;
    /**
     * Base row colours cached in onCreate for getView. backgroundColor also serves as the unmarked
     * state: onCreateContextMenu compares a row's background against it.
     */
    private int backgroundColor;
    private int textColor;
    private int highlightColor;
    /**
     * Background image id from appHelper.getImageBackground, passed as "imgBg" when a verse is
     * shared as an image.
     */
    private int imgBg;
    /**
     * Value of the "fontSize" preference. onResume turns it into a font scale by string
     * concatenation.
     */
    private int fontSize;

    /**
     * Only acts with a network connection. It shows the WebView, loads an HTML banner page into it
     * with scripts, DOM storage and popups allowed, and hides it again if that load reports an
     * error.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void showWebBanner() {
        if (appHelper.isNetworkAvailable(this)) {
            webView = findViewById(study.bible.women.R.id.lephesusSavores);
            if (webView != null) {
                webView.setVisibility(View.VISIBLE);
                // Hardware layer from KitKat on and software layer below it. The WebView is shown
                // before loading, so it takes its place in the layout at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                } else {
                    webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                WebSettings webSettings = webView.getSettings();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // setAcceptThirdPartyCookies exists only from API 21, hence the version check.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
                }
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setPluginState(WebSettings.PluginState.ON);
                webSettings.setAppCacheEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                webSettings.setSupportMultipleWindows(true);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // pageError was set by onReceivedError during this load. INVISIBLE keeps
                        // the WebView's space in the layout, whereas GONE would not.
                        if (pageError) {
                            webView.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        // Reset for every page that starts, so one failed load does not hide later
                        // successful ones.
                        pageError = false;
                    }

                    public boolean shouldOverrideUrlLoading(WebView view1, String url) {
                        // Links with an http, https or market scheme that do not end in
                        // ".banner.html" open outside through appHelper.openUrl and return true. A
                        // null URL, any other scheme, or a banner page returns false, so the
                        // WebView loads it itself.
                        if (url == null || !(url.startsWith("http://") || url.startsWith("https://") || url.startsWith("market://")) || url.endsWith(".banner.html")) {
                            return false;
                        } else {
                            appHelper.openUrl(context, url);
                            return true;
                        }
                    }

                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        pageError = true;
                    }
                });
                // The address is the zsacrifiTaber string, then "a/", then the package name, then
                // ".banner.html". That suffix is the one shouldOverrideUrlLoading keeps inside the
                // WebView.
                webView.loadUrl(getResources().getString(study.bible.women.R.string.zsacrifiTaber) + "a/" + this.getPackageName() + ".banner.html");
            }
        }
    }

    /**
     * Flips one display flag: 1 for comments, 2 for notes, 3 for numbers. Another id changes no
     * flag but still rebuilds the list. It updates the toolbar icon tint, retitles the menu item
     * when the menu exists, and saves the flag under the same preference key onCreate reads.
     */
    private void toggleOption(int id) {
        // The empty view is hidden first, so a search that left it visible does not cover the
        // rebuilt list.
        emptyView.setVisibility(View.GONE);
        MenuItem checkItemComen = null;
        MenuItem checkItemNote = null;
        MenuItem checkItemNumbers = null;
        // menu is null until onCreateOptionsMenu has run. The toolbar icons still toggle then, and
        // only the menu titles are skipped.
        if (menu != null) {
            checkItemComen = menu.findItem(study.bible.women.R.id.comen);
            checkItemNote = menu.findItem(study.bible.women.R.id.note);
            checkItemNumbers = menu.findItem(study.bible.women.R.id.numbers);
        }
        Resources res = getResources();
        switch (id) {
            case 1:
                if (showComments) {
                    showComments = false;
                    commentsIcon.setColorFilter(getResources().getColor(study.bible.women.R.color.gpestiCnjx));
                    if (null != checkItemComen) {
                        checkItemComen.setTitle(res.getString(study.bible.women.R.string.jyrpghSteps));
                    }
                } else {
                    showComments = true;
                    commentsIcon.setColorFilter(getResources().getColor(study.bible.women.R.color.xsubstEncampe));
                    if (null != checkItemComen) {
                        checkItemComen.setTitle(res.getString(study.bible.women.R.string.hkinsmaTaugh));
                    }
                }
                prefs.edit().putBoolean("showComments", showComments).apply();
                break;
            case 2:
                // Notes can only be switched when at least one note exists. The counting cursor is
                // closed straight away, and with zero notes only the message is shown and
                // showNotes keeps its value.
                Cursor notes = database.getNotesWithVerses();
                int noteCount = notes.getCount();
                notes.close();
                if (noteCount == 0)
                    appHelper.showMessage(context, rootView, String.valueOf(res.getText(study.bible.women.R.string.pperizzRevived)), "LONG", 2);
                else {
                    if (showNotes) {
                        showNotes = false;
                        notesIcon.setColorFilter(getResources().getColor(study.bible.women.R.color.gpestiCnjx));
                        if (null != checkItemNote) {
                            checkItemNote.setTitle(res.getString(study.bible.women.R.string.hhebroStandes));
                        }
                    } else {
                        showNotes = true;
                        notesIcon.setColorFilter(getResources().getColor(study.bible.women.R.color.xsubstEncampe));
                        if (null != checkItemNote) {
                            checkItemNote.setTitle(res.getString(study.bible.women.R.string.lcaesarIgrxp));
                        }
                    }
                    prefs.edit().putBoolean("showNotes", showNotes).apply();
                }
                break;
            case 3:
                if (showNumbers) {
                    showNumbers = false;
                    numbersIcon.setColorFilter(getResources().getColor(study.bible.women.R.color.gpestiCnjx));
                    if (null != checkItemNumbers) {
                        checkItemNumbers.setTitle(res.getString(study.bible.women.R.string.iwgcyiUnstab));
                    }
                } else {
                    showNumbers = true;
                    numbersIcon.setColorFilter(getResources().getColor(study.bible.women.R.color.xsubstEncampe));
                    if (null != checkItemNumbers) {
                        checkItemNumbers.setTitle(res.getString(study.bible.women.R.string.mbringeFellows));
                    }
                }
                prefs.edit().putBoolean("showNumbers", showNumbers).apply();
                break;
        }
        // A new adapter is needed because createAdapter captures the three flags as parameters.
        // The new adapter starts with no cursor, so restarting loader 112 is what refills it
        // through onLoadFinished.
        listView.setAdapter(adapter = createAdapter(showComments, showNotes, showNumbers));
        LoaderManager.getInstance(activity).restartLoader(112, null, this);
        appHelper.enableSmoothScroll(listView, 650);
        adapter.notifyDataSetChanged();
    }

    /**
     * Stops the current utterance and drops anything queued, but keeps the engine. ttsReady stays
     * true, so the next request speaks without a new initialisation.
     */
    private void stopSpeech() {
        if (ttsRef != null && ttsRef.get() != null) {
            ttsRef.get().stop();
        }
    }

    /**
     * Queues the chapter on the shared engine from cursor position speechIndex to the end, all
     * with QUEUE_ADD so items play in order after anything already queued. Each verse adds an
     * optional subheading with 900 ms of silence, then its text with utterance id "Chapter" and
     * 800 ms of silence.
     */
    private void speakChapter(Cursor cursor) {
        if (analytics != null) {
            analytics.logEvent(context, "Chapter", "TTS", bookName + " " + chapter);
        }
        // Before onInit has succeeded, or during a search, only the first jekronComest message is
        // shown and nothing is queued.
        if (!ttsReady || searching) {
            Toast.makeText(activity, getResources().getStringArray(study.bible.women.R.array.jekronComest)[0], Toast.LENGTH_LONG).show();
        } else {
            if (ttsRef != null && ttsRef.get() != null) {
                HashMap<String, String> bookParams = utteranceParams("Chapter");
                HashMap<String, String> headerParams = utteranceParams("Header");
                HashMap<String, String> silenceParams = utteranceParams("Silence");
                // Without a network only a notice is shown; the utterances are still queued.
                if (!appHelper.isNetworkAvailable(context)) {
                    appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(study.bible.women.R.string.hreadeEbsvw)), "SHORT", 4);
                }
                // The sound icon takes the speaking tint here. The listener in startSpeech
                // restores it when the chapter or a verse finishes.
                soundIcon.setColorFilter(getResources().getColor(study.bible.women.R.color.dpvmsOblati));
                // The header "bookName chapter" and one second of silence are queued only when
                // reading starts from the beginning. With speechIndex 4, reading resumes at the
                // fifth row with no header.
                if (speechIndex == 0) {
                    ttsRef.get().speak(bookName + " " + chapter, TextToSpeech.QUEUE_ADD, headerParams);
                    ttsRef.get().playSilence(1000, TextToSpeech.QUEUE_ADD, silenceParams);
                }
                if (cursor != null && !cursor.isClosed()) {
                    // Stored so onDone knows where the chapter ends. If speechIndex is not below
                    // this count, moveToPosition fails and nothing after the header is queued.
                    cursorCount = cursor.getCount();
                    if (cursor.moveToPosition(speechIndex)) {
                        do {
                            // The verse number comes from the numero column. Together with
                            // bookCode and chapter it looks up the subheading, the same key
                            // getView uses.
                            int verseNum = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("numero")));
                            String subHeading = database.getSubheading(bookCode, chapter, verseNum);
                            if (subHeading != null && !subHeading.equals("")) {
                                ttsRef.get().speak(subHeading, TextToSpeech.QUEUE_ADD, null);
                                ttsRef.get().playSilence(900, TextToSpeech.QUEUE_ADD, silenceParams);
                            }
                            String verseText = cursor.getString(cursor.getColumnIndexOrThrow("texto"));
                            if (verseText != null && !verseText.equals("")) {
                                ttsRef.get().speak(verseText, TextToSpeech.QUEUE_ADD, bookParams);
                                ttsRef.get().playSilence(800, TextToSpeech.QUEUE_ADD, silenceParams);
                            }
                        } while (cursor.moveToNext());
                    }
                }
            }
        }
    }

    /**
     * Tries a Google native ad. If Admob is off or no container exists, it counts a failed step
     * and moves to Facebook. If appHelper.getNativeAdType is not 1, it goes to the Admob banner
     * without counting a step. After six steps it shows the web banner instead.
     */
    @SuppressLint("InflateParams")
    private void loadAdmobNative() {
        if (adStage <= 6) {
            if (!AppState.admobEnabled || adContainer == null) {
                advanceAdStage();
                loadFacebookBanner();
            } else if (appHelper.getNativeAdType(context) == 1) {
                AdLoader.Builder builder = new AdLoader.Builder(context, getString(study.bible.women.R.string.onothinKmxog));
                builder.forNativeAd(new com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(com.google.android.gms.ads.nativead.NativeAd unifiedNativeAd) {
                        // isDestroyed exists only from API 17, so older devices skip that test. An
                        // ad that arrives while the activity is finishing, destroyed or changing
                        // configuration is destroyed rather than shown.
                        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? !isDestroyed() : true) && !isFinishing() && !isChangingConfigurations()) {
                            // Only one native ad is kept: the one already held is passed to destroy()
                            // before the new one takes its place.
                            if (admobNativeAd != null) {
                                admobNativeAd.destroy();
                            }
                            admobNativeAd = unifiedNativeAd;
                            // The sayin_poured layout is inflated without a parent, filled by
                            // appHelper.populateNativeAdView, and then replaces everything in the
                            // container.
                            nativeAdView = (NativeAdView) getLayoutInflater().inflate(study.bible.women.R.layout.sayin_poured, null);
                            appHelper.populateNativeAdView(unifiedNativeAd, nativeAdView, false);
                            adContainer.removeAllViews();
                            adContainer.addView(nativeAdView);
                        } else {
                            unifiedNativeAd.destroy();
                        }
                    }
                });
                // Video in the native ad starts muted.
                VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
                NativeAdOptions adLoaderOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();
                builder.withNativeAdOptions(adLoaderOptions);
                AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                // The last known location, when there is one, is attached to the request.
                if (AppState.lastLocation != null) {
                    adRequestBuilder.setLocation(AppState.lastLocation);
                }
                builder.withAdListener(new AdListener() {
                    @Override
                    public void onAdClicked() {
                        analytics.logEvent(context, "Admob", "Native", "Click");
                    }

                    @Override
                    public void onAdClosed() {
                        analytics.logEvent(context, "Admob", "Native", "Closed");
                    }

                    // onAdFailedToLoad takes the native view out of the container, counts a failed step and falls
                    // back to the Admob banner.
                    public void onAdFailedToLoad(LoadAdError adError) {
                        adContainer.removeView(nativeAdView);
                        analytics.logEvent(context, "Admob", "Native", "Error: " + adError);
                        advanceAdStage();
                        loadAdmobBanner();
                    }
                }).build().loadAd(adRequestBuilder.build());
            } else {
                loadAdmobBanner();
            }
        } else {
            showWebBanner();
        }
    }

    /**
     * Builds the HashMap form of the speak and playSilence parameters, holding only an utterance
     * id. The ids "Chapter", "Header", "Silence" and "Verse" come back to the listener in
     * startSpeech, where "Verse" ends a single-verse reading.
     */
    private HashMap<String, String> utteranceParams(String id) {
        HashMap<String, String> params = new HashMap<>();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, id);
        return params;
    }

    /**
     * Tries a Facebook native banner. Each failure counts a step and passes to loadAdmobNative.
     * With both networks off and starting at stage 1, the chain runs Facebook (2), native (3),
     * Facebook (4), native (5), Facebook (6), native (7), and the next Facebook call sees 7 and
     * shows the web banner.
     */
    private void loadFacebookBanner() {
        if (adStage <= 6) {
            // Needs a network, Facebook enabled and a container. Missing any of them counts as a
            // failure straight away.
            if (appHelper.isNetworkAvailable(this) && AppState.facebookEnabled && adContainer != null) {
                nativeBannerAd = new NativeBannerAd(context, getString(study.bible.women.R.string.wbranchMedeb));
                NativeAdListener nativeAdListener = new NativeAdListener() {
                    @Override
                    public void onMediaDownloaded(Ad ad) {

                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {
                        analytics.logEvent(context, "Facebook", "Native", "Error: " + adError.getErrorMessage());
                        adContainer.removeView(nativeBannerView);
                        advanceAdStage();
                        loadAdmobNative();
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        // unregisterView drops any earlier binding before the views are inflated
                        // and registered again.
                        if (nativeBannerAd != null) {
                            nativeBannerAd.unregisterView();
                            // The banner is inflated into the useasoLanguag layout, which is made
                            // visible, rather than into adContainer.
                            nativeAdLayout = findViewById(study.bible.women.R.id.useasoLanguag);
                            if (nativeAdLayout != null) {
                                nativeAdLayout.setVisibility(View.VISIBLE);
                                LayoutInflater inflater = LayoutInflater.from(VersesActivity.this);
                                nativeBannerView = (LinearLayout) inflater.inflate(study.bible.women.R.layout.every_opene, nativeAdLayout, false);
                            }
                            // Binding needs both the inflated banner and its layout. If either is
                            // missing, the loaded ad is left unbound.
                            if (nativeBannerView != null && nativeAdLayout != null) {
                                nativeAdLayout.addView(nativeBannerView);
                                MediaView nativeAdIcon = nativeBannerView.findViewById(study.bible.women.R.id.utowersQpvr);
                                TextView nativeAdTitle = nativeBannerView.findViewById(study.bible.women.R.id.astrangJabesh);
                                TextView nativeAdBody = nativeBannerView.findViewById(study.bible.women.R.id.kcoursesJericho);
                                Button nativeAdCallToAction = nativeBannerView.findViewById(study.bible.women.R.id.hlengthBroken);
                                nativeAdTitle.setText(nativeBannerAd.getAdvertiserName());
                                nativeAdBody.setText(nativeBannerAd.getAdBodyText());
                                nativeAdCallToAction.setText(nativeBannerAd.getAdCallToAction());
                                LinearLayout adChoicesContainer = findViewById(study.bible.women.R.id.hcursethAcknowl);
                                // The options icon is sized to 14 dp, tinted with the highlight
                                // colour and placed first in the hcursethAcknowl container,
                                // replacing whatever it held.
                                AdOptionsView adOptionsView = new AdOptionsView(VersesActivity.this, nativeBannerAd, nativeAdLayout);
                                adOptionsView.setIconColor(ContextCompat.getColor(context, study.bible.women.R.color.xsubstEncampe));
                                adOptionsView.setSingleIcon(true);
                                adOptionsView.setIconSizeDp(14);
                                adChoicesContainer.removeAllViews();
                                adChoicesContainer.addView(adOptionsView, 0);
                                // Icon, title, body and call-to-action are all clickable, and the
                                // icon view is passed as the ad's icon.
                                List<View> clickableViews = new ArrayList<>();
                                clickableViews.add(nativeAdIcon);
                                clickableViews.add(nativeAdTitle);
                                clickableViews.add(nativeAdBody);
                                clickableViews.add(nativeAdCallToAction);
                                nativeBannerAd.registerViewForInteraction(nativeBannerView, nativeAdIcon, clickableViews);
                            }
                        } else {
                            // A callback with no ad object is logged, the banner view is removed
                            // and the Admob native path is tried, without counting a step.
                            analytics.logEvent(context, "Facebook", "Native", "Error: null onAdLoaded");
                            adContainer.removeView(nativeBannerView);
                            loadAdmobNative();
                        }
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        analytics.logEvent(context, "Facebook", "Native", "Click");
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {

                    }
                };
                // The listener goes into the load configuration, so every callback above belongs
                // to this one request.
                nativeBannerAd.loadAd(nativeBannerAd.buildLoadAdConfig().withAdListener(nativeAdListener).build());
            } else {
                advanceAdStage();
                loadAdmobNative();
            }
        } else {
            showWebBanner();
        }
    }

    /**
     * Shows an Admob banner. If Admob is off or there is no container, it hands straight to
     * Facebook without counting a step; the count then rises inside loadFacebookBanner or
     * loadAdmobNative, so the chain still ends.
     */
    private void loadAdmobBanner() {
        if (adStage <= 6) {
            if (!AppState.admobEnabled || adContainer == null) {
                loadFacebookBanner();
            } else {
                // A new AdView is made on every call, sized by appHelper.getAdSize, and added to
                // the container before loading; adView keeps it so onPause, onResume and onDestroy
                // can reach it.
                adView = new AdView(context);
                adView.setAdSize(appHelper.getAdSize(context, activity));
                adView.setAdUnitId(getString(study.bible.women.R.string.oordaineBearin));
                adContainer.setGravity(Gravity.CENTER);
                AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                if (AppState.lastLocation != null) {
                    adRequestBuilder.setLocation(AppState.lastLocation);
                }
                adContainer.addView(adView);
                adView.loadAd(adRequestBuilder.build());
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdClicked() {
                        analytics.logEvent(context, "Admob", "Banner", "Click");
                    }

                    @Override
                    public void onAdClosed() {
                        analytics.logEvent(context, "Admob", "Banner", "Closed");
                    }

                    // On failure onAdFailedToLoad takes the banner out of the container, counts a failed step and
                    // hands over to Facebook.
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        adContainer.removeView(adView);
                        analytics.logEvent(context, "Admob", "Banner", "Error: " + adError);
                        advanceAdStage();
                        loadFacebookBanner();
                    }

                    @Override
                    public void onAdLoaded() {

                    }

                    @Override
                    public void onAdOpened() {

                    }
                });
            }
        } else {
            showWebBanner();
        }
    }

    /**
     * Stops and shuts down the engine and sets the static reference to null, so a new engine is
     * built by the next startSpeech. With no engine, the call only resets the listener field and
     * the sound icon tint.
     */
    private void releaseSpeech() {
        if (ttsRef != null && ttsRef.get() != null) {
            ttsRef.get().stop();
            ttsRef.get().shutdown();
            ttsRef = null;
        }
        if (utteranceListener != null) {
            utteranceListener = null;
        }
        if (soundIcon != null) {
            soundIcon.setColorFilter(getResources().getColor(study.bible.women.R.color.xsubstEncampe));
        }
    }

    /**
     * Each call counts one failed ad step; once adStage passes 6, every ad loader shows the web
     * banner instead.
     */
    private void advanceAdStage() {
        adStage++;
    }

    /**
     * Creates a fresh engine from the audio preferences and continues once onInit reports success:
     * type 1 reads the chapter from the adapter's cursor, type 2 reads the given verse, and any
     * other type only closes the progress dialog. The dialog otherwise stays up until the first
     * utterance starts or an error occurs.
     */
    private void startSpeech(final int type, final String verse, final String verseNumber) {
        loadingDialog = new ProgressDialog(context);
        // A non-empty verse number selects the ythousaPlant title, and an empty one the
        // sdriveLoose title. The chapter paths pass "" for this reason.
        if (verseNumber != null && !verseNumber.equals(""))
            loadingDialog.setTitle(getResources().getString(study.bible.women.R.string.ythousaPlant));
        else
            loadingDialog.setTitle(getResources().getString(study.bible.women.R.string.sdriveLoose));
        loadingDialog.setMessage(getResources().getString(study.bible.women.R.string.tskebrRnfx));
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setCancelable(true);
        // The dialog is shown only while the activity is not finishing. It is built either way, so
        // later dismiss calls have an object to act on.
        if (activity != null && !activity.isFinishing()) {
            loadingDialog.show();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Language, voice, speed and pitch are read fresh on every call, so settings changed in
        // SettingsActivity take effect with the next engine.
        audioLang = prefs.getString("pref_audio_lang", getString(study.bible.women.R.string.zkirjatWent));
        audioVoices = prefs.getString("pref_audio_voices", null);
        speechRate = prefs.getInt("pref_audio_speed", 0);
        speechPitch = prefs.getInt("pref_audio_voice", 0);
        // Zero means unset. Speed 0 gives 1.1 and pitch 0 gives 0.8; otherwise the stored integer
        // is divided by ten as a double, so a speed of 15 gives 1.5 and a pitch of 12 gives 1.2.
        speechRate = (float) ((speechRate == 0) ? 1.1 : speechRate / 10);
        speechPitch = (float) ((speechPitch == 0) ? 0.8 : speechPitch / 10);

        // The Google engine package is requested explicitly. The application context is used
        // because the engine is static and outlives this activity. An engine left from an earlier
        // request is shut down before it is replaced.
        releaseSpeech();
        ttsRef = new SoftReference<>(new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    try {
                        if (ttsRef != null && ttsRef.get() != null) {
                            // The language preference is used as a bare language code for the
                            // Locale. A voice set below overrides it on API 21 and later.
                            ttsRef.get().setLanguage(new Locale(audioLang));
                            ttsRef.get().setPitch((float) speechPitch);
                            ttsRef.get().setSpeechRate((float) speechRate);
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // The voice preference is split on ";". Field 1 is language_country,
                            // fields 2 and 3 are quality and latency integers, field 4 is a
                            // boolean and field 5 is a bracketed comma list. For example
                            // "v;en_US;400;200;false;[a,b]" gives locale en_US, quality 400,
                            // latency 200, no network, and features a and b.
                            if (audioVoices != null && audioVoices.contains(";") && audioVoices.length() > 1) {
                                String[] voiceData = audioVoices.split(";");
                                if (voiceData.length > 1) {
                                    String[] langC = voiceData[1].split("_");
                                    String[] featureNames = voiceData[5].substring(1, voiceData[5].length() - 1).split(",");
                                    Locale locale = new Locale(langC[0], langC[1]);
                                    Set<String> features = new HashSet<>(Arrays.asList(featureNames));
                                    // "female" is tested first because it also contains "male". A
                                    // name with neither adds no gender feature.
                                    if (voiceData[0].contains("female")) {
                                        features.add("female");
                                    } else if (voiceData[0].contains("male")) {
                                        features.add("male");
                                    }
                                    Voice voice = new Voice(voiceData[0], locale, Integer.parseInt(voiceData[2]), Integer.parseInt(voiceData[3]), Boolean.parseBoolean(voiceData[4]), features);
                                    if (ttsRef != null && ttsRef.get() != null) {
                                        ttsRef.get().setVoice(voice);
                                    }
                                }
                            }
                        }
                        // ttsReady is set before dispatching, so the speakChapter and speakVerse
                        // checks pass for this first request.
                        ttsReady = true;
                        if (type == 1) {
                            speakChapter(adapter.getCursor());
                        } else if (type == 2) {
                            speakVerse(verse, verseNumber);
                        } else
                            loadingDialog.dismiss();
                    } catch (NullPointerException ignore) {

                    }
                } else if (status == TextToSpeech.ERROR) {
                    // Initialisation failure leaves ttsReady false, so the next press of a speech
                    // control calls startSpeech again.
                    ttsReady = false;
                    loadingDialog.dismiss();
                    Toast.makeText(activity, getResources().getStringArray(study.bible.women.R.array.jekronComest)[0], Toast.LENGTH_LONG).show();
                }
            }
        }, "com.google.android.tts"));
        if (ttsRef != null && ttsRef.get() != null) {
            // Attached only while the engine is still referenced. onPause and onStop clear the
            // field, but the engine keeps the listener it was given.
            utteranceListener = new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    // Any start, range or completion callback closes the loading dialog. It only
                    // has to disappear once speech is audible.
                    loadingDialog.dismiss();
                }

                @Override
                public void onDone(String utteranceId) {
                    loadingDialog.dismiss();
                    // Every finished utterance other than "Verse" moves speechIndex one step,
                    // until it equals cursorCount. A "Verse" utterance, or reaching cursorCount,
                    // resets it to 0 and restores the icon tint, posted to the list so that change
                    // runs on the UI thread.
                    if (speechIndex != cursorCount && !utteranceId.equals("Verse")) {
                        speechIndex++;
                    } else {
                        listView.post(new Runnable() {
                            public void run() {
                                try {
                                    soundIcon.setColorFilter(getResources().getColor(study.bible.women.R.color.xsubstEncampe));
                                } catch (Exception ignore) {

                                }
                            }
                        });
                        speechIndex = 0;
                    }
                }

                @Override
                public void onError(String utteranceId) {
                    // An utterance error resets the read position and ttsReady, so the next
                    // request goes through startSpeech.
                    speechIndex = 0;
                    ttsReady = false;
                    loadingDialog.dismiss();
                    Toast.makeText(activity, getResources().getStringArray(study.bible.women.R.array.jekronComest)[0], Toast.LENGTH_LONG).show();
                }

                @Override
                public void onRangeStart(String utteranceId, int start, int end, int frame) {
                    loadingDialog.dismiss();
                }
            };
            ttsRef.get().setOnUtteranceProgressListener(utteranceListener);
        }
    }

    /**
     * Moves to the previous or next chapter by starting a new VersesActivity with the same extras
     * onCreate reads. It crosses into the neighbouring book at either end and does nothing past
     * the first book or the last book. Speech is stopped first, and an open colour sheet is
     * closed.
     */
    public void navigateChapter(String direction) {
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
        switch (direction) {
            case "prev":
                stopSpeech();
                // Within a book the previous chapter keeps the same ChapQuant. The target chapter
                // is stored under "last" plus the book name, the same key onCreate writes for
                // daily opens.
                if (chapter != 1) {
                    prefs.edit().putString("last" + bookName, String.valueOf(chapter - 1)).apply();
                    Intent intentPrevious = new Intent(this, VersesActivity.class);
                    intentPrevious.putExtra("Book", bookNumber);
                    intentPrevious.putExtra("Chap", chapter - 1);
                    intentPrevious.putExtra("ChapQuant", chapterCount);
                    intentPrevious.putExtra("BookName", bookName);
                    intentPrevious.putExtra("Referer", "Ver");
                    // A daily-opened screen is finished before the new one starts; otherwise it
                    // stays on the back stack.
                    if (daily != 0) {
                        finish();
                    }
                    startActivity(intentPrevious);
                } else {
                    // At chapter 1 the previous book opens at its last chapter. From book 3, for
                    // example, it opens book 2 at chapter N with ChapQuant N, where N is
                    // database.getChapterCount(2). From book 1 the method returns and nothing
                    // happens.
                    int prevBook = bookNumber - 1;
                    if (prevBook == 0) return;
                    String prevBookName = database.getBookName(prevBook);
                    int prevChap = database.getChapterCount(prevBook);
                    prefs.edit().putString("last" + prevBookName, String.valueOf(prevChap)).apply();
                    Intent intentPrevious = new Intent(this, VersesActivity.class);
                    intentPrevious.putExtra("Book", prevBook);
                    intentPrevious.putExtra("Chap", prevChap);
                    intentPrevious.putExtra("ChapQuant", prevChap);
                    intentPrevious.putExtra("BookName", prevBookName);
                    intentPrevious.putExtra("Referer", "Ver");
                    if (daily != 0) {
                        finish();
                    }
                    startActivity(intentPrevious);
                }
                // The backward transition runs after either previous branch. The early return at
                // book 1 skips it.
                overridePendingTransition(study.bible.women.R.anim.phili_freewil, study.bible.women.R.anim.thereo_faces);
                break;
            case "next":
                stopSpeech();
                // Forward moves use their own animation pair, applied inside each branch.
                if (chapter != chapterCount) {
                    prefs.edit().putString("last" + bookName, String.valueOf(chapter + 1)).apply();
                    Intent intentNext = new Intent(this, VersesActivity.class);
                    intentNext.putExtra("Book", bookNumber);
                    intentNext.putExtra("Chap", chapter + 1);
                    intentNext.putExtra("ChapQuant", chapterCount);
                    intentNext.putExtra("BookName", bookName);
                    intentNext.putExtra("Referer", "Ver");
                    if (daily != 0) {
                        finish();
                    }
                    startActivity(intentNext);
                    overridePendingTransition(study.bible.women.R.anim.neithe_presen, study.bible.women.R.anim.right_bread);
                } else {
                    int nextBook = bookNumber + 1;
                    // The last chapter of a book opens chapter 1 of the next one unless that
                    // passes bookTotal. With the "bookTotal" preference unset it is 0, so moving
                    // past the end of any book does nothing.
                    if (nextBook > bookTotal) return;
                    String nextBookName = database.getBookName(nextBook);
                    int nextBookChap = database.getChapterCount(nextBook);
                    prefs.edit().putString("last" + nextBookName, String.valueOf(1)).apply();
                    Intent intentNext = new Intent(this, VersesActivity.class);
                    intentNext.putExtra("Book", nextBook);
                    intentNext.putExtra("Chap", 1);
                    intentNext.putExtra("ChapQuant", nextBookChap);
                    intentNext.putExtra("BookName", nextBookName);
                    intentNext.putExtra("Referer", "Ver");
                    if (daily != 0) {
                        finish();
                    }
                    startActivity(intentNext);
                    overridePendingTransition(study.bible.women.R.anim.neithe_presen, study.bible.women.R.anim.right_bread);
                }
                break;
        }
    }

    /**
     * Called with the cursor from loader 112. It hides the loading overlay and hands the cursor to
     * the current adapter; a null or closed cursor leaves the overlay hidden and the list as it
     * was.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        loadingLayout.setVisibility(View.INVISIBLE);
        if (null != data && !data.isClosed()) {
            data.moveToFirst();
            adapter.swapCursor(data);
        }
    }

    /**
     * Remembers the chosen verse in preferences, then opens the colour bottom sheet on the UI
     * thread. onHighlightClick reads the same keys back when a sheet button is pressed, so they
     * have to be written before the sheet appears.
     */
    public void showColorSheet(final String verseId, final int position, final int priorColor, final String verseNumber, final String verseText) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("ver_id_color", verseId);
                editor.putInt("ver_position_color", position);
                editor.putInt("ver_prior_color", priorColor);
                editor.putString("zknowethJonathaber", verseNumber);
                editor.putString("ver_text", verseText);
                editor.apply();
                // API 21 and later use the christ_brought layout; older versions use
                // creatur_pybne.
                int layout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? study.bible.women.R.layout.christ_brought : study.bible.women.R.layout.creatur_pybne;
                View view = getLayoutInflater().inflate(layout, null);
                bottomSheet = new BottomSheetDialog(VersesActivity.this);
                bottomSheet.setContentView(view);
                // bottomSheet is assigned even when the activity is finishing, so the dismiss code
                // in onPause, onResume and navigateChapter always finds it.
                if (activity != null && !activity.isFinishing()) {
                    bottomSheet.show();
                }
            }
        });
    }

    /**
     * Builds a VerseAdapter with no cursor; rows appear only once onLoadFinished swaps a cursor
     * in. The three arguments are fixed for this adapter's lifetime, which is why toggleOption
     * builds a new adapter to change them.
     */
    public VerseAdapter createAdapter(boolean comments, boolean notes, boolean numbers) {
        return new VerseAdapter(context, study.bible.women.R.layout.pries_owgtx, null, fromColumns, toViews, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {

            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                // The base getView has already moved the cursor to this position, so the mark and
                // bis columns read below belong to this row. The field cursor is updated as a side
                // effect.
                cursor = getCursor();
                final View view = super.getView(position, convertView, parent);
                itemHolder = (VerseAdapter.VerseHolder) view.getTag();
                final TextView verseTextView = itemHolder.textView;
                final TextView numberTextView = itemHolder.numberView;
                final TextView commentView = itemHolder.commentView;
                final TextView noteView = itemHolder.noteView;
                final TextView subheadingView = itemHolder.subheadingView;
                final ImageView menuIcon = itemHolder.menuView;
                final ImageView shareIcon = itemHolder.shareView;
                // verseText holds the raw column string before the HTML is rendered; the share
                // button uses this raw value.
                final String verseText = String.valueOf(verseTextView.getText());
                verseTextView.setText(Html.fromHtml(verseText));
                menuIcon.setColorFilter(context.getResources().getColor(study.bible.women.R.color.xsubstEncampe));
                shareIcon.setColorFilter(context.getResources().getColor(study.bible.women.R.color.ocanstEhcy));
                // "mark" is "0" for an unmarked verse and otherwise holds the colour id passed to
                // appHelper.getMarkColorId. "bis" equal to "1" sets the verse in italics.
                String verseMark = cursor.getString(cursor.getColumnIndexOrThrow("mark"));
                String verseBis = cursor.getString(cursor.getColumnIndexOrThrow("bis"));
                // The verse number is taken from the bound number view and keys the subheading,
                // commentary and note lookups and the comparison with the target verse.
                final int verseNum = Integer.parseInt(numberTextView.getText().toString());
                // The row id, which NoteEditor receives when the note is tapped.
                final int id = (int) adapter.getItemId(position);

                // Subheadings appear only when the rrisethPulle string resource is "1" and the
                // database has one for this verse.
                if (context.getResources().getString(study.bible.women.R.string.rrisethPulle).equals("1")) {
                    String subheading = database.getSubheading(bookCode, chapter, verseNum);
                    if (null != subheading) {
                        subheadingView.setVisibility(View.VISIBLE);
                        subheadingView.setText(subheading);
                    } else {
                        subheadingView.setVisibility(View.GONE);
                    }
                } else {
                    subheadingView.setVisibility(View.GONE);
                }

                // Commentary needs three things: the hbefallField resource set to "1", the
                // comments argument, and the live showComments flag. A false value in any of them
                // hides it.
                if (context.getResources().getString(study.bible.women.R.string.hbefallField).equals("1") && comments) {
                    commentView.setMovementMethod(ClickableMovementMethod.getInstance());
                    String comment = database.getCommentary(bookCode, chapter, verseNum);
                    if (null != comment && showComments) {
                        commentView.setVisibility(View.VISIBLE);
                        commentView.setText(Html.fromHtml(comment));
                    } else {
                        commentView.setVisibility(View.GONE);
                    }
                } else {
                    commentView.setVisibility(View.GONE);
                }

                // A note shows only the part before the first "|". A stored "text|more" displays
                // as "text".
                if (context.getResources().getString(study.bible.women.R.string.kmesopotAshamed).equals("1") && notes) {
                    String notas = database.getNote(bookCode, chapter, verseNum);
                    if (null != notas && showNotes) {
                        noteView.setVisibility(View.VISIBLE);
                        String[] noteLines = notas.split("\\|");
                        noteView.setText(noteLines[0]);
                    } else {
                        noteView.setVisibility(View.GONE);
                    }
                } else {
                    noteView.setVisibility(View.GONE);
                }

                // The daily target verse, when unmarked, gets inverted colours: the highlight
                // colour as background, with the text drawn in the background colour.
                if (daily == 1 && verseNum == verse && verseMark.equals("0")) {
                    view.setBackgroundColor(highlightColor);
                    verseTextView.setTextColor(backgroundColor);
                    numberTextView.setTextColor(markedTextColor);
                    menuIcon.setColorFilter(markedTextColor);
                    subheadingView.setTextColor(markedTextColor);
                    shareIcon.setColorFilter(context.getResources().getColor(study.bible.women.R.color.rhandlesVdcx));
                } else {
                    view.setBackgroundColor(backgroundColor);
                    verseTextView.setTextColor(textColor);
                    numberTextView.setTextColor(highlightColor);
                    menuIcon.setColorFilter(highlightColor);
                    subheadingView.setTextColor(noteTextColor);
                    shareIcon.setColorFilter(context.getResources().getColor(study.bible.women.R.color.ocanstEhcy));
                    // A non-zero mark sets the background from appHelper.getMarkColorId. In night
                    // mode the number, icon and subheading then switch to the marked text colour
                    // so they stay readable on it.
                    int markId = Integer.parseInt(verseMark);
                    if (!verseMark.equals("0")) {
                        view.setBackgroundColor(appHelper.getColorValue(context, appHelper.getMarkColorId(markId)));
                        if (nightMode == 2) {
                            subheadingView.setTextColor(context.getResources().getColor(study.bible.women.R.color.rzebadiCorpse));
                            shareIcon.setColorFilter(context.getResources().getColor(study.bible.women.R.color.dpvmsOblati));
                            menuIcon.setColorFilter(context.getResources().getColor(study.bible.women.R.color.rzebadiCorpse));
                            numberTextView.setTextColor(context.getResources().getColor(study.bible.women.R.color.rzebadiCorpse));
                        }
                    } else {
                        // Outside the daily case, an unmarked target verse gets the gvexedPbrcx
                        // background and every other unmarked row the plain background. Because
                        // every branch sets a plain colour, the ColorDrawable casts elsewhere
                        // hold.
                        view.setBackgroundColor(verseNum == verse ? getResources().getColor(study.bible.women.R.color.gvexedPbrcx) : backgroundColor);
                    }
                }

                // bis equal to "1" sets italics, and anything else resets to normal, which matters
                // because rows are recycled.
                if (verseBis.equals("1"))
                    verseTextView.setTypeface(null, Typeface.ITALIC);
                else {
                    verseTextView.setTypeface(null, Typeface.NORMAL);
                }
                // The number is hidden only when both the live flag and the adapter's argument are
                // false. It keeps a 10 dp width, so verse text does not shift left.
                if (!showNumbers && !numbers) {
                    numberTextView.setWidth(appHelper.dpToPx(context, 10.0F));
                    numberTextView.setVisibility(View.INVISIBLE);
                }
                /* Click actions for the note, menu and share icons */
                noteView.setOnClickListener(new View.OnClickListener() {
                    // The tap passes the row id to NoteEditor and records that the editor was
                    // opened, so onDestroy releases it.
                    public void onClick(final View v) {
                        NoteEditor.instance.open(context, id, 0);
                        noteDialogShown = true;
                    }
                });
                menuIcon.setOnClickListener(new View.OnClickListener() {
                    // The menu icon opens a context menu for itself, leading to
                    // onCreateContextMenu and onContextItemSelected.
                    public void onClick(final View v) {
                        openContextMenu(v);
                    }
                });
                shareIcon.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        // The Facebook-format share text comes from appHelper.buildShareText with
                        // the "FB" key, sent as the quote of a link share.
                        String facebookText = appHelper.buildShareText(context, "FB", bookName, String.valueOf(chapter), String.valueOf(verseNum), verseText);
                        if (analytics != null) {
                            analytics.logEvent(context, "Verse", "Menu", "Facebook");
                        }
                        ShareLinkContent linkContent = new ShareLinkContent.Builder().setQuote(facebookText)
                                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName())).build();
                        ShareDialog shareDialog = new ShareDialog(VersesActivity.this);
                        shareDialog.show(linkContent);
                    }
                });
                return view;
            }
        };
    }

    /**
     * The up arrow goes through onBackPressed, so speech is released and the back counter applies
     * there too.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Called when loader 112 is reset. The adapter is detached from its cursor, and the cursor it
     * returns is closed.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) {
            Cursor cursor = adapter.swapCursor(null);
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Releases the speech engine and counts the press in the static AppState.backCount. From the
     * tenth counted press on, for example after nine earlier ones, the exit dialog replaces the
     * normal back action, and only its buttons reset the count.
     */
    @Override
    public void onBackPressed() {
        releaseSpeech();
        AppState.backCount++;
        if (AppState.backCount >= 10) {
            exitDialog = new Dialog(this, study.bible.women.R.style.popupRationaleStyle);
            exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            exitDialog.setCancelable(true);
            LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(study.bible.women.R.layout.princes_borders, null);
            Button btYes = layout.findViewById(study.bible.women.R.id.yes);
            Button btMore = layout.findViewById(study.bible.women.R.id.more);
            Button btNo = layout.findViewById(study.bible.women.R.id.no);
            exitDialog.setContentView(layout);
            // Buttons are wired after show(); clicks can only arrive once the dialog is on screen,
            // so the order has no effect.
            if (activity != null && !activity.isFinishing()) {
                exitDialog.show();
            }
            btYes.setOnClickListener(new View.OnClickListener() {
                // Yes resets the counter and exit flag, marks the app as not running and finishes
                // the whole task.
                public void onClick(final View v) {
                    exitDialog.dismiss();
                    exitDialog.cancel();
                    AppState.backCount = 0;
                    AppState.exitFlag = false;
                    appHelper.setAppRunning(getApplicationContext(), false);
                    finishAffinity();
                }
            });
            btMore.setOnClickListener(new View.OnClickListener() {
                // More opens the xfortresMinist address with a view intent and then exits the same
                // way as Yes.
                public void onClick(final View v) {
                    exitDialog.dismiss();
                    exitDialog.cancel();
                    AppState.backCount = 0;
                    if (analytics != null) {
                        analytics.logEvent(context, "Exit menu", "Button", "More");
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(getString(study.bible.women.R.string.xfortresMinist)));
                    startActivity(intent);
                    appHelper.setAppRunning(getApplicationContext(), false);
                    finishAffinity();
                }
            });
            btNo.setOnClickListener(new View.OnClickListener() {
                // No resets the counter and performs the ordinary back action.
                public void onClick(final View v) {
                    AppState.backCount = 0;
                    exitDialog.dismiss();
                    VersesActivity.super.onBackPressed();
                }
            });
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Handles the long-press menu for one verse row. It reads the number, text, comment and note
     * from the row's holder and builds three share texts, then dispatches on the item id. Each
     * handled item returns true; unknown ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.id is the row id and becomes verseID for the bookmark, mark and note calls, while
        // info.position picks the cursor row.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int viewPos = info.position;
        this.cursor = adapter.getCursor();
        if (cursor.getCount() == 0 || cursor == null) {
            return super.onContextItemSelected(item);
        }
        LinearLayout verseLayout = (LinearLayout) info.targetView;
        VerseAdapter.VerseHolder itemHolder = (VerseAdapter.VerseHolder) verseLayout.getTag();
        TextView numberView = itemHolder.numberView;
        TextView verseView = itemHolder.textView;
        TextView commentView = itemHolder.commentView;
        TextView noteView = itemHolder.noteView;
        final String verseID = String.valueOf(info.id);
        final String verseNumber = String.valueOf(numberView.getText());
        final String verseText = String.valueOf(verseView.getText());
        final String verseComment = String.valueOf(commentView.getText());
        final String verseNote = String.valueOf(noteView.getText());
        // buildShareText formats the same verse for three channels, selected by the "FB", "Other"
        // and "WA" keys.
        final String faceText = appHelper.buildShareText(context, "FB", bookName, String.valueOf(chapter), verseNumber, verseText);
        final String shareText = appHelper.buildShareText(context, "Other", bookName, String.valueOf(chapter), verseNumber, verseText);
        final String whatsText = appHelper.buildShareText(context, "WA", bookName, String.valueOf(chapter), verseNumber, verseText);
        int itemId = item.getItemId();
        if (itemId == study.bible.women.R.id.fav) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Menu", "Favorites");
            }
            // The snackbar shown depends on what database.toggleBookmark returns. The loader restart
            // afterwards makes the row show whatever the database now holds.
            if (database.toggleBookmark(verseID)) {
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(study.bible.women.R.string.amentiLetters)), "SHORT", 1);
            } else {
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(study.bible.women.R.string.hgraciNytu)), "SHORT", 1);
            }
            LoaderManager.getInstance(activity).restartLoader(112, null, this);
            return true;
        }
        if (itemId == study.bible.women.R.id.mark) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Menu", "Mark");
            }
            // The row background is a ColorDrawable because getView always sets a plain colour, so
            // the current colour can be read back and used as the start of the highlight
            // animation.
            int priorColor = ((ColorDrawable) verseLayout.getBackground()).getColor();
            cursor.moveToPosition(info.position);
            String mark = cursor.getString(cursor.getColumnIndexOrThrow("mark"));
            // An unmarked verse opens the colour sheet. A marked one has its mark set to 0,
            // animates back to the plain background and shows a message.
            if (mark.equals("0")) {
                showColorSheet(verseID, viewPos, priorColor, verseNumber, verseText);
            } else {
                database.toggleMark(verseID, 0);
                appHelper.animateHighlight(context, verseLayout, priorColor, backgroundColor, 300, 0);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(study.bible.women.R.string.thgrwiTwelft)), "SHORT", 3);
            }
            LoaderManager.getInstance(activity).restartLoader(112, null, this);
            return true;
        }
        if (itemId == study.bible.women.R.id.listen) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Menu", "Listen");
            }
            // The listen item toggles: it stops speech that is playing, speaks this verse when the
            // engine is ready, and otherwise creates an engine with type 2 so onInit reads the
            // verse.
            if (ttsRef != null && ttsRef.get() != null && ttsRef.get().isSpeaking()) {
                ttsRef.get().stop();
                soundIcon.setColorFilter(getResources().getColor(study.bible.women.R.color.xsubstEncampe));
            } else {
                if (ttsReady) {
                    speakVerse(verseText, verseNumber);
                } else {
                    startSpeech(2, verseText, verseNumber);
                }
            }
            return true;
        }
        // Opens NoteEditor on this verse's row id and records it for release in onDestroy.
        if (itemId == study.bible.women.R.id.note) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Menu", "Notes");
            }
            NoteEditor.instance.open(context, Integer.parseInt(verseID), 0);
            noteDialogShown = true;
            return true;
        }
        // 7777 is the extra item onCreateContextMenu adds when the verse has a note. It copies the
        // note text.
        if (itemId == 7777) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clipData = ClipData.newPlainText(getResources().getText(study.bible.women.R.string.app_name), verseNote);
                clipboard.setPrimaryClip(clipData);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(study.bible.women.R.string.cmadneIzprn)), "SHORT", 0);
            }
            return true;
        }
        if (itemId == study.bible.women.R.id.whats) {
            // The WhatsApp share targets that package directly and is skipped when appHelper
            // reports it missing. A failed start is ignored.
            if (appHelper.isWhatsappAvailable(context)) {
                try {
                    if (analytics != null) {
                        analytics.logEvent(context, "Chapter", "Menu", "Whatsapp");
                    }
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setPackage("com.whatsapp");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, whatsText);
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);
                } catch (ActivityNotFoundException ignore) {
                }
            }
            return true;
        }
        if (itemId == study.bible.women.R.id.share) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Menu", "Share");
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(study.bible.women.R.string.ojonatConsult));
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getResources().getString(study.bible.women.R.string.orefresStricke)));
            return true;
        }
        if (itemId == study.bible.women.R.id.face) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Menu", "Facebook");
            }
            ShareLinkContent linkContent = new ShareLinkContent.Builder().setQuote(faceText)
                    .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName())).build();
            ShareDialog shareDialog = new ShareDialog(this);
            shareDialog.show(linkContent);
            return true;
        }
        if (itemId == study.bible.women.R.id.copy) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Menu", "Copy");
            }
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clipData = ClipData.newPlainText(getResources().getText(study.bible.women.R.string.app_name), shareText);
                clipboard.setPrimaryClip(clipData);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(study.bible.women.R.string.cmadneIzprn)), "SHORT", 0);
            }
            return true;
        }
        if (itemId == study.bible.women.R.id.copycom) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Menu", "Copy commentary");
            }
            // An empty comment copies nothing. The item is normally hidden in that case by
            // onCreateContextMenu.
            if (!verseComment.equals("")) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clipData = ClipData.newPlainText(getResources().getText(study.bible.women.R.string.app_name), verseComment);
                    clipboard.setPrimaryClip(clipData);
                    appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(study.bible.women.R.string.cmadneIzprn)), "SHORT", 0);
                }
            }
            return true;
        }
        if (itemId == study.bible.women.R.id.share_as_img) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Menu", "Share with img");
            }
            // Opens ShareVerseActivity with the verse, book, chapter, image background and source
            // tags. The action is set to the current time, so each intent carries a different
            // action string.
            Intent imgIntent = new Intent(context, ShareVerseActivity.class);
            imgIntent.putExtra("ChapQuant", chapterCount);
            imgIntent.putExtra("v_text", verseText);
            imgIntent.putExtra("b_name", bookName);
            imgIntent.putExtra("v_number", Integer.parseInt(verseNumber));
            imgIntent.putExtra("c_number", chapter);
            imgIntent.putExtra("b_id", bookNumber);
            imgIntent.putExtra("imgBg", imgBg);
            imgIntent.putExtra("ref", "Verses");
            imgIntent.putExtra("from", "verse");
            imgIntent.setAction(Long.toString(System.currentTimeMillis()));
            startActivity(imgIntent);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen: tracks orientation, sets up the action bar and ads, loads preferences and
     * extras, starts loader 112, installs the adapter and wires every toolbar button, list gesture
     * and search filter. The order matters in places: createAdapter runs after bookCode is set,
     * and the filter provider is attached to that same adapter.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(study.bible.women.R.layout.please_mountai);
        // AppState.orientation remembers the last orientation seen by any instance. The first
        // screen only records it; a later instance that sees a different orientation sets
        // needsRefresh, which suppresses the rate dialog in onResume.
        int orientation = getResources().getConfiguration().orientation;
        if (AppState.orientation == Configuration.ORIENTATION_UNDEFINED)
            AppState.orientation = orientation;
        else if (AppState.orientation != orientation) {
            needsRefresh = true;
            AppState.orientation = orientation;
        }
        activity = this;
        ActionBar ab = getSupportActionBar();
        appHelper.applyWindowStyle(context, getWindow());
        appHelper.initAds(context.getApplicationContext());
        appHelper.initAnalytics(context.getApplicationContext());
        rootView = findViewById(android.R.id.content);
        bottomLayout = findViewById(study.bible.women.R.id.pjosephReprove);
        adContainer = findViewById(study.bible.women.R.id.gprevenCauset);
        emptyView = findViewById(android.R.id.empty);
        if (null != ab) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
            View customActionBarView = LayoutInflater.from(this).inflate(study.bible.women.R.layout.stand_murmu, null);
            titleView = customActionBarView.findViewById(study.bible.women.R.id.vtheretoCamest);
            ab.setCustomView(customActionBarView);
            ab.setDisplayShowCustomEnabled(true);
        }
        // Defaults: comments, notes and numbers shown, night mode 1 (off), not purchased, ads
        // allowed.
        SharedPreferences prefs = this.prefs;
        fontSize = prefs.getInt("fontSize", 0);
        bookTotal = prefs.getInt("bookTotal", 0);
        showComments = prefs.getBoolean("showComments", true);
        showNotes = prefs.getBoolean("showNotes", true);
        showNumbers = prefs.getBoolean("showNumbers", true);
        boolean noBanner = prefs.getBoolean("noBanner", false);
        nightMode = prefs.getInt("modType", 1);
        purchased = prefs.getBoolean("isPurchased", false);
        AppState.launchCount++;
        AppState.cipherKey = prefs.getString("zkeepinNeverth", "DEFAULT");
        if (analytics != null) {
            analytics.logScreen(this, "Verses");
        }
        final LinearLayout container = findViewById(study.bible.women.R.id.contenido);
        // Ads are requested only online, with banners allowed and not purchased. Placement 0 hides
        // the container, 1 to 4 start one of the four ad paths, and any other value does nothing.
        if (appHelper.isNetworkAvailable(context) && !noBanner && !purchased) {
            switch (appHelper.getAdPlacement(this)) {
                case 0:
                    if (adContainer != null) {
                        adContainer.removeAllViews();
                        adContainer.setVisibility(View.GONE);
                        container.setPadding(0, 0, 0, 0);
                    }
                    break;
                case 1:
                    loadFacebookBanner();
                    break;
                case 2:
                    loadAdmobNative();
                    break;
                case 3:
                    showWebBanner();
                    break;
                case 4:
                    loadAdmobBanner();
                    break;
                default:
                    break;
            }
        }

        // Hidden regardless of network state, so a purchased copy never shows the ad area.
        if (noBanner || purchased) {
            adContainer.setVisibility(View.GONE);
            container.setPadding(0, 0, 0, 0);
        }
        // The colours are read once here. getView and the highlight code compare against these
        // exact integers.
        backgroundColor = getResources().getColor(study.bible.women.R.color.qcoverBiznd);
        textColor = getResources().getColor(study.bible.women.R.color.dpvmsOblati);
        highlightColor = getResources().getColor(study.bible.women.R.color.xsubstEncampe);
        markedTextColor = getResources().getColor(study.bible.women.R.color.rzebadiCorpse);
        noteTextColor = getResources().getColor(study.bible.women.R.color.cgirdlGrizzle);
        // Applies the stored night mode; 1 and 2 are the AppCompatDelegate NO and YES values.
        AppCompatDelegate.setDefaultNightMode(nightMode);
        // Missing extras leave numbers at 0 and strings at null, so with no extras no verse is
        // targeted and daily is 0.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            bookNumber = extras.getInt("Book");
            chapter = extras.getInt("Chap");
            verse = extras.getInt("Ver");
            chapterCount = extras.getInt("ChapQuant");
            bookName = extras.getString("BookName");
            daily = extras.getInt("Daily");
            referer = extras.getString("Referer");
            // An open from the daily entry point records this chapter and book as the last read.
            // It also cancels the notification AlarmReceiver posted under its NOTIFICATION_ID.
            if (daily == 1) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("last" + bookName, String.valueOf(chapter));
                editor.putInt("lastBook", bookNumber);
                editor.apply();
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) notificationManager.cancel(AlarmReceiver.NOTIFICATION_ID);
            }
        }
        // Single choice with the xjctSlayer colour as selector. The item click below marks the
        // touched row selected.
        listView = findViewById(android.R.id.list);
        listView.setTextFilterEnabled(true);
        listView.setOnScrollListener(scrollListener);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setSelector(study.bible.women.R.color.xjctSlayer);
        // The overlay covers the content until onLoadFinished hides it. The same spinner is the
        // list's empty view.
        loadingLayout = new RelativeLayout(context);
        loadingLayout.setBackgroundColor(getResources().getColor(study.bible.women.R.color.qcoverBiznd));
        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar.setIndeterminate(true);
        listView.setEmptyView(progressBar);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(100, 100);
        relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingLayout.addView(progressBar, relativeParams);
        rootView.addView(loadingLayout);
        // forceLoad starts the query right away; the chapter and book numbers reach onCreateLoader
        // through the fields set above.
        LoaderManager.getInstance(activity).initLoader(112, null, this).forceLoad();
        titleView.setText(MessageFormat.format("{0} {1}", bookName, chapter));
        // bookCode comes from database.getBookNumber and keys the subheading, commentary and note
        // lookups, as distinct from bookNumber.
        bookCode = database.getBookNumber(bookNumber);
        listView.setAdapter(adapter = createAdapter(showComments, showNotes, showNumbers));
        // The target verse is one-based and the list zero-based, so "Ver" 5 scrolls to position 4.
        // The scroll is posted so it runs after the list has been laid out, and errors there are
        // ignored.
        if (verse != 0) {
            listView.post(new Runnable() {
                public void run() {
                    try {
                        listView.smoothScrollToPositionFromTop(verse - 1, 0, 120);
                        listView.setSelection(verse - 1);
                    } catch (Exception ignore) {

                    }
                }
            });
        }
        ImageView imageHome = findViewById(study.bible.women.R.id.home);
        imageHome.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                Intent intent = new Intent(VersesActivity.this, HomeActivity.class);
                startActivity(intent);
            }
        });
        ImageView imagePrev = findViewById(study.bible.women.R.id.prev);
        ImageView imageNext = findViewById(study.bible.women.R.id.next);
        // The previous arrow is greyed at book 1, chapter 1, and the next arrow at the last
        // chapter of book bookTotal. Both stay clickable; navigateChapter itself stops at the
        // ends.
        imagePrev.setColorFilter(bookNumber == 1 && chapter == 1 ? getResources().getColor(study.bible.women.R.color.eygmfBalaam) : getResources().getColor(study.bible.women.R.color.xsubstEncampe));
        imageNext.setColorFilter(bookNumber == bookTotal && chapter == chapterCount ? getResources().getColor(study.bible.women.R.color.eygmfBalaam) : getResources().getColor(study.bible.women.R.color.xsubstEncampe));
        imagePrev.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                navigateChapter("prev");
            }
        });
        imageNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                navigateChapter("next");
            }
        });
        soundIcon = findViewById(study.bible.women.R.id.sound);
        soundIcon.setColorFilter(getResources().getColor(study.bible.women.R.color.xsubstEncampe));
        // Same three-way toggle as the listen menu item, but with type 1, so a fresh engine reads
        // the whole chapter.
        soundIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (ttsRef != null && ttsRef.get() != null && ttsRef.get().isSpeaking()) {
                    ttsRef.get().stop();
                    soundIcon.setColorFilter(getResources().getColor(study.bible.women.R.color.xsubstEncampe));
                } else {
                    if (ttsReady) {
                        speakChapter(adapter.getCursor());
                    } else {
                        startSpeech(1, "", "");
                    }
                }
            }
        });
        commentsIcon = findViewById(study.bible.women.R.id.comments);
        // Comments and notes each have a string resource switch; "0" hides the icon and leaves it
        // without a click listener.
        if (getResources().getString(study.bible.women.R.string.hbefallField).equals("0")) {
            commentsIcon.setVisibility(View.GONE);
        } else {
            commentsIcon.setColorFilter(showComments ? getResources().getColor(study.bible.women.R.color.xsubstEncampe) : getResources().getColor(study.bible.women.R.color.gpestiCnjx));
            commentsIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    toggleOption(1);
                }
            });
        }
        notesIcon = findViewById(study.bible.women.R.id.notes);
        if (getResources().getString(study.bible.women.R.string.kmesopotAshamed).equals("0")) {
            notesIcon.setVisibility(View.GONE);
        } else {
            notesIcon.setColorFilter(showNotes ? getResources().getColor(study.bible.women.R.color.xsubstEncampe) : getResources().getColor(study.bible.women.R.color.gpestiCnjx));
            notesIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    toggleOption(2);
                }
            });
        }
        numbersIcon = findViewById(study.bible.women.R.id.numbers);
        numbersIcon.setColorFilter(showNumbers ? getResources().getColor(study.bible.women.R.color.xsubstEncampe) : getResources().getColor(study.bible.women.R.color.gpestiCnjx));
        numbersIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                toggleOption(3);
            }
        });
        ImageView imageText = findViewById(study.bible.women.R.id.text);
        imageText.setColorFilter(getResources().getColor(study.bible.women.R.color.xsubstEncampe));
        imageText.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Click", "Font");
                }
                FontDialogs.instance.show(context, verse, bookNumber, chapter, chapterCount, bookName, daily);
                fontDialogShown = true;
            }
        });
        // Long presses on rows open the context menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // A tap toggles the row's mark the same way as the mark menu item, then marks the row
            // selected and reloads. adapter.getItem returns the cursor moved to that row.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                cursor = (Cursor) adapter.getItem(position);
                if (cursor != null) {
                    VerseAdapter.VerseHolder itemHolder = (VerseAdapter.VerseHolder) view.getTag();
                    String verseText = String.valueOf(itemHolder.textView.getText());
                    String verseNumber = String.valueOf(itemHolder.numberView.getText());
                    String verseID = String.valueOf(id);
                    String verseMark = cursor.getString(cursor.getColumnIndexOrThrow("mark"));
                    int priorColor = ((ColorDrawable) view.getBackground()).getColor();
                    if (verseMark.equals("0")) {
                        showColorSheet(verseID, position, priorColor, verseNumber, verseText);
                    } else {
                        database.toggleMark(verseID, 0);
                        appHelper.animateHighlight(context, view, priorColor, backgroundColor, 300, daily);
                        appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(study.bible.women.R.string.thgrwiTwelft)), "SHORT", 3);
                    }
                    view.setSelected(true);
                    LoaderManager.getInstance(activity).restartLoader(112, null, VersesActivity.this);
                }
            }
        });
        // Filtering follows query length: empty returns the current cursor, one character returns
        // the whole chapter again, and two or more run database.searchVerses within this book and
        // chapter. For example, "a" lists every verse while "ab" searches.
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            public Cursor runQuery(CharSequence constraint) {
                if (constraint == null || constraint.length() == 0) {
                    return adapter.getCursor();
                } else if (constraint.length() > 1) {
                    return database.searchVerses(bookNumber, chapter, constraint.toString());
                }
                return database.getVersesOfChapter(bookNumber, chapter);
            }
        });
        // Tapping the title opens the chapter picker for this book and records it, so onPause and
        // onDestroy hide it.
        titleView.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                ChapterPicker.instance.show(context, bookNumber, chapterCount, bookName);
                chapterDialogShown = true;
            }
        });
        // Horizontal swipes on the list change chapter (left goes forward, right goes back).
        // Vertical swipes hide or show the bottom toolbar.
        listView.setOnTouchListener(new SwipeTouchListener(context) {
            @Override
            public void onSwipeLeft() {
                navigateChapter("next");
            }

            @Override
            public void onSwipeUp() {
                bottomLayout.setVisibility(View.GONE);
            }

            @Override
            public void onSwipeDown() {
                bottomLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSwipeRight() {
                navigateChapter("prev");
            }
        });
        imgBg = appHelper.getImageBackground(context);
    }

    /**
     * Builds the long-press menu for one row from the views in its holder. It hides
     * copy-commentary when comments are disabled or empty, adds item 7777 for copying a note when
     * one exists, hides WhatsApp when it is missing, and retitles the bookmark and mark items from
     * the stored state and the row colour.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(study.bible.women.R.menu.cunnin_brethre, menu);
        MenuItem favoritoItem = menu.findItem(study.bible.women.R.id.fav);
        MenuItem marcarItem = menu.findItem(study.bible.women.R.id.mark);
        MenuItem whatsItem = menu.findItem(study.bible.women.R.id.whats);
        MenuItem notaItem = menu.findItem(study.bible.women.R.id.note);
        MenuItem copycommentItem = menu.findItem(study.bible.women.R.id.copycom);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        LinearLayout verseLayout = (LinearLayout) info.targetView;
        VerseAdapter.VerseHolder itemHolder = (VerseAdapter.VerseHolder) verseLayout.getTag();
        TextView commentView = itemHolder.commentView;
        TextView noteView = itemHolder.noteView;
        String verseComment = String.valueOf(commentView.getText());
        String verseID = String.valueOf(info.id);
        String verseNote = String.valueOf(noteView.getText());
        if (getResources().getString(study.bible.women.R.string.hbefallField).equals("0")) {
            copycommentItem.setVisible(false);
        }
        // A comment that is empty, or whose text equals the cmadneIzprn string, counts as having
        // nothing to copy.
        if (verseComment.equals("") || verseComment.contentEquals(context.getResources().getText(study.bible.women.R.string.cmadneIzprn))) {
            copycommentItem.setVisible(false);
        }
        if (getResources().getString(study.bible.women.R.string.kmesopotAshamed).equals("0")) {
            notaItem.setVisible(false);
        } else {
            // A note counts as present when it is non-empty and differs from the ilyingBecau
            // string. The note item is then retitled, and the copy-note item 7777 is added at
            // order 9, which onContextItemSelected handles.
            if (!verseNote.equals("") && !verseNote.contentEquals(context.getResources().getText(study.bible.women.R.string.ilyingBecau))) {
                notaItem.setTitle(getResources().getText(study.bible.women.R.string.eashdodWhenc));
                menu.add(Menu.NONE, 7777, 9, context.getResources().getText(study.bible.women.R.string.mfishPutteth));
            }
        }

        whatsItem.setVisible(appHelper.isWhatsappAvailable(context));
        if (database.isBookmarked(verseID)) {
            favoritoItem.setTitle(getResources().getText(study.bible.women.R.string.oiewxoZpswa));
        }
        // A background equal to the plain colour means unmarked and gives the zstillMaste title;
        // any other colour gives valmighFifty.
        marcarItem.setTitle((((ColorDrawable) verseLayout.getBackground()).getColor() == backgroundColor) ? getResources().getText(study.bible.women.R.string.zstillMaste) : getResources().getText(study.bible.women.R.string.valmighFifty));
    }

    /**
     * Inflates two menu resources into one menu and wires the search view to this activity's query
     * callbacks. Item titles are set to match the current flags and night mode, and the menu is
     * saved for toggleOption.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(study.bible.women.R.menu.egyptia_discip, menu);
        inflater.inflate(study.bible.women.R.menu.peopl_togeth, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final MenuItem searchItem = menu.findItem(study.bible.women.R.id.krefraJuniper);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // The hint names the current book and chapter, because the search only covers this
        // chapter.
        searchView.setQueryHint(getResources().getString(study.bible.women.R.string.crunningCarna) + " " + bookName + " " + chapter + "...");
        if (null != searchManager) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setSubmitButtonEnabled(true);
            searchView.setOnQueryTextListener(this);
        }
        MenuItem checkItemComen = menu.findItem(study.bible.women.R.id.comen);
        MenuItem checkItemNote = menu.findItem(study.bible.women.R.id.note);
        MenuItem checkItemNumbers = menu.findItem(study.bible.women.R.id.numbers);
        MenuItem checkItemNight = menu.findItem(study.bible.women.R.id.menu_night);
        if (showComments) {
            checkItemComen.setTitle(getResources().getString(study.bible.women.R.string.hkinsmaTaugh));
        }
        if (showNotes) {
            checkItemNote.setTitle(getResources().getString(study.bible.women.R.string.lcaesarIgrxp));
        }
        if (showNumbers) {
            checkItemNumbers.setTitle(getResources().getString(study.bible.women.R.string.mbringeFellows));
        }
        if (nightMode == 2) {
            checkItemNight.setTitle(getResources().getString(study.bible.women.R.string.tcallinIncline));
        }
        // Expanding search sets searching, which blocks speech, and greys the sound icon.
        // Collapsing clears the flag, hides the empty view and restores the tint.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searching = false;
                emptyView.setVisibility(View.INVISIBLE);
                soundIcon.setColorFilter(getResources().getColor(study.bible.women.R.color.xsubstEncampe));
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                if (analytics != null) {
                    analytics.logEvent(context, "Chapter", "Click", "Search");
                }
                searching = true;
                soundIcon.setColorFilter(getResources().getColor(study.bible.women.R.color.gpestiCnjx));
                return true;
            }
        });
        this.menu = menu;
        return true;
    }

    /**
     * Releases everything this screen may have created: the speech engine, the three kinds of ad
     * and the WebView, the adapter and its cursor, the pending message, the dialogs, and any
     * dialog singletons it opened. Each step checks for null or for its flag first, so a partly
     * built screen can still be destroyed.
     */
    @Override
    public void onDestroy() {
        releaseSpeech();
        if (nativeBannerAd != null) {
            nativeBannerAd.destroy();
        }
        if (admobNativeAd != null) {
            admobNativeAd.destroy();
        }
        if (adView != null) {
            adView.destroy();
        }
        if (webView != null) {
            webView.destroy();
        }
        if (adContainer != null) {
            adContainer.removeAllViews();
        }
        if (itemHolder != null) {
            itemHolder = null;
        }
        if (listView != null) {
            listView.setAdapter(null);
        }
        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }
        if (adapter != null) {
            adapter.swapCursor(null);
        }
        if (cursor != null) {
            cursor.close();
        }
        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog.cancel();
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog.cancel();
        }
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
        // The singletons outlive this activity, so only those this screen opened are released or
        // hidden.
        if (noteDialogShown) {
            NoteEditor.instance.release();
        }
        if (chapterDialogShown) {
            ChapterPicker.instance.hide();
        }
        if (fontDialogShown) {
            FontDialogs.instance.hide();
        }
        AppState.exitFlag = false;
        super.onDestroy();
    }

    /**
     * Reached when this activity is brought forward with a new intent. setIntent keeps getIntent
     * current, and needsRefresh suppresses the rate dialog.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        needsRefresh = true;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            final int instruction = extras.getInt("From");
            // A non-zero "From" extra reloads the verses and shows a message 300 ms later:
            // rarnonStatute for 1, sadversFourtee for any other value. The runnable is kept so
            // onPause can cancel it.
            if (instruction != 0) {
                LoaderManager.getInstance(activity).restartLoader(112, null, this);
                final int msg = instruction == 1 ? study.bible.women.R.string.rarnonStatute : study.bible.women.R.string.sadversFourtee;
                handler.postDelayed(pendingRunnable = new Runnable() {
                    public void run() {
                        appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(msg)), "LONG", 2);
                    }
                }, 300);
            }
        }
    }

    /**
     * Handles the top menu. Branches that start another screen only set i and fall through to the
     * single startActivity at the end. Dialogs, speech, option toggles and night mode return
     * early, and unknown ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Intent i;
        if (itemId == study.bible.women.R.id.init) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Top Menu", "Home");
            }
            i = new Intent(this, HomeActivity.class);
        } else if (itemId == study.bible.women.R.id.favorites) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Top Menu", "Favorites");
            }
            i = new Intent(this, FavoriteVersesActivity.class);
        } else if (itemId == study.bible.women.R.id.notes) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Top Menu", "Notes");
            }
            i = new Intent(this, NotesActivity.class);
        } else if (itemId == study.bible.women.R.id.highlighted) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Top Menu", "Highlighted");
            }
            i = new Intent(this, HighlightedVersesActivity.class);
        } else if (itemId == study.bible.women.R.id.chapters) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Top Menu", "Chap modal");
            }
            ChapterPicker.instance.show(context, bookNumber, chapterCount, bookName);
            chapterDialogShown = true;
            return true;
        } else if (itemId == study.bible.women.R.id.listen) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Top Menu", "Listen");
            }
            // Same toggle as the sound icon: it stops speech if the engine is speaking, reads the
            // chapter if it is ready, and otherwise builds an engine with type 1.
            if (ttsRef != null && ttsRef.get() != null && ttsRef.get().isSpeaking()) {
                ttsRef.get().stop();
                soundIcon.setColorFilter(getResources().getColor(study.bible.women.R.color.xsubstEncampe));
                return true;
            } else {
                if (ttsReady) {
                    speakChapter(adapter.getCursor());
                    return true;
                }
                startSpeech(1, "", "");
                return true;
            }
        } else if (itemId == study.bible.women.R.id.comen) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Top Menu", "Show comments");
            }
            toggleOption(1);
            return true;
        } else if (itemId == study.bible.women.R.id.note) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Top Menu", "Show notes");
            }
            toggleOption(2);
            return true;
        } else if (itemId == study.bible.women.R.id.numbers) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Top Menu", "Show numbers");
            }
            toggleOption(3);
            return true;
        } else if (itemId == study.bible.women.R.id.menu_daily) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Top Menu", "Daily");
            }
            i = new Intent(this, ShareVerseActivity.class);
            // The daily verse list is read by position: 0 is the chapter count, 1 the text, 2 the
            // book id, 3 the book name, 4 the verse, 5 the chapter and 7 the image; position 6 is
            // not read. An empty list opens ShareVerseActivity without extras.
            ArrayList<String> dailyVerse = appHelper.getDailyVerse(context);
            if (dailyVerse.size() > 0) {
                int chapQuant = Integer.parseInt(dailyVerse.get(0));
                String verseText = dailyVerse.get(1);
                int bookId = Integer.parseInt(dailyVerse.get(2));
                String bookName = dailyVerse.get(3);
                int verseNum = Integer.parseInt(dailyVerse.get(4));
                int chapNum = Integer.parseInt(dailyVerse.get(5));
                int imageId = Integer.parseInt(dailyVerse.get(7));

                i.putExtra("ChapQuant", chapQuant);
                i.putExtra("v_text", verseText);
                i.putExtra("b_name", bookName);
                i.putExtra("v_number", verseNum);
                i.putExtra("c_number", chapNum);
                i.putExtra("b_id", bookId);
                i.putExtra("imgBg", imageId);
                i.putExtra("from", "daily");
            }
        } else if (itemId == study.bible.women.R.id.menu_random) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Top Menu", "Random");
            }
            // The random entry opens ShareVerseActivity with no extras at all.
            i = new Intent(this, ShareVerseActivity.class);
        } else if (itemId == study.bible.women.R.id.text_size) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Top Menu", "Text size");
            }
            FontDialogs.instance.show(context, verse, bookNumber, chapter, chapterCount, bookName, daily);
            fontDialogShown = true;
            return true;
        } else if (itemId == study.bible.women.R.id.menu_ads) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Top Menu", "Remove ads");
            }
            i = new Intent(this, RemoveAdsActivity.class);
        } else if (itemId == study.bible.women.R.id.menu_settings) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Top Menu", "Settings");
            }
            i = new Intent(this, SettingsActivity.class);
        } else if (itemId == study.bible.women.R.id.menu_night) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Top Menu", "Night");
            }
            // Night mode alternates between 1 and 2, which match MODE_NIGHT_NO and MODE_NIGHT_YES.
            // The value is saved, and the engine is released before recreate() rebuilds the screen
            // in the new theme.
            if (nightMode == 1) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                nightMode = 2;
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                nightMode = 1;
            }
            prefs.edit().putInt("modType", nightMode).apply();
            releaseSpeech();
            recreate();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
        startActivity(i);
        return true;
    }

    /**
     * Stops speech without shutting the engine down, pauses the WebView and the Admob banner,
     * cancels the delayed message, and closes the chapter picker and the colour sheet, so nothing
     * keeps running while the screen is hidden.
     */
    @Override
    public void onPause() {
        super.onPause();
        AppState.exitFlag = false;
        stopSpeech();
        // Dropping the field does not detach the listener from the engine, which still holds it.
        if (utteranceListener != null) {
            utteranceListener = null;
        }
        if (soundIcon != null) {
            soundIcon.setColorFilter(getResources().getColor(study.bible.women.R.color.xsubstEncampe));
        }
        if (appHelper.isNetworkAvailable(this) && webView != null) {
            webView.onPause();
        }
        if (chapterDialogShown) {
            ChapterPicker.instance.hide();
        }
        if (adView != null) {
            adView.pause();
        }
        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        needsRefresh = true;
    }

    /**
     * Sets exitFlag, applies the font scale, resumes the ad views and closes any colour sheet left
     * open. The rate dialog appears only on screens reached through navigateChapter ("Ver"), not
     * refreshed and not purchased.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppState.exitFlag = true;
        // The scale is built as the string "1." + fontSize + "f". A fontSize of 0 gives 1.0, and 3
        // gives 1.3.
        appHelper.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat("1." + fontSize + "f"));
        if (adView != null) {
            adView.resume();
        }
        if (appHelper.isNetworkAvailable(this) && webView != null) {
            webView.onResume();
        }
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
        if (referer != null && referer.equals("Ver") && !needsRefresh && !purchased) {
            appHelper.showRateDialog(context, activity);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Like onPause, this stops speech and resets the icon. It also destroys the loaded native
     * Admob ad and, after the superclass call, hides the font dialog if this screen opened it.
     */
    @Override
    protected void onStop() {
        stopSpeech();
        AppState.exitFlag = false;
        if (utteranceListener != null) {
            utteranceListener = null;
        }
        if (soundIcon != null) {
            soundIcon.setColorFilter(getResources().getColor(study.bible.women.R.color.xsubstEncampe));
        }
        if (admobNativeAd != null) {
            admobNativeAd.destroy();
        }
        super.onStop();
        if (fontDialogShown) {
            FontDialogs.instance.hide();
        }
    }

    /**
     * A non-empty query shows the empty view and filters through the provider set in onCreate.
     * Clearing the text resets the filter, clears searching and restarts loader 112 to restore the
     * full chapter.
     */
    @Override
    public synchronized boolean onQueryTextChange(String newText) {
        if (newText != null && !newText.equals("")) {
            emptyView.setVisibility(View.VISIBLE);
        }
        searching = true;
        if (newText != null && newText.equals("")) {
            adapter.getFilter().filter("");
            searching = false;
            LoaderManager.getInstance(activity).restartLoader(112, null, this);
        } else {
            adapter.getFilter().filter(newText);
        }
        return true;
    }

    /**
     * Builds the cursor loader for id 112 on BookContract's verses URI. The chapter number goes in
     * the selection argument and the book number in the sort-order argument, with no projection or
     * selection arguments.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri versesUri = BookContract.getInstance().versesUri;
        return new CursorLoader(context, versesUri, null, String.valueOf(chapter), null, String.valueOf(bookNumber));
    }

    /**
     * Returning false lets the SearchView perform its default submit action. Filtering is already
     * done as the text changes.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Queues one verse: the spoken reference "book chapter verse", one second of silence, any
     * subheading with 900 ms of silence, then the text with id "Verse". The "Verse" id makes
     * onDone reset speechIndex and restore the icon when it finishes. The verse number must parse
     * as an integer for the subheading lookup.
     */
    public void speakVerse(String text, String verseNumber) {
        if (!ttsReady || searching) {
            Toast.makeText(activity, getResources().getStringArray(study.bible.women.R.array.jekronComest)[0], Toast.LENGTH_LONG).show();
        } else {
            if (ttsRef == null || ttsRef.get() == null) {
                Toast.makeText(activity, getResources().getStringArray(study.bible.women.R.array.jekronComest)[0], Toast.LENGTH_LONG).show();
            } else {
                HashMap<String, String> verseParams = utteranceParams("Verse");
                HashMap<String, String> headerParams = utteranceParams("Header");
                HashMap<String, String> silenceParams = utteranceParams("Silence");
                if (!appHelper.isNetworkAvailable(context)) {
                    appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(study.bible.women.R.string.hreadeEbsvw)), "SHORT", 4);
                }
                soundIcon.setColorFilter(getResources().getColor(study.bible.women.R.color.dpvmsOblati));
                ttsRef.get().speak(bookName + " " + chapter + " " + verseNumber, TextToSpeech.QUEUE_ADD, headerParams);
                ttsRef.get().playSilence(1000, TextToSpeech.QUEUE_ADD, silenceParams);
                String subheading = database.getSubheading(bookCode, chapter, Integer.parseInt(verseNumber));
                if (subheading != null && !subheading.equals("")) {
                    ttsRef.get().speak(subheading, TextToSpeech.QUEUE_ADD, null);
                    ttsRef.get().playSilence(900, TextToSpeech.QUEUE_ADD, silenceParams);
                }
                ttsRef.get().speak(text, TextToSpeech.QUEUE_ADD, verseParams);
            }
        }
    }

    /**
     * Handles buttons on the colour sheet and its actions for the verse that showColorSheet saved
     * in preferences. Each colour calls database.toggleMark: true animates from the prior colour
     * to the new one with a message, false animates back to the prior colour. Other buttons
     * bookmark, open a note, copy, share or share as an image, and every button ends by reloading
     * the list.
     */
    public void onHighlightClick(View view) {
        int vPos;
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
        // Defaults apply only if showColorSheet never ran: verse id "1", number "1", empty text,
        // position 0, and the plain background as prior colour.
        String verseID = prefs.getString("ver_id_color", "1");
        String verseNumber = prefs.getString("zknowethJonathaber", "1");
        String verseText = prefs.getString("ver_text", "");
        vPos = prefs.getInt("ver_position_color", 0);
        int priorColor = prefs.getInt("ver_prior_color", backgroundColor);
        // The row view is looked up by the saved list position, so the animation targets the row
        // that was tapped when the sheet opened.
        View v = appHelper.getViewAt(vPos, listView);
        int color;
        String shareText = appHelper.buildShareText(context, "Other", bookName, String.valueOf(chapter), verseNumber, verseText);
        if (view.getId() == study.bible.women.R.id.gray) {
            if (database.toggleMark(verseID, appHelper.getColorId("SoftGray"))) {
                color = appHelper.getColorValue(context, "SoftGray");
                appHelper.animateHighlight(context, v, priorColor, color, 300, daily);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(study.bible.women.R.string.zdiscovHokqv)), "SHORT", 3);
            } else {
                color = appHelper.getColorValue(context, "SoftGray");
                appHelper.animateHighlight(context, v, color, priorColor, 300, daily);
            }
        } else if (view.getId() == study.bible.women.R.id.blue) {
            if (database.toggleMark(verseID, appHelper.getColorId("SoftBlue"))) {
                color = appHelper.getColorValue(context, "SoftBlue");
                appHelper.animateHighlight(context, v, priorColor, color, 300, daily);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(study.bible.women.R.string.zdiscovHokqv)), "SHORT", 3);
            } else {
                color = appHelper.getColorValue(context, "SoftBlue");
                appHelper.animateHighlight(context, v, color, priorColor, 300, daily);
            }
        } else if (view.getId() == study.bible.women.R.id.pink) {
            if (database.toggleMark(verseID, appHelper.getColorId("SoftPink"))) {
                color = appHelper.getColorValue(context, "SoftPink");
                appHelper.animateHighlight(context, v, priorColor, color, 300, daily);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(study.bible.women.R.string.zdiscovHokqv)), "SHORT", 3);
            } else {
                color = appHelper.getColorValue(context, "SoftPink");
                appHelper.animateHighlight(context, v, color, priorColor, 300, daily);
            }
        } else if (view.getId() == study.bible.women.R.id.skyblue) {
            if (database.toggleMark(verseID, appHelper.getColorId("SoftSkyblue"))) {
                color = appHelper.getColorValue(context, "SoftSkyblue");
                appHelper.animateHighlight(context, v, priorColor, color, 300, daily);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(study.bible.women.R.string.zdiscovHokqv)), "SHORT", 3);
            } else {
                color = appHelper.getColorValue(context, "SoftSkyblue");
                appHelper.animateHighlight(context, v, color, priorColor, 300, daily);
            }
        } else if (view.getId() == study.bible.women.R.id.marineblue) {
            if (database.toggleMark(verseID, appHelper.getColorId("SoftMarineblue"))) {
                color = appHelper.getColorValue(context, "SoftMarineblue");
                appHelper.animateHighlight(context, v, priorColor, color, 300, daily);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(study.bible.women.R.string.zdiscovHokqv)), "SHORT", 3);
            } else {
                color = appHelper.getColorValue(context, "SoftMarineblue");
                appHelper.animateHighlight(context, v, color, priorColor, 300, daily);
            }
        } else if (view.getId() == study.bible.women.R.id.yellow) {
            if (database.toggleMark(verseID, appHelper.getColorId("SoftYellow"))) {
                color = appHelper.getColorValue(context, "SoftYellow");
                appHelper.animateHighlight(context, v, priorColor, color, 300, daily);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(study.bible.women.R.string.zdiscovHokqv)), "SHORT", 3);
            } else {
                color = appHelper.getColorValue(context, "SoftYellow");
                appHelper.animateHighlight(context, v, color, priorColor, 300, daily);
            }
        } else if (view.getId() == study.bible.women.R.id.orange) {
            if (database.toggleMark(verseID, appHelper.getColorId("SoftOrange"))) {
                color = appHelper.getColorValue(context, "SoftOrange");
                appHelper.animateHighlight(context, v, priorColor, color, 300, daily);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(study.bible.women.R.string.zdiscovHokqv)), "SHORT", 3);
            } else {
                color = appHelper.getColorValue(context, "SoftOrange");
                appHelper.animateHighlight(context, v, color, priorColor, 300, daily);
            }
        } else if (view.getId() == study.bible.women.R.id.violet) {
            if (database.toggleMark(verseID, appHelper.getColorId("SoftViolet"))) {
                color = appHelper.getColorValue(context, "SoftViolet");
                appHelper.animateHighlight(context, v, priorColor, color, 300, daily);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(study.bible.women.R.string.zdiscovHokqv)), "SHORT", 3);
            } else {
                color = appHelper.getColorValue(context, "SoftViolet");
                appHelper.animateHighlight(context, v, color, priorColor, 300, daily);
            }
        } else if (view.getId() == study.bible.women.R.id.green) {
            if (database.toggleMark(verseID, appHelper.getColorId("SoftGreen"))) {
                color = appHelper.getColorValue(context, "SoftGreen");
                appHelper.animateHighlight(context, v, priorColor, color, 300, daily);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(study.bible.women.R.string.zdiscovHokqv)), "SHORT", 3);
            } else {
                color = appHelper.getColorValue(context, "SoftGreen");
                appHelper.animateHighlight(context, v, color, priorColor, 300, daily);
            }
        } else if (view.getId() == study.bible.women.R.id.brown) {
            if (database.toggleMark(verseID, appHelper.getColorId("SoftBrown"))) {
                color = appHelper.getColorValue(context, "SoftBrown");
                appHelper.animateHighlight(context, v, priorColor, color, 300, daily);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(study.bible.women.R.string.zdiscovHokqv)), "SHORT", 3);
            } else {
                color = appHelper.getColorValue(context, "SoftBrown");
                appHelper.animateHighlight(context, v, color, priorColor, 300, daily);
            }
        } else if (view.getId() == study.bible.women.R.id.fhrjqgChaldea || view.getId() == study.bible.women.R.id.txt_favorites) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Bottom menu", "Favorites");
            }
            // Bookmark messages are chosen from the toggleBookmark result, as in the context menu:
            // false shows hgraciNytu and true shows amentiLetters.
            if (!database.toggleBookmark(verseID)) {
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(study.bible.women.R.string.hgraciNytu)), "SHORT", 1);
            } else {
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(study.bible.women.R.string.amentiLetters)), "SHORT", 1);
            }
        } else if (view.getId() == study.bible.women.R.id.ojypqtWine || view.getId() == study.bible.women.R.id.txt_note) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Bottom menu", "Notes");
            }
            NoteEditor.instance.open(context, Integer.parseInt(verseID), 0);
            noteDialogShown = true;
        } else if (view.getId() == study.bible.women.R.id.modbqHoly || view.getId() == study.bible.women.R.id.txt_copy) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Menu", "Copy");
            }
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clipData = ClipData.newPlainText(getResources().getText(study.bible.women.R.string.app_name), verseText);
                clipboard.setPrimaryClip(clipData);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(study.bible.women.R.string.cmadneIzprn)), "SHORT", 0);
            }
        } else if (view.getId() == study.bible.women.R.id.zmelatiDescen || view.getId() == study.bible.women.R.id.cgoodsVineyar) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Menu", "Share");
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(study.bible.women.R.string.ojonatConsult));
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getResources().getString(study.bible.women.R.string.orefresStricke)));
        } else if (view.getId() == study.bible.women.R.id.fwfsniAlien || view.getId() == study.bible.women.R.id.txt_img) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Menu", "Share as img");
            }
            // Same extras as the share-as-image item in onContextItemSelected, with the verse
            // taken from preferences instead of the row holder.
            Intent imgIntent = new Intent(context, ShareVerseActivity.class);
            imgIntent.putExtra("ChapQuant", chapterCount);
            imgIntent.putExtra("v_text", verseText);
            imgIntent.putExtra("b_name", bookName);
            imgIntent.putExtra("v_number", Integer.parseInt(verseNumber));
            imgIntent.putExtra("c_number", chapter);
            imgIntent.putExtra("b_id", bookNumber);
            imgIntent.putExtra("imgBg", imgBg);
            imgIntent.putExtra("ref", "Verses");
            imgIntent.putExtra("from", "verse");
            imgIntent.setAction(Long.toString(System.currentTimeMillis()));
            startActivity(imgIntent);
        }
        // Every button ends by selecting the tapped view and restarting loader 112, so the rows
        // redraw from the database state.
        view.setSelected(true);
        LoaderManager.getInstance(activity).restartLoader(112, null, VersesActivity.this);
    }

    /**
     * Handler subclass whose only use here is postDelayed and removeCallbacks for the onNewIntent
     * message.
     */
    private static class WeakHandler extends Handler {

        public WeakHandler(VersesActivity activity) {
            new WeakReference<>(activity);
        }
    }
}
