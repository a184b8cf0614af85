/*
 * Lists six bedroom cards, each showing an image from the app's assets, and opens a separate
 * detail activity for the tapped card. onCreate inflates the layout, then setupToolbar wires the
 * collapsing toolbar and the back buttons, then the six images are loaded, and finally
 * setListeners routes every card tap to onClick. Every view lookup goes through
 * findCachedViewById, whose map is the only state these methods share.
 */
package com.priviren.bergerpaintsnepal.ui.bedroom;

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
import com.priviren.bergerpaintsnepal.util.AssetPaths;
import com.priviren.bergerpaintsnepal.util.ImageUtil;

import java.util.HashMap;

public final class BedroomListActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Maps a boxed view id to the view found for it; it stays null until the first lookup creates
     * it.
     */
    private HashMap viewCache;

    private final void setupToolbar() {
        ((AppBarLayout) findCachedViewById(R.id.appbarlayout)).addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Fade the toolbar views in proportion to how far the app bar has scrolled
                CustomRegularTextView tvTitle = (CustomRegularTextView) BedroomListActivity.this.findCachedViewById(R.id.tvTitle);
                // Widened to float so the division below keeps its fraction; int division would
                // give only 0 or 1 in magnitude.
                float offset = verticalOffset;
                // Offsets run from 0 when the bar is expanded down to minus the total scroll range
                // when it is collapsed, so the ratio runs from 0 to 1; an offset of -150 over a
                // range of 300 gives alpha 0.5.
                tvTitle.setAlpha(Math.abs(offset / appBarLayout.getTotalScrollRange()));
                ImageButton ibToolbarBack = (ImageButton) BedroomListActivity.this.findCachedViewById(R.id.ibToolbarBack);
                ibToolbarBack.setAlpha(Math.abs(offset / appBarLayout.getTotalScrollRange()));
                ImageView ivToolbarLogo = (ImageView) BedroomListActivity.this.findCachedViewById(R.id.ivToolbarLogo);
                ivToolbarLogo.setAlpha(Math.abs(offset / appBarLayout.getTotalScrollRange()));
            }
        });
        setSupportActionBar((Toolbar) findCachedViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The layout supplies its own tvTitle, so the built-in action bar title is hidden.
            actionBar.setDisplayShowTitleEnabled(false);
        }
        ((ImageButton) findCachedViewById(R.id.ibBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Both back buttons, the one in the header and the one in the collapsed toolbar,
                // just finish this activity.
                BedroomListActivity.this.finish();
            }
        });
        ((ImageButton) findCachedViewById(R.id.ibToolbarBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                BedroomListActivity.this.finish();
            }
        });
    }

    /**
     * Makes this activity the listener for all six cards, so each tap reaches onClick; the layout
     * must already be inflated for the cards to be found.
     */
    private final void setListeners() {
        CardView view = (CardView) findCachedViewById(R.id.cvBedroom1);
        view.setOnClickListener(this);
        view = (CardView) findCachedViewById(R.id.cvBedroom2);
        view.setOnClickListener(this);
        view = (CardView) findCachedViewById(R.id.cvBedroom3);
        view.setOnClickListener(this);
        view = (CardView) findCachedViewById(R.id.cvBedroom4);
        view.setOnClickListener(this);
        view = (CardView) findCachedViewById(R.id.cvBedroom5);
        view.setOnClickListener(this);
        view = (CardView) findCachedViewById(R.id.cvBedroom6);
        view.setOnClickListener(this);
    }

    // Looks up a view by id, caching the result for later calls
    public View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        // A stored null also reads as a miss, so an id that is absent from the layout is searched
        // again on every call.
        if (view == null) {
            view = findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        Intent intent = null;
        // A null view gives a null id, which fails every test below and reaches the bare return.
        Integer id = view != null ? Integer.valueOf(view.getId()) : null;
        // Each level drops inward when the id is not its card; a tap on cvBedroom3 passes the
        // first two tests and stops at the third, choosing Bedroom3Activity.
        if (id == null || id.intValue() != R.id.cvBedroom1) {
            if (id == null || id.intValue() != R.id.cvBedroom2) {
                if (id == null || id.intValue() != R.id.cvBedroom3) {
                    if (id == null || id.intValue() != R.id.cvBedroom4) {
                        if (id == null || id.intValue() != R.id.cvBedroom5) {
                            if (id == null || id.intValue() != R.id.cvBedroom6) {
                                return;
                            }
                            intent = new Intent(this, Bedroom6Activity.class);
                        } else {
                            intent = new Intent(this, Bedroom5Activity.class);
                        }
                    } else {
                        intent = new Intent(this, Bedroom4Activity.class);
                    }
                } else {
                    intent = new Intent(this, Bedroom3Activity.class);
                }
            } else {
                intent = new Intent(this, Bedroom2Activity.class);
            }
        } else {
            intent = new Intent(this, Bedroom1Activity.class);
        }
        // Reached only after one card matched, so intent is set by now.
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Must come before any findCachedViewById call, which finds views only once this layout is
        // inflated.
        setContentView(R.layout.activity_bedroom_list);
        setupToolbar();
        ImageUtil.INSTANCE.loadImageInto(this, (ImageView) findCachedViewById(R.id.ivBedroom1), "assets://" + AssetPaths.Companion.bedroom1Main());
        ImageUtil.INSTANCE.loadImageInto(this, (ImageView) findCachedViewById(R.id.ivBedroom2), "assets://" + AssetPaths.Companion.bedroom2Main());
        ImageUtil.INSTANCE.loadImageInto(this, (ImageView) findCachedViewById(R.id.ivBedroom3), "assets://" + AssetPaths.Companion.bedroom3Main());
        ImageUtil.INSTANCE.loadImageInto(this, (ImageView) findCachedViewById(R.id.ivBedroom4), "assets://" + AssetPaths.Companion.bedroom4Main());
        ImageUtil.INSTANCE.loadImageInto(this, (ImageView) findCachedViewById(R.id.ivBedroom5), "assets://" + AssetPaths.Companion.bedroom5Main());
        ImageUtil.INSTANCE.loadImageInto(this, (ImageView) findCachedViewById(R.id.ivBedroom6), "assets://" + AssetPaths.Companion.bedroom6Main());
        setListeners();
    }
}
