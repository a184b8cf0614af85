package com.priviren.bergerpaintsnepal.data.loader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.priviren.bergerpaintsnepal.data.DatabaseHelper;
import com.priviren.bergerpaintsnepal.model.ColorImage;
import com.priviren.bergerpaintsnepal.model.PaintColor;
import com.priviren.bergerpaintsnepal.model.PaintedFile;

import java.util.ArrayList;

/**
 * Read/write painted color information to local database.
 */
public final class PaintedColorDao {
    private final String[] columns;

    /**
     * Closed at the end of every method; the next call opens the database again.
     */
    private final DatabaseHelper helper;
    private SQLiteDatabase database;

    public PaintedColorDao(Context context) {
        helper = new DatabaseHelper(context);

        // Every name read in fromCursor must appear here, or getColumnIndex returns -1 for it.
        columns = new String[]{"_ID", "_PAINTED_FILE_ID", "_COLOR_ID"};
    }

    /**
     * Builds a painted color entry from the cursor's current row.
     *
     * @param cursor holds a pointer to a particular location in the data.
     * @return the painted color entry read from the current row.
     */
    private PaintedFile fromCursor(Cursor cursor) {
        // Only the color id is read back, so the other fields of the PaintColor keep their
        // defaults.
        PaintedFile entry = new PaintedFile();
        entry.setId(cursor.getInt(cursor.getColumnIndex("_ID")));
        entry.setPaintedFileId(cursor.getInt(cursor.getColumnIndex("_PAINTED_FILE_ID")));

        PaintColor paintedColor = new PaintColor();
        paintedColor.setColorId(cursor.getInt(cursor.getColumnIndex("_COLOR_ID")));
        entry.setPaintedColor(paintedColor);

        return entry;
    }

    /**
     * Gets all painted color entries that belong to the given painted file.
     *
     * @param paintedFile the painted file whose id is matched.
     * @return the painted color entries of that file.
     */
    public ArrayList<PaintedFile> getByPaintedFile(ColorImage paintedFile) {
        this.database = helper.getReadableDatabase();

        ArrayList<PaintedFile> paintedColors = new ArrayList<>();

        // Matches _PAINTED_FILE_ID against the _ID of a row in the painted file table. No matching
        // rows give an empty list.
        Cursor cursor = database.query("_tbl_painted_color", columns, "_PAINTED_FILE_ID=?", new String[]{String.valueOf(paintedFile.getId())}, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    PaintedFile paintedColor = fromCursor(cursor);
                    paintedColors.add(paintedColor);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        database.close();
        helper.close();
        return paintedColors;
    }

    /**
     * Insert the information to database table.
     *
     * @param entry data to be inserted to the table.
     */
    public void insertPaintedColor(PaintedFile entry) {
        this.database = helper.getWritableDatabase();

        ContentValues value = new ContentValues();
        value.put("_PAINTED_FILE_ID", entry.getPaintedFileId());
        PaintColor paintedColor = entry.getPaintedColor();
        // A painted file without a color stores NULL in _COLOR_ID instead of failing on the
        // missing object.
        value.put("_COLOR_ID", paintedColor != null ? paintedColor.getColorId() : null);

        try {
            database.insert("_tbl_painted_color", null, value);
        } finally {
            database.close();
            helper.close();
        }

    }
}
