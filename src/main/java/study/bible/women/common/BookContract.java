package study.bible.women.common;

import android.net.Uri;

/**
 * The content Uris answered by BookProvider. Callers compare the tab Uris by reference, so the
 * fields are created once and always read through getInstance().
 */
public class BookContract {

    public static final String AUTHORITY = "study.bible.women.provider";

    private static BookContract instance;

    /** Every cursor of BookProvider is registered on this Uri, so one change reloads all lists. */
    public final Uri contentUri = Uri.parse("content://" + AUTHORITY);
    /** All books: _id and the readable nombre. */
    public final Uri allBooksUri = Uri.withAppendedPath(contentUri, "books");
    /** The first section: the first barmiesSpread books. */
    public final Uri firstSectionUri = Uri.withAppendedPath(contentUri, "books/first");
    /** The second section: the books after the first section. */
    public final Uri secondSectionUri = Uri.withAppendedPath(contentUri, "books/second");
    /** Highlighted (marked) verses, texto still encrypted. */
    public final Uri verseUri = Uri.withAppendedPath(contentUri, "highlighted");
    /** Notes joined to their verses, texto still encrypted. */
    public final Uri notesUri = Uri.withAppendedPath(contentUri, "notes");
    /** One chapter: selection = chapter, sortOrder = book (libros _id); texto readable. */
    public final Uri versesUri = Uri.withAppendedPath(contentUri, "verses");
    /** Bookmarked verses, texto still encrypted. */
    public final Uri favoritesUri = Uri.withAppendedPath(contentUri, "favorites");

    private BookContract() {
    }

    public static synchronized BookContract getInstance() {
        if (instance == null) {
            instance = new BookContract();
        }
        return instance;
    }
}
