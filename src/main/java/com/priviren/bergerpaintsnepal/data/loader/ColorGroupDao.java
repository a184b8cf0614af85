/*
 * Reads and writes ColorFamily records in the _tbl_color_group table through DatabaseHelper. Each
 * public method opens the database, does one operation and closes the database and the helper
 * before returning. Groups are matched on _GROUP_ID rather than the local _ID, and
 * colorGroupExists lets a caller choose between insertColorGroup and updateColorGroup.
 */
package com.priviren.bergerpaintsnepal.data.loader;

import android.content.ContentValues;
import android.database.Cursor;

import com.priviren.bergerpaintsnepal.data.DatabaseHelper;
import com.priviren.bergerpaintsnepal.model.ColorFamily;

import java.util.ArrayList;

public final class ColorGroupDao {
private final com.priviren.bergerpaintsnepal.data.DatabaseHelper dbHelper;
private android.database.sqlite.SQLiteDatabase database;
/**
 * Projection used by both queries. cursorToColorGroup reads by column name, so each name it reads
 * must appear here.
 */
private final java.lang.String[] columns;

/**
 * Copies the cursor's current row into a new ColorFamily; the cursor must already sit on a row.
 */
private final com.priviren.bergerpaintsnepal.model.ColorFamily cursorToColorGroup(android.database.Cursor cursor) {
    ColorFamily colorGroup = new ColorFamily();
    colorGroup.setId(cursor.getInt(cursor.getColumnIndex("_ID")));
    colorGroup.setGroupId(cursor.getInt(cursor.getColumnIndex("_GROUP_ID")));
    colorGroup.setTitle(cursor.getString(cursor.getColumnIndex("_TITLE")));
    colorGroup.setSlug(cursor.getString(cursor.getColumnIndex("_SLUG")));
    colorGroup.setColorCode(cursor.getString(cursor.getColumnIndex("_COLOR_CODE")));
    colorGroup.setColorHexCode(cursor.getString(cursor.getColumnIndex("_COLOR_HEX_CODE")));
    colorGroup.setOrder(cursor.getInt(cursor.getColumnIndex("_ORDER")));
    return colorGroup;
}

/**
 * Returns all groups sorted by _ORDER ascending, or an empty list when the table is empty. Rows
 * with equal _ORDER come in no set order.
 */
@org.jetbrains.annotations.NotNull()
public final java.util.ArrayList<com.priviren.bergerpaintsnepal.model.ColorFamily> getAllColorGroups() {
    database = dbHelper.getReadableDatabase();
    ArrayList<ColorFamily> list = new ArrayList<>();
    Cursor cursor = database.query("_tbl_color_group", columns, null, null, null, null, "_ORDER ASC");
    if (cursor != null) {
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                list.add(cursorToColorGroup(cursor));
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
 * Adds a row without checking for an existing _GROUP_ID; SQLite assigns _ID.
 */
public final void insertColorGroup(@org.jetbrains.annotations.NotNull()
                                   com.priviren.bergerpaintsnepal.model.ColorFamily colorGroup) {
    database = dbHelper.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("_GROUP_ID", colorGroup.getGroupId());
    values.put("_TITLE", colorGroup.getTitle());
    values.put("_SLUG", colorGroup.getSlug());
    values.put("_COLOR_CODE", colorGroup.getColorCode());
    values.put("_COLOR_HEX_CODE", colorGroup.getColorHexCode());
    values.put("_ORDER", colorGroup.getOrder());
    try {
        database.insert("_tbl_color_group", null, values);
    } finally {
        // Closing in finally releases the connection even if insert throws.
        database.close();
        dbHelper.close();
    }
}

/**
 * True when at least one row has the group's _GROUP_ID.
 */
public final boolean colorGroupExists(@org.jetbrains.annotations.NotNull()
                                      com.priviren.bergerpaintsnepal.model.ColorFamily colorGroup) {
    database = dbHelper.getReadableDatabase();
    boolean exists = false;
    Cursor cursor = database.query("_tbl_color_group", columns, "_GROUP_ID=?", new String[]{String.valueOf(colorGroup.getGroupId())}, null, null, null);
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
 * Updates every row sharing the group's _GROUP_ID and writes _GROUP_ID back unchanged. A missing
 * group changes nothing.
 */
public final void updateColorGroup(@org.jetbrains.annotations.NotNull()
                                   com.priviren.bergerpaintsnepal.model.ColorFamily colorGroup) {
    database = dbHelper.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("_GROUP_ID", colorGroup.getGroupId());
    values.put("_TITLE", colorGroup.getTitle());
    values.put("_SLUG", colorGroup.getSlug());
    values.put("_COLOR_CODE", colorGroup.getColorCode());
    values.put("_COLOR_HEX_CODE", colorGroup.getColorHexCode());
    values.put("_ORDER", colorGroup.getOrder());
    try {
        database.update("_tbl_color_group", values, "_GROUP_ID=?", new String[]{String.valueOf(colorGroup.getGroupId())});
    } finally {
        database.close();
        dbHelper.close();
    }
}

public ColorGroupDao(@org.jetbrains.annotations.NotNull()
                     android.content.Context context) {
    super();
    dbHelper = new DatabaseHelper(context);
    // These are the same columns that onCreate gives _tbl_color_group.
    columns = new String[]{"_ID", "_GROUP_ID", "_TITLE", "_SLUG", "_COLOR_CODE", "_COLOR_HEX_CODE", "_ORDER"};
}
}
