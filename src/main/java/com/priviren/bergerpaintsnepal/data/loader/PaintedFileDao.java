package com.priviren.bergerpaintsnepal.data.loader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.priviren.bergerpaintsnepal.data.DatabaseHelper;
import com.priviren.bergerpaintsnepal.model.ColorImage;

import java.util.ArrayList;

/**
 * Read/write painted file information to local database.
 */
public final class PaintedFileDao {
    private final String[] columns;

    /**
     * Closed at the end of every method; the next call opens the database again.
     */
    private final DatabaseHelper helper;
    private SQLiteDatabase database;

    public PaintedFileDao(Context context) {
        helper = new DatabaseHelper(context);

        columns = new String[]{"_ID", "_NAME"};
    }

    /**
     * Builds a painted file from the cursor's current row.
     *
     * @param cursor holds a pointer to a particular location in the data.
     * @return the painted file read from the current row.
     */
    private ColorImage fromCursor(Cursor cursor) {
        ColorImage paintedFile = new ColorImage();
        paintedFile.setId(cursor.getInt(cursor.getColumnIndex("_ID")));
        // The _NAME column holds the image path, which is the value insertPaintedFile writes.
        paintedFile.setImagePath(cursor.getString(cursor.getColumnIndex("_NAME")));
        return paintedFile;
    }

    /**
     * Gets the painted file with the given name.
     *
     * @param name is the value in the name field.
     * @return the matching painted file, or null if there is none.
     */
    public ColorImage getByName(String name) {
        this.database = helper.getReadableDatabase();

        ColorImage paintedFile = null;

        // If several rows share the name, only the first returned row is used. No match yields
        // null.
        Cursor cursor = database.query("_tbl_painted_file", columns, "_NAME=?", new String[]{name}, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                paintedFile = fromCursor(cursor);
            }
            cursor.close();
        }

        database.close();
        helper.close();
        return paintedFile;
    }

    /**
     * Fetches all the rows from painted file table.
     *
     * @return all the rows from painted file table.
     */
    public ArrayList<ColorImage> getAllPaintedFiles() {
        this.database = helper.getReadableDatabase();

        ArrayList<ColorImage> paintedFiles = new ArrayList<>();

        // No ORDER BY is given, so rows come back in whatever order the database returns them. An
        // empty table gives an empty list.
        Cursor cursor = database.query("_tbl_painted_file", columns, null, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    ColorImage paintedFile = fromCursor(cursor);
                    paintedFiles.add(paintedFile);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        database.close();
        helper.close();
        return paintedFiles;
    }

    /**
     * Insert the information to database table.
     *
     * @param paintedFile data to be inserted to the table.
     */
    public void insertPaintedFile(ColorImage paintedFile) {
        this.database = helper.getWritableDatabase();

        ContentValues value = new ContentValues();
        // Only the path is stored and _ID is left for the table to assign. A later getByName finds
        // the row by this same path.
        value.put("_NAME", paintedFile.getImagePath());

        try {
            database.insert("_tbl_painted_file", null, value);
        } finally {
            database.close();
            helper.close();
        }
    }
}
