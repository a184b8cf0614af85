/*
 * Runs a drill-down browser of product categories inside one fragment container. It starts with a
 * root category fragment (parent id 0) and listens for selections from category fragments. A
 * category with children opens a deeper category level, and any other category opens its product
 * list; each is pushed with slide animations onto the back stack, so back steps up one level. The
 * toolbar's collapsed views fade in as the app bar scrolls, and tapping the search field opens the
 * search screen. Every view lookup goes through a lazily built id-to-view cache.
 */
package com.priviren.bergerpaintsnepal.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.priviren.bergerpaintsnepal.R;
import com.priviren.bergerpaintsnepal.category.ProductCategoryFragment;
import com.priviren.bergerpaintsnepal.category.ProductListFragment;
import com.priviren.bergerpaintsnepal.customviews.CustomRegularTextView;
import com.priviren.bergerpaintsnepal.model.Category;

import java.util.HashMap;

public final class ProductFinderActivity extends AppCompatActivity implements ProductCategoryFragment.CategorySelectionListener {
    /**
     * Created on first lookup and keyed by boxed view id; holds each view found after
     * setContentView so findViewById runs once per id.
     */
    private HashMap viewCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_finder);
        setupToolbar();
        setupSearch();
        ProductCategoryFragment productCategoryFragment = new ProductCategoryFragment();
        Bundle args = new Bundle();
        // 0 marks the root level; deeper levels put the selected category's id under this same
        // key.
        args.putInt("PARENT_ID", 0);
        productCategoryFragment.setArguments(args);
        // The first screen is kept off the back stack, so back from it leaves the activity instead
        // of leaving an empty container. After a recreation the fragment manager has already
        // restored the levels that were showing, with their back stack.
        if (savedInstanceState == null) {
            this.showFragment(productCategoryFragment, false);
        }
    }

    private final void showFragment(Fragment fragment, boolean addToBackStack) {
        // Both branches use the same four animations: the first pair plays on a forward replace
        // and the second pair when a recorded transaction is popped. Only the back-stack branch
        // records the replace, so only it can be undone by back.
        FragmentTransaction transaction = addToBackStack ? getSupportFragmentManager().beginTransaction().setCustomAnimations(R.animator.anim_slide_in_left, R.animator.anim_slide_out_left, R.animator.anim_slide_in_right, R.animator.anim_slide_out_right).replace(R.id.flContainer, fragment).addToBackStack(null) : getSupportFragmentManager().beginTransaction().setCustomAnimations(R.animator.anim_slide_in_left, R.animator.anim_slide_out_left, R.animator.anim_slide_in_right, R.animator.anim_slide_out_right).replace(R.id.flContainer, fragment);
        // commit schedules the transaction on the main thread rather than applying it at once.
        transaction.commit();
    }

    private final void setupSearch() {
        ((EditText) this.getCachedView(R.id.etSearch)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                ProductFinderActivity.this.startActivity(new Intent(ProductFinderActivity.this, ProductSearchActivity.class));
            }
        });
    }

    private final void setupToolbar() {
        // Fades the collapsed toolbar views in as the app bar scrolls away
        ((AppBarLayout) this.getCachedView(R.id.appbarlayout)).addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                CustomRegularTextView titleView = (CustomRegularTextView) ProductFinderActivity.this.getCachedView(R.id.tvTitle);
                // verticalOffset runs from 0 down to minus the total scroll range; with a range of
                // 300 and an offset of -150, alpha is |-150 / 300| = 0.5, so the views are hidden
                // when expanded and opaque when fully collapsed.
                titleView.setAlpha(Math.abs((float)verticalOffset / (float)appBarLayout.getTotalScrollRange()));
                ImageButton backButton = (ImageButton) ProductFinderActivity.this.getCachedView(R.id.ibToolbarBack);
                backButton.setAlpha(Math.abs((float)verticalOffset / (float)appBarLayout.getTotalScrollRange()));
                ImageView logoView = (ImageView) ProductFinderActivity.this.getCachedView(R.id.ivToolbarLogo);
                logoView.setAlpha(Math.abs((float)verticalOffset / (float)appBarLayout.getTotalScrollRange()));
            }
        });
        // The toolbar must be the action bar before its title is turned off, so the framework
        // title does not show over the custom title views.
        this.setSupportActionBar((Toolbar) this.getCachedView(R.id.toolbar));
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        ((ImageButton) this.getCachedView(R.id.ibBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // onBackPressed first pops one fragment level; at the root, which was never added
                // to the back stack, it finishes the activity.
                ProductFinderActivity.this.onBackPressed();
            }
        });
        ((ImageButton) this.getCachedView(R.id.ibToolbarBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                ProductFinderActivity.this.onBackPressed();
            }
        });
    }

    @Override
    public void onCategorySelected(Category productCategory) {
        Fragment fragment;
        // Both branches pass getProductId of the selection, under PARENT_ID for another category
        // level and under CATEGORY_ID for the product list.
        if (productCategory.getChildrenCount() > 0) {
            ProductCategoryFragment productCategoryFragment = new ProductCategoryFragment();
            fragment = productCategoryFragment;
            Bundle args = new Bundle();
            args.putInt("PARENT_ID", productCategory.getProductId());
            productCategoryFragment.setArguments(args);
        } else {
            ProductListFragment productListFragment = new ProductListFragment();
            fragment = productListFragment;
            Bundle args = new Bundle();
            args.putInt("CATEGORY_ID", productCategory.getProductId());
            productListFragment.setArguments(args);
        }

        this.showFragment(fragment, true);
    }

    /**
     * Returns the view for the id, calling findViewById only when the cache has nothing for it. A
     * null result is stored too, but it reads back the same as a missing entry, so it is looked up
     * again next time. It needs setContentView to have run first, or every lookup finds nothing.
     */
    public View getCachedView(int  viewId) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View cachedView = (View) this.viewCache.get(viewId);
        if (cachedView == null) {
            cachedView = this.findViewById(viewId);
            this.viewCache.put(viewId, cachedView);
        }

        return cachedView;
    }
}
