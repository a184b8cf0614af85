/*
 * Stores and pages through store listings in _tbl_store. Queries return at most ten rows per call,
 * highest _ID first, either for all stores or for those whose name or any of four location fields
 * contains the search text; readStore turns each row into a Store. insertStore and updateStore
 * write the same twelve columns, and storeExists and updateStore both match on _STORE_ID. Each
 * method opens a database from the helper, does one operation, then closes the database and the
 * helper.
 */
package com.priviren.bergerpaintsnepal.data.loader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.priviren.bergerpaintsnepal.data.DatabaseHelper;
import com.priviren.bergerpaintsnepal.model.Store;

import java.util.ArrayList;

public final class StoreDao {
    private SQLiteDatabase database;
    private final DatabaseHelper dbHelper;

    /**
     * Thirteen columns fetched by every query, _ID included; readStore looks up each name listed
     * here.
     */
    private final String[] columns = new String[]{"_ID", "_STORE_ID", "_NAME", "_CONTACT", "_MOBILE", "_ZONE",
            "_DISTRICT", "_MUNICIPALITY", "_WARD_NO", "_TOLE", "_CONTACT_PERSON", "_EMAIL", "_LOCATION"};

    public StoreDao(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    /**
     * Copies the current row into a Store; the two ids and _WARD_NO are read as ints, every other
     * field as a string.
     */
    private Store readStore(Cursor cursor) {
        Store store = new Store();
        store.setId(cursor.getInt(cursor.getColumnIndex("_ID")));
        store.setStoreId(cursor.getInt(cursor.getColumnIndex("_STORE_ID")));
        store.setName(cursor.getString(cursor.getColumnIndex("_NAME")));
        store.setContact(cursor.getString(cursor.getColumnIndex("_CONTACT")));
        store.setMobile(cursor.getString(cursor.getColumnIndex("_MOBILE")));
        store.setZone(cursor.getString(cursor.getColumnIndex("_ZONE")));
        store.setDistrict(cursor.getString(cursor.getColumnIndex("_DISTRICT")));
        store.setMunicipality(cursor.getString(cursor.getColumnIndex("_MUNICIPALITY")));
        store.setWardNo(cursor.getInt(cursor.getColumnIndex("_WARD_NO")));
        store.setTole(cursor.getString(cursor.getColumnIndex("_TOLE")));
        store.setContactPerson(cursor.getString(cursor.getColumnIndex("_CONTACT_PERSON")));
        store.setEmail(cursor.getString(cursor.getColumnIndex("_EMAIL")));
        store.setLocation(cursor.getString(cursor.getColumnIndex("_LOCATION")));
        return store;
    }

    /**
     * The same "%search%" pattern is bound to all five placeholders, so "ward" matches a store if
     * its name, zone, district, municipality or tole contains it; page is a row offset, so page 10
     * gives LIMIT "10, 10" and returns the 11th to 20th hits in descending _ID order.
     */
    public final ArrayList<Store> searchStores(String search, int page) {
        database = dbHelper.getReadableDatabase();
        ArrayList<Store> stores = new ArrayList<>();

        String pattern = "%" + search + "%";
        String selection = "_NAME LIKE ? OR _ZONE LIKE ? OR _DISTRICT LIKE ? OR _MUNICIPALITY LIKE ? OR _TOLE LIKE ?";
        Cursor cursor = database.query("_tbl_store", columns, selection,
                new String[]{pattern, pattern, pattern, pattern, pattern}, null, null,
                "_ID DESC", page + ", 10");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    stores.add(readStore(cursor));
                }
            }
            cursor.close();
        }
        database.close();
        dbHelper.close();
        return stores;
    }

    /**
     * Does not itself check for an existing _STORE_ID; storeExists answers that on the same key,
     * and _ID is not written here.
     */
    public final void insertStore(Store store) {
        database = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("_STORE_ID", store.getStoreId());
        values.put("_NAME", store.getName());
        values.put("_CONTACT", store.getContact());
        values.put("_MOBILE", store.getMobile());
        values.put("_ZONE", store.getZone());
        values.put("_DISTRICT", store.getDistrict());
        values.put("_MUNICIPALITY", store.getMunicipality());
        values.put("_WARD_NO", store.getWardNo());
        values.put("_TOLE", store.getTole());
        values.put("_CONTACT_PERSON", store.getContactPerson());
        values.put("_EMAIL", store.getEmail());
        values.put("_LOCATION", store.getLocation());
        try {
            database.insert("_tbl_store", null, values);
        } finally {
            database.close();
            dbHelper.close();
        }
    }

    /**
     * Takes the raw store id rather than a Store and returns true when any row carries it in
     * _STORE_ID.
     */
    public final boolean storeExists(int storeId) {
        database = dbHelper.getReadableDatabase();
        Cursor cursor = database.query("_tbl_store", columns, "_STORE_ID=?",
                new String[]{String.valueOf(storeId)}, null, null, null);
        boolean result = false;
        if (cursor != null && cursor.getCount() > 0) result = true;
        cursor.close();
        database.close();
        dbHelper.close();
        return result;
    }

    /**
     * Same paging as searchStores without the filter: page 0 gives the ten rows with the highest
     * _ID, page 10 the next ten.
     */
    public final ArrayList<Store> getStores(int page) {
        database = dbHelper.getReadableDatabase();
        ArrayList<Store> stores = new ArrayList<>();
        // LIMIT clause: skip `page` rows, then take 10
        Cursor cursor = database.query("_tbl_store", columns, null, null, null, null,
                "_ID DESC", page + ", 10");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    stores.add(readStore(cursor));
                }
            }
            cursor.close();
        }
        database.close();
        dbHelper.close();
        return stores;
    }

    /**
     * Replaces every column but _ID on rows whose _STORE_ID equals the store's; writing _STORE_ID
     * back with its own value leaves the key unchanged. If no row matches, nothing is written and
     * nothing is inserted.
     */
    public final void updateStore(Store store) {
        database = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("_STORE_ID", store.getStoreId());
        values.put("_NAME", store.getName());
        values.put("_CONTACT", store.getContact());
        values.put("_MOBILE", store.getMobile());
        values.put("_ZONE", store.getZone());
        values.put("_DISTRICT", store.getDistrict());
        values.put("_MUNICIPALITY", store.getMunicipality());
        values.put("_WARD_NO", store.getWardNo());
        values.put("_TOLE", store.getTole());
        values.put("_CONTACT_PERSON", store.getContactPerson());
        values.put("_EMAIL", store.getEmail());
        values.put("_LOCATION", store.getLocation());
        try {
            database.update("_tbl_store", values, "_STORE_ID=?", new String[]{String.valueOf(store.getStoreId())});
        } finally {
            database.close();
            dbHelper.close();
        }
    }
}
