/*
 * Shows the home screen as a two-column grid of six menu entries and opens the matching screen
 * when an entry is tapped. onCreate sets the layout first, then the toolbar, then the grid's
 * layout manager and spacing, and last the adapter with its click handler. Every view lookup
 * depends on setContentView having run first. Views are fetched through findCachedViewById, a
 * small map from view id to View that is filled on demand and shared by the setup methods.
 */
package com.priviren.bergerpaintsnepal.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.priviren.bergerpaintsnepal.R;
import com.priviren.bergerpaintsnepal.adapter.MenuAdapter;
import com.priviren.bergerpaintsnepal.adapter.OnItemClickListener;
import com.priviren.bergerpaintsnepal.adapter.SpacingItemDecoration;
import com.priviren.bergerpaintsnepal.model.Header;

import java.util.ArrayList;
import java.util.HashMap;

public final class DashboardActivity extends AppCompatActivity {
    /**
     * Maps a view id to its View. It is created on the first findCachedViewById call.
     */
    private HashMap viewCache;

    private final void setupToolbar() {
        setSupportActionBar((Toolbar) this.findCachedViewById(R.id.toolbar));
        ActionBar supportActionBar = getSupportActionBar();
        // getSupportActionBar can return null, so the title is hidden only when an action bar
        // exists.
        if (supportActionBar != null) {
            supportActionBar.setDisplayShowTitleEnabled(false);
        }

    }

    private final void setupRecyclerView() {
        RecyclerView rvDashboard = (RecyclerView) this.findCachedViewById(R.id.rvDashboard);
        rvDashboard.setLayoutManager(new GridLayoutManager(this, 2));
        // The spacing is the margin_10 dimension rounded to whole pixels. The decoration is given
        // the same column count of 2 as the grid.
        int pixel = this.getResources().getDimensionPixelSize(R.dimen.margin_10);
        rvDashboard.addItemDecoration(new SpacingItemDecoration(pixel, 2));
    }

    private final void addDashboardItems() {
        // The order of this list sets the positions that onItemClick maps to screens. Index 0
        // opens the virtual painter and index 5 opens locate us, so reordering entries means
        // reordering the switch cases too.
        ArrayList<Header> headers = new ArrayList<>();
        headers.add(new Header("VIRTUAL PAINTER", "Find particular shade or a combination for your room", R.drawable.ic_virtual_painter));
        headers.add(new Header("PRODUCT FINDER", "View the variety of products available with us", R.drawable.ic_product_finder));
        headers.add(new Header("GALLERY", "View your painting gallery and select the best one", R.drawable.ic_gallery_red));
        headers.add(new Header("COLOR CATALOGUE", "View the variety of colors available with us", R.drawable.ic_color_catalogue));
        headers.add(new Header("Paint Calculator", "Select the product and calculate the cost", R.drawable.ic_get_quotation));
        headers.add(new Header("LOCATE US", "Find our dealers all over Nepal", R.drawable.ic_location));

        MenuAdapter menuAdapter = new MenuAdapter(this, headers);
        menuAdapter.setItemListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent;

                // A position outside 0 to 5 starts nothing. Case 5 is last, so it needs no break.
                switch (position) {
                    case 0:
                        intent = new Intent(DashboardActivity.this, VirtualPainterActivity.class);
                        DashboardActivity.this.startActivity(intent);
                        break;
                    case 1:
                        intent = new Intent(DashboardActivity.this, ProductFinderActivity.class);
                        DashboardActivity.this.startActivity(intent);
                        break;
                    case 2:
                        intent = new Intent(DashboardActivity.this, GalleryActivityV2.class);
                        DashboardActivity.this.startActivity(intent);
                        break;
                    case 3:
                        intent = new Intent(DashboardActivity.this, ColorCatalogueActivity.class);
                        DashboardActivity.this.startActivity(intent);
                        break;
                    case 4:
                        intent = new Intent(DashboardActivity.this, PaintCalculatorActivity.class);
                        DashboardActivity.this.startActivity(intent);
                        break;
                    case 5:
                        intent = new Intent(DashboardActivity.this, LocateUsActivity.class);
                        DashboardActivity.this.startActivity(intent);
                }

            }
        });
        // The cached grid from setupRecyclerView is reused, so its layout manager and spacing are
        // already set when the adapter is attached.
        RecyclerView rvDashboard = (RecyclerView) this.findCachedViewById(R.id.rvDashboard);
        rvDashboard.setAdapter(menuAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters. Toolbar and grid lookups need the inflated layout, and the adapter is
        // attached after the layout manager has been set.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_dashboard);
        this.setupToolbar();
        this.setupRecyclerView();
        this.addDashboardItems();
    }

    /**
     * On the first request for an id, findViewById is called and its result is stored, and later
     * requests read from the map. For example, setupRecyclerView looks up rvDashboard, and the
     * call in addDashboardItems is then served from the cache. A stored null looks the same as a
     * missing key, so a view that is not found is searched again on each call.
     */
    public View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        // get autoboxes id to Integer, the same key type that put stores, so lookups match.
        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }

        return view;
    }
}
