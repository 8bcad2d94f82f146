package adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;

/**
 * The book grid's adapter. The provider already gives readable names, so the columns are bound
 * as they come; screens subclass it to change a row.
 */
public class BookCursorAdapter extends SimpleCursorAdapter {

    /** Lets a screen act on a book row after it is bound. */
    public interface BindListener {
        void onBind(View view, Cursor cursor);
    }

    public BookCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
        super(context, layout, cursor, from, to, flags);
    }
}
