/*
 * Shows a scrolling list of verses loaded through a CursorLoader on the book contract's verse URI,
 * with a header row, per-row actions and an overflow menu. onCreate builds the views, starts
 * loader 112 and installs a VerseAdapter2 subclass whose getView decrypts and styles each row from
 * the current cursor row. onLoadFinished hands each new cursor to that adapter and hides the
 * loading overlay. Row actions go through a context menu built in onCreateContextMenu from the
 * row's ViewHolder and handled in onContextItemSelected; the bookmark and mark actions restart the
 * same loader so the list is requeried. The adapter, the cursor field and the one-row header
 * offset are shared between these methods.
 */
package study.bible.women.activities;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.util.Date;

import adapters.VerseAdapter2;

import notes.NoteEditor;

import study.bible.women.AppState;
import study.bible.women.BaseActivity;
import study.bible.women.HomeActivity;
import study.bible.women.R;
import study.bible.women.common.BookContract;
import study.bible.women.common.SettingsActivity;
import study.bible.women.fnuptfoursco.FavoriteVersesActivity;

/**
 * Implements the loader callbacks itself, so this activity is both the owner of loader 112 and its
 * callback.
 */
public class HighlightedVersesActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Created in onCreate with no cursor; it receives cursors only through swapCursor in the
     * loader callbacks.
     */
    private VerseAdapter2 adapter;
    private ListView verseList;
    /**
     * Font size step read once in onCreate from preferences and turned into a scale in onResume.
     */
    private int fontSize;
    /**
     * defaultBackground is the unmarked row colour, later compared with a row's background to tell
     * marked rows from unmarked ones; scrollToVerse is the list position from the "Ver" extra, 0
     * when absent.
     */
    private int defaultBackground, scrollToVerse;
    /**
     * Set to this activity; it is the LoaderManager owner used by listeners and menu handlers that
     * restart the loader.
     */
    private AppCompatActivity loaderOwner;
    private final Uri contentUri = BookContract.getInstance().verseUri;
    /**
     * Shared with the adapter: getView and onContextItemSelected both overwrite it with the
     * adapter's cursor, and onDestroy closes it.
     */
    private Cursor cursor;
    /**
     * Holder of the row most recently bound in getView, not of a row the user chose.
     */
    private VerseAdapter2.ViewHolder selectedHolder;
    /**
     * Full-screen overlay holding the progress bar, added over the content root in onCreate and
     * made invisible when a load finishes.
     */
    private RelativeLayout loadingLayout;
    /**
     * Set once a note editor has been opened, so onDestroy knows to release the NoteEditor
     * instance.
     */
    private boolean noteChanged;
    private TextView headerView;
    private ViewGroup rootView;

    /**
     * Cursor columns bound by the adapter to the view ids in toViews, pairwise in the same order,
     * so the two arrays must stay the same length.
     */
    String[] fromColumns = {"texto", "numero", "capitulo"};
    int[] toViews = {R.id.siwtpzHallow, R.id.zknowethJonatha, R.id.dconcerDestroy};

    /**
     * Called when loader data becomes unavailable; swapCursor hands back the old cursor instead of
     * closing it, so it is closed here.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (adapter != null) {
            Cursor c = adapter.swapCursor(null);
            if (c != null) c.close();
        }
    }


    /**
     * Hides the loading overlay on every delivery, then gives the adapter the cursor if it is
     * open; swapCursor leaves the previous cursor open because the loader owns it. An empty result
     * shows a long message from a string resource.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        loadingLayout.setVisibility(View.INVISIBLE);
        if (cursor != null && !cursor.isClosed()) {

            adapter.swapCursor(cursor);
            if (cursor.getCount() == 0) {
                appHelper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.olightenThrus)), "LONG", 0);
            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }


    /**
     * Handles a context-menu choice for one verse row. Labels are read back from the row's
     * ViewHolder, so shared text matches what getView displayed, and info.id supplies the verse
     * row id. Cursor positions are one lower than list positions because the header occupies list
     * position 0: the third verse sits at list position 3 and cursor position 2.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int listPosition = info.position;

        cursor = adapter.getCursor();
        // Positioned here so the share-as-image branch can read the book column of the chosen row;
        // the other branches use only the view text.
        cursor.moveToPosition(listPosition - 1);

        // The branches run only when the cursor has rows; otherwise the choice goes to the
        // superclass.
        if (cursor.getCount() != 0 && cursor != null) {
            VerseAdapter2.ViewHolder vh = (VerseAdapter2.ViewHolder) ((LinearLayout) info.targetView).getTag();
            TextView tvVerseNum = vh.numberView;
            TextView tvVerseText = vh.verseView;
            TextView tvVerseFootnote = vh.commentView;
            TextView tvVerseRefs = vh.noteView;
            TextView tvChapterNum = vh.chapterView;
            TextView tvBookName = vh.bookNameView;
            // For a CursorAdapter the item id is the row's _id column, which the database and note
            // editor calls take as the verse id.
            String verseId = String.valueOf(info.id);
            String verseNumber = String.valueOf(tvVerseNum.getText());
            // getView appends ":" to the chapter label, so it is stripped here: "12:" becomes "12"
            // before being shared or parsed.
            String selectedChapterNumber = String.valueOf(tvChapterNum.getText()).replace(":", "");
            String verseText = String.valueOf(tvVerseText.getText());
            String bookName = String.valueOf(tvBookName.getText());
            String verseFootnote = String.valueOf(tvVerseFootnote.getText());
            String verseRefs = String.valueOf(tvVerseRefs.getText());

            // Store link for this package with referrer parameters, used as the content URL of the
            // Facebook share.
            String shareAppUrl = "https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName();
            // Three variants of the share text are built up front, keyed "FB", "Other" and "WA",
            // one for each share target below.
            String shareContext = appHelper.buildShareText(appContext, "FB", bookName, selectedChapterNumber, verseNumber, verseText);
            String shareContextOther = appHelper.buildShareText(appContext, "Other", bookName, selectedChapterNumber, verseNumber, verseText);
            String shareContextWhatsApp = appHelper.buildShareText(appContext, "WA", bookName, selectedChapterNumber, verseNumber, verseText);

            int id = item.getItemId();
            if (id == R.id.fav) {
                // The return value of toggleBookmark picks which of two short messages appears;
                // the loader is then restarted so the rows are requeried.
                if (database.toggleBookmark(verseId)) {
                    appHelper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.amentiLetters)), "SHORT", 1);

                } else {
                    appHelper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.hgraciNytu)), "SHORT", 1);
                }
                LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);
                return true;
            } else if (id == R.id.share) {
                // Generic plain-text share through the system chooser, using the "Other" text.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.ojonatConsult));
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareContextOther);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.orefresStricke)));
                return true;
            }
            else if (id == R.id.whats) {
                // The intent is aimed at the WhatsApp package and sent only when appHelper reports
                // it available; the item returns true either way.
                if (appHelper.isWhatsappAvailable(appContext)) {
                    try {
                        if(analytics!=null)analytics.logEvent(appContext,"Chapter", "Menu", "Whatsapp");
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setPackage("com.whatsapp");
                        intent.putExtra(Intent.EXTRA_TEXT, shareContextWhatsApp);
                        intent.setType("text/plain");
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // WhatsApp could not be started; ignored
                    }
                }

                return true;
            } else if (id == R.id.face) {
                if(analytics!=null)analytics.logEvent(appContext,"Chapter", "Menu", "Facebook");
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setQuote(shareContext)
                        .setContentUrl(Uri.parse(shareAppUrl))
                        .build();
                ShareDialog dialog = new ShareDialog(this);
                dialog.show(content);
                return true;

            } else if (id == R.id.note) {
                // Opens the note editor for this verse id with mode 3 and flags noteChanged so the
                // editor is released in onDestroy.
                NoteEditor.instance.open(appContext, Integer.parseInt(verseId), 3);
                noteChanged = true;
                return true;
            } else if (id == R.id.copy) {

                // Copies the "Other" share text, with the app name as the clip label, and confirms
                // with a short message.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), shareContextOther);
                    clipboard.setPrimaryClip(clip);
                    appHelper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.cmadneIzprn)), "SHORT", 0);

                }
                return true;
            } else if (id == R.id.copycom) {
                // Copies only when the row showed a footnote; getView clears the text whenever the
                // footnote is hidden, so an empty string means none.
                if (!verseFootnote.equals("")) {

                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), verseFootnote);
                        clipboard.setPrimaryClip(clip);
                        appHelper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.cmadneIzprn)), "SHORT", 0);
                    }
                }
                return true;
            }

            else if (id == 7777) {

                // Item 7777 is added at runtime by onCreateContextMenu only when the row shows a
                // note; it copies the note text shown in the row.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), verseRefs);
                    clipboard.setPrimaryClip(clip);
                    appHelper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.cmadneIzprn)), "SHORT", 0);
                }

                return true;
            } else if (id == R.id.mark) {
                // Toggles the mark with 0, then notifies observers of contentUri and restarts the
                // loader so the list is requeried with the new mark.
                database.toggleMark(verseId, 0);
                appHelper.showMessage(appContext, rootView, String.valueOf(getResources().getText(R.string.thgrwiTwelft)), "SHORT", 0);
                appContext.getContentResolver().notifyChange(contentUri, null);
                LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);
                return true;
            }
            else if (id == R.id.share_as_img) {

                if(analytics!=null)analytics.logEvent(appContext,"Chapter", "Menu", "Share with img");
                // The book value is read from the "libro" column of the cursor row positioned
                // above, since the row views hold only the book name.
                int mBook = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));
                // Passes the verse text, reference parts, the book's chapter count and a
                // background image to ShareVerseActivity; the verse and chapter labels are parsed
                // to int, so they must be plain numbers.
                Intent imgIntent = new Intent(appContext, ShareVerseActivity.class);

                imgIntent.putExtra("ChapQuant", database.getChapterCount(mBook));
                imgIntent.putExtra("v_text", verseText);

                imgIntent.putExtra("b_name", bookName);
                imgIntent.putExtra("v_number", Integer.parseInt(verseNumber));
                imgIntent.putExtra("c_number", Integer.parseInt(selectedChapterNumber));
                imgIntent.putExtra("b_id", mBook);
                imgIntent.putExtra("imgBg", appHelper.getImageBackground(appContext));
                imgIntent.putExtra("ref", "Verses");
                imgIntent.putExtra("from", "verse");

                // Gives each launch an action string made of the current time in milliseconds, so
                // no two of these intents carry the same action.
                imgIntent.setAction(Long.toString(new Date().getTime()));
                startActivity(imgIntent);
                return true;
            }


            // Unhandled item ids fall through to the superclass.
            return super.onContextItemSelected(item);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen in this order: layout, custom action bar title, preference reads, loader
     * start, loading overlay, list header, adapter and listeners, then an optional scroll.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.befor_plagues);

        // Must be set before any listener can restart the loader through loaderOwner.
        loaderOwner = this;

        appHelper.applyWindowStyle(appContext, getWindow());
        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
            LayoutInflater inflator = LayoutInflater.from(this);
            // Custom action bar view; headerView is only found when an action bar exists, and its
            // text is written a few lines below.
            View v = inflator.inflate(R.layout.stand_murmu, null);

            headerView = v.findViewById(R.id.vtheretoCamest);

            ab.setCustomView(v);
            ab.setDisplayShowCustomEnabled(true);
        }

        // Resets the shared chapter index in AppState on entering this screen.
        AppState.chapterIndex = 0;
        if (analytics != null) analytics.logScreen(this, "Highlighted");

        headerView.setText(getResources().getString(R.string.ltenthIscah));

        fontSize = prefs.getInt("fontSize", 0);

        // Key stored in AppState for getView, which decrypts every verse text with it; a fixed
        // default is used when the preference is missing.
        AppState.cipherKey = prefs.getString("zkeepinNeverth", "DEFAULT");


        // initLoader reuses loader 112 if it already exists, and forceLoad starts a query at once.
        LoaderManager.getInstance(this).initLoader(112, null, this).forceLoad();
        defaultBackground = getResources().getColor(R.color.qcoverBiznd);
        rootView = findViewById(android.R.id.content);


        Bundle b = getIntent().getExtras();
        if (b != null) {
            // The "Ver" extra is a list position; getInt returns 0 when the key is missing, which
            // later means no scroll.
            scrollToVerse = b.getInt("Ver");
        }

        verseList = findViewById(R.id.oprovokSayest);
        verseList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        loadingLayout = new RelativeLayout(this);

        loadingLayout.setBackgroundColor(getResources().getColor(R.color.qcoverBiznd));

        ProgressBar loadingBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);

        loadingBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loadingBar.setIndeterminate(true);

        // The progress bar is the list's empty view, so the list shows the bar while the adapter
        // has no rows.
        verseList.setEmptyView(loadingBar);

        // The bar is centred in the overlay at 100 by 100 pixels, and the overlay is added on top
        // of the content root so it covers the list until a load finishes.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(100, 100);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingLayout.addView(loadingBar, lp);
        rootView.addView(loadingLayout);



        // Header row with the same title string as the action bar; it is added with isSelectable
        // false and shifts every adapter position by one.
        TextView header = new TextView(this);

        header.setText(getResources().getString(R.string.ltenthIscah));
        header.setTextSize(34);
        header.setTextColor(getResources().getColor(R.color.xsubstEncampe));
        // Padding of 15 dp is converted to pixels for the left, top and bottom, with none on the
        // right.
        header.setPadding(appHelper.dpToPx(appContext, 15.0F), appHelper.dpToPx(appContext, 15.0F), 0, appHelper.dpToPx(appContext, 15.0F));

        header.setGravity(Gravity.START);
        AbsListView.LayoutParams params = (AbsListView.LayoutParams) header.getLayoutParams();
        if (params != null) {
            // If the LayoutParams already exist, set the width to be the same as the ListView
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            // Otherwise, make a new LayoutParams object and set the width
            params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // set the LayoutParams for the header
        header.setLayoutParams(params);
        // Enable the ListView "list header"
        verseList.addHeaderView(header, null, false);

        //ListView Adapter
        adapter = new VerseAdapter2(this, R.layout.answere_laughe, null,
                fromColumns, toViews, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, 1) {
            // Binds through the superclass first, then restyles the row from the current cursor
            // row; CursorAdapter.getView has already moved the cursor to this position, which is
            // why mark, bis and libro are read straight from it.
            @Override
            public View getView(final int position, View convertView, final ViewGroup parent) {

                TextView tvBookName, tvChapterNum, tvVerseText, tvVerseNum, tvVerseFootnote, tvVerseRefs;

                convertView = super.getView(position, convertView, parent);
                // The row view's tag holds the ViewHolder created by VerseAdapter2; the holder is
                // also kept in selectedHolder.
                selectedHolder = (VerseAdapter2.ViewHolder) convertView.getTag();
                cursor = getCursor();
                tvVerseText = selectedHolder.verseView;
                tvVerseNum = selectedHolder.numberView;
                tvChapterNum = selectedHolder.chapterView;
                tvBookName = selectedHolder.bookNameView;
                tvVerseFootnote = selectedHolder.commentView;
                tvVerseRefs = selectedHolder.noteView;
                final ImageView imageViewMenu = selectedHolder.menuButton;
                final ImageView imageViewShare = selectedHolder.shareButton;


                final String chapterNum = tvChapterNum.getText().toString();
                final String verseNumber = tvVerseNum.getText().toString();
                // The bound text is ciphertext; it is decrypted with the key stored in onCreate
                // and then rendered as HTML.
                final String verseText = appHelper.decrypt(tvVerseText.getText().toString(), AppState.cipherKey);

                final String mark = cursor.getString(cursor.getColumnIndexOrThrow("mark"));
                final String bisShown = cursor.getString(cursor.getColumnIndexOrThrow("bis"));

                // The chapter and verse labels were bound from cursor columns and must parse as
                // integers, or this throws.
                int selectedChapterNumber = Integer.parseInt(chapterNum);
                final int selectedVerseNumber = Integer.parseInt(verseNumber);
                final int mBook = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("libro")));


                // The commentary and note lookups use the book number derived from mBook, while
                // the name lookup and chapter opening use mBook itself.
                final int selectedBookNumber = database.getBookNumber(mBook);

                final String selectedBookName = database.getBookName(mBook);
                tvVerseText.setText(Html.fromHtml(verseText));
                tvBookName.setText(selectedBookName);
                // The colon appended here is what onContextItemSelected strips again.
                tvChapterNum.setText(String.format("%s:", chapterNum));




                // A mark of "0" means unmarked and restores the default colours; any other value
                // picks a background through getMarkColorId, and only when the "modType"
                // preference is 2 are the icons and labels recoloured.
                if (!mark.equals("0")) {
                    // setBackgroundColor leaves a ColorDrawable as the row background, which
                    // onCreateContextMenu casts and compares with defaultBackground.
                    convertView.setBackgroundColor(appHelper.getColorValue(appContext, appHelper.getMarkColorId(Integer.parseInt(mark))));
                    if (prefs.getInt("modType", 1) == 2)
                    {
                        imageViewShare.setColorFilter(appContext.getResources().getColor(R.color.dpvmsOblati));
                        imageViewMenu.setColorFilter(appContext.getResources().getColor(R.color.rzebadiCorpse));
                        tvChapterNum.setTextColor(appContext.getResources().getColor(R.color.rzebadiCorpse));
                        tvVerseNum.setTextColor(appContext.getResources().getColor(R.color.rzebadiCorpse));
                        tvBookName.setTextColor(appContext.getResources().getColor(R.color.rzebadiCorpse));

                    }

                }
                else {
                    convertView.setBackgroundColor(defaultBackground);
                    imageViewShare.setColorFilter(appContext.getResources().getColor(R.color.ocanstEhcy));
                    imageViewMenu.setColorFilter(appContext.getResources().getColor(R.color.xsubstEncampe));
                    tvChapterNum.setTextColor(appContext.getResources().getColor(R.color.dpvmsOblati));
                    tvVerseNum.setTextColor(appContext.getResources().getColor(R.color.dpvmsOblati));
                    tvBookName.setTextColor(appContext.getResources().getColor(R.color.dpvmsOblati));
                }

                // A "bis" value of "1" sets the verse text in italics; any other value switches a
                // recycled row back to normal.
                if (bisShown.equals("1")) {

                    tvVerseText.setTypeface(null, Typeface.ITALIC);
                } else {
                    tvVerseText.setTypeface(null, Typeface.NORMAL);
                }

                // Footnotes are shown only when this resource string is "1" and the database has
                // commentary; otherwise the view is hidden and its text cleared, which both menu
                // methods rely on.
                if (getResources().getString(R.string.hbefallField).equals("1")) {
                    String verseFootnote = database.getCommentary(selectedBookNumber, selectedChapterNumber, selectedVerseNumber);
                    if (verseFootnote != null) {
                        tvVerseFootnote.setVisibility(View.VISIBLE);

                        tvVerseFootnote.setText(Html.fromHtml(verseFootnote));
                    } else {
                        tvVerseFootnote.setVisibility(View.GONE);
                        tvVerseFootnote.setText("");
                    }
                } else {
                    tvVerseFootnote.setVisibility(View.GONE);
                    tvVerseFootnote.setText("");
                }
                if (getResources().getString(R.string.kmesopotAshamed).equals("1")) {

                    String verseRefs = database.getNote(selectedBookNumber, selectedChapterNumber, selectedVerseNumber);
                    if (verseRefs != null) {

                        tvVerseRefs.setVisibility(View.VISIBLE);
                        // The note value is split on "|" and only the first part is shown: "A|B"
                        // displays "A", and a value without "|" is shown whole.
                        String[] refsArray = verseRefs.split("\\|");
                        String refsTxt = refsArray[0];

                        tvVerseRefs.setText(refsTxt);

                    } else {
                        tvVerseRefs.setVisibility(View.GONE);
                    }
                } else {
                    tvVerseRefs.setVisibility(View.GONE);
                }

                // Final copy of the chapter number so the click listener can capture it.
                final int capturedChapter = selectedChapterNumber;
                // Tapping the row opens this verse's chapter, passing the book name, chapter, book
                // value, verse number and the book's chapter count.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        appHelper.openChapter(appContext, selectedBookName, capturedChapter, mBook, selectedVerseNumber, database.getChapterCount(mBook), 0);
                    }
                });
                imageViewMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The request passes up to the ListView registered for context menus,
                        // which builds the AdapterContextMenuInfo for the row holding this button.
                        openContextMenu(v);
                    }
                });

                //Share verse
                imageViewShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Uses the values captured when this row was bound, so the share reflects
                        // the decrypted text and the chapter label before its colon was added.
                        String shareContext = appHelper.buildShareText(appContext, "FB", selectedBookName, chapterNum, verseNumber, verseText);
                        String shareAppUrl = "https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName();
                        if(analytics!=null)analytics.logEvent(appContext,"Verse", "Menu", "Facebook");
                        ShareLinkContent content = new ShareLinkContent.Builder()
                                .setQuote(shareContext)
                                .setContentUrl(Uri.parse(shareAppUrl))
                                .build();
                        ShareDialog dialog = new ShareDialog(HighlightedVersesActivity.this);
                        dialog.show(content);
                    }
                });


                return convertView;
            }
        };


        verseList.setAdapter(adapter);
        // Registering the list makes long presses, and openContextMenu from row buttons, build the
        // menu in onCreateContextMenu.
        registerForContextMenu(verseList);


        verseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                view.setSelected(true);
                // Restarts the loader so the whole list is requeried after a tap.
                LoaderManager.getInstance(loaderOwner).restartLoader(112, null, HighlightedVersesActivity.this);
            }
        });

        // The selection is posted so it runs after the list has laid out; the position counts the
        // header, so "Ver" 5 selects the fifth cursor row.
        if (scrollToVerse != 0) {
            // Scroll to selected position
            verseList.post(new Runnable() {
                @Override
                public void run() {
                    verseList.setSelection(scrollToVerse);
                }
            });
        }


    }

    /**
     * Builds the row menu from the row's ViewHolder: the listen item is always hidden, and the
     * other items are shown, hidden or retitled from the row's footnote and note text, the
     * bookmark state and the background colour.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.cunnin_brethre, menu);
        MenuItem favItem = menu.findItem(R.id.fav);
        MenuItem markItem = menu.findItem(R.id.mark);
        MenuItem whatsItem = menu.findItem(R.id.whats);
        MenuItem noteItem = menu.findItem(R.id.note);
        MenuItem copyComItem = menu.findItem(R.id.copycom);
        MenuItem soundItem = menu.findItem(R.id.listen);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        LinearLayout layout = (LinearLayout) info.targetView;
        VerseAdapter2.ViewHolder vh = (VerseAdapter2.ViewHolder) layout.getTag();
        TextView tvVerseFootnote = vh.commentView;
        TextView tvVerseRefs = vh.noteView;

        String verseId = String.valueOf(info.id);
        String verseFootnote = String.valueOf(tvVerseFootnote.getText());
        String verseRefs = String.valueOf(tvVerseRefs.getText());

        soundItem.setVisible(false);

        if (getResources().getString(R.string.hbefallField).equals("0")) {
            copyComItem.setVisible(false);
        }
        // The copy-footnote item is hidden when no footnote text was shown or when the text equals
        // the string resource shown after a copy.
        if (verseFootnote.equals("") || verseFootnote.contentEquals(appContext.getResources().getText(R.string.cmadneIzprn))) {
            copyComItem.setVisible(false);
        }

        // With notes off the note item is hidden; with notes on and a shown note that differs from
        // the given resource string, the note item is retitled and item 7777 is added in group 0
        // at order 9 to copy that note.
        if (getResources().getString(R.string.kmesopotAshamed).equals("0")) {
            noteItem.setVisible(false);
        } else if (!verseRefs.equals("") && !verseRefs.contentEquals(appContext.getResources().getText(R.string.ilyingBecau))) {
            noteItem.setTitle(getResources().getText(R.string.eashdodWhenc));


            menu.add(0, 7777, 9, appContext.getResources().getText(R.string.mfishPutteth));
        }

        // The WhatsApp item appears only when appHelper reports the app available.
        if (appHelper.isWhatsappAvailable(appContext)) {
            whatsItem.setVisible(true);
        } else whatsItem.setVisible(false);

        // The favourite item is retitled when the verse is already bookmarked.
        if (database.isBookmarked(verseId)) {
            favItem.setTitle(getResources().getText(R.string.oiewxoZpswa));
        }
        Drawable background = layout.getBackground();

        // The cast holds because getView always sets a plain colour background; a background equal
        // to defaultBackground means an unmarked row, which picks the first title.
        int color = ((ColorDrawable)background).getColor();

        if(color == defaultBackground) markItem.setTitle(getResources().getText(R.string.zstillMaste));
        else markItem.setTitle(getResources().getText(R.string.valmighFifty));

    }
    /**
     * Inflates the overflow menu, hides store and video when those sections are disabled, and
     * always hides the menu_high item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);

        getMenuInflater().inflate(R.menu.yczgv_sawest, menu);

        MenuItem itemHigh = menu.findItem(R.id.menu_high);
        MenuItem itemStore = menu.findItem(R.id.menu_store);
        MenuItem itemVideo = menu.findItem(R.id.menu_video);

        if (!appHelper.isSectionEnabled(appContext, "str"))
            itemStore.setVisible(false);

        if (!appHelper.isSectionEnabled(appContext, "vid"))
            itemVideo.setVisible(false);

        itemHigh.setVisible(false);
        return true;
    }

    /**
     * Detaches the cursor from the adapter, closes the last cursor kept in the field, detaches the
     * adapter from the list, and releases the note editor only if one was opened here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adapter != null) adapter.swapCursor(null);

        if (cursor != null) {
            cursor.close();
        }
        if (verseList != null)
            verseList.setAdapter(null);
        if(selectedHolder!=null)
            selectedHolder = null;

        if(noteChanged) {
            NoteEditor.instance.release();
        }

    }

    /**
     * Each known item logs an analytics event when analytics exists and then opens a screen or
     * section; the up button goes back and then defers to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent intent;
        int id = item.getItemId();
        if (id == R.id.menu_fav) {
            if(analytics!=null)analytics.logEvent(appContext,"High menu", "Click", "Favorites");
            intent = new Intent(this, FavoriteVersesActivity.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.menu_notes) {
            if(analytics!=null)analytics.logEvent(appContext,"High menu", "Click", "Notes");
            intent = new Intent(this, NotesActivity.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.menu_feedback) {
            if(analytics!=null)analytics.logEvent(appContext,"High menu", "Click", "Feedback");
            Intent sendIntent = new Intent(Intent.ACTION_SEND);


            // Feedback goes by email to an address from resources, with the package name appended
            // to the subject, through a chooser for the "message/rfc822" type.
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.fwritingUnclea)});

            // Add the subject.

            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.edispleaGedera) + ": " + getPackageName()); // Short summary
            sendIntent.setType("message/rfc822");
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.lxkurtHope)));
            return true;
        } else if (id == R.id.menu_settings) {
            if(analytics!=null)analytics.logEvent(appContext,"High menu", "Click", "Settings");
            intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.menu_store) {
            if(analytics!=null)analytics.logEvent(appContext,"High menu", "Click", "Store");
            appHelper.openSection(appContext, "str");
            return true;
        } else if (id == R.id.menu_video) {
            if(analytics!=null)analytics.logEvent(appContext,"High menu", "Click", "Video");
            appHelper.openSection(appContext, "vid");
            return true;
        } else if (id == R.id.menu_ads) {
            if(analytics!=null)analytics.logEvent(appContext,"High menu", "Click", "Remove ads");
            // The remove-ads screen opens only when both resource strings are non-empty; the item
            // is consumed either way.
            if (!(appContext.getResources().getString(R.string.ltinklinFloods).equals("")) && !(appContext.getResources().getString(R.string.jsojournThat).equals(""))) {
                intent = new Intent(this, RemoveAdsActivity.class);
                startActivity(intent);
            }
            return true;

        } else if (id == R.id.menu_home) {
            if(analytics!=null)analytics.logEvent(appContext,"High menu", "Click", "Home");
            intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
            return true;
        } else if (id == android.R.id.home) {
            onBackPressed();
            return super.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    /**
     * fontSize is read only in onCreate, so the scale applied here uses the value from when this
     * activity was created.
     */
    @Override
    public void onResume() {
        super.onResume();


        // Builds the scale text from the step: 3 gives "1.3f", which Float.parseFloat accepts with
        // its trailing f and reads as 1.3, while 0 gives 1.0.
        String fontSizeScale = "1." + fontSize + "f";

        appHelper.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat(fontSizeScale));

        // Clears the "ExtraData" preference each time the screen resumes.
        prefs.edit().putString("ExtraData", "").apply();


    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Ignores the id and args and queries contentUri with no projection, selection or sort order,
     * so the list holds every column and row the provider returns for that URI.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(appContext, contentUri, null, null, null, null);
    }


}
