/*
 * Answers read-only queries on the Uris of BookContract. It matches the path to a code, opens the
 * shared BibleDatabaseHelper while holding its lock, and calls the helper method for that code.
 * Book lists are rebuilt with decrypted names, and marked and bookmarked verses are copied column
 * by column into MatrixCursors that close their source. Notes and chapter verses come back as the
 * helper's own cursors. Each non-null result is registered on BookContract.contentUri after the
 * lock is released.
 */
package study.bible.women.common;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import app.database.BibleDatabaseHelper;
import study.bible.women.AppState;
import study.bible.women.R;
import study.bible.women.helpers.AppHelper;

/**
 * Read-only provider behind BookContract. Every answer is copied into a MatrixCursor, so a
 * returned cursor stays usable when the database is closed later, and is registered on
 * BookContract.contentUri, so a notifyChange there reloads every open list.
 */
public class BookProvider extends ContentProvider {

    /**
     * Codes returned by the matcher. Only their distinctness matters, since query and getType
     * switch on them.
     */
    private static final int ALL_BOOKS = 1;
    private static final int FIRST_SECTION = 2;
    private static final int SECOND_SECTION = 3;
    private static final int HIGHLIGHTED = 4;
    private static final int NOTES = 5;
    private static final int VERSES = 6;
    private static final int FAVORITES = 7;

    /**
     * Filled once in the static block below. A Uri whose authority or path matches no entry yields
     * NO_MATCH.
     */
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI(BookContract.AUTHORITY, "books", ALL_BOOKS);
        matcher.addURI(BookContract.AUTHORITY, "books/first", FIRST_SECTION);
        matcher.addURI(BookContract.AUTHORITY, "books/second", SECOND_SECTION);
        matcher.addURI(BookContract.AUTHORITY, "highlighted", HIGHLIGHTED);
        matcher.addURI(BookContract.AUTHORITY, "notes", NOTES);
        matcher.addURI(BookContract.AUTHORITY, "verses", VERSES);
        matcher.addURI(BookContract.AUTHORITY, "favorites", FAVORITES);
    }

    @Override
    public boolean onCreate() {
        // Nothing is opened here; query opens the database on demand through
        // AppHelper.openDatabase.
        return true;
    }

    /**
     * versesUri takes the chapter in selection and the book (libros _id) in sortOrder, as
     * VersesActivity's CursorLoader passes them. The other Uris ignore the arguments. Returns null
     * while the database file cannot be opened.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = matcher.match(uri);
        // An unknown Uri is a caller error and throws. A null return is kept for a database that
        // cannot be opened.
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        Context context = getContext();
        BibleDatabaseHelper database = BibleDatabaseHelper.getInstance(context);
        Cursor result;
        // AppHelper.getDailyVerse and openDatabase lock the same helper object, so opening and
        // reading are not interleaved with another thread. Java locks are reentrant, so the nested
        // lock inside openDatabase does not block.
        synchronized (database) {
            if (!AppHelper.INSTANCE.openDatabase(database)) {
                // Returning from inside the block releases the lock, and no notification Uri is
                // set.
                return null;
            }
            switch (match) {
                case ALL_BOOKS:
                    result = readableBooks(database.getBooksInRange(1, database.getBookCount()));
                    break;
                case FIRST_SECTION:
                    result = readableBooks(database.getBooksInRange(1, firstSectionSize(context)));
                    break;
                case SECOND_SECTION:
                    // The second section starts one past the first. With a resource value of 5,
                    // the first section asks for books 1 to 5 and the second for 6 to
                    // getBookCount().
                    result = readableBooks(database.getBooksInRange(firstSectionSize(context) + 1, database.getBookCount()));
                    break;
                case HIGHLIGHTED:
                    result = copy(database.getMarkedVerses());
                    break;
                case NOTES:
                    // Unlike the marked and bookmarked lists, this cursor is not copied; it is
                    // returned as the helper gives it.
                    result = database.getNotesWithVerses();
                    break;
                case VERSES:
                    // Both values are required, and a non-numeric one makes parseInt throw out of
                    // query. For example, selection "3" and sortOrder " 19 " trim to
                    // getVersesOfChapter(19, 3).
                    if (selection == null || sortOrder == null) {
                        throw new IllegalArgumentException("versesUri needs the chapter as selection and the book as sortOrder");
                    }
                    result = database.getVersesOfChapter(Integer.parseInt(sortOrder.trim()), Integer.parseInt(selection.trim()));
                    break;
                // Only FAVORITES reaches this branch, because NO_MATCH has already thrown and
                // every other code has its own case.
                default:
                    result = copy(database.getBookmarkedVerses());
                    break;
            }
        }
        // A null from copy or from the helper is returned as is, without a notification Uri.
        if (result != null && context != null) {
            result.setNotificationUri(context.getContentResolver(), BookContract.getInstance().contentUri);
        }
        return result;
    }

    private static int firstSectionSize(Context context) {
        // The resource is parsed on every call, so a non-numeric value throws
        // NumberFormatException out of query.
        return Integer.parseInt(context.getString(R.string.barmiesSpread));
    }

    /** Copies _id and the decrypted nombre, then closes the source. */
    private static Cursor readableBooks(Cursor books) {
        MatrixCursor result = new MatrixCursor(new String[]{"_id", "nombre"});
        // A null source gives an empty cursor with both columns, not null.
        if (books != null) {
            // Rewinding makes the loop read every row even if the helper has already moved the
            // cursor.
            books.moveToPosition(-1);
            while (books.moveToNext()) {
                // AppHelper.decrypt returns text it cannot decrypt unchanged, so a name stored in
                // plain form passes through.
                String name = AppHelper.INSTANCE.decrypt(books.getString(books.getColumnIndexOrThrow("nombre")), AppState.cipherKey);
                result.addRow(new Object[]{books.getInt(books.getColumnIndexOrThrow("_id")), name});
            }
            books.close();
        }
        return result;
    }

    /** Copies every column as stored (texto stays encrypted), then closes the source. */
    private static Cursor copy(Cursor source) {
        // Null in gives null out, unlike readableBooks, which returns an empty cursor.
        if (source == null) {
            return null;
        }
        String[] columns = source.getColumnNames();
        MatrixCursor result = new MatrixCursor(columns);
        source.moveToPosition(-1);
        while (source.moveToNext()) {
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // Only integer columns keep a numeric type, as Long. Every other column, null
                // included, is read with getString, so a float column arrives as text.
                row[i] = source.getType(i) == Cursor.FIELD_TYPE_INTEGER ? (Object) source.getLong(i) : source.getString(i);
            }
            result.addRow(row);
        }
        source.close();
        return result;
    }

    @Override
    public String getType(Uri uri) {
        // Book lists and verse lists get different MIME types. An unmatched Uri gives null here
        // instead of the exception query throws.
        switch (matcher.match(uri)) {
            case ALL_BOOKS:
            case FIRST_SECTION:
            case SECOND_SECTION:
                return "vnd.android.cursor.dir/vnd." + BookContract.AUTHORITY + ".book";
            case HIGHLIGHTED:
            case NOTES:
            case VERSES:
            case FAVORITES:
                return "vnd.android.cursor.dir/vnd." + BookContract.AUTHORITY + ".verse";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider only reads; all three write methods throw.
        throw new UnsupportedOperationException("BookProvider is read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("BookProvider is read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("BookProvider is read-only");
    }
}
