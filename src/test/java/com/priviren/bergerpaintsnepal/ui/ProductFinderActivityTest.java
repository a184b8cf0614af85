/*
 * Exercises the product finder and search screens. The finder shows one category list at a time in
 * flContainer; a click goes one level deeper and back goes up a level. Lists are read through
 * waitForTitles, which idles the main looper and sleeps until the shown RecyclerView has the
 * expected number of rows, then returns their titles. The tests also check what the local product
 * tables hold afterwards: the fetched roots, and a product found online that later searches must
 * find.
 */
package com.priviren.bergerpaintsnepal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.priviren.bergerpaintsnepal.R;
import com.priviren.bergerpaintsnepal.callback.Listener;
import com.priviren.bergerpaintsnepal.category.ProductListFragment;
import com.priviren.bergerpaintsnepal.data.loader.ProductCategoryDao;
import com.priviren.bergerpaintsnepal.data.loader.ProductDao;
import com.priviren.bergerpaintsnepal.model.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/** Product finder (stand-in server): browse categories to a product's detail, and search cached and online. */
@RunWith(RobolectricTestRunner.class)
public class ProductFinderActivityTest {

    @Test
    public void browsesFromRootCategoriesToAProductDetail() {
        ProductFinderActivity finder = Robolectric.buildActivity(ProductFinderActivity.class).setup().get();
        List<String> roots = Arrays.asList("Interior", "Exterior", "Wood & Metal");
        assertEquals(roots, waitForTitles(() -> currentList(finder), 3));
        // The three roots are also stored locally, so getChildren(0, 0) returns them.
        assertEquals(3, new ProductCategoryDao(finder).getChildren(0, 0).size());

        clickRow(currentList(finder), "Interior");
        assertEquals(Arrays.asList("Interior Emulsion", "Interior Primer", "Wall Putty"),
                waitForTitles(() -> currentList(finder), 3));

        clickRow(currentList(finder), "Interior Emulsion");
        assertEquals(Arrays.asList("Silk Interior Emulsion", "Velvet Matt Emulsion", "Easy Clean Emulsion"),
                waitForTitles(() -> currentList(finder), 3));

        // A product row starts ProductDetailActivity; that intent is then used to build the detail
        // screen.
        clickRow(currentList(finder), "Silk Interior Emulsion");
        Intent detail = Shadows.shadowOf(finder).getNextStartedActivity();
        ProductDetailActivity activity = Robolectric.buildActivity(ProductDetailActivity.class, detail).setup().get();
        assertEquals("Silk Interior Emulsion", ((TextView) activity.findViewById(R.id.tvProductName)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clBenefits).getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.tvBenefit)).getText().toString().contains("Washable"));
    }

    @Test
    public void searchFindsACachedProductByTypingAndAnotherOnline() {
        Product cached = new Product();
        cached.setProductId(1);
        cached.setTitle("Silk Interior Emulsion");
        cached.setDescription("<p>Smooth</p>");
        cached.setCategoryId(2);
        // Only this product is stored locally, so the first search can be answered from the cache.
        new ProductDao(RuntimeEnvironment.getApplication()).insertProduct(cached);

        ProductSearchActivity search = Robolectric.buildActivity(ProductSearchActivity.class).setup().get();
        RecyclerView list = search.findViewById(R.id.rvProducts);
        ((EditText) search.findViewById(R.id.etSearch)).setText("silk");
        // Lower-case "silk" still matches, so the local search ignores case.
        assertEquals(Arrays.asList("Silk Interior Emulsion"), waitForTitles(() -> list, 1));

        ((EditText) search.findViewById(R.id.etSearch)).setText("sand tex");
        // With no cached match, the info line offers an online search in place of rows.
        TextView info = search.findViewById(R.id.tvInfo);
        assertTrue(info.getText().toString().contains("Click here to search online"));
        // The online search runs only when the info line is clicked.
        info.performClick();
        assertEquals(Arrays.asList("Sand Texture Finish"), waitForTitles(() -> list, 1));

        clickRow(list, "Sand Texture Finish");
        // The detail carries the full online product, id 13 with two cost rows.
        Product opened = Shadows.shadowOf(search).getNextStartedActivity().getParcelableExtra("PRODUCT_DETAIL");
        assertEquals(13, opened.getProductId());
        assertEquals(2, opened.getProductCosts().size());
        // The online result was saved, so a later local search finds it.
        assertEquals(1, new ProductDao(search).searchProducts("Sand Texture").size());
    }

    @Test
    public void aRecreatedFinderKeepsItsLevelsAndAProductReplyMissingAFieldStillShowsTheList() throws Exception {
        ActivityController<ProductFinderActivity> controller = Robolectric.buildActivity(ProductFinderActivity.class).setup();
        waitForTitles(() -> currentList(controller.get()), 3);
        clickRow(currentList(controller.get()), "Interior");
        waitForTitles(() -> currentList(controller.get()), 3);

        // recreate destroys and rebuilds the activity, so the level shown afterwards must come
        // from saved state.
        controller.recreate();
        ProductFinderActivity finder = controller.get();
        assertEquals(Arrays.asList("Interior Emulsion", "Interior Primer", "Wall Putty"),
                waitForTitles(() -> currentList(finder), 3));

        clickRow(currentList(finder), "Interior Emulsion");
        List<String> products = Arrays.asList("Silk Interior Emulsion", "Velvet Matt Emulsion", "Easy Clean Emulsion");
        assertEquals(products, waitForTitles(() -> currentList(finder), 3));
        ProductListFragment list = (ProductListFragment) finder.getSupportFragmentManager().findFragmentById(R.id.flContainer);
        // Reflection reaches the fragment's private loadListener to give it a reply whose one
        // product has only an id and a title; the rows on screen must stay as they were.
        Field listener = ProductListFragment.class.getDeclaredField("loadListener");
        listener.setAccessible(true);
        ((Listener) listener.get(list)).onMessage("{\"data\":[{\"id\":99,\"title\":\"No slug\"}]}");
        assertEquals(products, waitForTitles(() -> currentList(finder), 3));

        // Each back press goes up exactly one level.
        finder.onBackPressed();
        assertEquals(Arrays.asList("Interior Emulsion", "Interior Primer", "Wall Putty"),
                waitForTitles(() -> currentList(finder), 3));
        finder.onBackPressed();
        assertEquals(Arrays.asList("Interior", "Exterior", "Wood & Metal"), waitForTitles(() -> currentList(finder), 3));
    }

    /**
     * Always looks up the fragment now in flContainer, so it must be called again after every
     * navigation instead of reusing an earlier result.
     */
    private static RecyclerView currentList(ProductFinderActivity finder) {
        return finder.getSupportFragmentManager().findFragmentById(R.id.flContainer).getView().findViewById(R.id.rvProducts);
    }

    /** Runs the main looper (and the requests) until the shown list has {@code count} rows; returns their titles. */
    private static List<String> waitForTitles(Supplier<RecyclerView> list, int count) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 200 && titles.size() != count; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            sleep();
            titles = titles(list.get());
        }
        return titles;
    }

    /**
     * Only laid-out child rows are read, so this sees the rows on screen, not the whole adapter; a
     * missing or hidden list gives an empty result.
     */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        if (list == null || !list.isShown()) return titles;
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString());
        }
        return titles;
    }

    private static void clickRow(RecyclerView list, String title) {
        // A title that is not shown gives index -1, and getChildAt returns null for it, so the
        // click throws.
        list.getChildAt(titles(list).indexOf(title)).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Gives request threads time to answer between idles; an interrupt is rethrown unchecked so
     * the helpers need no throws clause.
     */
    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
