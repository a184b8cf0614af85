/*
 * Lists three exterior cards whose images load from fixed asset paths, and opens the matching
 * detail activity when a card is tapped. onCreate inflates the layout, then setupToolbar sets up
 * the fading collapsed toolbar and the back buttons, then the images are loaded, and finally
 * setCardClickListeners sends card taps to onClick. All view lookups share one lazily built map
 * from id to view.
 */
package com.priviren.bergerpaintsnepal.ui.exterior;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.priviren.bergerpaintsnepal.R;
import com.priviren.bergerpaintsnepal.customviews.CustomRegularTextView;
import com.priviren.bergerpaintsnepal.util.ImageUtil;

import java.util.HashMap;

public final class ExteriorListActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Filled by findCachedViewById; it is null until the first lookup.
     */
    private HashMap viewCache;

    private final void setupToolbar() {
        ((AppBarLayout) findCachedViewById(R.id.appbarlayout)).addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Fade the toolbar views in proportion to how far the app bar has scrolled
                CustomRegularTextView tvTitle = (CustomRegularTextView) ExteriorListActivity.this.findCachedViewById(R.id.tvTitle);
                // Widened to float so the ratio keeps its fraction instead of truncating to 0 or
                // 1.
                float offset = verticalOffset;
                // verticalOffset goes from 0 when expanded to minus the scroll range when
                // collapsed, so alpha rises from 0 to 1; an offset of -75 over a range of 300
                // gives 0.25.
                tvTitle.setAlpha(Math.abs(offset / appBarLayout.getTotalScrollRange()));
                ImageButton ibToolbarBack = (ImageButton) ExteriorListActivity.this.findCachedViewById(R.id.ibToolbarBack);
                ibToolbarBack.setAlpha(Math.abs(offset / appBarLayout.getTotalScrollRange()));
                ImageView ivToolbarLogo = (ImageView) ExteriorListActivity.this.findCachedViewById(R.id.ivToolbarLogo);
                ivToolbarLogo.setAlpha(Math.abs(offset / appBarLayout.getTotalScrollRange()));
            }
        });
        setSupportActionBar((Toolbar) findCachedViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // tvTitle stands in for the action bar title, which is hidden here.
            actionBar.setDisplayShowTitleEnabled(false);
        }
        ((ImageButton) findCachedViewById(R.id.ibBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Either back button simply finishes this activity.
                ExteriorListActivity.this.finish();
            }
        });
        ((ImageButton) findCachedViewById(R.id.ibToolbarBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                ExteriorListActivity.this.finish();
            }
        });
    }

    /**
     * Binds all three cards to this activity's onClick; the cards must already exist, so this runs
     * after setContentView.
     */
    private final void setCardClickListeners() {
        CardView view = (CardView) findCachedViewById(R.id.cvExterior1);
        view.setOnClickListener(this);
        view = (CardView) findCachedViewById(R.id.cvExterior2);
        view.setOnClickListener(this);
        view = (CardView) findCachedViewById(R.id.cvExterior3);
        view.setOnClickListener(this);
    }

    // Looks up a view by id, caching the result for later calls
    public View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        // A stored null also counts as a miss, so ids with no view are looked up again on each
        // call.
        if (view == null) {
            view = findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        Intent intent = null;
        // A null view means a null id, which falls through to the return with no navigation.
        Integer id = view != null ? Integer.valueOf(view.getId()) : null;
        // The nested tests pick the card the id matches; a tap on cvExterior2 passes this test and
        // takes the else branch of the next one, opening Exterior2Activity.
        if (id == null || id.intValue() != R.id.cvExterior1) {
            if (id == null || id.intValue() != R.id.cvExterior2) {
                if (id == null || id.intValue() != R.id.cvExterior3) {
                    return;
                }
                intent = new Intent(this, Exterior3Activity.class);
            } else {
                intent = new Intent(this, Exterior2Activity.class);
            }
        } else {
            intent = new Intent(this, Exterior1Activity.class);
        }
        // Only reached once a card matched, so intent is never null here.
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Inflated first, since every lookup after it depends on this layout.
        setContentView(R.layout.activity_exterior_list);
        setupToolbar();
        ImageUtil.INSTANCE.loadImageInto(this, (ImageView) findCachedViewById(R.id.ivExterior1), "assets://Exterior/exterior1/exterior1_main.png");
        ImageUtil.INSTANCE.loadImageInto(this, (ImageView) findCachedViewById(R.id.ivExterior2), "assets://Exterior/exterior2/exterior2_main.png");
        ImageUtil.INSTANCE.loadImageInto(this, (ImageView) findCachedViewById(R.id.ivExterior3), "assets://Exterior/exterior3/exterior3_main.png");
        setCardClickListeners();
    }
}
