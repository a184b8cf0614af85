/*
 * Shows six kitchen cards, each with an image loaded from the app's assets, and opens the matching
 * detail activity when a card is tapped. onCreate inflates the layout, sets up the collapsing
 * toolbar, loads the six images and then makes this activity the click listener for every card.
 * onClick tells the cards apart by view id. All view lookups go through findViewCached, so the
 * scroll listener, which fires repeatedly, reuses views stored in viewCache instead of searching
 * the hierarchy each time.
 */
package com.priviren.bergerpaintsnepal.ui.kitchens;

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

public final class KitchenListActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Maps Integer view ids to the View found for them; findViewCached creates it lazily, so it is
     * null until the first lookup.
     */
    private HashMap viewCache;

    /**
     * All six cards share this activity as their listener, so onClick must tell them apart by id;
     * a new card needs a registration here and a matching branch there, or its taps return
     * silently.
     */
    private final void bindKitchenClicks() {
        ((CardView) findViewCached(R.id.cvKitchen1)).setOnClickListener(this);
        ((CardView) findViewCached(R.id.cvKitchen2)).setOnClickListener(this);
        ((CardView) findViewCached(R.id.cvKitchen3)).setOnClickListener(this);
        ((CardView) findViewCached(R.id.cvKitchen4)).setOnClickListener(this);
        ((CardView) findViewCached(R.id.cvKitchen5)).setOnClickListener(this);
        ((CardView) findViewCached(R.id.cvKitchen6)).setOnClickListener(this);
    }

    private final void setupToolbar() {
        // Toolbar title, back button and logo follow the app bar's scroll offset
        ((AppBarLayout) findViewCached(R.id.appbarlayout)).addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                CustomRegularTextView tvTitle = (CustomRegularTextView) KitchenListActivity.this.findViewCached(R.id.tvTitle);
                // AppBarLayout reports offsets from 0 when fully expanded down to minus the total
                // scroll range when collapsed, so the absolute ratio runs from 0 to 1; with a 300
                // px range and an offset of -150, alpha is 0.5.
                tvTitle.setAlpha(Math.abs((float) verticalOffset / appBarLayout.getTotalScrollRange()));
                ImageButton ibToolbarBack = (ImageButton) KitchenListActivity.this.findViewCached(R.id.ibToolbarBack);
                ibToolbarBack.setAlpha(Math.abs((float) verticalOffset / appBarLayout.getTotalScrollRange()));
                ImageView ivToolbarLogo = (ImageView) KitchenListActivity.this.findViewCached(R.id.ivToolbarLogo);
                ivToolbarLogo.setAlpha(Math.abs((float) verticalOffset / appBarLayout.getTotalScrollRange()));
            }
        });
        // getSupportActionBar can still return null after this, hence the check before hiding the
        // built-in title text.
        setSupportActionBar((Toolbar) findViewCached(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        ((ImageButton) findViewCached(R.id.ibBack)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                KitchenListActivity.this.finish();
            }
        });
        ((ImageButton) findViewCached(R.id.ibToolbarBack)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                KitchenListActivity.this.finish();
            }
        });
    }

    // Looks a view up once and keeps it for later calls with the same id
    public final View findViewCached(int id) {
        // A view that findViewById cannot find is stored as null, which the check below reads as a
        // miss, so an id absent from the layout is searched again on every call.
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

    public void onClick(View v) {
        Intent intent;
        // Example: tapping cvKitchen3 fails the checks for cards 1 and 2, matches the third and
        // builds an Intent for Kitchen3Activity.
        Integer id = v != null ? Integer.valueOf(v.getId()) : null;
        // A null view or any other id falls through every check and
        // returns without starting an activity.
        if (id == null || id.intValue() != R.id.cvKitchen1) {
            if (id == null || id.intValue() != R.id.cvKitchen2) {
                if (id == null || id.intValue() != R.id.cvKitchen3) {
                    if (id == null || id.intValue() != R.id.cvKitchen4) {
                        if (id == null || id.intValue() != R.id.cvKitchen5) {
                            if (id == null || id.intValue() != R.id.cvKitchen6) {
                                return;
                            }
                            intent = new Intent(this, Kitchen6Activity.class);
                        } else {
                            intent = new Intent(this, Kitchen5Activity.class);
                        }
                    } else {
                        intent = new Intent(this, Kitchen4Activity.class);
                    }
                } else {
                    intent = new Intent(this, Kitchen3Activity.class);
                }
            } else {
                intent = new Intent(this, Kitchen2Activity.class);
            }
        } else {
            intent = new Intent(this, Kitchen1Activity.class);
        }
        startActivity(intent);
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be set before any findViewCached call, because every cast and listener
        // registration below uses the views it inflates.
        setContentView(R.layout.activity_kitchen_list);
        setupToolbar();
        ImageUtil.INSTANCE.loadImageInto(this, (ImageView) findViewCached(R.id.ivKitchen1), "assets://" + AssetPaths.Companion.kitchen1ImagePath());
        ImageUtil.INSTANCE.loadImageInto(this, (ImageView) findViewCached(R.id.ivKitchen2), "assets://" + AssetPaths.Companion.kitchen2ImagePath());
        ImageUtil.INSTANCE.loadImageInto(this, (ImageView) findViewCached(R.id.ivKitchen3), "assets://" + AssetPaths.Companion.kitchen3ImagePath());
        ImageUtil.INSTANCE.loadImageInto(this, (ImageView) findViewCached(R.id.ivKitchen4), "assets://" + AssetPaths.Companion.kitchen4ImagePath());
        ImageUtil.INSTANCE.loadImageInto(this, (ImageView) findViewCached(R.id.ivKitchen5), "assets://" + AssetPaths.Companion.kitchen5ImagePath());
        ImageUtil.INSTANCE.loadImageInto(this, (ImageView) findViewCached(R.id.ivKitchen6), "assets://" + AssetPaths.Companion.kitchen6ImagePath());
        bindKitchenClicks();
    }
}
