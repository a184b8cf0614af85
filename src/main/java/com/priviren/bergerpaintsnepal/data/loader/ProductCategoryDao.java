package com.priviren.bergerpaintsnepal.data.loader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.priviren.bergerpaintsnepal.data.DatabaseHelper;
import com.priviren.bergerpaintsnepal.model.Category;

import java.util.ArrayList;

/**
 * Read/write product catagory information to local database.
 */
public final class ProductCategoryDao {
    /**
     * Each method opens its own database from this helper and closes both before returning.
     */
    private final DatabaseHelper helper;

    private final String[] columns;

    /**
     * Holds only the running call's connection. Every method overwrites and closes it, so one
     * instance should not run two methods at the same time.
     */
    private SQLiteDatabase database;

    public ProductCategoryDao(Context context) {
        helper = new DatabaseHelper(context);

        // Every column read in fromCursor must be listed here, or getColumnIndex returns -1 for
        // it.
        columns = new String[]{
                "_ID",
                "_PRODUCT_ID",
                "_TITLE",
                "_PARENT_ID",
                "_SLUG",
                "_ORDER",
                "_CHILD_COUNT"
        };
    }

    /**
     * Builds a product category from the cursor's current row.
     *
     * @param cursor holds a pointer to a particular location in the data.
     * @return the product category read from the current row.
     */
    private Category fromCursor(Cursor cursor) {
        Category productCategory = new Category();
        productCategory.setId(cursor.getInt(cursor.getColumnIndex("_ID")));
        productCategory.setProductId(cursor.getInt(cursor.getColumnIndex("_PRODUCT_ID")));
        productCategory.setTitle(cursor.getString(cursor.getColumnIndex("_TITLE")));
        // This is the value getChildren filters on when listing a parent's children.
        productCategory.setParentId(cursor.getInt(cursor.getColumnIndex("_PARENT_ID")));
        productCategory.setSlug(cursor.getString(cursor.getColumnIndex("_SLUG")));
        productCategory.setOrder(cursor.getInt(cursor.getColumnIndex("_ORDER")));
        productCategory.setChildrenCount(cursor.getInt(cursor.getColumnIndex("_CHILD_COUNT")));

        return productCategory;
    }

    /**
     * Gets the product category with the given product id.
     *
     * @param productId use to get the value of product category
     * @return the matching product category, or null if there is none.
     */
    public Category getByProductId(int productId) {
        this.database = helper.getReadableDatabase();

        Category productCategory = null;

        // If several rows share the product id, only the first returned row is used. No match
        // yields null.
        Cursor cursor = database.query("_tbl_product_category", columns, "_PRODUCT_ID=?", new String[]{String.valueOf(productId)}, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                productCategory = fromCursor(cursor);
            }
            cursor.close();
        }

        database.close();
        helper.close();
        return productCategory;
    }

    /**
     * Gets up to ten child categories of the given parent, ordered by ascending order value.
     *
     * @param page     row offset of the first child returned.
     * @param parentId use to get the value of children from database.
     * @return the child categories.
     */
    public ArrayList<Category> getChildren(int page, int parentId) {
        this.database = helper.getReadableDatabase();

        ArrayList<Category> children = new ArrayList<>();

        // SQLite reads the limit "page, 10" as offset then count, so page is a row offset, not a
        // page number. Page 0 returns rows 1 to 10, page 10 returns rows 11 to 20, and page 1
        // returns rows 2 to 11. To walk through all children, step page by 10 until fewer than ten
        // rows come back.
        Cursor cursor = database.query("_tbl_product_category", columns, "_PARENT_ID=?", new String[]{String.valueOf(parentId)}, null, null, "_ORDER ASC", page + ", 10");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Category child = fromCursor(cursor);
                    children.add(child);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        database.close();
        helper.close();
        return children;
    }

    /**
     * Insert the information to database table.
     *
     * @param productCategory data to be inserted to the table.
     */
    public void insertProductCategory(Category productCategory) {
        this.database = helper.getWritableDatabase();

        ContentValues value = new ContentValues();
        // _ID is not written, so the table assigns it. _PRODUCT_ID is the key that exists and
        // updateProductCategory match on.
        value.put("_PRODUCT_ID", productCategory.getProductId());
        value.put("_TITLE", productCategory.getTitle());
        value.put("_PARENT_ID", productCategory.getParentId());
        value.put("_SLUG", productCategory.getSlug());
        value.put("_ORDER", productCategory.getOrder());
        value.put("_CHILD_COUNT", productCategory.getChildrenCount());

        try {
            database.insert("_tbl_product_category", null, value);
        } finally {
            database.close();
            helper.close();
        }
    }

    /**
     * Checks whether the value is already in table or not.
     *
     * @param productCategory value in the column.
     * @return true if a row with the same product id exists.
     */
    public boolean exists(Category productCategory) {
        this.database = helper.getReadableDatabase();

        boolean exists = false;

        // Matches on _PRODUCT_ID only, so a category with the same product id under another parent
        // still counts as present.
        Cursor cursor = database.query("_tbl_product_category", columns, "_PRODUCT_ID=?", new String[]{String.valueOf(productCategory.getProductId())}, null, null, null);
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
     * @param productCategory value in the column.
     */
    public void updateProductCategory(Category productCategory) {
        this.database = helper.getWritableDatabase();

        ContentValues value = new ContentValues();
        value.put("_PRODUCT_ID", productCategory.getProductId());
        value.put("_TITLE", productCategory.getTitle());
        value.put("_PARENT_ID", productCategory.getParentId());
        value.put("_SLUG", productCategory.getSlug());
        value.put("_ORDER", productCategory.getOrder());
        value.put("_CHILD_COUNT", productCategory.getChildrenCount());

        try {
            // Rewrites every row with this _PRODUCT_ID, including its parent id and child count.
            // If no row matches, nothing changes and no row is added.
            database.update("_tbl_product_category", value, "_PRODUCT_ID=?", new String[]{String.valueOf(productCategory.getProductId())});
        } finally {
            database.close();
            helper.close();
        }
    }
}
