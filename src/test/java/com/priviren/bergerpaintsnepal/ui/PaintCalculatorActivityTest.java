/*
 * Checks the paint cost calculator. @Before seeds two products into the local database, each with
 * a category under a parent and one "Advance" cost row, and then starts the activity. Each test
 * picks the first product for a mode, chooses labor plus material, types measurements and presses
 * Calculate. It then reads the totals dialog by its fragment tag, or the toast shown in its place.
 * Each click idles the main looper so that lists and dialogs exist before the next step.
 */
package com.priviren.bergerpaintsnepal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.priviren.bergerpaintsnepal.R;
import com.priviren.bergerpaintsnepal.data.loader.ProductCategoryDao;
import com.priviren.bergerpaintsnepal.data.loader.ProductCostDao;
import com.priviren.bergerpaintsnepal.data.loader.ProductDao;
import com.priviren.bergerpaintsnepal.model.Category;
import com.priviren.bergerpaintsnepal.model.Product;
import com.priviren.bergerpaintsnepal.model.ProductCost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaintCalculatorActivityTest {
    /**
     * Rebuilt for each test by seed, after the data it reads is in place.
     */
    private PaintCalculatorActivity activity;

    // An interior product (category 11, child of 1) and an exterior one (category 51, child of 5), each with one cost.
    @Before
    public void seed() {
        seedProduct(7, "Silk Emulsion", 11, 1, 9, 13);
        seedProduct(8, "Weather Coat", 51, 5, 12, 20);
        // Built after the inserts so the activity sees the seeded products.
        activity = Robolectric.buildActivity(PaintCalculatorActivity.class).setup().get();
    }

    /**
     * The category, the product and the cost are tied together by the ids given; the tests price
     * with laborMaterial, 13 for interior and 20 for exterior.
     */
    private void seedProduct(int id, String title, int categoryId, int parentId, int labor, int laborMaterial) {
        Category category = new Category();
        category.setProductId(categoryId);
        category.setParentId(parentId);
        new ProductCategoryDao(RuntimeEnvironment.getApplication()).insertProductCategory(category);
        Product product = new Product();
        product.setProductId(id);
        product.setTitle(title);
        product.setCategoryId(categoryId);
        new ProductDao(RuntimeEnvironment.getApplication()).insertProduct(product);
        ProductCost cost = new ProductCost();
        cost.setProductId(id);
        cost.setType("Advance");
        cost.setLaborCost(labor);
        cost.setLaborMaterialCost(laborMaterial);
        new ProductCostDao(RuntimeEnvironment.getApplication()).insertProductCost(cost);
    }

    /**
     * The order is mode, then the product list and its first row, then the labor-plus-material
     * cost type.
     */
    private void pickFirstProduct(int modeToggle) {
        click(modeToggle);
        click(R.id.tvProduct);
        RecyclerView rv = activity.findViewById(R.id.rvProducts);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        click(R.id.tvLaborMaterial);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * No looper idle here; the area check right after typing shows the text updates at once on
     * setText.
     */
    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String dialogText(int id) {
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("TOTAL_COST_FRAGMENT");
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void interiorTotalIsLengthTimesBreadthTimes3point5TimesRate() {
        pickFirstProduct(R.id.tvInterior);
        type(R.id.etLengthOfRoom, "12");
        type(R.id.etBreadthOfRoom, "10");
        // 12 x 10 gives 120, shown as soon as both fields hold values.
        assertEquals("120.0", ((TextView) activity.findViewById(R.id.tvArea)).getText().toString());
        click(R.id.btnCalculate);
        assertEquals("Silk Emulsion", dialogText(R.id.tvProduct));
        assertEquals("Labor + Material", dialogText(R.id.tvCostType));
        assertEquals("Rs. 5460.00", dialogText(R.id.tvTotalCost)); // 12 x 10 x 3.5 x 13
    }

    // Run where the decimal separator is a comma: the area text is still read back on Calculate.
    @Test
    public void exteriorTotalCountsEachSideOnEveryFloor() {
        // The default locale is swapped for this test only and restored in finally, so other tests
        // keep their own.
        Locale given = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            pickFirstProduct(R.id.tvExterior);
            type(R.id.etLength, "30");
            type(R.id.etNoOfSidesLength, "2");
            type(R.id.etBreadth, "20");
            type(R.id.etNoOfSidesBreadth, "1");
            type(R.id.etNoOfFloors, "3");
            click(R.id.btnCalculate);
            assertEquals("Weather Coat", dialogText(R.id.tvProduct));
            // GERMANY formats the total with a comma, 48000,00, so the area text written the same
            // way must still be read back correctly.
            assertEquals("Rs. 48000,00", dialogText(R.id.tvTotalCost)); // (30x10x3x2 + 20x10x3x1) x 20
        } finally {
            Locale.setDefault(given);
        }
    }

    @Test
    public void missingMeasureShowsItsMessageAndNoDialog() {
        pickFirstProduct(R.id.tvExterior);
        type(R.id.etLength, "30");
        type(R.id.etNoOfSidesLength, "2");
        type(R.id.etBreadth, "20");
        // The number of breadth sides is left empty, so Calculate must stop with that field's
        // message.
        type(R.id.etNoOfFloors, "3");
        click(R.id.btnCalculate);
        assertEquals("Please enter no of breadth of house", ShadowToast.getTextOfLatestToast());
        // No totals dialog is added when the check fails.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("TOTAL_COST_FRAGMENT"));
    }
}
