/*
 * Lists the user's annotated verses from a cursor loader and lets them act on each one. onCreate
 * builds the list with a header row that cannot be selected, and an adapter that decrypts verse
 * text, colors marked rows and shows commentary and note snippets. It then starts loader 112,
 * whose cursor arrives in onLoadFinished. A long press or a row's menu button opens a context menu
 * whose items bookmark, share, copy, annotate or mark the verse. Marking an unmarked verse goes
 * through showMarkSheet, which saves the verse to preferences so onHighlightClick can act on it.
 * Each data change restarts the same loader so the list queries again.
 */
package study.bible.women.activities;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import com.google.android.material.bottomsheet.BottomSheetDialog;

import adapters.VerseAdapter2;

import notes.NoteEditor;

import java.lang.ref.WeakReference;

import study.bible.women.AppState;
import study.bible.women.BaseActivity;
import study.bible.women.HomeActivity;
import study.bible.women.R;
import study.bible.women.common.BookContract;
import study.bible.women.common.SettingsActivity;
import study.bible.women.fnuptfoursco.FavoriteVersesActivity;

/**
 * The activity is its own loader callback, so creating, delivering and resetting the cursor is all
 * handled here; the adapter only receives cursors through onLoadFinished, or null on reset and
 * destroy.
 */
