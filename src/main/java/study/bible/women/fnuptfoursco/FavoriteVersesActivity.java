/*
 * Shows the verses the user has bookmarked as a list. A CursorLoader with id 112 loads them from
 * BookContract's favourites URI. An anonymous VerseAdapter2 draws each row: its getView decrypts
 * the verse with AppState.cipherKey, colours the row by its mark, and adds commentary and note
 * lines when resource flags allow. A long press or a row's menu button opens a context menu, whose
 * handler reads the row through the view's ViewHolder tag and toggles the bookmark, shares,
 * copies, opens the note editor or changes the mark. Picking a colour goes through shared
 * preferences: saveColorAndShowSheet stores the verse and opens a bottom sheet, and
 * onHighlightClick reads those keys back when a sheet button is pressed. Actions that change
 * stored data restart loader 112, so the rows are rebuilt from the provider.
 */
package study.bible.women.fnuptfoursco;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import adapters.VerseAdapter2;

import notes.NoteEditor;

import study.bible.women.AppState;
import study.bible.women.BaseActivity;
import study.bible.women.HomeActivity;
import study.bible.women.R;
import study.bible.women.activities.HighlightedVersesActivity;
import study.bible.women.activities.NotesActivity;
import study.bible.women.activities.RemoveAdsActivity;
import study.bible.women.activities.ShareVerseActivity;
import study.bible.women.common.BookContract;
import study.bible.women.common.SettingsActivity;

/**
 * Receives the favourites cursor as its own LoaderCallbacks. appContext, appHelper, prefs,
 * database and analytics are used throughout but are declared in the superclass chain, not here.
 */
