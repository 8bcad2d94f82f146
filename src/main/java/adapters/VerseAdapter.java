/*
 * Builds chapter-list rows with SimpleCursorAdapter's own inflation and column binding, and adds
 * one step on top. When a row is first created, its seven child views are looked up once and kept
 * on the row. Binding the cursor columns to views is left entirely to the superclass.
 */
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
 * The chapter list's adapter. Each row built by newView carries a VerseHolder tag with the row's
 * views, so getView overrides and menus reach them without looking them up again.
 */
public class VerseAdapter extends SimpleCursorAdapter {

    /**
     * The fields are filled only in newView. A view id absent from the row layout leaves its field
     * null, so code reading the holder must allow for that.
     */
    public static class VerseHolder {
        public TextView textView;
        public TextView numberView;
        public TextView commentView;
        public TextView noteView;
        public TextView subheadingView;
        public ImageView menuView;
        public ImageView shareView;
    }

    public VerseAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
        super(context, layout, cursor, from, to, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The superclass inflates the layout given to the constructor; the from/to column binding
        // still happens in SimpleCursorAdapter's bindView, which is not overridden here.
        View view = super.newView(context, cursor, parent);
        VerseHolder holder = new VerseHolder();
        holder.textView = view.findViewById(R.id.siwtpzHallow);
        holder.numberView = view.findViewById(R.id.tpossesAbsalom);
        holder.commentView = view.findViewById(R.id.verse_comment);
        holder.noteView = view.findViewById(R.id.verse_note);
        holder.subheadingView = view.findViewById(R.id.verse_subheading);
        holder.menuView = view.findViewById(R.id.verse_menu);
        holder.shareView = view.findViewById(R.id.verse_share);
        // Recycled rows skip newView, so this tag stays with the view through every later bind.
        view.setTag(holder);
        return view;
    }
}
