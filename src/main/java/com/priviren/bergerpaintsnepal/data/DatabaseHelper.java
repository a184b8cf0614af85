/*
 * Creates and upgrades the SQLite database named BERGER_PAINTS at schema version 1, which holds
 * nine tables: stores, color types, color groups, colors, product categories, products, product
 * costs, painted files and the colors of each painted file. onCreate builds every table, and
 * onUpgrade drops the seven catalog tables and then calls onCreate to build them again. Each table
 * keys rows by an autoincrement _ID and may carry a separate id column such as _COLOR_ID or
 * _GROUP_ID, which the DAOs match on.
 */
package com.priviren.bergerpaintsnepal.data;

public final class DatabaseHelper extends android.database.sqlite.SQLiteOpenHelper {
    /**
     * Holds no members, and its private constructor leaves this field as the only instance.
     */
    @org.jetbrains.annotations.NotNull()
    public static final com.priviren.bergerpaintsnepal.data.DatabaseHelper.Companion Companion = new Companion();

    @java.lang.Override()
    public void onCreate(@org.jetbrains.annotations.Nullable()
                         @android.support.annotation.Nullable()
                                 android.database.sqlite.SQLiteDatabase db) {
        // Each statement is guarded on its own against a null db, so with null onCreate does
        // nothing.
        if (db != null) {
            // The seven catalog tables use plain CREATE TABLE, which fails if the table is already
            // there, so onUpgrade must drop them before it calls onCreate.
            db.execSQL("CREATE TABLE _tbl_store (_ID INTEGER PRIMARY KEY AUTOINCREMENT, _STORE_ID INTEGER, _NAME TEXT, _CONTACT TEXT, _MOBILE TEXT, _ZONE TEXT, _DISTRICT TEXT, _MUNICIPALITY TEXT, _WARD_NO INTEGER, _TOLE TEXT, _CONTACT_PERSON TEXT, _EMAIL TEXT, _LOCATION TEXT)");
        }
        if (db != null) {
            db.execSQL("CREATE TABLE _tbl_color_type (_ID INTEGER PRIMARY KEY AUTOINCREMENT, _COLOR_TYPE_ID INTEGER, _TITLE TEXT, _SLUG TEXT, _ORDER INTEGER)");
        }
        if (db != null) {
            db.execSQL("CREATE TABLE _tbl_color_group (_ID INTEGER PRIMARY KEY AUTOINCREMENT, _GROUP_ID INTEGER, _TITLE TEXT, _SLUG TEXT, _COLOR_CODE TEXT, _COLOR_HEX_CODE TEXT, _ORDER INTEGER)");
        }
        if (db != null) {
            db.execSQL("CREATE TABLE _tbl_colors (_ID INTEGER PRIMARY KEY AUTOINCREMENT, _COLOR_ID INTEGER, _TITLE TEXT, _COLOR_CODE TEXT, _GROUP_ID INTEGER, _COLOR_TYPE_ID INTEGER, _COLOR_HEX_CODE TEXT)");
        }
        if (db != null) {
            db.execSQL("CREATE TABLE _tbl_product_category (_ID INTEGER PRIMARY KEY AUTOINCREMENT, _PARENT_ID INTEGER, _PRODUCT_ID INTEGER, _TITLE TEXT, _SLUG TEXT, _ORDER INTEGER, _CHILD_COUNT INTEGER)");
        }
        if (db != null) {
            db.execSQL("CREATE TABLE _tbl_product (_ID INTEGER PRIMARY KEY AUTOINCREMENT, _PRODUCT_ID INTEGER, _TITLE TEXT, _SLUG TEXT, _DESCRIPTION TEXT, _CATEGORY_ID INTEGER, _IMAGE TEXT, _BENEFIT TEXT)");
        }
        if (db != null) {
            db.execSQL("CREATE TABLE _tbl_product_cost (_ID INTEGER PRIMARY KEY AUTOINCREMENT, _PRODUCT_ID INTEGER, _COST_TYPE TEXT, _LABOR_COST INTEGER, _LABOR_MATERIAL_COST INTEGER)");
        }
        if (db != null) {
            // IF NOT EXISTS lets onCreate run again from onUpgrade while this table and
            // _tbl_painted_color are still present.
            db.execSQL("CREATE TABLE IF NOT EXISTS _tbl_painted_file (_ID INTEGER PRIMARY KEY AUTOINCREMENT, _NAME TEXT)");
        }
        if (db != null) {
            // Each row pairs a painted file's _ID with a color id.
            db.execSQL("CREATE TABLE IF NOT EXISTS _tbl_painted_color (_ID INTEGER PRIMARY KEY AUTOINCREMENT, _PAINTED_FILE_ID INTEGER, _COLOR_ID INTEGER)");
        }
    }

    /**
     * oldVersion and newVersion are not read: any version change runs the same drop and rebuild,
     * which empties the catalog tables.
     */
    @java.lang.Override()
    public void onUpgrade(@org.jetbrains.annotations.Nullable()
                          @android.support.annotation.Nullable()
                                  android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
        if (db != null) {
            db.execSQL("DROP TABLE IF EXISTS _tbl_store");
        }
        if (db != null) {
            db.execSQL("DROP TABLE IF EXISTS _tbl_color_type");
        }
        if (db != null) {
            db.execSQL("DROP TABLE IF EXISTS _tbl_color_group");
        }
        if (db != null) {
            db.execSQL("DROP TABLE IF EXISTS _tbl_colors");
        }
        if (db != null) {
            db.execSQL("DROP TABLE IF EXISTS _tbl_product_category");
        }
        if (db != null) {
            db.execSQL("DROP TABLE IF EXISTS _tbl_product");
        }
        if (db != null) {
            db.execSQL("DROP TABLE IF EXISTS _tbl_product_cost");
        }
        // The dropped tables are made again; the painted tables, which hold the user's own
        // paintings, are kept as they are.
        this.onCreate(db);
    }

    public DatabaseHelper(@org.jetbrains.annotations.NotNull()
                          android.content.Context context) {
        // A null factory means default cursors; raising the version number above 1 sends existing
        // databases through onUpgrade on their next open.
        super(context, "BERGER_PAINTS", null, 1);
    }

    public static final class Companion {

        private Companion() {
            super();
        }
    }
}