@SuppressLint("StaticFieldLeak")
public class FavoriteVersesActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The list carries one non-selectable header view, so every list position is one more than the
     * matching cursor row. onContextItemSelected, onHighlightClick and the targetVerse selection
     * all work in list positions.
     */
    private ListView verseList;
    /**
     * Full-screen overlay holding the large progress bar. onCreate adds it over the content root,
     * and onLoadFinished hides it on every load result, including a null cursor.
     */
    private RelativeLayout loadingContainer;
    /**
     * The last ViewHolder bound in getView, kept only in this field; onDestroy clears it.
     */
    private VerseAdapter2.ViewHolder holder;
    /**
     * fontSizeIndex is the "fontSize" preference, read once in onCreate and turned into a scale in
     * onResume. backgroundColor is the unmarked row colour: onCreateContextMenu compares a row's
     * background with it to tell marked from unmarked rows, and onHighlightClick falls back to it
     * as the prior colour.
     */
    private int fontSizeIndex, backgroundColor;
    /**
     * Reassigned to the adapter's current cursor each time getView or onContextItemSelected runs,
     * so it is whichever cursor the adapter held last; onDestroy closes it.
     */
    private Cursor cursor;
    private VerseAdapter2 adapter;
    private TextView headerView;
    /**
     * Holds only the most recently created sheet. onPause, onDestroy and onHighlightClick each
     * dismiss, cancel and null it, so it stays null until saveColorAndShowSheet builds a new one.
     */
    private BottomSheetDialog bottomSheet;
    /**
     * Set to this in onCreate. It is the LoaderManager owner for every restart and is checked with
     * isFinishing before the sheet is shown.
     */
    private AppCompatActivity activity;
    /**
     * The window's android.R.id.content frame. It hosts the loading overlay and is the view passed
     * to every appHelper.showMessage call.
     */
    private ViewGroup contentRoot;
    /**
     * Taken from the "Ver" extra. It stays 0 when there is no bundle, and getInt returns 0 when
     * the key is absent; 0 means no row is selected on start.
     */
    private int targetVerse;
    /**
     * Set when the note editor is opened from either menu, so onDestroy releases
     * NoteEditor.instance only if it was used.
     */
    private boolean notesChanged;

    /**
     * Cursor columns bound by the adapter, paired by index with toViews: "texto" fills the first
     * view, "numero" the second and "capitulo" the third. Both arrays must keep the same length
     * and order.
     */
    String[] fromColumns = {
            "texto",
            "numero",
            "capitulo"
    };

    int[] toViews = {
            R.id.siwtpzHallow,
            R.id.zknowethJonatha,
            R.id.dconcerDestroy
    };

    /**
     * Ignores id and args and always returns a new CursorLoader over the favourites URI, with no
     * projection, selection, arguments or sort order. Every column therefore comes back, in the
     * provider's default order. initLoader and restartLoader both reach it with id 112.
     */
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = BookContract.getInstance().favoritesUri;
        return new CursorLoader(appContext, uri, null, null, null, null);
    }

    /**
     * Hides the loading overlay first, so it disappears even when no usable cursor arrives. A null
     * or closed cursor leaves the adapter with its previous rows. Otherwise the new cursor
     * replaces the old one; if it is empty, a long message is also shown and the list stays bound
     * to the empty cursor.
     */
    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {

        loadingContainer.setVisibility(View.INVISIBLE);

        if ((data != null) && (!data.isClosed())) {
            adapter.swapCursor(data);
            if (data.getCount() == 0) {
                appHelper.showMessage(appContext, contentRoot, String.valueOf(getResources()
                                .getText(R.string.odescriTimbrel)),
                        "LONG", 0);
            }
        }
    }

    /**
     * Detaches the cursor the loader is about to invalidate and closes the one the adapter hands
     * back. If the adapter does not exist yet, nothing is done.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        if (adapter != null) {
            Cursor previousCursor = adapter.swapCursor(null);
            if (previousCursor != null) {
                previousCursor.close();
            }
        }
    }

    /**
     * Stores the verse picked from the context menu in preferences and opens the colour sheet.
     * onHighlightClick reads the same keys back when a sheet button is pressed, so key names and
     * types must match on both sides. The work is posted to the UI thread because the sheet is a
     * dialog.
     */
    public void saveColorAndShowSheet(String id, int position, int priorColor,
                                      String versNum, String vText,
                                      String bookName, int chapter, int bookID) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // apply updates the in-memory preferences at once and writes to disk later, so
                // onHighlightClick sees these values even if the write has not finished. Each call
                // overwrites all eight keys, so only the last verse sent here is remembered.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("ver_id_color", id);
                editor.putInt("ver_position_color", position);
                editor.putInt("ver_prior_color", priorColor);
                editor.putInt("ver_capitulo", chapter);
                editor.putInt("ver_id_libro", bookID);
                editor.putString("zknowethJonathaber", versNum);
                editor.putString("ver_text", vText);
                editor.putString("ver_nombre_libro", bookName);
                editor.apply();

                // The sheet layout is chosen by API level: one for Lollipop and later, another
                // below. onHighlightClick dispatches on view ids, so a sheet button is handled
                // only if its layout uses an id that method checks.
                int layoutId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                        R.layout.christ_brought : R.layout.creatur_pybne;
                @SuppressLint("InflateParams")
                View contentView = getLayoutInflater().inflate(layoutId, null);
                // A new dialog is made on every call and stored in bottomSheet, so later dismiss
                // calls reach only this latest one.
                bottomSheet = new BottomSheetDialog(FavoriteVersesActivity.this);
                bottomSheet.setContentView(contentView);

                // activity is set in onCreate. While it is null or finishing, the dialog is still
                // built and kept in the field but is not shown.
                if (!(activity == null || activity.isFinishing())) {
                    bottomSheet.show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Resolves the long-pressed row, reads its shown text through the ViewHolder tag, builds the
     * three share texts, then branches on the menu item id. Every handled branch returns true,
     * even when nothing happens, for example when there is no clipboard service. An unlisted item
     * id, or an empty cursor, falls through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final int position = info.position;
        cursor = adapter.getCursor();
        // The list has a header view, so list positions are one ahead of the cursor
        cursor.moveToPosition(position - 1);

        if ((cursor.getCount() != 0) && (cursor != null)) {
            // targetView is the row root, and its tag is the holder filled in getView. These views
            // therefore hold the decrypted verse text and the chapter with the colon getView
            // appended, not raw cursor values.
            LinearLayout vContainer = (LinearLayout) info.targetView;
            int itemId;
            VerseAdapter2.ViewHolder holder = (VerseAdapter2.ViewHolder) vContainer.getTag();
            TextView numeroText = holder.numberView;
            TextView verseView = holder.verseView;
            TextView commentText = holder.commentView;
            TextView noteText = holder.noteView;
            TextView chapText = holder.chapterView;
            TextView bName = holder.bookNameView;

            itemId = item.getItemId();
            // info.id is the adapter's row id for the pressed item. It serves as the verse id for
            // the database, the note editor and the sheet.
            String verseId = String.valueOf(info.id);
            String numero = String.valueOf(numeroText.getText());
            // getView shows the chapter as "12:", so the colon is removed to give "12" for the
            // share text and for later parseInt calls.
            String chap = String.valueOf(chapText.getText()).replace(":", "");
            String verseText = String.valueOf(verseView.getText());
            String bookName = String.valueOf(bName.getText());
            String vComment = String.valueOf(commentText.getText());
            String vNote = String.valueOf(noteText.getText());

            // Built for every item, even though each branch uses at most one. The second argument
            // selects the per-channel format inside appHelper.buildShareText.
            String fbShareText =
                    appHelper.buildShareText(appContext, "FB", bookName, chap, numero, verseText);
            String otherShareText =
                    appHelper.buildShareText(appContext, "Other", bookName, chap, numero, verseText);
            String whatsShareText =
                    appHelper.buildShareText(appContext, "WA", bookName, chap, numero, verseText);

            if (itemId == R.id.fav) {
                // toggleBookmark's result only picks which message appears. The loader restart
                // afterwards reruns the favourites query, so the list reflects the change.
                boolean isVerseOnFavorite = database.toggleBookmark(verseId);

                if (isVerseOnFavorite) {
                    appHelper.showMessage(appContext, contentRoot, String.valueOf(getResources()
                                    .getText(R.string.amentiLetters)),
                            "SHORT", 1);
                } else {
                    appHelper.showMessage(appContext, contentRoot, String.valueOf(getResources()
                                    .getText(R.string.hgraciNytu)),
                            "SHORT", 1);
                }

                LoaderManager.getInstance(activity).restartLoader(112, null, FavoriteVersesActivity.this);
                return true;
            } else if (itemId == R.id.share) {
                // A plain-text send through the system chooser, so any app that accepts text can
                // receive the "Other" share text.
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.ojonatConsult));
                shareIntent.putExtra(Intent.EXTRA_TEXT, otherShareText);
                shareIntent.setType("text/plain");
                startActivity(Intent.createChooser(shareIntent,
                        getResources().getString(R.string.orefresStricke)));
                return true;
            } else if (itemId == R.id.whats) {
                // WhatsApp is tried only when it is installed. Without it, or when no app
                // handles the intent, the item still counts as handled.
                if (appHelper.isWhatsappAvailable(appContext)) {
                    try {
                        if (analytics != null) {
                            analytics.logEvent(appContext, "Chapter", "Menu", "Whatsapp");
                        }
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setPackage("com.whatsapp");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, whatsShareText);
                        sendIntent.setType("text/plain");
                        startActivity(sendIntent);
                    } catch (ActivityNotFoundException e) {
                    }
                }
                return true;
            } else if (itemId == R.id.face) {
                if (analytics != null) {
                    analytics.logEvent(appContext, "Chapter", "Menu", "Facebook");
                }

                // The ShareDialog gets the verse as its quote and a Play Store link to this app's
                // package. The referrer part is URL-encoded; for a package p it decodes to
                // utm_source=app&utm_medium=fb&utm_term=p.
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setQuote(fbShareText)
                        .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id="
                                + getPackageName()
                                + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D"
                                + getPackageName()))
                        .build();
                ShareDialog shareDialog = new ShareDialog(FavoriteVersesActivity.this);
                shareDialog.show(content);
                return true;
            } else if (itemId == R.id.note) {
                // The verse id must fit in an int, because Integer.parseInt throws
                // NumberFormatException otherwise.
                NoteEditor.instance.open(appContext, Integer.parseInt(verseId), 1);
                // Makes onDestroy call NoteEditor.instance.release.
                notesChanged = true;
                return true;
            } else if (itemId == R.id.copy) {

                // Copies the formatted "Other" share text, with book, chapter and verse, not the
                // bare verse. With no clipboard service, nothing is copied and no message is
                // shown.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), otherShareText);
                    clipboard.setPrimaryClip(clip);
                    appHelper.showMessage(appContext, contentRoot, String.valueOf(getResources()
                                    .getText(R.string.cmadneIzprn)),
                            "SHORT", 0);
                }
                return true;
            } else if (itemId == R.id.copycom) {
                // An empty commentary copies nothing and shows no message, yet the item still
                // counts as handled. onCreateContextMenu hides this item when the commentary view
                // is empty.
                if (!vComment.equals("")) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

                    if (clipboard != null) {
                        ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), vComment);
                        clipboard.setPrimaryClip(clip);
                        appHelper.showMessage(appContext, contentRoot, String.valueOf(getResources()
                                        .getText(R.string.cmadneIzprn)),
                                "SHORT", 0);
                    }
                }
                return true;
            } else if (itemId == 7777) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), vNote);
                    clipboard.setPrimaryClip(clip);
                    appHelper.showMessage(appContext, contentRoot, String.valueOf(getResources()
                                    .getText(R.string.cmadneIzprn)),
                            "SHORT", 0);
                }
                return true;
            } else if (itemId == R.id.mark) {

                // getView sets every row background with setBackgroundColor, which gives a
                // ColorDrawable, so this cast reads the row's current colour. That colour becomes
                // the start colour of the highlight animation.
                int verseColor = ((ColorDrawable) vContainer.getBackground()).getColor();
                // Read from the cursor positioned one row back to allow for the header. mark and
                // libro are stored as strings and parsed wherever numbers are needed.
                String oldMark = cursor.getString(cursor.getColumnIndexOrThrow("mark"));
                int bookNumber = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));

                // "0" means unmarked, so the sheet opens to pick a colour. Otherwise the mark is
                // set back to 0 and the row fades to the unmarked backgroundColor.
                if (oldMark.equals("0")) {
                    saveColorAndShowSheet(verseId, position, verseColor, numero,
                            verseText, bookName, Integer.parseInt(chap), bookNumber);
                } else {
                    database.toggleMark(verseId, 0);
                    appHelper.animateHighlight(appContext, vContainer, verseColor, backgroundColor, 300, 0);
                    appHelper.showMessage(appContext, contentRoot, String.valueOf(getResources()
                                    .getText(R.string.thgrwiTwelft)),
                            "SHORT", 3);
                }
                // Runs in both branches. When the sheet was opened, no colour has been chosen yet;
                // onHighlightClick restarts the loader again after the choice.
                LoaderManager.getInstance(activity).restartLoader(112, null, FavoriteVersesActivity.this);
                return true;
            } else if (itemId == R.id.share_as_img) {
                if (analytics != null) {
                    analytics.logEvent(appContext, "Chapter", "Menu", "Share with img");
                }

                // itemId is reused here for the book number from the libro column. The menu id is
                // not needed past this point.
                itemId = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));
                // ShareVerseActivity gets the whole reference as extras: the book's chapter count,
                // the verse text, the book name, the verse and chapter numbers, the book id and
                // the image background from appHelper.
                int chapterCount = database.getChapterCount(itemId);

                Intent badgeIntent = new Intent(appContext, ShareVerseActivity.class);
                badgeIntent.putExtra("ChapQuant", chapterCount);
                badgeIntent.putExtra("v_text", verseText);
                badgeIntent.putExtra("b_name", bookName);
                badgeIntent.putExtra("v_number", Integer.parseInt(numero));
                badgeIntent.putExtra("c_number", Integer.parseInt(chap));
                badgeIntent.putExtra("b_id", itemId);
                badgeIntent.putExtra("imgBg", appHelper.getImageBackground(appContext));
                badgeIntent.putExtra("ref", "Verses");
                badgeIntent.putExtra("from", "verse");
                // The action is the current time in milliseconds, so each launched intent carries
                // a different action string.
                badgeIntent.setAction(Long.toString(System.currentTimeMillis()));

                startActivity(badgeIntent);
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The cipher key is read from preferences before the loader is started, so it is set before
     * getView decrypts any row.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forests_iniquit);
        AppState.activeScreen = 0;
        activity = this;

        appHelper.applyWindowStyle(appContext, getWindow());

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayShowTitleEnabled(false);

            @SuppressLint("InflateParams")
            View customNav = LayoutInflater.from(this).inflate(R.layout.stand_murmu, null);
            headerView = customNav.findViewById(R.id.vtheretoCamest);
            ab.setCustomView(customNav);
            ab.setDisplayShowCustomEnabled(true);
        }

        if (analytics != null) {
            analytics.logScreen(this, "Favorites");
        }

        headerView.setText(getResources().getString(R.string.cmarveloWonder));

        // "fontSize" holds an index, not a size; onResume turns it into a scale factor.
        // AppState.cipherKey falls back to the literal "DEFAULT" when the preference is missing,
        // and getView decrypts every row with it.
        fontSizeIndex = prefs.getInt("fontSize", 0);
        AppState.cipherKey = prefs.getString("zkeepinNeverth", "DEFAULT");

        // forceLoad asks the loader to run its query at once. 112 is the id that every later
        // restartLoader call reuses.
        LoaderManager.getInstance(this).initLoader(112, null, this).forceLoad();
        // The same colour as the overlay background. getView paints unmarked rows with it, and the
        // context menu compares row backgrounds against it.
        backgroundColor = getResources().getColor(R.color.qcoverBiznd);
        contentRoot = findViewById(android.R.id.content);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            targetVerse = bundle.getInt("Ver");
        }

        verseList = findViewById(R.id.oprovokSayest);
        // Only one row can be checked at a time.
        verseList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // The overlay fills the content root with the unmarked background colour and holds a 100
        // by 100 pixel progress bar centred in it. It stays until onLoadFinished makes it
        // invisible.
        loadingContainer = new RelativeLayout(this);
        loadingContainer.setBackgroundColor(getResources().getColor(R.color.qcoverBiznd));
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        progressBar.setLayoutParams(params);
        progressBar.setIndeterminate(true);
        // The bar is also the list's empty view, so the list toggles its visibility whenever the
        // adapter has no rows. It can only appear while its parent overlay is visible.
        verseList.setEmptyView(progressBar);
        RelativeLayout.LayoutParams rl_params = new RelativeLayout.LayoutParams(100, 100);
        rl_params.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingContainer.addView(progressBar, rl_params);
        contentRoot.addView(loadingContainer);

        // This local TextView shadows the headerView field. The field is the action-bar title;
        // this one is the list header, showing the same string.
        TextView headerView = new TextView(this);
        headerView.setText(getResources().getString(R.string.cmarveloWonder));
        headerView.setTextSize(34);
        headerView.setTextColor(getResources().getColor(R.color.xsubstEncampe));
        headerView.setPadding(appHelper.dpToPx(appContext, 15), appHelper.dpToPx(appContext, 15),
                0, appHelper.dpToPx(appContext, 15));
        headerView.setGravity(Gravity.START);
        // A newly created TextView normally has no layout params yet, so the else branch builds
        // AbsListView params, the type a ListView header needs. The if branch only adjusts params
        // that were already present.
        AbsListView.LayoutParams absParams = (AbsListView.LayoutParams) headerView.getLayoutParams();
        if (absParams != null) {
            absParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            absParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            absParams = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }

        headerView.setLayoutParams(absParams);
        // Passing false for isSelectable keeps the header out of clicks and selection, yet it
        // still takes list position 0. That is why list positions run one ahead of the cursor.
        verseList.addHeaderView(headerView, null, false);

        // Created with no cursor; onLoadFinished swaps one in. The overridden getView finishes
        // each row after the superclass has bound fromColumns to toViews.
        adapter = new VerseAdapter2(
                this,
                R.layout.answere_laughe,
                null,
                fromColumns,
                toViews,
                0, 0) {
            // Reads the bound text back from the views, decrypts it, looks up the book name,
            // commentary and note, and sets colours and click listeners. It queries the database
            // for every row drawn, so scrolling repeats these lookups.
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                // mark and libro are read from this cursor after super.getView, which relies on
                // the cursor sitting on the row just bound.
                cursor = getCursor();
                View curView = super.getView(position, convertView, parent);
                holder = (VerseAdapter2.ViewHolder) curView.getTag();

                TextView verseView = holder.verseView;
                TextView numberView = holder.numberView;
                TextView chapterView = holder.chapterView;
                TextView bookNameView = holder.bookNameView;
                TextView commentView = holder.commentView;
                TextView noteView = holder.noteView;

                ImageView menuButton = holder.menuButton;
                ImageView shareButton = holder.shareButton;

                // Captured before the chapter text is changed to "n:" below, so the share listener
                // gets the bare chapter number.
                String chapNumber = chapterView.getText().toString();
                String numero = numberView.getText().toString();

                // The bound verse text is ciphertext. It is decrypted with the key loaded in
                // onCreate, and the result is parsed as HTML further down.
                String vText = appHelper.decrypt(verseView.getText().toString(), AppState.cipherKey);

                String mark = cursor.getString(cursor.getColumnIndexOrThrow("mark"));
                // The chapter, verse and libro values must be numeric strings. parseInt throws on
                // anything else, and the row cannot be drawn.
                int chapterNumber = Integer.parseInt(chapNumber);
                int verseNumber = Integer.parseInt(numero);
                int book = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));
                // The raw libro value is used for the book name, the chapter count and
                // openChapter. The number from getBookNumber is used only for the commentary and
                // note lookups.
                int bookNumber = database.getBookNumber(book);

                String bookName = database.getBookName(book);

                verseView.setText(Html.fromHtml(vText));
                bookNameView.setText(bookName);
                // onContextItemSelected strips this trailing colon again; for chapter 5 the view
                // shows "5:".
                chapterView.setText(String.format("%s:", chapNumber));

                // Any mark other than "0" sets the row background to the colour appHelper maps
                // from the mark id.
                int markId = Integer.parseInt(mark);
                if (!mark.equals("0")) {
                    curView.setBackgroundColor(appHelper.getColorValue(appContext,
                            appHelper.getMarkColorId(markId)));

                    // modType defaults to 1. Only 2 recolours the share and menu icons and the
                    // chapter, verse and book labels on marked rows.
                    int modType = prefs.getInt("modType", 1);

                    if (modType == 2) {

                        shareButton.setColorFilter(appContext.getResources()
                                .getColor(R.color.dpvmsOblati));
                        menuButton.setColorFilter(appContext.getResources()
                                .getColor(R.color.rzebadiCorpse));
                        chapterView.setTextColor(appContext.getResources()
                                .getColor(R.color.rzebadiCorpse));
                        numberView.setTextColor(appContext.getResources()
                                .getColor(R.color.rzebadiCorpse));
                        bookNameView.setTextColor(appContext.getResources()
                                .getColor(R.color.rzebadiCorpse));
                    }
                } else {
                    // Unmarked rows are set back to backgroundColor, which recycled views need.
                    // onCreateContextMenu compares against this colour to choose the mark item's
                    // title.
                    curView.setBackgroundColor(backgroundColor);
                    shareButton.setColorFilter(appContext.getResources()
                            .getColor(R.color.ocanstEhcy));
                    menuButton.setColorFilter(appContext.getResources()
                            .getColor(R.color.xsubstEncampe));
                    chapterView.setTextColor(appContext.getResources()
                            .getColor(R.color.dpvmsOblati));
                    numberView.setTextColor(appContext.getResources()
                            .getColor(R.color.dpvmsOblati));
                    bookNameView.setTextColor(appContext.getResources()
                            .getColor(R.color.dpvmsOblati));
                }

                String verseComment;
                // Commentary appears only when the resource string is "1" and the database returns
                // text. Otherwise the view is hidden and emptied, and that empty text is what
                // hides the copy-commentary item in the context menu.
                if (getResources().getString(R.string.hbefallField).equals("1")) {
                    verseComment = database.getCommentary(bookNumber, chapterNumber, verseNumber);

                    if (verseComment != null) {
                        commentView.setVisibility(View.VISIBLE);
                        commentView.setText(Html.fromHtml(verseComment));
                    } else {
                        commentView.setVisibility(View.GONE);
                        commentView.setText("");
                    }
                } else {
                    commentView.setVisibility(View.GONE);
                    commentView.setText("");
                }

                if (getResources().getString(R.string.kmesopotAshamed).equals("1")) {
                    String verseNote = database.getNote(bookNumber, chapterNumber, verseNumber);
                    if (verseNote != null) {
                        // split takes a regex, so the pipe is escaped. Only the first segment is
                        // shown: "Note text|extra" shows "Note text", and a note without "|" is
                        // shown whole.
                        String[] matches = verseNote.split("\\|");
                        noteView.setVisibility(View.VISIBLE);
                        noteView.setText(matches[0]);
                    } else {
                        noteView.setVisibility(View.GONE);
                    }
                } else {
                    noteView.setVisibility(View.GONE);
                }

                // Tapping a row opens its chapter through appHelper.openChapter, passing the book
                // name, the chapter, the raw book id, the verse number and the book's chapter
                // count.
                curView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        appHelper.openChapter(appContext, bookName, chapterNumber, book, verseNumber,
                                database.getChapterCount(book), 0);
                    }
                });

                // The menu button asks the activity to open a context menu for itself.
                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openContextMenu(v);
                    }
                });

                // Shares straight to the ShareDialog without going through the context menu, using
                // the bare chapter number and the decrypted verse captured above.
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String fbShareText = appHelper.buildShareText(appContext, "FB",
                                bookName, chapNumber, numero, vText);

                        if (analytics != null) {
                            analytics.logEvent(appContext, "Verse", "Menu", "Facebook");
                        }

                        ShareLinkContent content = new ShareLinkContent.Builder()
                                .setQuote(fbShareText)
                                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id="
                                        + getPackageName()
                                        + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D"
                                        + getPackageName()))
                                .build();
                        ShareDialog shareDialog = new ShareDialog(FavoriteVersesActivity.this);
                        shareDialog.show(content);
                    }
                });

                return curView;
            }
        };

        verseList.setAdapter(adapter);
        // Registering the list makes a long press call onCreateContextMenu with an
        // AdapterContextMenuInfo for the pressed row.
        registerForContextMenu(verseList);
        // A row click marks the row selected and reloads the favourites.
        verseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                view.setSelected(true);
                LoaderManager.getInstance(activity).restartLoader(112, null, FavoriteVersesActivity.this);
            }
        });

        // Posted so the selection happens after the list is laid out. The position counts the
        // header, so targetVerse 1 selects the first verse row.
        if (targetVerse != 0) {
            verseList.post(new Runnable() {
                @Override
                public void run() {
                    verseList.setSelection(targetVerse);
                }
            });
        }
    }

    /**
     * Builds the verse menu and adjusts it from the row's shown views. Listen is always hidden,
     * the WhatsApp item follows availability, and the favourite and mark titles follow the verse's
     * current state.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.cunnin_brethre, menu);

        MenuItem favMenu = menu.findItem(R.id.fav);
        MenuItem markMenu = menu.findItem(R.id.mark);
        MenuItem whatsMenu = menu.findItem(R.id.whats);
        MenuItem noteMenu = menu.findItem(R.id.note);
        MenuItem copyComMenu = menu.findItem(R.id.copycom);
        MenuItem listenMenu = menu.findItem(R.id.listen);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        LinearLayout vContainer = (LinearLayout) info.targetView;
        VerseAdapter2.ViewHolder holder = (VerseAdapter2.ViewHolder) vContainer.getTag();
        TextView commentText = holder.commentView;
        TextView noteText = holder.noteView;

        String verseId = String.valueOf(info.id);
        String comment = String.valueOf(commentText.getText());
        String note = String.valueOf(noteText.getText());
        listenMenu.setVisible(false);

        // Copy-commentary is hidden whenever the commentary resource flag is "0", whatever the row
        // shows.
        if (getResources().getString(R.string.hbefallField).equals("0")) {
            copyComMenu.setVisible(false);
        }

        // A comment equal to the copied-message string is treated like an empty one and also hides
        // the item.
        if (comment.equals("") || (comment.contentEquals(appContext.getResources()
                .getText(R.string.cmadneIzprn)))) {
            copyComMenu.setVisible(false);
        }

        String showNotes = getResources().getString(R.string.kmesopotAshamed);
        if (showNotes.equals("0")) {
            noteMenu.setVisible(false);
        } else {
            // For a note that is neither empty nor the placeholder string, the note item gets its
            // alternate title and an extra item with id 7777 and order 9 is added.
            // onContextItemSelected handles that id by copying the note.
            if (!note.equals("") && !note.contentEquals(appContext.getResources().getText(R.string.ilyingBecau))) {
                noteMenu.setTitle(getResources().getText(R.string.eashdodWhenc));
                menu.add(0, 7777, 9, appContext.getResources().getText(R.string.mfishPutteth));
            }
        }

        whatsMenu.setVisible(appHelper.isWhatsappAvailable(appContext));

        // The favourite title changes only for a bookmarked verse; otherwise the title from the
        // menu resource stays.
        if (database.isBookmarked(verseId)) {
            favMenu.setTitle(getResources().getText(R.string.oiewxoZpswa));
        }

        int bgColor;
        bgColor = ((ColorDrawable) vContainer.getBackground()).getColor();
        // A row still on backgroundColor is unmarked, and the mark item's title is chosen from
        // that.
        if (bgColor == backgroundColor) {
            markMenu.setTitle(getResources().getText(R.string.zstillMaste));
        } else {
            markMenu.setTitle(getResources().getText(R.string.valmighFifty));
        }
    }

    /**
     * The fav item is always hidden here. The store and video items are hidden unless appHelper
     * reports their sections as enabled. Returning true shows the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.yczgv_sawest, menu);

        MenuItem menuFav = menu.findItem(R.id.menu_fav);
        MenuItem menuStore = menu.findItem(R.id.menu_store);
        MenuItem menuVideo = menu.findItem(R.id.menu_video);

        if (!appHelper.isSectionEnabled(appContext, "str")) {
            menuStore.setVisible(false);
        }

        if (!appHelper.isSectionEnabled(appContext, "vid")) {
            menuVideo.setVisible(false);
        }

        menuFav.setVisible(false);
        return true;
    }

    /**
     * Tears down after the superclass: unhooks the cursor from the adapter, closes the last cursor
     * fetched from it, and clears the list's adapter. It also releases the note editor only if it
     * was opened here, and removes any open sheet.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.swapCursor(null);
        }
        if (cursor != null) {
            cursor.close();
        }
        if (verseList != null) {
            verseList.setAdapter(null);
        }
        if (holder != null) {
            holder = null;
        }
        if (notesChanged) {
            NoteEditor.instance.release();
        }
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
    }

    /**
     * Branches that build an intent fall through to the single startActivity at the end. Store,
     * video, the remove-ads case with missing ids, and the up button return early; unknown items
     * go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        if (item.getItemId() == R.id.menu_notes) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Fav menu", "Click", "Notes");
            }
            intent = new Intent(FavoriteVersesActivity.this, NotesActivity.class);
        } else if (item.getItemId() == R.id.menu_high) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Fav menu", "Click", "Marked");
            }
            intent = new Intent(FavoriteVersesActivity.this, HighlightedVersesActivity.class);
        } else if (item.getItemId() == R.id.menu_feedback) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Fav menu", "Click", "Feedback");
            }

            // Feedback is an email send through a chooser. The address and subject prefix come
            // from resources, and the subject ends with this app's package name.
            Intent email = new Intent(Intent.ACTION_SEND);
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{
                    getResources().getString(R.string.fwritingUnclea)});
            email.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.edispleaGedera) +
                    ": " + getPackageName());
            email.setType("message/rfc822");
            intent = Intent.createChooser(email, getResources().getString(R.string.lxkurtHope));
        } else if (item.getItemId() == R.id.menu_settings) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Fav menu", "Click", "Settings");
            }
            intent = new Intent(FavoriteVersesActivity.this, SettingsActivity.class);
        } else if (item.getItemId() == R.id.menu_store) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Fav menu", "Click", "Store");
            }
            appHelper.openSection(appContext, "str");
            return true;
        } else if (item.getItemId() == R.id.menu_video) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Fav menu", "Click", "Video");
            }
            appHelper.openSection(appContext, "vid");
            return true;
        } else if (item.getItemId() == R.id.menu_ads) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Fav menu", "Click", "Remove ads");
            }

            String pubsid1 = appContext.getResources().getString(R.string.ltinklinFloods);
            String pubsid2 = appContext.getResources().getString(R.string.jsojournThat);

            // The remove-ads screen opens only when both resource ids are non-empty; otherwise the
            // item is consumed without doing anything.
            if (pubsid1.equals("") || (pubsid2.equals(""))) {
                return true;
            }
            intent = new Intent(FavoriteVersesActivity.this, RemoveAdsActivity.class);
        } else if (item.getItemId() == R.id.menu_home) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Fav menu", "Click", "Home");
            }
            intent = new Intent(FavoriteVersesActivity.this, HomeActivity.class);
        } else if (item.getItemId() == android.R.id.home) {
            // The up arrow acts like back, and the superclass still receives the item afterwards.
            onBackPressed();
            return super.onOptionsItemSelected(item);
        } else {
            return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The sheet never survives a pause, but its verse data stays in preferences for
        // onHighlightClick.
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Index 0 gives "1.0f" and index 3 gives "1.3f". Float.parseFloat accepts the trailing f,
        // so the scales are 1.0 and 1.3.
        String fontSizeStr = "1." + fontSizeIndex + "f";
        appHelper.applyFontScale(this, getResources().getConfiguration(),
                Float.parseFloat(fontSizeStr));
        // "ExtraData" is reset to an empty string each time the screen resumes.
        prefs.edit().putString("ExtraData", "").apply();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // Handles the buttons of the verse options bottom sheet
    public void onHighlightClick(View view) {

        // The sheet closes before the stored verse is acted on, so every button ends the sheet.
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }

        // These defaults apply only if saveColorAndShowSheet never stored values. Verse id and
        // number default to "1", chapter and book to 0, and the prior colour to the unmarked
        // backgroundColor.
        String verseId = prefs.getString("ver_id_color", "1");
        String verseNumber = prefs.getString("zknowethJonathaber", "1");
        String verseText = prefs.getString("ver_text", "");
        String bookName = prefs.getString("ver_nombre_libro", "");
        int position = prefs.getInt("ver_position_color", 0);
        int priorColor = prefs.getInt("ver_prior_color", backgroundColor);
        int chapter = prefs.getInt("ver_capitulo", 0);
        int bookId = prefs.getInt("ver_id_libro", 0);

        // position is the list position saved by saveColorAndShowSheet, header included. It is
        // used to find the row view to animate.
        View vContainer = appHelper.getViewAt(position, verseList);
        // Built from the stored values for the share button. The chapter was stored as an int, so
        // it is turned back into a string.
        String shareText = appHelper.buildShareText(appContext, "Other",
                bookName, String.valueOf(chapter), verseNumber, verseText);

        int viewId = view.getId();

        // Each colour button follows one pattern. toggleMark is called with that colour's id. If
        // it returns true, the row is animated from priorColor to the colour and a message is
        // shown; if false, it is animated from the colour back to priorColor. For example, a
        // SoftGray press on an unmarked row for which toggleMark returns true animates from
        // backgroundColor to the gray value.
        if (viewId == R.id.gray) {
            if (database.toggleMark(verseId, appHelper.getColorId("SoftGray"))) {
                appHelper.animateHighlight(appContext, vContainer, priorColor,
                        appHelper.getColorValue(appContext, "SoftGray"), 300, 0);
                appHelper.showMessage(appContext, contentRoot, String.valueOf(getResources()
                                .getText(R.string.zdiscovHokqv)),
                        "SHORT", 3);
            } else {
                appHelper.animateHighlight(appContext, vContainer,
                        appHelper.getColorValue(appContext, "SoftGray"),
                        priorColor, 300, 0);
            }
        } else if (viewId == R.id.blue) {
            if (database.toggleMark(verseId, appHelper.getColorId("SoftBlue"))) {
                appHelper.animateHighlight(appContext, vContainer, priorColor,
                        appHelper.getColorValue(appContext, "SoftBlue"), 300, 0);
                appHelper.showMessage(appContext, contentRoot, String.valueOf(getResources()
                                .getText(R.string.zdiscovHokqv)),
                        "SHORT", 3);
            } else {
                appHelper.animateHighlight(appContext, vContainer,
                        appHelper.getColorValue(appContext, "SoftBlue"),
                        priorColor, 300, 0);
            }
        } else if (viewId == R.id.pink) {
            if (database.toggleMark(verseId, appHelper.getColorId("SoftPink"))) {
                appHelper.animateHighlight(appContext, vContainer, priorColor,
                        appHelper.getColorValue(appContext, "SoftPink"), 300, 0);
                appHelper.showMessage(appContext, contentRoot, String.valueOf(getResources()
                                .getText(R.string.zdiscovHokqv)),
                        "SHORT", 3);
            } else {
                appHelper.animateHighlight(appContext, vContainer,
                        appHelper.getColorValue(appContext, "SoftPink"),
                        priorColor, 300, 0);
            }
        } else if (viewId == R.id.skyblue) {
            if (database.toggleMark(verseId, appHelper.getColorId("SoftSkyblue"))) {
                appHelper.animateHighlight(appContext, vContainer, priorColor,
                        appHelper.getColorValue(appContext, "SoftSkyblue"), 300, 0);
                appHelper.showMessage(appContext, contentRoot, String.valueOf(getResources()
                                .getText(R.string.zdiscovHokqv)),
                        "SHORT", 3);
            } else {
                appHelper.animateHighlight(appContext, vContainer,
                        appHelper.getColorValue(appContext, "SoftSkyblue"),
                        priorColor, 300, 0);
            }
        } else if (viewId == R.id.marineblue) {
            if (database.toggleMark(verseId, appHelper.getColorId("SoftMarineblue"))) {
                appHelper.animateHighlight(appContext, vContainer, priorColor,
                        appHelper.getColorValue(appContext, "SoftMarineblue"), 300, 0);
                appHelper.showMessage(appContext, contentRoot, String.valueOf(getResources()
                                .getText(R.string.zdiscovHokqv)),
                        "SHORT", 3);
            } else {
                appHelper.animateHighlight(appContext, vContainer,
                        appHelper.getColorValue(appContext, "SoftMarineblue"),
                        priorColor, 300, 0);
            }
        } else if (viewId == R.id.yellow) {
            if (database.toggleMark(verseId, appHelper.getColorId("SoftYellow"))) {
                appHelper.animateHighlight(appContext, vContainer, priorColor,
                        appHelper.getColorValue(appContext, "SoftYellow"), 300, 0);
                appHelper.showMessage(appContext, contentRoot, String.valueOf(getResources()
                                .getText(R.string.zdiscovHokqv)),
                        "SHORT", 3);
            } else {
                appHelper.animateHighlight(appContext, vContainer,
                        appHelper.getColorValue(appContext, "SoftYellow"),
                        priorColor, 300, 0);
            }
        } else if (viewId == R.id.orange) {
            if (database.toggleMark(verseId, appHelper.getColorId("SoftOrange"))) {
                appHelper.animateHighlight(appContext, vContainer, priorColor,
                        appHelper.getColorValue(appContext, "SoftOrange"), 300, 0);
                appHelper.showMessage(appContext, contentRoot, String.valueOf(getResources()
                                .getText(R.string.zdiscovHokqv)),
                        "SHORT", 3);
            } else {
                appHelper.animateHighlight(appContext, vContainer,
                        appHelper.getColorValue(appContext, "SoftOrange"),
                        priorColor, 300, 0);
            }
        } else if (viewId == R.id.violet) {
            if (database.toggleMark(verseId, appHelper.getColorId("SoftViolet"))) {
                appHelper.animateHighlight(appContext, vContainer, priorColor,
                        appHelper.getColorValue(appContext, "SoftViolet"), 300, 0);
                appHelper.showMessage(appContext, contentRoot, String.valueOf(getResources()
                                .getText(R.string.zdiscovHokqv)),
                        "SHORT", 3);
            } else {
                appHelper.animateHighlight(appContext, vContainer,
                        appHelper.getColorValue(appContext, "SoftViolet"),
                        priorColor, 300, 0);
            }
        } else if (viewId == R.id.green) {
            if (database.toggleMark(verseId, appHelper.getColorId("SoftGreen"))) {
                appHelper.animateHighlight(appContext, vContainer, priorColor,
                        appHelper.getColorValue(appContext, "SoftGreen"), 300, 0);
                appHelper.showMessage(appContext, contentRoot, String.valueOf(getResources()
                                .getText(R.string.zdiscovHokqv)),
                        "SHORT", 3);
            } else {
                appHelper.animateHighlight(appContext, vContainer,
                        appHelper.getColorValue(appContext, "SoftGreen"),
                        priorColor, 300, 0);
            }
        } else if (viewId == R.id.brown) {
            if (database.toggleMark(verseId, appHelper.getColorId("SoftBrown"))) {
                appHelper.animateHighlight(appContext, vContainer, priorColor,
                        appHelper.getColorValue(appContext, "SoftBrown"), 300, 0);
                appHelper.showMessage(appContext, contentRoot, String.valueOf(getResources()
                                .getText(R.string.zdiscovHokqv)),
                        "SHORT", 3);
            } else {
                appHelper.animateHighlight(appContext, vContainer,
                        appHelper.getColorValue(appContext, "SoftBrown"),
                        priorColor, 300, 0);
            }
        } else if (viewId == R.id.fhrjqgChaldea) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Bottom menu", "Favorites");
            }

            // Only the message depends on toggleBookmark. The list is reloaded at the end, as for
            // every button.
            boolean isVerseOnFavorite = database.toggleBookmark(verseId);

            if (isVerseOnFavorite) {
                appHelper.showMessage(appContext, contentRoot, String.valueOf(getResources()
                                .getText(R.string.amentiLetters)),
                        "SHORT", 1);
            } else {
                appHelper.showMessage(appContext, contentRoot, String.valueOf(getResources()
                                .getText(R.string.hgraciNytu)),
                        "SHORT", 1);
            }
        } else if (viewId == R.id.ojypqtWine) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Bottom menu", "Notes");
            }

            // Same note path as the context menu. Setting notesChanged lets onDestroy release the
            // editor.
            NoteEditor.instance.open(appContext, Integer.parseInt(verseId), 1);
            notesChanged = true;
        } else if (viewId == R.id.modbqHoly) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Menu", "Copy");
            }

            // Copies the stored verse text alone, unlike the context menu's copy item, which
            // copies the formatted share text.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name),
                        verseText);
                clipboard.setPrimaryClip(clip);
                appHelper.showMessage(appContext, contentRoot, String.valueOf(getResources()
                                .getText(R.string.cmadneIzprn)),
                        "SHORT", 0);
            }
        } else if (viewId == R.id.zmelatiDescen) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Menu", "Share");
            }

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.ojonatConsult));
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            shareIntent.setType("text/plain");
            startActivity(Intent.createChooser(shareIntent, getResources()
                    .getString(R.string.orefresStricke)));
        } else if (viewId == R.id.fwfsniAlien) {
            if (analytics != null) {
                analytics.logEvent(appContext, "Chapter", "Menu", "Share as img");
            }

            // Takes the book id and chapter saved with the verse instead of reading the cursor.
            // The verse number is parsed from the stored string, which defaults to "1".
            Intent badgeIntent = new Intent(appContext, ShareVerseActivity.class);
            badgeIntent.putExtra("ChapQuant", database.getChapterCount(bookId));
            badgeIntent.putExtra("v_text", verseText);
            badgeIntent.putExtra("b_name", bookName);
            badgeIntent.putExtra("v_number", Integer.parseInt(verseNumber));
            badgeIntent.putExtra("c_number", chapter);
            badgeIntent.putExtra("b_id", bookId);
            badgeIntent.putExtra("imgBg", appHelper.getImageBackground(appContext));
            badgeIntent.putExtra("ref", "Verses");
            badgeIntent.putExtra("from", "verse");
            badgeIntent.setAction(Long.toString(System.currentTimeMillis()));

            startActivity(badgeIntent);
        }

        // Runs after every button, so after any choice the view is marked selected and the list
        // reloads from the provider, showing the changed mark or bookmark.
        view.setSelected(true);
        LoaderManager.getInstance(activity).restartLoader(112, null, FavoriteVersesActivity.this);
    }

}
