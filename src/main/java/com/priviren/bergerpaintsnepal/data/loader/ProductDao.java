/*
 * Loads and saves catalogue products in _tbl_product, mapping each row to a Product through
 * readProduct. Reads come as a full list, a ten-row slice for one category, or a title search;
 * writes are an insert without checks plus an update keyed on _PRODUCT_ID, and productExists on
 * the same key lets a caller choose between them. Every public method opens the database from the
 * helper on entry and closes both database and helper before returning, so the database field
 * holds only the connection of the call in progress.
 */
package com.priviren.bergerpaintsnepal.data.loader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.priviren.bergerpaintsnepal.data.DatabaseHelper;
import com.priviren.bergerpaintsnepal.model.Product;

import java.util.ArrayList;

public final class ProductDao {
    private SQLiteDatabase database;
    private final DatabaseHelper dbHelper;

    /**
     * Projection used by every query; readProduct looks up each of these names, so a new Product
     * field read from the table has to be added here as well.
     */
    private final String[] columns;

    public ProductDao(Context context) {
        dbHelper = new DatabaseHelper(context);
        columns = new String[]{"_ID", "_PRODUCT_ID", "_TITLE", "_SLUG", "_DESCRIPTION", "_CATEGORY_ID", "_IMAGE",
                "_BENEFIT"};
    }

    /**
     * Copies the current cursor row into a new Product; _ID is the local row id, while _PRODUCT_ID
     * is the id that productExists and updateProduct match on.
     */
    private Product readProduct(Cursor cursor) {
        Product product = new Product();
        product.setId(cursor.getInt(cursor.getColumnIndex("_ID")));
        product.setProductId(cursor.getInt(cursor.getColumnIndex("_PRODUCT_ID")));
        product.setTitle(cursor.getString(cursor.getColumnIndex("_TITLE")));
        product.setSlug(cursor.getString(cursor.getColumnIndex("_SLUG")));
        product.setDescription(cursor.getString(cursor.getColumnIndex("_DESCRIPTION")));
        product.setCategoryId(cursor.getInt(cursor.getColumnIndex("_CATEGORY_ID")));
        product.setImage(cursor.getString(cursor.getColumnIndex("_IMAGE")));
        product.setBenefit(cursor.getString(cursor.getColumnIndex("_BENEFIT")));
        return product;
    }

    /**
     * Returns every product with no filter and no ORDER BY, so the order is whatever SQLite
     * yields; an empty table gives an empty list.
     */
    public final ArrayList<Product> getAllProducts() {
        database = dbHelper.getReadableDatabase();
        ArrayList<Product> products = new ArrayList<>();
        Cursor cursor = database.query("_tbl_product", columns, null, null, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    products.add(readProduct(cursor));
                }
            }
            cursor.close();
        }
        database.close();
        dbHelper.close();
        return products;
    }

    /**
     * page is a row offset, not a page number: page 20 becomes LIMIT "20, 10" and returns the 21st
     * to 30th matching rows, so a caller stepping through pages passes 0, 10, 20 and so on. No
     * ORDER BY is given, so the slices follow SQLite's unspecified row order.
     */
    public final ArrayList<Product> getProductsByCategory(int catId, int page) {
        database = dbHelper.getReadableDatabase();
        ArrayList<Product> products = new ArrayList<>();
        // LIMIT clause: skip `page` rows, then take 10
        Cursor cursor = database.query("_tbl_product", columns, "_CATEGORY_ID=?",
                new String[]{String.valueOf(catId)}, null, null, null,
                page + ", 10");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    products.add(readProduct(cursor));
                }
            }
            cursor.close();
        }
        database.close();
        dbHelper.close();
        return products;
    }

    /**
     * The search text is wrapped in % on both sides and bound as a parameter, so "gloss" matches
     * any title containing it; SQLite's LIKE ignores ASCII case, and a % or _ in the input still
     * acts as a wildcard.
     */
    public final ArrayList<Product> searchProducts(String search) {
        ArrayList<Product> products = new ArrayList<>();
        database = dbHelper.getReadableDatabase();
        Cursor cursor = database.query("_tbl_product", columns, "_TITLE LIKE ?",
                new String[]{"%" + search + "%"}, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    products.add(readProduct(cursor));
                }
            }
            cursor.close();
        }
        database.close();
        dbHelper.close();
        return products;
    }

    public final void insertProduct(Product product) {
        database = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("_PRODUCT_ID", product.getProductId());
        values.put("_TITLE", product.getTitle());
        values.put("_SLUG", product.getSlug());
        values.put("_DESCRIPTION", product.getDescription());
        values.put("_CATEGORY_ID", product.getCategoryId());
        values.put("_IMAGE", product.getImage());
        values.put("_BENEFIT", product.getBenefit());
        try {
            database.insert("_tbl_product", null, values);
        } finally {
            database.close();
            dbHelper.close();
        }
    }

    /**
     * Checks only _PRODUCT_ID, so a product counts as present even if all its other fields differ
     * from the stored row.
     */
    public final boolean productExists(Product product) {
        database = dbHelper.getReadableDatabase();
        Cursor cursor = database.query("_tbl_product", columns, "_PRODUCT_ID=?",
                new String[]{String.valueOf(product.getProductId())}, null, null, null);
        boolean result = false;
        if (cursor != null) {
            if (cursor.getCount() > 0)
                result = true;
            cursor.close();
        }
        database.close();
        dbHelper.close();
        return result;
    }

    /**
     * Rewrites every column except _ID on rows whose _PRODUCT_ID equals the product's; when no row
     * matches, nothing changes and nothing is inserted.
     */
    public final void updateProduct(Product product) {
        database = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("_PRODUCT_ID", product.getProductId());
        values.put("_TITLE", product.getTitle());
        values.put("_SLUG", product.getSlug());
        values.put("_DESCRIPTION", product.getDescription());
        values.put("_CATEGORY_ID", product.getCategoryId());
        values.put("_IMAGE", product.getImage());
        values.put("_BENEFIT", product.getBenefit());
        try {
            database.update("_tbl_product", values, "_PRODUCT_ID=?",
                    new String[]{String.valueOf(product.getProductId())});
        } finally {
            database.close();
            dbHelper.close();
        }
    }
}
