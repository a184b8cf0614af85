/*
 * Lists four living-room cards with asset images and opens the detail activity for whichever card
 * is tapped. onCreate inflates the layout, configures the collapsing toolbar and loads each card
 * image. It then registers this activity as the click listener for all four cards, and onClick
 * routes by view id. View lookups go through findViewCached, whose viewCache map lets the
 * often-firing scroll listener reuse views.
 */
package com.priviren.bergerpaintsnepal.ui.livingroom;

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

public final class LivingRoomListActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Lazily created map from Integer view id to View; null until findViewCached first runs.
     */
    private HashMap viewCache;

    /**
     * One listener serves all four cards, so adding a card means registering it here and adding a
     * branch in onClick.
     */
    private final void bindLivingRoomClicks() {
        ((CardView) findViewCached(R.id.cvLivingRoom1)).setOnClickListener(this);
        ((CardView) findViewCached(R.id.cvLivingRoom2)).setOnClickListener(this);
        ((CardView) findViewCached(R.id.cvLivingRoom3)).setOnClickListener(this);
        ((CardView) findViewCached(R.id.cvLivingRoom4)).setOnClickListener(this);
    }

    private final void setupToolbar() {
        // Toolbar title, back button and logo follow the app bar's scroll offset
        ((AppBarLayout) findViewCached(R.id.appbarlayout)).addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                CustomRegularTextView tvTitle = (CustomRegularTextView) LivingRoomListActivity.this.findViewCached(R.id.tvTitle);
                // Dividing the offset by the total scroll range and taking the absolute value
                // gives alpha from 0 when expanded to 1 when collapsed; for example, an offset of
                // -75 over a 100 px range gives 0.75.
                tvTitle.setAlpha(Math.abs((float) verticalOffset / appBarLayout.getTotalScrollRange()));
                ImageButton ibToolbarBack = (ImageButton) LivingRoomListActivity.this.findViewCached(R.id.ibToolbarBack);
                ibToolbarBack.setAlpha(Math.abs((float) verticalOffset / appBarLayout.getTotalScrollRange()));
                ImageView ivToolbarLogo = (ImageView) LivingRoomListActivity.this.findViewCached(R.id.ivToolbarLogo);
                ivToolbarLogo.setAlpha(Math.abs((float) verticalOffset / appBarLayout.getTotalScrollRange()));
            }
        });
        setSupportActionBar((Toolbar) findViewCached(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar may be null even after setSupportActionBar, so the title is hidden
        // only when an action bar exists.
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        ((ImageButton) findViewCached(R.id.ibBack)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                LivingRoomListActivity.this.finish();
            }
        });
        ((ImageButton) findViewCached(R.id.ibToolbarBack)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                LivingRoomListActivity.this.finish();
            }
        });
    }

    // Looks a view up once and keeps it for later calls with the same id
    public final View findViewCached(int id) {
        // Null lookup results are stored but read back as a miss, so an id missing from the layout
        // triggers findViewById on each call.
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view == null) {
            view = findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }
        return view;
    }

    public void onClick(View view) {
        Intent intent;
        // Example: tapping cvLivingRoom2 fails the first check, matches the second and launches
        // LivingRoom2Activity.
        Integer id = view != null ? Integer.valueOf(view.getId()) : null;
        // A null view or
        // an unknown id returns without navigating.
        if (id == null || id.intValue() != R.id.cvLivingRoom1) {
            if (id == null || id.intValue() != R.id.cvLivingRoom2) {
                if (id == null || id.intValue() != R.id.cvLivingRoom3) {
                    if (id == null || id.intValue() != R.id.cvLivingRoom4) {
                        return;
                    }
                    intent = new Intent(this, LivingRoom4Activity.class);
                } else {
                    intent = new Intent(this, LivingRoom3Activity.class);
                }
            } else {
                intent = new Intent(this, LivingRoom2Activity.class);
            }
        } else {
            intent = new Intent(this, LivingRoom1Activity.class);
        }
        startActivity(intent);
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Inflating comes first because the toolbar setup and image loading cast views returned by
        // findViewCached and call methods on them, which fails if they are null.
        setContentView(R.layout.activity_living_room_list);
        setupToolbar();
        ImageUtil.INSTANCE.loadImageInto(this, (ImageView) findViewCached(R.id.ivLivingRoom1), "assets://" + AssetPaths.Companion.livingRoom1ImagePath());
        ImageUtil.INSTANCE.loadImageInto(this, (ImageView) findViewCached(R.id.ivLivingRoom2), "assets://" + AssetPaths.Companion.livingRoom2ImagePath());
        ImageUtil.INSTANCE.loadImageInto(this, (ImageView) findViewCached(R.id.ivLivingRoom3), "assets://" + AssetPaths.Companion.livingRoom3ImagePath());
        ImageUtil.INSTANCE.loadImageInto(this, (ImageView) findViewCached(R.id.ivLivingRoom4), "assets://" + AssetPaths.Companion.livingRoom4ImagePath());
        bindLivingRoomClicks();
    }
}
