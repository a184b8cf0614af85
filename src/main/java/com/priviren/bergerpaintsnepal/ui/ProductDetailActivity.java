/*
 * Shows one Product, received as a parcelable under "PRODUCT_DETAIL": its image, its title, its
 * HTML description and, when present, its HTML benefits, under a collapsing toolbar whose title,
 * back button and logo fade in as it collapses. onCreate reads the extra before setupToolbar and
 * bindProductDetail, and both of these read productDetail. A floating quotation button hides while
 * the detail scrolls down and reappears otherwise. Tapping it goes through onClick to
 * PaintCalculatorActivity or to a toast. All views come from the id-to-view map in findCachedView.
 */
package com.priviren.bergerpaintsnepal.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.priviren.bergerpaintsnepal.R;
import com.priviren.bergerpaintsnepal.customviews.CustomBoldTextView;
import com.priviren.bergerpaintsnepal.customviews.CustomRegularTextView;
import com.priviren.bergerpaintsnepal.model.Product;
import com.priviren.bergerpaintsnepal.util.ImageUtil;
import com.priviren.bergerpaintsnepal.util.ViewAndNetworkUtilsKt;

import java.util.HashMap;

public final class ProductDetailActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set once in onCreate from the launching intent, then read by the toolbar setup, the binding
     * and onClick.
     */
    private Product productDetail;
    /**
     * Maps a view id, boxed as an Integer, to its View. It is created on the first lookup.
     */
    private HashMap viewCache;

    private final void bindProductDetail() {
        ImageView productImage = (ImageView)this.findCachedView(R.id.ivProduct);
        String image = this.productDetail.getImage();
        // A null image URL is replaced by an empty string before it is passed to ImageUtil.
        ImageUtil.INSTANCE.loadImageInto(this, productImage, image == null ? "" : image);
        CustomBoldTextView productName = (CustomBoldTextView)this.findCachedView(R.id.tvProductName);
        productName.setText(this.productDetail.getTitle());
        CustomRegularTextView description = (CustomRegularTextView)this.findCachedView(R.id.tvDescription);
        Spanned spanned;
        // Before API 24 only the single-argument form, now deprecated, exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(this.productDetail.getDescription(), Html.FROM_HTML_MODE_LEGACY);
        } else {
            spanned = Html.fromHtml(this.productDetail.getDescription());
        }

        // The description is rendered as styled text built from the product's HTML, not shown as
        // raw markup.
        description.setText(spanned);

        ConstraintLayout benefitsLayout;
        boolean hasBenefits;
        // hasBenefits is true only when the benefit text is non-null and has at least one
        // character. For example, a null or "" benefit leaves it false, and the whole benefits
        // section is hidden.
        checkBenefits: {
            if (productDetail.getBenefit() != null) {
                CharSequence benefits = productDetail.getBenefit();
                if (benefits.length() > 0) {
                    hasBenefits = true;
                    break checkBenefits;
                }
            }

            hasBenefits = false;
        }

        if (hasBenefits) {
            CustomRegularTextView benefitText = (CustomRegularTextView)this.findCachedView(R.id.tvBenefit);

            // This uses the same API-level choice as for the description, because benefits are
            // HTML too.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                spanned = Html.fromHtml(this.productDetail.getBenefit(), Html.FROM_HTML_MODE_LEGACY);
            } else {
                spanned = Html.fromHtml(this.productDetail.getBenefit());
            }

            benefitText.setText(spanned);
        } else {
            benefitsLayout = (ConstraintLayout)this.findCachedView(R.id.clBenefits);
            // The whole clBenefits layout is hidden, not just its text view, so no empty heading
            // is left behind.
            ViewAndNetworkUtilsKt.hide(benefitsLayout);
        }

        NestedScrollView scrollView = (NestedScrollView)this.findCachedView(R.id.nsvDetail);
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public final void onScrollChange(NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Scrolling down and up toggles the quotation button
                if (scrollY > oldScrollY) {
                    ((FloatingActionButton)ProductDetailActivity.this.findCachedView(R.id.fabQuotation)).hide();
                } else {
                    ((FloatingActionButton)ProductDetailActivity.this.findCachedView(R.id.fabQuotation)).show();
                }
            }
        });
        ((FloatingActionButton)ProductDetailActivity.this.findCachedView(R.id.fabQuotation)).setOnClickListener(this);
    }

    private final void setupToolbar() {
        CustomRegularTextView title = (CustomRegularTextView)this.findCachedView(R.id.tvTitle);
        // The title text is set once here; the offset listener below only changes its alpha.
        title.setText(this.productDetail.getTitle());
        ((AppBarLayout)this.findCachedView(R.id.appbarlayout)).addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Fade the toolbar title, back button and logo with the collapse offset
                float offset = verticalOffset;
                CustomRegularTextView title = (CustomRegularTextView)ProductDetailActivity.this.findCachedView(R.id.tvTitle);
                title.setAlpha(Math.abs(offset / appBarLayout.getTotalScrollRange()));
                ImageButton toolbarBack = (ImageButton)ProductDetailActivity.this.findCachedView(R.id.ibToolbarBack);
                toolbarBack.setAlpha(Math.abs(offset / appBarLayout.getTotalScrollRange()));
                ImageView toolbarLogo = (ImageView)ProductDetailActivity.this.findCachedView(R.id.ivToolbarLogo);
                toolbarLogo.setAlpha(Math.abs(offset / appBarLayout.getTotalScrollRange()));
            }
        });
        // The toolbar becomes the action bar with its built-in title off, so that only the fading
        // tvTitle shows the product name.
        this.setSupportActionBar((Toolbar)this.findCachedView(R.id.toolbar));
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        ((ImageButton)findCachedView(R.id.ibBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                ProductDetailActivity.this.finish();
            }
        });
        ((ImageButton)findCachedView(R.id.ibToolbarBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                ProductDetailActivity.this.finish();
            }
        });
    }

    // Looks up a view by id once and caches it
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View)this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        // The id is boxed so that a null view becomes null and matches no branch, which means
        // nothing happens.
        Integer viewId;
        if (view != null) {
            viewId = view.getId();
        } else {
            viewId = null;
        }

        if (viewId != null && viewId == R.id.fabQuotation) {
            // The calculator opens only when the product has at least one quotation, and it gets
            // the same product under the same "PRODUCT_DETAIL" key. Otherwise a short toast is
            // shown.
            if (!this.productDetail.getProductCosts().isEmpty()) {
                Intent intent = (new Intent(this, PaintCalculatorActivity.class)).putExtra("PRODUCT_DETAIL", this.productDetail);
                this.startActivity(intent);
            } else {
                Toast.makeText(this, "No quotation available for this product.", Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_product_detail);
        // The cast assumes the caller put a Product under "PRODUCT_DETAIL", the same key onClick
        // uses when it forwards the product.
        this.productDetail = (Product)this.getIntent().getParcelableExtra("PRODUCT_DETAIL");
        // setupToolbar reads the product title, so it runs only after productDetail is assigned.
        this.setupToolbar();
        this.bindProductDetail();
    }
}
