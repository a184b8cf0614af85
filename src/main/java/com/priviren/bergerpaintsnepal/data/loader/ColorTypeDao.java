package com.priviren.bergerpaintsnepal.data.loader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.priviren.bergerpaintsnepal.data.DatabaseHelper;
import com.priviren.bergerpaintsnepal.model.ProductType;

import java.util.ArrayList;

/**
 * Read/write color type information to local database.
 */
public final class ColorTypeDao {
    /**
     * Each method opens its own database from this helper and closes both before returning, so no
     * connection outlives a single call.
     */
    private final DatabaseHelper helper;
    private final String[] columns;

    /**
     * Holds only the running call's connection. Every method overwrites and closes it, so one
     * instance should not run two methods at the same time.
     */
    private SQLiteDatabase database;

    public ColorTypeDao(Context context) {
        helper = new DatabaseHelper(context);
        // Every column read in fromCursor must be listed here, or getColumnIndex returns -1 for
        // it.
        columns = new String[]{
                "_ID",
                "_COLOR_TYPE_ID",
                "_TITLE",
                "_SLUG",
                "_ORDER"
        };
    }

    /**
     * Builds a color type from the cursor's current row.
     *
     * @param cursor holds a pointer to a particular location in the data.
     * @return the color type read from the current row.
     */
    private ProductType fromCursor(Cursor cursor) {
        ProductType colorType = new ProductType();
        colorType.setId(cursor.getInt(cursor.getColumnIndex("_ID")));
        colorType.setColorTypeId(cursor.getInt(cursor.getColumnIndex("_COLOR_TYPE_ID")));
        colorType.setTitle(cursor.getString(cursor.getColumnIndex("_TITLE")));
        colorType.setSlug(cursor.getString(cursor.getColumnIndex("_SLUG")));
        colorType.setOrder(cursor.getInt(cursor.getColumnIndex("_ORDER")));
        return colorType;
    }

    /**
     * Fetches all information from every row, ordered by descending order value.
     *
     * @return all information from every row.
     */
    public ArrayList<ProductType> getAllColorTypes() {
        // Rows with the highest _ORDER come first. An empty table gives an empty list, never null.
        this.database = helper.getReadableDatabase();

        ArrayList<ProductType> colorTypes = new ArrayList<>();

        Cursor cursor = database.query("_tbl_color_type", columns, null, null, null, null, "_ORDER DESC");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    ProductType colorType = fromCursor(cursor);
                    colorTypes.add(colorType);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        database.close();
        helper.close();
        return colorTypes;
    }

    /**
     * Insert the information to database table.
     *
     * @param colorType data to be inserted to the table.
     */
    public void insertColorType(ProductType colorType) {
        this.database = helper.getWritableDatabase();

        ContentValues value = new ContentValues();
        // _ID is not written, so the table assigns it. _COLOR_TYPE_ID is the key that exists and
        // updateColorType match on.
        value.put("_COLOR_TYPE_ID", colorType.getColorTypeId());
        value.put("_TITLE", colorType.getTitle());
        value.put("_SLUG", colorType.getSlug());
        value.put("_ORDER", colorType.getOrder());

        try {
            database.insert("_tbl_color_type", null, value);
        } finally {
            database.close();
            helper.close();
        }

    }

    /**
     * Checks whether value is already in table or not.
     *
     * @param colorType value in the column.
     * @return true if a row with the same color type id exists.
     */
    public boolean exists(ProductType colorType) {
        this.database = helper.getReadableDatabase();

        boolean exists = false;

        // Matches on _COLOR_TYPE_ID, not _ID, so a color type counts as present once any row
        // shares its color type id.
        Cursor cursor = database.query("_tbl_color_type", columns, "_COLOR_TYPE_ID=?", new String[]{String.valueOf(colorType.getColorTypeId())}, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                exists = true;
            }
            cursor.close();
        }
        database.close();
        helper.close();
        return exists;
    }

    /**
     * Update the information to database table.
     *
     * @param colorType holds the values to be updated to the table.
     */
    public void updateColorType(ProductType colorType) {
        this.database = helper.getWritableDatabase();

        ContentValues value = new ContentValues();
        value.put("_COLOR_TYPE_ID", colorType.getColorTypeId());
        value.put("_TITLE", colorType.getTitle());
        value.put("_SLUG", colorType.getSlug());
        value.put("_ORDER", colorType.getOrder());

        try {
            // Rewrites every row with this _COLOR_TYPE_ID, and writing the id back leaves the key
            // unchanged. If no row matches, nothing changes and no row is added.
            database.update("_tbl_color_type", value, "_COLOR_TYPE_ID=?", new String[]{String.valueOf(colorType.getColorTypeId())});
        } finally {
            database.close();
            helper.close();
        }
    }
}
