/*
 * Calls DatabaseHelper.onUpgrade on a populated database and checks that the store table comes
 * back empty but usable while the painted-file rows survive.
 */
package com.priviren.bergerpaintsnepal.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.priviren.bergerpaintsnepal.data.loader.PaintedFileDao;
import com.priviren.bergerpaintsnepal.data.loader.StoreDao;
import com.priviren.bergerpaintsnepal.model.ColorImage;
import com.priviren.bergerpaintsnepal.model.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /** A raised version runs onUpgrade on an installed database: the cache starts empty again, the paintings stay. */
    @Test
    public void anUpgradeKeepsEveryTableUsableAndThePaintings() {
        // Seeds a store row and a painted-file row through the DAOs, so the database exists with
        // data before the upgrade.
        Context context = RuntimeEnvironment.getApplication();
        Store store = new Store();
        store.setStoreId(1);
        store.setName("Corner Paints");
        new StoreDao(context).insertStore(store);
        ColorImage painting = new ColorImage();
        painting.setImagePath("/Pictures/room.png");
        new PaintedFileDao(context).insertPaintedFile(painting);

        DatabaseHelper helper = new DatabaseHelper(context);
        // Calls onUpgrade directly with old version 1 and new version 2, as the framework would
        // after a version bump.
        helper.onUpgrade(helper.getWritableDatabase(), 1, 2);
        // Closing releases this helper's connection before the DAOs below open their own.
        helper.close();

        assertEquals(0, new StoreDao(context).getStores(0).size());
        // An insert followed by reading back one row shows the store table still works after the
        // upgrade.
        new StoreDao(context).insertStore(store);
        assertEquals(1, new StoreDao(context).getStores(0).size());
        assertNotNull(new PaintedFileDao(context).getByName("/Pictures/room.png"));
    }
}