public class NotesActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Set when a note editor has been opened, from either the context menu or the color sheet;
     * onDestroy reads it to decide whether NoteEditor.instance must be released.
     */
    private boolean notesChanged;
    /**
     * Color sheet built by showMarkSheet. onHighlightClick, onPause and onDestroy each dismiss it
     * and clear the field, so a later call never acts on an old sheet.
     */
    private BottomSheetDialog bottomSheet;
    /**
     * Overlay with a spinner that onCreate lays over the content. It stays until onLoadFinished
     * makes it invisible.
     */
    private RelativeLayout loadingLayout;
    private ListView verseList;
    /**
     * Holder of the row most recently built by getView; it is kept only so onDestroy can drop the
     * reference.
     */
    private VerseAdapter2.ViewHolder currentHolder;
    private ViewGroup rootView;
    /**
     * Cursor last taken from the adapter. getView and onContextItemSelected refresh it so the
     * mark, bis and libro columns can be read at the current row.
     */
    private Cursor verseCursor;
    private TextView headerText;
    private VerseAdapter2 verseAdapter;
    private int backgroundColor;
    /**
     * Font step read from prefs in onCreate. onResume turns it into a scale of 1.<level>, so level
     * 3 gives 1.3.
     */
    private int fontSizeLevel;
    /**
     * List position to scroll to, taken from the launching intent's "Ver" extra; 0 means no
     * scroll. The header holds position 0, so a value of 5 selects the fifth cursor row.
     */
    private int targetVerse;
    /**
     * Cursor columns bound by the adapter, paired by index with toViews: "texto" goes to the first
     * view id and "date" to the fifth.
     */
    String[] fromColumns = {"texto", "numero", "capitulo", "notas", "date"};
    int[] toViews = {R.id.siwtpzHallow, R.id.zknowethJonatha, R.id.dconcerDestroy, R.id.xenemieJdfbz, R.id.lpkunvHundr};
    /**
     * Set to this in onCreate. It owns the LoaderManager for every restartLoader call, and
     * showMarkSheet checks it before showing the sheet.
     */
    private AppCompatActivity loaderOwner;
    /**
     * Delayed message posted by onNewIntent, kept so onPause and onDestroy can cancel it before it
     * runs on a screen that is paused or gone.
     */
    private Runnable pendingRunnable;
    private final WeakHandler handler = new WeakHandler(this);

    /**
     * Handler that posts onNewIntent's delayed message and lets onPause and onDestroy remove it.
     */
    private static class WeakHandler extends Handler {
        public WeakHandler(NotesActivity activity) {
            new WeakReference<>(activity);
        }
    }

    /**
     * Detaches the loader's cursor from the adapter when the loader resets. swapCursor hands back
     * the previous cursor without closing it, which is why it is closed here.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (verseAdapter != null) {
            Cursor oldCursor = verseAdapter.swapCursor(null);
            if (oldCursor != null) {
                oldCursor.close();
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The overlay is hidden before the null check, so the spinner goes away even when the
        // loader delivers nothing usable.
        loadingLayout.setVisibility(View.INVISIBLE);

        if (data == null || data.isClosed()) {
            return;
        }

        // swapCursor is used instead of changeCursor because the loader owns the delivered cursor
        // and closes it itself when the next one arrives.
        verseAdapter.swapCursor(data);

        // With no rows, only the header remains in the list, so a long message is shown in its
        // place.
        if (data.getCount() == 0) {
            appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.pperizzRevived)), "LONG", 0);
        }
    }

    // Stores the selected verse and opens the color picker sheet for it.
    public void showMarkSheet(final String idVersiculo, final int posicionVers, final int colorPrevio, final String numVersiculo, final String textoVersiculo, final String nombreLibro, final int idCapitulo, final int idLibro) {
        // The preferences write, the sheet inflation and the show all run on the UI thread,
        // whatever thread the caller uses.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The selection is saved to prefs because onHighlightClick reads it back later
                // with its own defaults. These keys must match the ones read there.
                SharedPreferences.Editor editorLoc = prefs.edit();
                editorLoc.putString("ver_id_color", idVersiculo);
                editorLoc.putInt("ver_position_color", posicionVers);
                editorLoc.putInt("ver_prior_color", colorPrevio);
                editorLoc.putInt("ver_capitulo", idCapitulo);
                editorLoc.putInt("ver_id_libro", idLibro);
                editorLoc.putString("zknowethJonathaber", numVersiculo);
                editorLoc.putString("ver_text", textoVersiculo);
                editorLoc.putString("ver_nombre_libro", nombreLibro);
                editorLoc.apply();

                // The sheet layout depends on the API level: Lollipop (21) and newer use the first
                // layout, older devices the second.
                int layoutRes = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ?
                        R.layout.christ_brought :
                        R.layout.creatur_pybne;
                View viewSheet = getLayoutInflater().inflate(layoutRes, null);

                bottomSheet = new BottomSheetDialog(NotesActivity.this);
                bottomSheet.setContentView(viewSheet);

                // The sheet is built but not shown when the activity is finishing, which avoids
                // showing a dialog on a window that is going away.
                if (loaderOwner == null || loaderOwner.isFinishing()) {
                    return;
                }

                bottomSheet.show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Runs the chosen context-menu action for the pressed verse. It positions the cursor on that
     * verse, reads the verse's text back from the row's views, then branches on the item id. Each
     * handled id returns true, and any other id falls through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu was registered on the list, so its info carries the pressed row's list
        // position, row id and row view.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final int posicionVers = menuInfo.position;

        verseCursor = verseAdapter.getCursor();
        // List positions count the header added in onCreate, so list position 1 is cursor row 0.
        // Subtracting one puts the cursor on the pressed verse.
        verseCursor.moveToPosition(posicionVers - 1);

        if (verseCursor.getCount() == 0 || verseCursor == null) {
            return super.onContextItemSelected(item);
        }

        // The values are read from the row's views, which getView has already formatted. Later
        // steps therefore work with display text rather than raw columns.
        LinearLayout layout = (LinearLayout) menuInfo.targetView;
        VerseAdapter2.ViewHolder holder = (VerseAdapter2.ViewHolder) layout.getTag();
        TextView versiculo = holder.numberView;
        TextView texto = holder.verseView;
        TextView comentario = holder.commentView;
        TextView nota = holder.noteView;
        TextView capitulo = holder.chapterView;
        TextView libro = holder.bookNameView;

        // The adapter's row id serves as the verse id for the bookmark, mark and note calls.
        String idVersiculo = String.valueOf(menuInfo.id);
        String numVersiculo = String.valueOf(versiculo.getText());
        // getView shows the chapter as "12:", so the colon is removed to get back "12" for parsing
        // and sharing.
        String numCapitulo = String.valueOf(capitulo.getText()).replace(":", "");
        String textoVersiculo = String.valueOf(texto.getText());
        String nombreLibro = String.valueOf(libro.getText());
        String textoFuente = String.valueOf(comentario.getText());
        String textoNota = String.valueOf(nota.getText());
        // All three share texts are built before the branch, whichever item was chosen. Each is
        // tagged for its target: the Facebook dialog, the generic chooser and WhatsApp.
        String textoFb = appHelper.buildShareText(context, "FB", nombreLibro, numCapitulo, numVersiculo, textoVersiculo);
        String textoOtros = appHelper.buildShareText(context, "Other", nombreLibro, numCapitulo, numVersiculo, textoVersiculo);
        String textoWa = appHelper.buildShareText(context, "WA", nombreLibro, numCapitulo, numVersiculo, textoVersiculo);

        int itemId = item.getItemId();

        if (itemId == R.id.fav) {
            // toggleBookmark's boolean result picks one of two messages. The loader restart that
            // follows queries again so the row and menu reflect the new state.
            if (database.toggleBookmark(idVersiculo)) {
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.amentiLetters)), "SHORT", 1);
            } else {
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.hgraciNytu)), "SHORT", 1);
            }
            LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);
            return true;
        } else if (itemId == R.id.share) {
            // Generic plain-text share through a system chooser, with the subject and chooser
            // title taken from resources.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.ojonatConsult));
            sendIntent.putExtra(Intent.EXTRA_TEXT, textoOtros);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.orefresStricke)));
            return true;
        } else if (itemId == R.id.whats) {
            // Nothing happens when WhatsApp is not available, and an ActivityNotFoundException
            // from the launch is caught. Either way the item counts as handled.
            if (appHelper.isWhatsappAvailable(context)) {
                try {
                    if (analytics != null) {
                        analytics.logEvent(context, "Chapter", "Menu", "Whatsapp");
                    }
                    Intent waIntent = new Intent();
                    waIntent.setAction(Intent.ACTION_SEND);
                    waIntent.setPackage("com.whatsapp");
                    waIntent.putExtra(Intent.EXTRA_TEXT, textoWa);
                    waIntent.setType("text/plain");
                    startActivity(waIntent);
                } catch (ActivityNotFoundException ex) {
                }
            }
            return true;
        } else if (itemId == R.id.face) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Menu", "Facebook");
            }
            // The Facebook dialog shares a store link for this package and quotes the verse. The
            // package name fills both the id and the referrer term of the link.
            Uri urlPackage = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName());
            ShareLinkContent contenido = new ShareLinkContent.Builder().setQuote(textoFb).setContentUrl(urlPackage).build();
            ShareDialog fbDialog = new ShareDialog(this);
            fbDialog.show(contenido);
            return true;
        } else if (itemId == R.id.note) {
            // Integer.parseInt turns the row id string back into the int the note editor takes.
            NoteEditor.instance.open(context, Integer.parseInt(idVersiculo), 2);
            // Makes onDestroy call NoteEditor.instance.release().
            notesChanged = true;
            return true;
        } else if (itemId == R.id.copy) {
            // Copies the generic share text, not the bare verse, under the app name as the clip
            // label. If there is no clipboard service, both the copy and the message are skipped.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), textoOtros);
                clipboard.setPrimaryClip(clip);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.cmadneIzprn)), "SHORT", 0);
            }
            return true;
        } else if (itemId == R.id.copycom) {
            // Commentary is copied only when the row shows some. With empty text the item does
            // nothing but still returns true.
            if (!textoFuente.equals("")) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), textoFuente);
                    clipboard.setPrimaryClip(clip);
                    appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.cmadneIzprn)), "SHORT", 0);
                }
            }
            return true;
        } else if (itemId == 7777) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), textoNota);
                clipboard.setPrimaryClip(clip);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.cmadneIzprn)), "SHORT", 0);
            }
            return true;
        } else if (itemId == R.id.mark) {
            // The row's current color comes from its background. getView sets it with
            // setBackgroundColor on both branches, so it is a ColorDrawable. That color is where
            // the fade starts, or what the sheet keeps as the previous color.
            int verseColor = ((ColorDrawable) layout.getBackground()).getColor();

            String marca = verseCursor.getString(verseCursor.getColumnIndexOrThrow("mark"));
            int idLibro = Integer.parseInt(verseCursor.getString(verseCursor.getColumnIndexOrThrow("libro")));

            // "0" in the mark column means unmarked, and the sheet opens to pick a color. Any
            // other value is cleared with toggleMark(id, 0), and the row fades from its current
            // color back to the default background with a duration argument of 300.
            if (marca.equals("0")) {
                showMarkSheet(idVersiculo, posicionVers, verseColor, numVersiculo, textoVersiculo, nombreLibro, Integer.parseInt(numCapitulo), idLibro);
            } else {
                database.toggleMark(idVersiculo, 0);
                appHelper.animateHighlight(context, layout, verseColor, backgroundColor, 300, 0);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.thgrwiTwelft)), "SHORT", 3);
            }

            // The loader restarts even when only the sheet was opened and no color has been chosen
            // yet.
            LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);
            return true;
        } else if (itemId == R.id.share_as_img) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Menu", "Share with img");
            }
            // The book id comes from the cursor's "libro" column, because the row views only show
            // the book name.
            int idLibro2 = Integer.parseInt(verseCursor.getString(verseCursor.getColumnIndexOrThrow("libro")));
            Intent crearImagenIntent = new Intent(context, ShareVerseActivity.class);
            crearImagenIntent.putExtra("ChapQuant", database.getChapterCount(idLibro2));
            crearImagenIntent.putExtra("v_text", textoVersiculo);
            crearImagenIntent.putExtra("b_name", nombreLibro);
            crearImagenIntent.putExtra("v_number", Integer.parseInt(numVersiculo));
            crearImagenIntent.putExtra("c_number", Integer.parseInt(numCapitulo));
            crearImagenIntent.putExtra("b_id", idLibro2);
            crearImagenIntent.putExtra("imgBg", appHelper.getImageBackground(context));
            crearImagenIntent.putExtra("ref", "Verses");
            crearImagenIntent.putExtra("from", "verse");
            crearImagenIntent.setAction(Long.toString(System.currentTimeMillis()));
            startActivity(crearImagenIntent);
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen in order: action bar, font and cipher key from prefs, loader start,
     * loading overlay, header row, adapter, context menu registration and an optional scroll. The
     * cipher key must be set before rows bind. The header is added before setAdapter, which older
     * Android versions require.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fnmwe_sinned);
        loaderOwner = this;

        appHelper.applyWindowStyle(context, getWindow());

        ActionBar actionBar = getSupportActionBar();
        // The title is replaced by a custom view; its text view becomes headerText, which is
        // filled below.
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            LayoutInflater inflater = LayoutInflater.from(this);
            View customActionBarView = inflater.inflate(R.layout.stand_murmu, null);
            headerText = customActionBarView.findViewById(R.id.vtheretoCamest);
            actionBar.setCustomView(customActionBarView);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        AppState.currentSection = 0;

        if (analytics != null) {
            analytics.logScreen(this, "Notes");
        }

        headerText.setText(getResources().getString(R.string.ekindredYfgro));
        fontSizeLevel = prefs.getInt("fontSize", 0);
        // getView passes this key to decrypt for every verse, so it has to be read before the
        // loader's first cursor binds any rows.
        AppState.cipherKey = prefs.getString("zkeepinNeverth", "DEFAULT");
        // Same loader id 112 that onNewIntent, onContextItemSelected and onHighlightClick use
        // later.
        LoaderManager.getInstance(this).initLoader(112, null, this).forceLoad();

        // The background of unmarked rows. onCreateContextMenu compares against it, and
        // onHighlightClick uses it as the fallback previous color.
        backgroundColor = getResources().getColor(R.color.qcoverBiznd);
        rootView = findViewById(android.R.id.content);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing "Ver" key reads as 0, which later means no scroll.
            targetVerse = extras.getInt("Ver");
        }

        verseList = findViewById(R.id.oprovokSayest);
        verseList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // A large indeterminate spinner sits in an overlay on top of the content view until
        // onLoadFinished hides it. The same spinner is also set as the list's empty view.
        loadingLayout = new RelativeLayout(this);
        loadingLayout.setBackgroundColor(getResources().getColor(R.color.qcoverBiznd));
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar.setIndeterminate(true);
        verseList.setEmptyView(progressBar);
        // The spinner is held to 100 by 100 pixels and centered in the overlay.
        RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(100, 100);
        loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingLayout.addView(progressBar, loadingParams);
        rootView.addView(loadingLayout);

        // A large title row is added as the list's first item. addHeaderView is given isSelectable
        // false, so this row takes position 0 and cannot be picked, which is why list positions
        // run one ahead of cursor rows.
        TextView headerTextView = new TextView(this);
        headerTextView.setText(getResources().getString(R.string.ekindredYfgro));
        headerTextView.setTextSize(34f);
        headerTextView.setTextColor(getResources().getColor(R.color.xsubstEncampe));
        headerTextView.setPadding(appHelper.dpToPx(context, 15), appHelper.dpToPx(context, 15), 0, appHelper.dpToPx(context, 15));
        headerTextView.setGravity(Gravity.START);

        // A TextView that has never been attached has no layout params yet. In that case the else
        // branch creates AbsListView params with full width and wrapped height.
        AbsListView.LayoutParams headerParams = (AbsListView.LayoutParams) headerTextView.getLayoutParams();
        if (headerParams != null) {
            headerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            headerParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            headerParams = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }

        headerTextView.setLayoutParams(headerParams);
        verseList.addHeaderView(headerTextView, null, false);

        // This adapter subclass decorates each row. super.getView builds the row and its holder,
        // then the override rewrites and colors the views and wires their click listeners.
        verseAdapter = new VerseAdapter2(this, R.layout.writt_ahija, null, fromColumns, toViews, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, 0x2) {
            @Override
            public View getView(int pos, View inView, ViewGroup parent) {
                // The cursor is read again for each row, because CursorAdapter has moved it to the
                // row being built, so the mark, bis and libro columns below belong to that row.
                verseCursor = getCursor();

                View curView = super.getView(pos, inView, parent);
                currentHolder = (ViewHolder) curView.getTag();

                TextView verseView = currentHolder.verseView;
                TextView numberView = currentHolder.numberView;
                TextView chapterView = currentHolder.chapterView;
                TextView bookNameView = currentHolder.bookNameView;
                TextView commentView = currentHolder.commentView;
                TextView noteView = currentHolder.noteView;
                ImageView menuButton = currentHolder.menuButton;
                ImageView shareButton = currentHolder.shareButton;

                // These are the values the row was bound with, read before this method reformats
                // the chapter view. The verse text is stored encrypted and is decrypted with
                // AppState.cipherKey.
                String chapNumber = chapterView.getText().toString();
                String numero = numberView.getText().toString();
                String vText = appHelper.decrypt(verseView.getText().toString(), AppState.cipherKey);

                String marca = verseCursor.getString(verseCursor.getColumnIndexOrThrow("mark"));
                String bis = verseCursor.getString(verseCursor.getColumnIndexOrThrow("bis"));

                // Chapter and verse must parse as integers. The book id is mapped to a book
                // number, used for the commentary and note lookups, and to the displayed book
                // name.
                final int numCap = Integer.parseInt(chapNumber);
                final int numVers = Integer.parseInt(numero);
                final int idLibro = Integer.parseInt(verseCursor.getString(verseCursor.getColumnIndexOrThrow("libro")));
                int bookNumber = database.getBookNumber(idLibro);
                String libro = database.getBookName(idLibro);

                verseView.setText(Html.fromHtml(vText));
                bookNameView.setText(libro);

                chapterView.setText(String.format("%s:", chapNumber));

                // A mark other than "0" is a color id, and the row takes that color; with modType
                // 2 the buttons and labels switch to a contrasting set. Unmarked rows get the
                // default background and colors. Both branches set the background, so a recycled
                // row cannot keep an old highlight.
                if (!marca.equals("0")) {
                    curView.setBackgroundColor(appHelper.getColorValue(context, appHelper.getMarkColorId(Integer.parseInt(marca))));
                    if (prefs.getInt("modType", 1) == 2) {
                        shareButton.setColorFilter(context.getResources().getColor(R.color.dpvmsOblati));
                        menuButton.setColorFilter(context.getResources().getColor(R.color.rzebadiCorpse));
                        chapterView.setTextColor(context.getResources().getColor(R.color.rzebadiCorpse));
                        numberView.setTextColor(context.getResources().getColor(R.color.rzebadiCorpse));
                        bookNameView.setTextColor(context.getResources().getColor(R.color.rzebadiCorpse));
                    }
                } else {
                    curView.setBackgroundColor(backgroundColor);
                    shareButton.setColorFilter(context.getResources().getColor(R.color.ocanstEhcy));
                    menuButton.setColorFilter(context.getResources().getColor(R.color.xsubstEncampe));
                    chapterView.setTextColor(context.getResources().getColor(R.color.dpvmsOblati));
                    numberView.setTextColor(context.getResources().getColor(R.color.dpvmsOblati));
                    bookNameView.setTextColor(context.getResources().getColor(R.color.dpvmsOblati));
                }

                // A bis value of "1" shows the verse in italics. Every other value resets the
                // style to normal, so a recycled row does not stay italic.
                verseView.setTypeface(null, bis.equals("1") ? Typeface.ITALIC : Typeface.NORMAL);

                String textoFuente;
                // The commentary line appears only when the resource flag is "1" and the database
                // has commentary for this book number, chapter and verse. Otherwise the line is
                // hidden and its text cleared, and onCreateContextMenu relies on that empty text
                // to hide the copy-commentary item.
                if (getResources().getString(R.string.hbefallField).equals("1")
                        && (textoFuente = database.getCommentary(bookNumber, numCap, numVers)) != null) {
                    commentView.setVisibility(View.VISIBLE);
                    commentView.setText(Html.fromHtml(textoFuente));
                } else {
                    commentView.setVisibility(View.GONE);
                    commentView.setText("");
                }

                String textoNota;
                // Notes follow the same flag-and-lookup rule. Only the part before the first '|'
                // is shown, in quotes, so a stored "Pray daily|x" displays as "Pray daily" in
                // quotes.
                if (getResources().getString(R.string.kmesopotAshamed).equals("1")
                        && (textoNota = database.getNote(bookNumber, numCap, numVers)) != null) {
                    noteView.setVisibility(View.VISIBLE);
                    noteView.setText(String.format("\"%s\"", textoNota.split("\\|")[0]));
                } else {
                    noteView.setVisibility(View.GONE);
                }

                // Tapping the row opens the chapter for this book, chapter and verse, and passes
                // the book's chapter count along.
                curView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        appHelper.openChapter(context, libro, numCap, idLibro, numVers, database.getChapterCount(idLibro), 0);
                    }
                });

                // The row's menu button opens the context menu from within the registered list, so
                // the same menu a long press gives appears for this row.
                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openContextMenu(v);
                    }
                });

                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The share button goes straight to the Facebook dialog, using the
                        // decrypted text and the chapter and verse numbers captured for this row
                        // before reformatting.
                        String textoFb = appHelper.buildShareText(context, "FB", libro, chapNumber, numero, vText);
                        if (analytics != null) {
                            analytics.logEvent(context, "Verse", "Menu", "Facebook");
                        }
                        String urlPackage = "https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName();
                        Uri uriPackage = Uri.parse(urlPackage);
                        ShareLinkContent contenido = new ShareLinkContent.Builder().setQuote(textoFb).setContentUrl(uriPackage).build();
                        ShareDialog fbShare = new ShareDialog(NotesActivity.this);
                        fbShare.show(contenido);
                    }
                });

                return curView;
            }
        };

        verseList.setAdapter(verseAdapter);
        // Registering the list routes long presses, and the row menu buttons, through
        // onCreateContextMenu and then onContextItemSelected.
        registerForContextMenu(verseList);

        verseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                view.setSelected(true);
            }
        });

        if (targetVerse != 0) {
            // The selection is posted so it runs after the list has been laid out with its header
            // and first rows.
            verseList.post(new Runnable() {
                public void run() {
                    verseList.setSelection(targetVerse);
                }
            });
        }
    }

    /**
     * Builds the per-verse menu and adjusts it to the pressed row. Items are hidden or retitled
     * according to resource flags, the row's visible commentary and note, WhatsApp availability,
     * bookmark state and the row's background color.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.cunnin_brethre, menu);

        MenuItem fav = menu.findItem(R.id.fav);
        MenuItem seleccion = menu.findItem(R.id.mark);
        MenuItem whatsapp = menu.findItem(R.id.whats);
        MenuItem nota = menu.findItem(R.id.note);
        MenuItem copyComentario = menu.findItem(R.id.copycom);
        MenuItem play = menu.findItem(R.id.listen);

        // The pressed row's holder gives the commentary and note text exactly as getView left
        // them.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        LinearLayout layout = (LinearLayout) info.targetView;
        VerseAdapter2.ViewHolder holder = (VerseAdapter2.ViewHolder) layout.getTag();
        TextView comentario = holder.commentView;
        TextView noteText = holder.noteView;
        String idVersiculo = String.valueOf(info.id);
        String textoFuente = String.valueOf(comentario.getText());
        String textoNota = String.valueOf(noteText.getText());

        // The listen item is hidden on this screen.
        play.setVisible(false);

        // Copy-commentary is hidden when commentary is switched off by resource, or when the row
        // shows none. The text is also compared with the copy-done message string.
        if (getResources().getString(R.string.hbefallField).equals("0")) {
            copyComentario.setVisible(false);
        }

        if (textoFuente.equals("") || textoFuente.contentEquals(context.getResources().getText(R.string.cmadneIzprn))) {
            copyComentario.setVisible(false);
        }

        // When notes are enabled and the row has a note, the note item is retitled, and an extra
        // item with id 7777 and order 9 is added. onContextItemSelected handles that item by
        // copying the note.
        if (getResources().getString(R.string.kmesopotAshamed).equals("0")) {
            nota.setVisible(false);
        } else {
            if (!textoNota.equals("")) {
                nota.setTitle(getResources().getText(R.string.eashdodWhenc));
                menu.add(0, 7777, 9, context.getResources().getText(R.string.mfishPutteth));
            }
        }

        whatsapp.setVisible(appHelper.isWhatsappAvailable(context));

        // The bookmark item is retitled when the verse is already bookmarked, so one item both
        // adds and removes.
        if (database.isBookmarked(idVersiculo)) {
            fav.setTitle(getResources().getText(R.string.oiewxoZpswa));
        }

        // The mark item's title depends on whether the row still has the default background: equal
        // means unmarked, and any other color means a highlight is present.
        int bgColor = ((ColorDrawable) layout.getBackground()).getColor();

        if (bgColor == backgroundColor) {
            seleccion.setTitle(getResources().getText(R.string.zstillMaste));
        } else {
            seleccion.setTitle(getResources().getText(R.string.valmighFifty));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The store and video items show only when their sections are enabled, and the notes item
        // is hidden here.
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(R.menu.yczgv_sawest, menu);

        MenuItem notas = menu.findItem(R.id.menu_notes);
        MenuItem store = menu.findItem(R.id.menu_store);
        MenuItem video = menu.findItem(R.id.menu_video);

        if (!appHelper.isSectionEnabled(context, "str")) store.setVisible(false);
        if (!appHelper.isSectionEnabled(context, "vid")) video.setVisible(false);

        notas.setVisible(false);

        return true;
    }

    /**
     * Tears down in an order that avoids late callbacks: it drops the pending message, detaches
     * the cursor, closes the cursor, unhooks the adapter, releases the note editor if it was
     * opened, and closes the sheet.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // A pending delayed message is removed so it cannot run after the views are gone.
        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }

        // The adapter lets go of its cursor first. verseCursor, which may be that same cursor, is
        // then closed.
        if (verseAdapter != null) {
            verseAdapter.swapCursor(null);
        }

        if (verseCursor != null) {
            verseCursor.close();
        }

        if (verseList != null) {
            verseList.setAdapter(null);
        }

        if (currentHolder != null) {
            currentHolder = null;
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
     * Handles a relaunch of this already-open screen. setIntent keeps getIntent() pointing at the
     * newest intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        Bundle extras = intent.getExtras();
        if (extras != null) {
            // "From" chooses the follow-up. 0, or a missing key, does nothing. Any other value
            // reloads the list and shows a long message after 300 ms: one text for 1, and another
            // for every other value, so From=2 gives the second.
            int fromWhere = extras.getInt("From");
            if (fromWhere != 0) {
                LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);

                int messageId = (fromWhere == 1) ? R.string.rarnonStatute : R.string.sadversFourtee;

                handler.postDelayed(pendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(messageId)), "LONG", 0);
                    }
                }, 300);
            }
        }
    }

    /**
     * Branches that open a screen only set i, and the single startActivity at the end launches it.
     * Branches that act directly or do nothing return early.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        int itemId = item.getItemId();

        if (itemId == R.id.menu_fav) {
            if (analytics != null) {
                analytics.logEvent(context, "Note menu", "Click", "Favorites");
            }
            i = new Intent(this, FavoriteVersesActivity.class);
        }
        else if (itemId == R.id.menu_high) {
            if (analytics != null) {
                analytics.logEvent(context, "Note menu", "Click", "Marked");
            }
            i = new Intent(this, HighlightedVersesActivity.class);
        }
        else if (itemId == R.id.menu_feedback) {
            if (analytics != null) {
                analytics.logEvent(context, "Note menu", "Click", "Feedback");
            }
            // The feedback mail goes through a chooser for apps that accept message/rfc822.
            // Recipient and subject come from resources, and the package name is appended to the
            // subject.
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            String[] recipients = new String[]{getResources().getString(R.string.fwritingUnclea)};
            emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.edispleaGedera) + ": " + getPackageName());
            emailIntent.setType("message/rfc822");
            i = Intent.createChooser(emailIntent, getResources().getString(R.string.lxkurtHope));
        }
        else if (itemId == R.id.menu_settings) {
            if (analytics != null) {
                analytics.logEvent(context, "Note menu", "Click", "Settings");
            }
            i = new Intent(this, SettingsActivity.class);
        }
        else if (itemId == R.id.menu_store) {
            if (analytics != null) {
                analytics.logEvent(this.context, "Note menu", "Click", "Store");
            }
            appHelper.openSection(this.context, "str");
            return true;
        }
        else if (itemId == R.id.menu_video) {
            if (analytics != null) {
                analytics.logEvent(this.context, "Note menu", "Click", "Video");
            }
            appHelper.openSection(this.context, "vid");
            return true;
        }
        else if (itemId == R.id.menu_ads) {
            if (analytics != null) {
                analytics.logEvent(this.context, "Note menu", "Click", "Remove ads");
            }
            // Remove-ads opens only when both configured strings are non-empty. Otherwise the item
            // is consumed with no effect.
            if (this.context.getResources().getString(R.string.ltinklinFloods).equals("") ||
                    this.context.getResources().getString(R.string.jsojournThat).equals("")) {
                return true;
            } else {
                i = new Intent(this, RemoveAdsActivity.class);
            }
        }
        else if (itemId == R.id.menu_home) {
            if (analytics != null) {
                analytics.logEvent(context, "Note menu", "Click", "Home");
            }
            i = new Intent(this, HomeActivity.class);
        }
        else if (itemId == android.R.id.home) {
            // The up arrow acts like back, then the superclass also gets the item.
            onBackPressed();
            return super.onOptionsItemSelected(item);
        }
        else {
            return super.onOptionsItemSelected(item);
        }

        startActivity(i);
        return true;
    }

    /**
     * Leaving the screen cancels a pending message and closes the color sheet; the saved selection
     * stays in prefs.
     */
    @Override
    public void onPause() {
        super.onPause();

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
    public void onResume() {
        super.onResume();
        // With a fontSize of 2 the string is "1.2f", which parseFloat reads as 1.2 because Java
        // accepts the float suffix.
        String displayValue = "1." + fontSizeLevel + "f";
        appHelper.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat(displayValue));
        SharedPreferences.Editor editorLoc = prefs.edit();
        // The "ExtraData" preference is emptied on every resume.
        editorLoc.putString("ExtraData", "");
        editorLoc.apply();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Every loader id gets the same query: all columns of the notes URI, with no selection and the
     * provider's default order.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderID, Bundle args) {
        Uri uri = BookContract.getInstance().notesUri;
        String sortOrder = null;

        return new CursorLoader(context,
                uri,
                null,
                null,
                null,
                sortOrder);
    }

    /**
     * Handles a button press by its view id, using the verse that showMarkSheet saved to prefs
     * rather than any list state. Color buttons toggle the mark and fade the saved row; the other
     * buttons copy, share, open notes or toggle the bookmark.
     */
    public void onHighlightClick(View view) {
        // The sheet is closed first, whichever button was pressed.
        if (bottomSheet != null) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }

        // The saved selection is read back. When nothing was saved, the defaults give verse id
        // "1", list position 0 and the default background as the previous color.
        String idVersiculo = prefs.getString("ver_id_color", "1");
        String numVersiculo = prefs.getString("zknowethJonathaber", "1");
        String textoVersiculo = prefs.getString("ver_text", "");
        String nombreLibro = prefs.getString("ver_nombre_libro", "");

        final int posicionVers = prefs.getInt("ver_position_color", 0);
        final int colorPrevio = prefs.getInt("ver_prior_color", backgroundColor);
        final int idCapitulo = prefs.getInt("ver_capitulo", 0);
        final int idLibro = prefs.getInt("ver_id_libro", 0);

        // The row view is found from the saved list position, which includes the header offset,
        // and is the target of the color fade.
        View v = appHelper.getViewAt(posicionVers, verseList);

        // The share text uses the saved chapter number, while the copy button below copies only
        // the bare verse text.
        String textoCompartido = appHelper.buildShareText(context, "Other",
                nombreLibro, String.valueOf(idCapitulo), numVersiculo, textoVersiculo);

        int id = view.getId();

        if (id == R.id.modbqHoly) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Menu", "Copy");
            }
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText(getResources().getText(R.string.app_name), textoVersiculo);
                clipboard.setPrimaryClip(clip);
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.cmadneIzprn)), "SHORT", 0);
            }
        }
        else if (id == R.id.fwfsniAlien) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Menu", "Share as img");
            }
            Intent crearImagenIntent = new Intent(context, ShareVerseActivity.class);
            crearImagenIntent.putExtra("ChapQuant", database.getChapterCount(idLibro));
            crearImagenIntent.putExtra("v_text", textoVersiculo);
            crearImagenIntent.putExtra("b_name", nombreLibro);
            crearImagenIntent.putExtra("v_number", Integer.parseInt(numVersiculo));
            crearImagenIntent.putExtra("c_number", idCapitulo);
            crearImagenIntent.putExtra("b_id", idLibro);
            crearImagenIntent.putExtra("imgBg", appHelper.getImageBackground(context));
            crearImagenIntent.putExtra("ref", "Verses");
            crearImagenIntent.putExtra("from", "verse");
            crearImagenIntent.setAction(Long.toString(System.currentTimeMillis()));
            startActivity(crearImagenIntent);
        }
        else if (id == R.id.zmelatiDescen) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Menu", "Share");
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.ojonatConsult));
            sendIntent.putExtra(Intent.EXTRA_TEXT, textoCompartido);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.orefresStricke)));
        }
        else if (id == R.id.ojypqtWine) {
            // Same note-editor call as the context menu, and it also sets the flag that onDestroy
            // checks.
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Bottom menu", "Notes");
            }
            NoteEditor.instance.open(context, Integer.parseInt(idVersiculo), 2);
            notesChanged = true;
        }
        else if (id == R.id.fhrjqgChaldea) {
            if (analytics != null) {
                analytics.logEvent(context, "Chapter", "Bottom menu", "Favorites");
            }
            if (database.toggleBookmark(idVersiculo)) {
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.amentiLetters)), "SHORT", 1);
            } else {
                appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.hgraciNytu)), "SHORT", 1);
            }
        }

        // Color buttons: when the mark is saved, fade to the new color; otherwise fade back to the previous one.
        else if (id == R.id.green)      { if (database.toggleMark(idVersiculo, appHelper.getColorId("SoftGreen")))      { appHelper.animateHighlight(context, v, colorPrevio, appHelper.getColorValue(context, "SoftGreen"), 300, 0); appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.zdiscovHokqv)), "SHORT", 3); } else { appHelper.animateHighlight(context, v, appHelper.getColorValue(context, "SoftGreen"), colorPrevio, 300, 0); } }
        else if (id == R.id.brown)      { if (database.toggleMark(idVersiculo, appHelper.getColorId("SoftBrown")))      { appHelper.animateHighlight(context, v, colorPrevio, appHelper.getColorValue(context, "SoftBrown"), 300, 0); appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.zdiscovHokqv)), "SHORT", 3); } else { appHelper.animateHighlight(context, v, appHelper.getColorValue(context, "SoftBrown"), colorPrevio, 300, 0); } }
        else if (id == R.id.yellow)     { if (database.toggleMark(idVersiculo, appHelper.getColorId("SoftYellow")))     { appHelper.animateHighlight(context, v, colorPrevio, appHelper.getColorValue(context, "SoftYellow"), 300, 0); appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.zdiscovHokqv)), "SHORT", 3); } else { appHelper.animateHighlight(context, v, appHelper.getColorValue(context, "SoftYellow"), colorPrevio, 300, 0); } }
        else if (id == R.id.violet)     { if (database.toggleMark(idVersiculo, appHelper.getColorId("SoftViolet")))     { appHelper.animateHighlight(context, v, colorPrevio, appHelper.getColorValue(context, "SoftViolet"), 300, 0); appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.zdiscovHokqv)), "SHORT", 3); } else { appHelper.animateHighlight(context, v, appHelper.getColorValue(context, "SoftViolet"), colorPrevio, 300, 0); } }
        else if (id == R.id.gray)       { if (database.toggleMark(idVersiculo, appHelper.getColorId("SoftGray")))       { appHelper.animateHighlight(context, v, colorPrevio, appHelper.getColorValue(context, "SoftGray"), 300, 0); appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.zdiscovHokqv)), "SHORT", 3); } else { appHelper.animateHighlight(context, v, appHelper.getColorValue(context, "SoftGray"), colorPrevio, 300, 0); } }
        else if (id == R.id.blue)       { if (database.toggleMark(idVersiculo, appHelper.getColorId("SoftBlue")))       { appHelper.animateHighlight(context, v, colorPrevio, appHelper.getColorValue(context, "SoftBlue"), 300, 0); appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.zdiscovHokqv)), "SHORT", 3); } else { appHelper.animateHighlight(context, v, appHelper.getColorValue(context, "SoftBlue"), colorPrevio, 300, 0); } }
        else if (id == R.id.skyblue)    { if (database.toggleMark(idVersiculo, appHelper.getColorId("SoftSkyblue")))    { appHelper.animateHighlight(context, v, colorPrevio, appHelper.getColorValue(context, "SoftSkyblue"), 300, 0); appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.zdiscovHokqv)), "SHORT", 3); } else { appHelper.animateHighlight(context, v, appHelper.getColorValue(context, "SoftSkyblue"), colorPrevio, 300, 0); } }
        else if (id == R.id.marineblue) { if (database.toggleMark(idVersiculo, appHelper.getColorId("SoftMarineblue"))) { appHelper.animateHighlight(context, v, colorPrevio, appHelper.getColorValue(context, "SoftMarineblue"), 300, 0); appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.zdiscovHokqv)), "SHORT", 3); } else { appHelper.animateHighlight(context, v, appHelper.getColorValue(context, "SoftMarineblue"), colorPrevio, 300, 0); } }
        else if (id == R.id.orange)     { if (database.toggleMark(idVersiculo, appHelper.getColorId("SoftOrange")))     { appHelper.animateHighlight(context, v, colorPrevio, appHelper.getColorValue(context, "SoftOrange"), 300, 0); appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.zdiscovHokqv)), "SHORT", 3); } else { appHelper.animateHighlight(context, v, appHelper.getColorValue(context, "SoftOrange"), colorPrevio, 300, 0); } }
        else if (id == R.id.pink)       { if (database.toggleMark(idVersiculo, appHelper.getColorId("SoftPink")))       { appHelper.animateHighlight(context, v, colorPrevio, appHelper.getColorValue(context, "SoftPink"), 300, 0); appHelper.showMessage(context, rootView, String.valueOf(getResources().getText(R.string.zdiscovHokqv)), "SHORT", 3); } else { appHelper.animateHighlight(context, v, appHelper.getColorValue(context, "SoftPink"), colorPrevio, 300, 0); } }

        // After any button, the pressed view is marked selected and the loader restarts, so the
        // list shows the new mark or bookmark state.
        view.setSelected(true);
        LoaderManager.getInstance(loaderOwner).restartLoader(112, null, this);
    }
}
