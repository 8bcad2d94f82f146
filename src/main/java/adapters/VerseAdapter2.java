package adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import study.bible.women.R;

/**
 * The adapter of the verse lists (highlighted, notes, favourites). Each row built by newView
 * carries a ViewHolder tag with the row's views.
 */
public class VerseAdapter2 extends SimpleCursorAdapter {

    public static class ViewHolder {
        public TextView numberView;
        public TextView verseView;
        public TextView commentView;
        public TextView noteView;
        public TextView chapterView;
        public TextView bookNameView;
        public ImageView menuButton;
        public ImageView shareButton;
    }

    /**
     * The last argument is what the calling list passes after the flags (2/1 highlighted, 2/2
     * notes, 0/0 favourites); the row layout alone decides which views a row has, so it is not
     * needed here.
     */
    public VerseAdapter2(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags, int listType) {
        super(context, layout, cursor, from, to, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);
        ViewHolder holder = new ViewHolder();
        holder.numberView = view.findViewById(R.id.zknowethJonatha);
        holder.verseView = view.findViewById(R.id.siwtpzHallow);
        holder.chapterView = view.findViewById(R.id.dconcerDestroy);
        holder.bookNameView = view.findViewById(R.id.verse_book);
        holder.commentView = view.findViewById(R.id.verse_comment);
        holder.noteView = view.findViewById(R.id.verse_note);
        holder.menuButton = view.findViewById(R.id.verse_menu);
        holder.shareButton = view.findViewById(R.id.verse_share);
        view.setTag(holder);
        return view;
    }
}
