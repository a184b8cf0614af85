/*
 * Shows a menu of three interior room categories, each a card with an image from the app's assets,
 * and opens that room's list screen when a card is tapped. onCreate must call setContentView
 * first, because every later step reads views through findCachedView, which caches findViewById
 * results. It then sets up the collapsing toolbar, loads the three card images and makes the
 * activity itself the click listener for the cards. onClick maps the tapped card's id to the
 * activity that is started.
 */
package com.priviren.bergerpaintsnepal.ui;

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
import com.priviren.bergerpaintsnepal.ui.bedroom.BedroomListActivity;
import com.priviren.bergerpaintsnepal.ui.kitchens.KitchenListActivity;
import com.priviren.bergerpaintsnepal.ui.livingroom.LivingRoomListActivity;
import com.priviren.bergerpaintsnepal.util.AssetPaths;
import com.priviren.bergerpaintsnepal.util.ImageUtil;

import java.util.HashMap;

public final class InteriorListActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Maps a view id, boxed as an Integer, to its View. It stays null until findCachedView first
     * runs, then lives as long as the activity.
     */
    private HashMap viewCache;

    private final void setupToolbar() {
        ((AppBarLayout) findCachedView(R.id.appbarlayout)).addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Fade the toolbar title, back button and logo with the collapse offset
                float offset = verticalOffset;
                CustomRegularTextView title = (CustomRegularTextView) InteriorListActivity.this.findCachedView(R.id.tvTitle);
                // verticalOffset runs from 0 when expanded to -totalScrollRange when collapsed, so
                // the alpha rises from 0 to 1. For example, a range of 300 and an offset of -150
                // give 0.5.
                title.setAlpha(Math.abs(offset / appBarLayout.getTotalScrollRange()));
                ImageButton toolbarBack = (ImageButton) InteriorListActivity.this.findCachedView(R.id.ibToolbarBack);
                toolbarBack.setAlpha(Math.abs(offset / appBarLayout.getTotalScrollRange()));
                ImageView toolbarLogo = (ImageView) InteriorListActivity.this.findCachedView(R.id.ivToolbarLogo);
                toolbarLogo.setAlpha(Math.abs(offset / appBarLayout.getTotalScrollRange()));
            }
        });
        // The toolbar becomes the action bar, but its built-in title is turned off because tvTitle
        // shows the title instead.
        this.setSupportActionBar((Toolbar) this.findCachedView(R.id.toolbar));
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        ((ImageButton) findCachedView(R.id.ibBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                InteriorListActivity.this.finish();
            }
        });
        ((ImageButton) findCachedView(R.id.ibToolbarBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                InteriorListActivity.this.finish();
            }
        });
    }

    /**
     * All three cards share one listener, the activity, and onClick tells them apart by view id.
     */
    private final void setupCardClicks() {
        CardView card = (CardView) this.findCachedView(R.id.cvBedroom);
        card.setOnClickListener(this);
        card = (CardView) this.findCachedView(R.id.cvKitchen);
        card.setOnClickListener(this);
        card = (CardView) this.findCachedView(R.id.cvLivingRoom);
        card.setOnClickListener(this);
    }

    // Looks up a view by id once and caches it
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        // A lookup that returns null is cached as null, so the next call for that id runs
        // findViewById again.
        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        // The id is boxed so that a null view can be told apart from a real id. A null view, or
        // any id other than the three cards, returns without starting anything.
        Integer viewId;
        if (view != null) {
            viewId = view.getId();
        } else {
            viewId = null;
        }

        Intent intent;
        if (viewId != null && viewId == R.id.cvBedroom) {
            intent = new Intent(this, BedroomListActivity.class);
        } else if (viewId != null && viewId == R.id.cvKitchen) {
            intent = new Intent(this, KitchenListActivity.class);
        } else {
            if (viewId == null || viewId != R.id.cvLivingRoom) {
                return;
            }

            intent = new Intent(this, LivingRoomListActivity.class);
        }

        this.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_interior_list);
        this.setupToolbar();
        ImageUtil.INSTANCE.loadImageInto(this, (ImageView) this.findCachedView(R.id.ivBedroom), "assets://" + AssetPaths.Companion.bedroomImagePath());
        ImageUtil.INSTANCE.loadImageInto(this, (ImageView) this.findCachedView(R.id.ivKitchen), "assets://" + AssetPaths.Companion.kitchenImagePath());
        ImageUtil.INSTANCE.loadImageInto(this, (ImageView) this.findCachedView(R.id.ivLivingRoom), "assets://" + AssetPaths.Companion.livingRoomImagePath());
        this.setupCardClicks();
    }
}
