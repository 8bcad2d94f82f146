package notes;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import app.database.BibleDatabaseHelper;
import study.bible.women.R;
import study.bible.women.activities.HighlightedVersesActivity;
import study.bible.women.activities.NotesActivity;
import study.bible.women.activities.VersesActivity;
import study.bible.women.common.BookContract;
import study.bible.women.fnuptfoursco.FavoriteVersesActivity;
import study.bible.women.helpers.AppHelper;

/**
 * Adds, edits and deletes the note of one verse. After a change the lists are told through
 * BookContract.contentUri, and the calling screen is started again with "From" 1 (saved) or 2
 * (deleted), which its onNewIntent turns into a reload and a message.
 */
public class NoteEditor {

    public static final NoteEditor instance = new NoteEditor();

    /** Values of "From" sent back to the calling screen. */
    private static final int NOTE_SAVED = 1;
    private static final int NOTE_DELETED = 2;

    private Dialog dialog;

    private NoteEditor() {
    }

    /**
     * verseId is the versiculos _id. from names the calling screen: 0 chapter, 1 favourites,
     * 2 notes, 3 highlighted.
     */
    public void open(final Context context, int verseId, final int from) {
        release();
        final BibleDatabaseHelper database = BibleDatabaseHelper.getInstance(context);
        if (!AppHelper.INSTANCE.openDatabase(database)) {
            return;
        }
        Cursor verse = database.getVerseById(verseId);
        if (verse == null) {
            return;
        }
        if (!verse.moveToFirst()) {
            verse.close();
            return;
        }
        int bookId = verse.getInt(verse.getColumnIndexOrThrow("libro"));
        final int chapter = verse.getInt(verse.getColumnIndexOrThrow("capitulo"));
        final int number = verse.getInt(verse.getColumnIndexOrThrow("numero"));
        verse.close();
        // Notes are keyed by book number, not by the libros id the verse row holds.
        final int bookNumber = database.getBookNumber(bookId);
        String noteText = "";
        int storedId = 0;
        String stored = database.getNote(bookNumber, chapter, number);
        if (stored != null) {
            // "text|date|id": the last two fields are split off from the end, so a "|" typed in
            // the note stays part of its text.
            int idStart = stored.lastIndexOf('|');
            int dateStart = stored.lastIndexOf('|', idStart - 1);
            storedId = Integer.parseInt(stored.substring(idStart + 1));
            noteText = stored.substring(0, dateStart);
        }
        final int noteId = storedId;

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.note_editor);
        final EditText noteEdit = dialog.findViewById(R.id.note_text);
        Button saveButton = dialog.findViewById(R.id.note_save);
        Button deleteButton = dialog.findViewById(R.id.note_delete);
        Button cancelButton = dialog.findViewById(R.id.note_cancel);
        noteEdit.setText(noteText);
        noteEdit.setSelection(noteText.length());
        deleteButton.setVisibility(noteId == 0 ? View.GONE : View.VISIBLE);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = noteEdit.getText().toString().trim();
                if (text.length() > 0) {
                    database.saveNote(bookNumber, chapter, number, text);
                    finish(context, from, NOTE_SAVED);
                } else if (noteId != 0) {
                    // Saving an emptied note removes it.
                    database.deleteNote(noteId);
                    finish(context, from, NOTE_DELETED);
                } else {
                    release();
                }
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                database.deleteNote(noteId);
                finish(context, from, NOTE_DELETED);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                release();
            }
        });
        dialog.show();
    }

    public void release() {
        AppHelper.INSTANCE.dismiss(dialog);
        dialog = null;
    }

    private void finish(Context context, int from, int result) {
        release();
        context.getContentResolver().notifyChange(BookContract.getInstance().contentUri, null);
        Class<?> screen;
        switch (from) {
            case 1:
                screen = FavoriteVersesActivity.class;
                break;
            case 2:
                screen = NotesActivity.class;
                break;
            case 3:
                screen = HighlightedVersesActivity.class;
                break;
            default:
                screen = VersesActivity.class;
                break;
        }
        Intent intent = new Intent(context, screen);
        // The caller's own extras go along, so the screen still knows its chapter if it is built
        // again after onNewIntent replaced its intent.
        if (screen.isInstance(context) && ((Activity) context).getIntent() != null
                && ((Activity) context).getIntent().getExtras() != null) {
            intent.putExtras(((Activity) context).getIntent().getExtras());
        }
        intent.putExtra("From", result);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
