/*
 * Reads and writes per-product cost rows in _tbl_product_cost through a DatabaseHelper created
 * once per instance. Each public method opens a database, runs one query or write, and closes both
 * the database and the helper before returning, so no connection outlives a call. Rows are
 * identified by the pair of product id and cost type: productCostExists and updateProductCost
 * match on that pair, while insertProductCost adds a row without checking, so a caller checks
 * existence first to choose between insert and update.
 */
package com.priviren.bergerpaintsnepal.data.loader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.priviren.bergerpaintsnepal.data.DatabaseHelper;
import com.priviren.bergerpaintsnepal.model.Product;
import com.priviren.bergerpaintsnepal.model.ProductCost;

import java.util.ArrayList;

public final class ProductCostDao {
    /**
     * Holds whichever database the latest call opened; every method reassigns it before use and
     * closes it before returning.
     */
    private SQLiteDatabase database;
    private final DatabaseHelper dbHelper;

    /**
     * Projection shared by every query; it must include each column readProductCost looks up,
     * because getColumnIndex returns -1 for a column the cursor lacks.
     */
    private final String[] columns;

    public ProductCostDao(Context context) {
        dbHelper = new DatabaseHelper(context);
        columns = new String[]{"_ID", "_PRODUCT_ID", "_LABOR_COST", "_COST_TYPE", "_LABOR_MATERIAL_COST"};
    }

    /**
     * Maps the cursor's current row to a ProductCost; the caller must already have moved the
     * cursor onto a row, and both cost amounts are read as ints.
     */
    private ProductCost readProductCost(Cursor cursor) {
        ProductCost productCost = new ProductCost();
        productCost.setId(cursor.getInt(cursor.getColumnIndex("_ID")));
        productCost.setProductId(cursor.getInt(cursor.getColumnIndex("_PRODUCT_ID")));
        productCost.setType(cursor.getString(cursor.getColumnIndex("_COST_TYPE")));
        productCost.setLaborCost(cursor.getInt(cursor.getColumnIndex("_LABOR_COST")));
        productCost.setLaborMaterialCost(cursor.getInt(cursor.getColumnIndex("_LABOR_MATERIAL_COST")));
        return productCost;
    }

    /**
     * Matches the product's getProductId value against _PRODUCT_ID, not against the local _ID, and
     * returns every cost type stored for it; no matching rows gives an empty list.
     */
    public final ArrayList<ProductCost> getProductCosts(Product product) {
        ArrayList<ProductCost> productCosts = new ArrayList<>();
        database = dbHelper.getReadableDatabase();
        Cursor cursor = database.query("_tbl_product_cost", columns, "_PRODUCT_ID=?",
                new String[]{String.valueOf(product.getProductId())}, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    productCosts.add(readProductCost(cursor));
                }
            }
            cursor.close();
        }
        database.close();
        dbHelper.close();
        return productCosts;
    }

    public final void insertProductCost(ProductCost productCost) {
        database = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("_PRODUCT_ID", productCost.getProductId());
        values.put("_COST_TYPE", productCost.getType());
        values.put("_LABOR_COST", productCost.getLaborCost());
        values.put("_LABOR_MATERIAL_COST", productCost.getLaborMaterialCost());
        try {
            // The finally block closes the database and the helper even if insert throws.
            database.insert("_tbl_product_cost", null, values);
        } finally {
            database.close();
            dbHelper.close();
        }
    }

    /**
     * True when at least one row has this product id and cost type; the cost amounts on the object
     * play no part in the match.
     */
    public final boolean productCostExists(ProductCost productCost) {
        database = dbHelper.getReadableDatabase();
        Cursor cursor = database.query("_tbl_product_cost", columns, "_PRODUCT_ID=? AND _COST_TYPE=?",
                new String[]{String.valueOf(productCost.getProductId()), productCost.getType()}, null, null, null);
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
     * Overwrites every row matching the product id and type with the object's values; _ID is not
     * written, so those row ids stay as they are. If nothing matches, no row changes and none is
     * added.
     */
    public final void updateProductCost(ProductCost productCost) {
        database = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("_PRODUCT_ID", productCost.getProductId());
        values.put("_COST_TYPE", productCost.getType());
        values.put("_LABOR_COST", productCost.getLaborCost());
        values.put("_LABOR_MATERIAL_COST", productCost.getLaborMaterialCost());
        try {
            database.update("_tbl_product_cost", values, "_PRODUCT_ID=? AND _COST_TYPE=?",
                    new String[]{String.valueOf(productCost.getProductId()), productCost.getType()});
        } finally {
            database.close();
            dbHelper.close();
        }
    }
}
