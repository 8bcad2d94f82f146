/*
 * Ships a SQLite file of scripture text as an app asset, opens it from a fixed path and serves
 * queries for books, chapters, verses, bookmarks, colour marks, notes, subheadings, commentary and
 * a rotating blessing verse. Callers take the shared object from getInstance and call initialize.
 * If the on-disk file is missing or won't open, a background task copies the asset; otherwise it
 * runs a one-time script adding the bless table, and the "isUpgraded" preference records that this
 * step ran. Queries share one connection, counted by openDatabase and closeDatabase, and many of
 * them read the database field directly, so it must already be open. Book ids, names and chapter
 * counts are cached in SharedPreferences after the first lookup, and stored text passes through
 * AppHelper.decrypt with AppState.cipherKey.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import study.bible.women.AppState;
import study.bible.women.R;
import study.bible.women.helpers.AppHelper;
import study.bible.women.helpers.Analytics;

/**
 * onCreate and onUpgrade do nothing; the schema arrives with the copied asset file and every
 * connection is opened straight from its path, so the superclass mainly contributes close().
 */
public class BibleDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Created lazily by getInstance and then reused for the life of the process.
     */
    private static BibleDatabaseHelper instance;
    private final AppHelper appHelper = AppHelper.INSTANCE;
    private SharedPreferences prefs;
    /**
     * Shared by every query method. closeDatabase closes it but leaves the reference in place,
     * which is why callers test isOpen() as well as null.
     */
    private SQLiteDatabase database;
    private Context context;
    /**
     * Mirrors the "isUpgraded" preference. It is loaded here and re-read by upgradeDatabase and
     * getBlessing, because the background task writes the preference without touching this field.
     */
    private boolean upgraded;
    private final Analytics logger = Analytics.INSTANCE;
    /**
     * Counts openDatabase calls not yet matched by closeDatabase; being atomic, concurrent callers
     * each see a distinct count.
     */
    private AtomicInteger openCount = new AtomicInteger();

    /**
     * Loads preferences, the upgrade flag and the cipher key before any query can run; the name
     * "bible.db" and version 1 go to the superclass.
     */
    public BibleDatabaseHelper(Context context) {
        super(context, "bible.db", null, 1);
        this.context = context;
        prefs = appHelper.getPreferences(context);
        upgraded = prefs.getBoolean("isUpgraded", false);
        // The key is read only here, so every decrypt call depends on this constructor having run
        // first.
        AppState.cipherKey = prefs.getString("zkeepinNeverth", "DEFAULT");

        File dbFile = context.getDatabasePath("bible.db");
        if (dbFile != null) {
            String dbPath = dbFile.toString();
        }
    }

    /**
     * Synchronized so concurrent first calls create just one helper; the context from that first
     * call is kept, and contexts passed later are ignored.
     */
    public static synchronized BibleDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new BibleDatabaseHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * Decodes the whole stream as UTF-8, 2048 chars per read, and closes the input in the finally
     * block even if a read throws.
     */
    private static String readStream(InputStream in) throws IOException {
        StringWriter writer = new StringWriter();
        char[] buffer = new char[2048];
        try {
            Reader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return writer.toString();
    }

    /**
     * Copies the asset byte for byte to the same path that openDatabase and isDatabaseValid use,
     * replacing any existing file there.
     */
    private void copyDatabaseFromAssets() {
        try {
            InputStream in = context.getAssets().open("bible.db");
            OutputStream out = new FileOutputStream("data/data/study.bible.women/databases/bible.db");
            byte[] buffer = new byte[1024];
            int length;
            // The loop ends when read returns 0 or -1 (end of stream).
            while((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            out.flush();
            out.close();
            in.close();
        } catch (IOException e) {
            logger.logEvent(context, "DB Helper", "Copy db file", "Error: " + e);
            // Any IOException is logged and then rethrown as an Error, so a failed copy escapes
            // the background task instead of being ignored.
            throw new Error("Problem copying database from resource file: " + e.getMessage());
        }
    }

    /**
     * Runs only while "isUpgraded" is false. It opens through the reference count, creates the
     * bless table and executes bless.sql inside one transaction.
     */
    private void upgradeDatabase() {
        upgraded = prefs.getBoolean("isUpgraded", false);
        if(!upgraded) {
            try {
                openDatabase();
                database.beginTransactionNonExclusive();
                database.execSQL("CREATE TABLE IF NOT EXISTS bless (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, book int(11) NOT NULL, chapter int(11) NOT NULL, verse TEXT NOT NULL, sent int(4) NOT NULL);");
                String query = readStream(context.getResources().getAssets().open("bless.sql"));
                // The script is split on line breaks and each line goes to execSQL on its own, so
                // every line of bless.sql must hold exactly one complete statement.
                Scanner scn = new Scanner(query);
                while(scn.hasNextLine()) {
                    String line = scn.nextLine();
                    database.execSQL(line);
                }
                scn.close();
            } catch (IOException e) {
                logger.logEvent(context, "DB Helper", "Add update", "Error: " + e);
                e.printStackTrace();
            } finally {
                // The finally block commits, closes and sets the flag whatever the outcome, so
                // later calls skip the script.
                database.setTransactionSuccessful();
                database.endTransaction();
                closeDatabase();
                prefs.edit().putBoolean("isUpgraded", true).apply();
            }
        }
    }

    /**
     * Returns true only when the path is a regular file and opens read-write. A SQLiteException is
     * logged and yields false, because checkDb then stays null.
     */
    private boolean isDatabaseValid() {
        SQLiteDatabase checkDb = null;
        try {
            File dbFile = new File("data/data/study.bible.women/databases/bible.db");
            if(dbFile.exists() && !dbFile.isDirectory()) {
                checkDb = SQLiteDatabase.openDatabase("data/data/study.bible.women/databases/bible.db", null, SQLiteDatabase.OPEN_READWRITE);
                checkDb.setLocale(Locale.getDefault());
                checkDb.setLockingEnabled(true);
                // Stamps the same version number that the constructor passes to the superclass.
                checkDb.setVersion(1);
            } else {
                return false;
            }
        } catch(SQLiteException e) {
            logger.logEvent(context, "DB Helper", "Db exists?", "Error: " + e);
        }

        if(checkDb != null) {
            checkDb.close();
        }

        return checkDb != null;
    }


    // Reference-counted: only the first caller actually opens the database file.
    public void openDatabase() {
        // Only the call that takes the count from 0 to 1 opens the file and enables WAL
        // journaling. An open failure is logged but the count stays raised, so the matching
        // closeDatabase is still required.
        if (openCount.incrementAndGet() == 1) {
            try {
                database = SQLiteDatabase.openDatabase("data/data/study.bible.women/databases/bible.db", null, SQLiteDatabase.OPEN_READWRITE);
                database.execSQL("PRAGMA journal_mode=WAL;");
            } catch (SQLiteException e) {
                logger.logEvent(context, "DB Helper", "Open db", "Error: " + e);
            }
        }
    }

    public void closeDatabase() {
        // Closes only when the count falls back to 0. For example, open, open, close leaves the
        // count at 1 and the connection open; the second close reaches 0 and closes it. An
        // unmatched close pushes the count below zero, and the next open then won't reach 1 or
        // reopen.
        if (openCount.decrementAndGet() == 0) {
            if (database != null) {
                database.close();
            }
        }
    }

    @Override
    public synchronized void close() {
        if (database != null) {
            database.close();
        }
        super.close();
    }

    /**
     * Inner (non-static) AsyncTask: doInBackground prepares the file off the main thread using the
     * helper's fields, and onPostExecute publishes readiness on the main thread.
     */
    private class PrepareDatabaseTask extends AsyncTask<Void, Void, Void> {

        PrepareDatabaseTask(BibleDatabaseHelper helper) {
            WeakReference<BibleDatabaseHelper> weakReference = new WeakReference<>(helper);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A freshly copied file is marked as upgraded directly, so upgradeDatabase's script is
            // not run against it.
            if (!isDatabaseValid()) {
                copyDatabaseFromAssets();
                prefs.edit().putBoolean("isUpgraded", true).apply();
            } else {
                upgradeDatabase();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after preparation; this and initialize's fast path are the
            // only places in this class that set AppState.databaseReady.
            super.onPostExecute(result);
            // Now the database is ready to use
            prefs.edit().putBoolean("msatisfySpeaki", true).apply();
            AppState.databaseReady = true;
            int bookCount = prefs.getInt("bookTotal", 0);
            // A stored 0 means "not yet counted". If the count itself comes back 0, it is
            // recomputed on the next run.
            if (bookCount == 0) {
                openDatabase();
                prefs.edit().putInt("bookTotal", getBookCount()).apply();
                closeDatabase();
            }
        }
    }

    /**
     * Fast path: the file is valid and the upgrade is recorded, so readiness is set at once.
     * Otherwise readiness arrives only after the background task, and callers must wait for
     * AppState.databaseReady before querying.
     */
    public void initialize() {
        // Uses the flag loaded in the constructor, not a fresh preference read.
        if (isDatabaseValid() && upgraded) {
            prefs.edit().putBoolean("msatisfySpeaki", true).apply();
            AppState.databaseReady = true;
        } else {
            new PrepareDatabaseTask(this).execute();
        }
    }

    /**
     * Looks the name up in sqlite_master with a bound parameter. DISTINCT limits the count to 0 or
     * 1, and a null cursor also yields false.
     */
    public boolean hasTable(SQLiteDatabase db, String table) {
        String sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(table)});
        if(cursor != null) {
            int count = cursor.getCount();
            cursor.close();
            if(count > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns five strings in this order: verse number, book id, chapter, book name and decrypted
     * text. It returns an empty list when the table is missing, the database won't open or no
     * verse is found.
     */
    public ArrayList<String> getBlessing() {
        ArrayList<String> verse = new ArrayList<>();
        upgraded = prefs.getBoolean("isUpgraded", false);
        if (database == null || !database.isOpen()) {
            openDatabase();
        }
        if(database != null && database.isOpen()) {
            if (upgraded && hasTable(database, "bless")) {
                try {
                    // Least-sent rows come first and RANDOM() breaks ties. With sent counts 0, 0
                    // and 3, one of the two zero rows is picked; it then becomes 1, so the other
                    // zero row wins next time.
                    Cursor blessCursor = database.rawQuery("SELECT * FROM bless ORDER BY sent ASC, RANDOM() ASC LIMIT 1", null);
                    if (blessCursor != null && blessCursor.moveToFirst()) {
                        // SELECT * gives columns in CREATE TABLE order: 0 id, 1 book, 2 chapter, 3
                        // verse, 4 sent. The book value is a book number, which getVerse converts
                        // to a libros id.
                        Cursor verseCursor = getVerse(blessCursor.getInt(1), blessCursor.getInt(2), blessCursor.getInt(3));
                        if(verseCursor != null && verseCursor.moveToFirst()) {
                            verse.add(verseCursor.getString(verseCursor.getColumnIndexOrThrow("numero")));
                            verse.add(verseCursor.getString(verseCursor.getColumnIndexOrThrow("libro")));
                            verse.add(verseCursor.getString(verseCursor.getColumnIndexOrThrow("capitulo")));
                            // libro holds the libros id, which is what getBookName expects.
                            verse.add(getBookName(Integer.parseInt(verseCursor.getString(verseCursor.getColumnIndexOrThrow("libro")))));
                            verse.add(appHelper.decrypt(verseCursor.getString(verseCursor.getColumnIndexOrThrow("texto")), AppState.cipherKey));

                            //update counter
                            ContentValues values = new ContentValues();
                            // Writes back the sent value read above plus one, in its own
                            // transaction.
                            values.put("sent", blessCursor.getInt(4) + 1);
                            String selection = "id=?";
                            String[] selectionArgs = {String.valueOf(blessCursor.getInt(0))};
                            try {
                                database.beginTransaction();
                                database.update("bless", values, selection, selectionArgs);
                                database.setTransactionSuccessful();
                            } finally {
                                database.endTransaction();
                            }
                        }
                        if (verseCursor != null) {
                            verseCursor.close();
                        }
                    }
                    if (blessCursor != null) {
                        blessCursor.close();
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

                // An empty result retries by recursion while the shared AppState counter stays
                // below 10; for example, a counter at 9 becomes 10 and no further call is made.
                // This class never resets the counter.
                if (verse.isEmpty()) {
                    AppState.blessingRetries += 1;
                    if(AppState.blessingRetries < 10) {
                        verse = getBlessing();
                    }
                }

            } else if (!hasTable(database, "bless")){
                upgradeDatabase();
            }
        }
        return verse;
    }

    /**
     * BETWEEN is inclusive, so 1 and 5 return ids 1 through 5. The cursor is left on its first
     * row, the caller must close it, and the result is null when the database can't be opened.
     */
    public Cursor getBooksInRange(int firstBookId, int lastBookId) {

        String[] columns = {"_id", "nombre"};
        Cursor cursor = null;
        if(database == null || !database.isOpen()) { openDatabase(); }
        if(database != null && database.isOpen()) {
            String selection = "_id BETWEEN " + firstBookId + " AND " + lastBookId;
            cursor = database.query("libros", columns, selection, null, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
            }
        }
        return cursor;
    }

    /**
     * Maps a libros _id to its book_number and caches the result per id. A stored 0 counts as "not
     * cached", so an id with no row is queried again on every call.
     */
    public int getBookNumber(int bookId) {
        int bookNumber = prefs.getInt("pexamplBzapx_" + bookId, 0);
        if(bookNumber == 0) {
            if (database == null || !database.isOpen()) {
                openDatabase();
            }
            if (database != null && database.isOpen()) {
                Cursor cursor = database.rawQuery("SELECT book_number FROM libros WHERE _id = " + bookId, null);
                if (cursor != null && cursor.moveToFirst()) {
                    bookNumber = cursor.getInt(0);
                    prefs.edit().putInt("pexamplBzapx_" + bookId, bookNumber).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return bookNumber;
    }

    /**
     * Reports false both before the first open and after closeDatabase has closed the connection.
     */
    public boolean isOpen() {
        if (database != null) {
            return database.isOpen();
        }
        return false;
    }

    /**
     * Reverse of getBookNumber: book_number to _id, cached per number with the same
     * 0-means-not-cached rule.
     */
    public int getBookId(int bookNumber) {
        int bookId = prefs.getInt("ztoothMedita_" + bookNumber, 0);
        if(bookId == 0) {
            if (database == null || !database.isOpen()) {
                openDatabase();
            }
            if (database != null && database.isOpen()) {
                Cursor cursor = database.rawQuery("SELECT _id FROM libros WHERE book_number = " + bookNumber, null);
                if (cursor != null && cursor.moveToFirst()) {
                    bookId = cursor.getInt(0);
                    prefs.edit().putInt("ztoothMedita_" + bookNumber, bookId).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return bookId;
    }

    /**
     * Unlike its neighbours, this doesn't open the connection; it returns 0 when the field is
     * null, so callers open first, as onPostExecute does.
     */
    public int getBookCount() {
        int bookCount = 0;
        if (database != null) {
            Cursor cursor = database.rawQuery("SELECT count(DISTINCT _id) FROM libros",null);
            if (cursor != null && cursor.moveToFirst()) {
                bookCount = cursor.getInt(0);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return bookCount;
    }

    /**
     * Caches the decrypted name per id. It returns null when no row matches, and a null result is
     * not cached.
     */
    public String getBookName(int bookId) {
        String bookName = prefs.getString("ptremblHanniel_" + bookId, null);
        if(bookName == null) {
            if (database == null || !database.isOpen()) {
                openDatabase();
            }
            if (database != null && database.isOpen()) {
                Cursor cursor = database.rawQuery("SELECT nombre FROM libros WHERE _id = " + bookId, null);
                if (cursor != null && cursor.moveToFirst()) {
                    bookName = appHelper.decrypt(cursor.getString(0), AppState.cipherKey);
                    prefs.edit().putString("ptremblHanniel_" + bookId, bookName).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return bookName;
    }

    /**
     * Same as getBookName but keyed by book_number, with its own preference prefix.
     */
    public String getBookNameByNumber(int bookNumber) {
        String bookName = prefs.getString("svineyElisham_" + bookNumber, null);
        if(bookName == null) {
            if (database == null || !database.isOpen()) {
                openDatabase();
            }
            if (database != null && database.isOpen()) {
                Cursor cursor = database.rawQuery("SELECT nombre FROM libros WHERE book_number = " + bookNumber, null);
                if (cursor != null && cursor.moveToFirst()) {
                    bookName = appHelper.decrypt(cursor.getString(0), AppState.cipherKey);
                    prefs.edit().putString("svineyElisham_" + bookNumber, bookName).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return bookName;
    }

    /**
     * Counts distinct capitulo values among the book's verses; rows in chapters 1, 1, 2 and 3 give
     * 3. A result of 0 is never cached.
     */
    public int getChapterCount(int bookId) {
        int chapterCount = prefs.getInt("esiloamLife_" + bookId, 0);
        if(chapterCount == 0) {
            if (database == null || !database.isOpen()) {
                openDatabase();
            }
            if (database != null && database.isOpen()) {
                Cursor cursor = database.rawQuery("SELECT count(DISTINCT capitulo) FROM versiculos WHERE libro = " + bookId, null);
                if (cursor != null && cursor.moveToFirst()) {
                    chapterCount = cursor.getInt(0);
                    prefs.edit().putInt("esiloamLife_" + bookId, chapterCount).apply();
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return chapterCount;
    }

    /**
     * Copies the chapter's rows into an in-memory MatrixCursor with the same seven columns,
     * decrypting texto, so callers get plain text. The source cursor is closed and the result is
     * left before its first row.
     */
    public Cursor getVersesOfChapter(int bookId, int chapterNumber) {
        prefs = appHelper.getPreferences(context);
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"});

        String[] selVerse = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        String selectionVerse = "libro = " + bookId + " AND capitulo = " + chapterNumber;
        // Uses the shared connection directly, which must already be open.
        Cursor c = database.query("versiculos", selVerse, selectionVerse, null, null, null, null);

        if(c != null) {
            c.moveToFirst();
            while(!c.isAfterLast()) {
                String encryptedText = c.getString(c.getColumnIndexOrThrow("texto"));
                String decryptString = appHelper.decrypt(encryptedText, AppState.cipherKey);
                int vid = c.getInt(c.getColumnIndexOrThrow("_id"));
                int num = c.getInt(c.getColumnIndexOrThrow("numero"));
                int chapter = c.getInt(c.getColumnIndexOrThrow("capitulo"));
                int book = c.getInt(c.getColumnIndexOrThrow("libro"));
                int bis = c.getInt(c.getColumnIndexOrThrow("bis"));
                int mark = c.getInt(c.getColumnIndexOrThrow("mark"));
                cursor.addRow(new Object[]{vid, num, chapter, book, decryptString, bis, mark});
                c.moveToNext();
            }
            c.close();
        }

        return cursor;
    }

    /**
     * Takes a book number, not an id, and converts it through getBookId. texto is still encrypted,
     * and the caller closes the returned cursor.
     */
    public Cursor getVerse(int bookNumber, int chapterNumber, int verseNumber) {
        int bookId = getBookId(bookNumber);

        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        Cursor cursor = null;
        String selection = "libro = " + bookId + " AND capitulo = " + chapterNumber + " AND numero = " + verseNumber;
        cursor = database.query("versiculos", columns, selection, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public Cursor getVerseById(int _id) {

        // Unlike the other verse queries, this one doesn't return the mark column.
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis"};
        Cursor cursor = null;
        String selection = "_id = " + _id;
        cursor = database.query("versiculos", columns, selection, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Searches one chapter's decrypted text case-insensitively and keeps only the verses that
     * contain the term, with each hit wrapped in HTML colour markup.
     */
    public Cursor searchVerses(int bookId, int chapterId, String term) {

        // The mask drops alpha, so a colour of 0xFF336699 becomes 0x336699 and the string
        // "336699".
        String highlightColor = Integer.toHexString(ContextCompat.getColor(context, R.color.zbetweNames) & 0x00ffffff);
        String textColor = Integer.toHexString(ContextCompat.getColor(context, R.color.xsubstEncampe) & 0x00ffffff);

        MatrixCursor result = new MatrixCursor(new String[] {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"});
        Cursor cursor = getVersesOfChapter(bookId, chapterId);
        int foundCnt = 0;
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String verse = cursor.getString(cursor.getColumnIndexOrThrow("texto"));
                // Pattern.quote makes the term literal, so "." matches only a dot. $0 reinserts
                // the matched text in its original case: searching "love" in "Love one another"
                // wraps "Love".
                String newVerse = verse.replaceAll("(?i)" + Pattern.quote(String.valueOf(term)),"<span style='background-color: #" + highlightColor + "'><font color='#" + textColor + "'>" + "$0" + "</font></span>");
                int _id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                int num = cursor.getInt(cursor.getColumnIndexOrThrow("numero"));
                int chapter = cursor.getInt(cursor.getColumnIndexOrThrow("capitulo"));
                int book = cursor.getInt(cursor.getColumnIndexOrThrow("libro"));
                int bis = cursor.getInt(cursor.getColumnIndexOrThrow("bis"));
                int mark = cursor.getInt(cursor.getColumnIndexOrThrow("mark"));
                // A verse counts as a hit only if the replacement changed it.
                if(!newVerse.equals(verse)) {
                    result.addRow(new Object[]{_id, num, chapter, book, newVerse, bis, mark});
                    foundCnt++;
                }
                cursor.moveToNext();
            }
            if (foundCnt == 0) {
                // When nothing matches, the cursor handed back is already closed.
                result.close();
            }
        }
        return result;
    }

    /**
     * A row is bookmarked only when bis reads back as the exact string "1"; a missing row gives
     * false.
     */
    public boolean isBookmarked(String _id) {
        Cursor cursor = null;
        boolean isBookmarked = false;
        String[] columns = new String[]{"bis"};
        String selection = "_id = ?";
        String[] selectionArgs = {_id};
        cursor = database.query("versiculos", columns, selection, selectionArgs, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            if(cursor.getString(0).equals("1")) {
                isBookmarked = true;
            }
        }
        if(cursor != null) {
            cursor.close();
        }
        return isBookmarked;
    }

    /**
     * Returns false when no verse has this _id.
     */
    public boolean isMarked(String _id) {
        Cursor cursor = null;
        boolean isMarked = false;
        String[] columns = new String[]{"mark"};
        String selection = "_id = ?";
        String[] selectionArgs = {_id};
        cursor = database.query("versiculos", columns, selection, selectionArgs, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            // toggleMark stores the colour code itself, so any non-zero mark counts as marked.
            if(cursor.getInt(0) != 0) {
                isMarked = true;
            }
        }
        if(cursor != null) {
            cursor.close();
        }
        return isMarked;

    }

    /**
     * Flips bis between "1" and "0" based on the current state and returns true when the verse is
     * now bookmarked; the update runs in its own transaction.
     */
    public boolean toggleBookmark(String _id) {
        boolean isAdded;
        ContentValues values = new ContentValues();
        if (!isBookmarked(_id)) {
            values.put("bis", "1");
            isAdded = true;
        } else {
            values.put("bis", "0");
            isAdded = false;
        }
        String selection = "_id = ?";
        String[] selectionArgs = {_id};
        try {
            database.beginTransaction();
            database.update("versiculos", values, selection, selectionArgs);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return isAdded;
    }

    /**
     * An unmarked verse gets the given colour; a marked verse is cleared to 0 whatever colour is
     * passed, so changing colour takes two calls. Starting from 0, toggleMark(id, 5) stores 5 and
     * returns true, then toggleMark(id, 7) stores 0 and returns false.
     */
    public boolean toggleMark(String _id, int color) {
        boolean isAdded;
        ContentValues values = new ContentValues();
        if (!isMarked(_id)) {
            values.put("mark", color);
            isAdded = true;
        } else {
            values.put("mark", "0");
            isAdded = false;
        }
        String selection = "_id = ?";
        String[] selectionArgs = {_id};
        try {
            database.beginTransaction();
            database.update("versiculos", values, selection, selectionArgs);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return isAdded;
    }

    public String getSubheading(int bookNumber, int chapterNumber, int verseNumber) {
        // Creating the table when it is missing lets the lookup return null instead of throwing on
        // an older file.
        database.execSQL("CREATE TABLE IF NOT EXISTS cabezales (_id INTEGER PRIMARY KEY AUTOINCREMENT, book_number int(11) NOT NULL, chapter int(11) NOT NULL, verse int(11) NOT NULL, subheading text NOT NULL);");
        String subheading = null;
        Cursor cursor = database.rawQuery("SELECT subheading FROM cabezales WHERE book_number = " + bookNumber + " AND chapter = " + chapterNumber + " AND verse = " + verseNumber, null);
        if (cursor != null && cursor.moveToFirst()) {
            subheading = appHelper.decrypt(cursor.getString(0), AppState.cipherKey);
        }
        if (cursor != null) {
            cursor.close();
        }
        return subheading;
    }

    /**
     * Matches only on a commentary's starting chapter and verse, and returns null when the
     * comentarios table doesn't exist.
     */
    public String getCommentary(int bookNumber, int chapterNumber, int verseNumber) {
        String commentary = null;
        if(hasTable(database, "comentarios")) {
            Cursor cursor = database.rawQuery("SELECT text FROM comentarios WHERE book_number = " + bookNumber + " AND chapter_number_from = " + chapterNumber + " AND verse_number_from = " + verseNumber, null);
            if (cursor != null && cursor.moveToFirst()) {
                commentary = appHelper.decrypt(cursor.getString(0), AppState.cipherKey);
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return commentary;
    }

    /**
     * Upsert keyed on book number, chapter and verse: no existing note means insert, otherwise
     * that row is overwritten, so there is at most one note per verse through this method. The
     * date is local time in "yyyy-MM-dd HH:mm:ss".
     */
    public void saveNote(int book, int chapter, int verse, String note) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date now = new Date();
        int id = getNoteId(book, chapter, verse);
        ContentValues values = new ContentValues();
        values.put("book_number", book);
        values.put("chapter", chapter);
        values.put("verse", verse);
        values.put("text", note);
        values.put("date", sdf.format(now));

        if (id == 0) {
            try {
                database.beginTransaction();
                database.insert("notas", null, values);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } else {
            try {
                database.beginTransaction();
                database.update("notas", values, "_id = " + id, null);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Returns 0 when no note exists, which saveNote reads as "insert".
     */
    public int getNoteId(int book, int chapter, int verse) {
        int id = 0;
        Cursor cursor = database.rawQuery("SELECT _id FROM notas WHERE book_number = " + book + " AND chapter = " + chapter + " AND verse = " + verse, null);
        if (cursor != null && cursor.moveToFirst()) {
            id = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return id;
    }

    public String getNote(int book, int chapter, int verse) {
        String note = null;
        Cursor cursor = database.rawQuery("SELECT _id,text,date FROM notas WHERE book_number = " + book + " AND chapter = " + chapter + " AND verse = " + verse,null);
        if (cursor != null && cursor.moveToFirst()) {
            // Packs the note as "text|date|id"; for example, note "Pray" with _id 7 gives
            // "Pray|<date>|7".
            note = cursor.getString(1) + "|" + cursor.getString(2) + "|" + cursor.getString(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return note;
    }

    /**
     * Deletes by _id in its own transaction; an unknown id changes nothing.
     */
    public void deleteNote(int noteId) {
        try {
            database.beginTransaction();
            database.delete("notas", "_id = " + noteId, null);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * For each note in _id order, this fetches its verse and builds a nine-column row of verse
     * fields plus the note and its date. The date is formatted by AppHelper.formatDate and wrapped
     * in parentheses, and texto stays encrypted.
     */
    public Cursor getNotesWithVerses() {
        MatrixCursor result = new MatrixCursor(new String[] {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark", "notas", "date"});
        String[] columns = {"_id", "book_number", "chapter", "verse", "text", "date"};
        Cursor cursor = database.query("notas", columns, null, null, null, null, "_id");
        Cursor verseCursor = null;
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Closing the previous verse cursor before each new lookup keeps only one open at
                // a time; the last one is closed after the loop.
                if (verseCursor != null) {
                    verseCursor.close();
                }
                verseCursor = getVerse(cursor.getInt(cursor.getColumnIndexOrThrow("book_number")), cursor.getInt(cursor.getColumnIndexOrThrow("chapter")), cursor.getInt(cursor.getColumnIndexOrThrow("verse")));
                int _id = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("_id"));
                int num = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("numero"));
                int chapter = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("capitulo"));
                int book = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("libro"));
                String text = verseCursor.getString(verseCursor.getColumnIndexOrThrow("texto"));
                int bis = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("bis"));
                int mark = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("mark"));
                String date = cursor.getString(cursor.getColumnIndexOrThrow("date"));
                String formattedDate = "(" + appHelper.formatDate(date) + ")";
                String note = cursor.getString(cursor.getColumnIndexOrThrow("text"));
                result.addRow(new Object[]{_id, num, chapter, book, text, bis, mark, note, formattedDate});
                cursor.moveToNext();
            }
            cursor.close();
        }
        if (verseCursor != null) {
            verseCursor.close();
        }
        return result;
    }

    /**
     * Selects rows where bis equals 1, with text still encrypted; the cursor starts on its first
     * row and the caller closes it.
     */
    public Cursor getBookmarkedVerses() {
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        Cursor cursor = null;
        String selection = "bis = 1";
        cursor = database.query("versiculos", columns, selection, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public Cursor getMarkedVerses() {
        String[] columns = {"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        Cursor cursor = null;
        // Any non-zero mark counts, matching isMarked's rule.
        String selection = "mark != 0";
        cursor = database.query("versiculos", columns, selection, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public Cursor getChapters(int book) {
        String[] columns = {"_id", "capitulo"};
        Cursor cursor = null;
        String where = "libro = " + book;
        // Grouping by capitulo yields one row per chapter, and _id comes from one verse in that
        // group.
        cursor = database.query("versiculos", columns, where, null, "capitulo", null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }
}
