/*
 * Reads and writes PaintColor records in the _tbl_colors table through DatabaseHelper. Each public
 * method opens the database, runs one query, insert or update, then closes both the database and
 * the helper, so no connection outlives a call. The database field is only reassigned by each call
 * in turn. Rows are matched on _COLOR_ID rather than the local _ID, and colorExists lets a caller
 * pick between insertColor and updateColor; each of those steps opens its own connection.
 */
package com.priviren.bergerpaintsnepal.data.loader;

import android.content.ContentValues;
import android.database.Cursor;

import com.priviren.bergerpaintsnepal.data.DatabaseHelper;
import com.priviren.bergerpaintsnepal.model.PaintColor;

import java.util.ArrayList;

public final class ColorDao {
private final com.priviren.bergerpaintsnepal.data.DatabaseHelper dbHelper;
private android.database.sqlite.SQLiteDatabase database;
/**
 * Projection for every query. cursorToColor reads columns by name, so their order here does not
 * matter, but each name it reads must be present or getColumnIndex returns -1.
 */
private final java.lang.String[] columns;

/**
 * Copies the cursor's current row; the caller must have moved the cursor onto a row first.
 */
private final com.priviren.bergerpaintsnepal.model.PaintColor cursorToColor(android.database.Cursor cursor) {
    PaintColor color = new PaintColor();
    color.setId(cursor.getInt(cursor.getColumnIndex("_ID")));
    color.setColorId(cursor.getInt(cursor.getColumnIndex("_COLOR_ID")));
    color.setTitle(cursor.getString(cursor.getColumnIndex("_TITLE")));
    color.setColorCode(cursor.getString(cursor.getColumnIndex("_COLOR_CODE")));
    color.setGroupId(cursor.getInt(cursor.getColumnIndex("_GROUP_ID")));
    color.setColorTypeId(cursor.getInt(cursor.getColumnIndex("_COLOR_TYPE_ID")));
    color.setColorHexCode(cursor.getString(cursor.getColumnIndex("_COLOR_HEX_CODE")));
    return color;
}

/**
 * Returns null when no row has this _COLOR_ID. When several rows do, the first row the query
 * yields is used, since no ORDER BY is given.
 */
@org.jetbrains.annotations.Nullable()
public final com.priviren.bergerpaintsnepal.model.PaintColor findByColorId(int colorId) {
    database = dbHelper.getReadableDatabase();
    PaintColor color = null;
    Cursor cursor = database.query("_tbl_colors", columns, "_COLOR_ID=?", new String[]{String.valueOf(colorId)}, null, null, null);
    if (cursor != null) {
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            color = cursorToColor(cursor);
        }
        cursor.close();
    }
    database.close();
    dbHelper.close();
    return color;
}

/**
 * Returns every color matching both the group id and the type id, or an empty list, never null.
 * Rows come in SQLite's own order because no ORDER BY is given.
 */
@org.jetbrains.annotations.NotNull()
public final java.util.ArrayList<com.priviren.bergerpaintsnepal.model.PaintColor> getColorsByGroupAndType(int group, int type) {
    database = dbHelper.getReadableDatabase();
    ArrayList<PaintColor> list = new ArrayList<>();
    Cursor cursor = database.query("_tbl_colors", columns, "_GROUP_ID=? AND _COLOR_TYPE_ID=?",
            new String[]{String.valueOf(group), String.valueOf(type)}, null, null, null);
    if (cursor != null) {
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                list.add(cursorToColor(cursor));
                cursor.moveToNext();
            }
        }
        cursor.close();
    }
    database.close();
    dbHelper.close();
    return list;
}

/**
 * page is used as a row offset, not a page number: page 0 gives rows 0 to 9, page 10 gives rows 10
 * to 19, and page 1 gives rows 1 to 10, which overlaps page 0.
 */
@org.jetbrains.annotations.NotNull()
public final java.util.ArrayList<com.priviren.bergerpaintsnepal.model.PaintColor> getColorsPage(int group, int type, int page) {
    database = dbHelper.getReadableDatabase();
    ArrayList<PaintColor> list = new ArrayList<>();
    // limit clause "offset, count": ten rows starting at the given offset
    Cursor cursor = database.query("_tbl_colors", columns, "_GROUP_ID=? AND _COLOR_TYPE_ID=?",
            new String[]{String.valueOf(group), String.valueOf(type)}, null, null, null, page + ", 10");
    if (cursor != null) {
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                list.add(cursorToColor(cursor));
                cursor.moveToNext();
            }
        }
        cursor.close();
    }
    database.close();
    dbHelper.close();
    return list;
}

/**
 * Adds a new row whose _ID SQLite assigns. It does not look for an existing _COLOR_ID, so a caller
 * avoids duplicates by checking colorExists first.
 */
public final void insertColor(@org.jetbrains.annotations.NotNull()
                              com.priviren.bergerpaintsnepal.model.PaintColor color) {
    database = dbHelper.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("_COLOR_ID", color.getColorId());
    values.put("_TITLE", color.getTitle());
    values.put("_COLOR_CODE", color.getColorCode());
    values.put("_GROUP_ID", color.getGroupId());
    values.put("_COLOR_TYPE_ID", color.getColorTypeId());
    values.put("_COLOR_HEX_CODE", color.getColorHexCode());
    try {
        database.insert("_tbl_colors", null, values);
    } finally {
        // The finally block closes the connection even when insert throws.
        database.close();
        dbHelper.close();
    }
}

/**
 * True when one or more rows carry the color's _COLOR_ID; only the row count is read.
 */
public final boolean colorExists(@org.jetbrains.annotations.NotNull()
                                 com.priviren.bergerpaintsnepal.model.PaintColor color) {
    database = dbHelper.getReadableDatabase();
    boolean exists = false;
    Cursor cursor = database.query("_tbl_colors", columns, "_COLOR_ID=?", new String[]{String.valueOf(color.getColorId())}, null, null, null);
    if (cursor != null) {
        if (cursor.getCount() > 0) {
            exists = true;
        }
        cursor.close();
    }
    database.close();
    dbHelper.close();
    return exists;
}

/**
 * Rewrites every row with the color's _COLOR_ID. If no such row exists, the table is left
 * unchanged and nothing is inserted.
 */
public final void updateColor(@org.jetbrains.annotations.NotNull()
                              com.priviren.bergerpaintsnepal.model.PaintColor color) {
    database = dbHelper.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("_COLOR_ID", color.getColorId());
    values.put("_TITLE", color.getTitle());
    values.put("_COLOR_CODE", color.getColorCode());
    values.put("_GROUP_ID", color.getGroupId());
    values.put("_COLOR_TYPE_ID", color.getColorTypeId());
    values.put("_COLOR_HEX_CODE", color.getColorHexCode());
    try {
        database.update("_tbl_colors", values, "_COLOR_ID=?", new String[]{String.valueOf(color.getColorId())});
    } finally {
        database.close();
        dbHelper.close();
    }
}

public ColorDao(@org.jetbrains.annotations.NotNull()
                android.content.Context context) {
    super();
    // Each DAO builds its own helper from the given context.
    dbHelper = new DatabaseHelper(context);
    columns = new String[]{"_ID", "_COLOR_ID", "_TITLE", "_COLOR_CODE", "_GROUP_ID", "_COLOR_TYPE_ID",
            "_COLOR_HEX_CODE"};
}
}
