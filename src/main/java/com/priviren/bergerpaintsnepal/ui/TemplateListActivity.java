/*
 * Shows a two-column grid of image templates for the category passed in the "TEMPLATE_CATEGORY"
 * extra. onCreate fills the toolbar titles from that category, sets up the grid, and starts a
 * GetResponseTask only when the network is connected, with the category slug in the request URL.
 * The task reports to one shared listener: onReset shows the spinner and hides the grid, onMessage
 * hides the spinner, shows the grid, parses the response into Banner objects and binds an adapter,
 * and onWarning only hides the spinner. Views are found through a lazy id-to-view cache that the
 * listener and the setup methods share.
 */
package com.priviren.bergerpaintsnepal.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.priviren.bergerpaintsnepal.R;
import com.priviren.bergerpaintsnepal.adapter.OnItemClickListener;
import com.priviren.bergerpaintsnepal.adapter.SpacingItemDecoration;
import com.priviren.bergerpaintsnepal.adapter.TemplateAdapter;
import com.priviren.bergerpaintsnepal.callback.GetResponseTask;
import com.priviren.bergerpaintsnepal.callback.Listener;
import com.priviren.bergerpaintsnepal.customviews.CustomBoldTextView;
import com.priviren.bergerpaintsnepal.customviews.CustomRegularTextView;
import com.priviren.bergerpaintsnepal.model.Banner;
import com.priviren.bergerpaintsnepal.model.SlugBanner;
import com.priviren.bergerpaintsnepal.util.ViewAndNetworkUtilsKt;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TemplateListActivity extends AppCompatActivity {
    /**
     * Null until onMessage parses a response; bindAdapter reads it and fails while it is still
     * null.
     */
    private ArrayList<Banner> templates;
    /**
     * Read from the intent in onCreate; each use checks it for null before reading its title or
     * slug.
     */
    private SlugBanner category;
    private GetResponseTask loadTask;
    private HashMap viewCache;
    /**
     * Its methods reach views through getCachedView, so they rely on setContentView having run in
     * onCreate before any load starts.
     */
    private final Listener loadCallback = new Listener() {
        @Override
        public void onMessage(String response) {
            try {
                ProgressBar progressBar = (ProgressBar) TemplateListActivity.this.getCachedView(R.id.pbLoading);
                ViewAndNetworkUtilsKt.hide(progressBar);
                RecyclerView recyclerView = (RecyclerView) TemplateListActivity.this.getCachedView(R.id.rvTemplates);
                ViewAndNetworkUtilsKt.show(recyclerView);
                JSONObject jsonObject = new JSONObject(response);
                // Expects a top-level object with a "data" array whose elements each carry id,
                // title, image and image_category_id; a missing key or wrong type raises
                // JSONException, which lands in the catch below.
                JSONArray jsonTemplates = jsonObject.getJSONArray("data");
                // A fresh list replaces any earlier one, so a second response does not add to the
                // first.
                templates = new ArrayList();
                int i = 0;
                for(int count = jsonTemplates.length(); i < count; ++i) {
                    JSONObject jsonObjectData = jsonTemplates.getJSONObject(i);
                    int id = jsonObjectData.getInt("id");
                    String title = jsonObjectData.getString("title");
                    String image = jsonObjectData.getString("image");
                    int imageCategoryId = jsonObjectData.getInt("image_category_id");
                    Banner banner = new Banner(id, title, image, imageCategoryId);
                    templates.add(banner);
                }

                bindAdapter();
            } catch (Throwable throwable) {
                // throwException throws the throwable itself and never returns, so a checked
                // JSONException passes out unchanged; the throw keyword here only lets the
                // compiler see that this branch ends.
                throw throwException(throwable);
            }
        }

        @Override
        public void onWarning(String error) {
            // Only the spinner changes; the grid keeps whatever visibility it had, hidden if
            // onReset ran.
            ViewAndNetworkUtilsKt.hide(TemplateListActivity.this.getCachedView(R.id.pbLoading));
        }

        @Override
        public void onReset() {
            ProgressBar progressBar = (ProgressBar) TemplateListActivity.this.getCachedView(R.id.pbLoading);
            ViewAndNetworkUtilsKt.show(progressBar);
            RecyclerView recyclerView = (RecyclerView) TemplateListActivity.this.getCachedView(R.id.rvTemplates);
            ViewAndNetworkUtilsKt.hide(recyclerView);
        }

        // Rethrows any throwable unchanged without declaring it
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException throwException(Throwable thrown) throws T {
            throw (T) thrown;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_template_list);
        Intent intent = this.getIntent();
        this.category = (SlugBanner)intent.getParcelableExtra("TEMPLATE_CATEGORY");
        this.setupToolbar();
        this.setupRecyclerView();
        // With no connection no task starts, and the spinner and grid keep their layout defaults.
        if (ViewAndNetworkUtilsKt.isNetworkConnected(this)) {
            this.loadTemplates();
        }

    }

    private final void setupRecyclerView() {
        RecyclerView recyclerView = (RecyclerView) this.getCachedView(R.id.rvTemplates);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        // The decoration gets the margin_8 dimension in pixels and the same column count, 2, as
        // the grid's span count.
        SpacingItemDecoration spacingDecoration = new SpacingItemDecoration(this.getResources().getDimensionPixelSize(R.dimen.margin_8), 2);
        recyclerView.addItemDecoration(spacingDecoration);
    }

    private final void loadTemplates() {
        this.loadTask = new GetResponseTask(this.loadCallback);
        GetResponseTask task = this.loadTask;
        if (task != null) {
            StringBuilder urlBuilder = (new StringBuilder()).append("http://templates.example/api/image-template?category=");
            SlugBanner currentCategory = this.category;
            // The slug becomes the value of the category query parameter; for a slug of interior
            // the request ends in category=interior.
            task.execute(new String[]{urlBuilder.append(currentCategory != null ? currentCategory.getSlug() : null).toString()});
        }

    }

    private final void setupToolbar() {
        CustomBoldTextView largeTitleView = (CustomBoldTextView) this.getCachedView(R.id.tvLargeTitle);
        SlugBanner currentCategory = this.category;
        // The same title fills both the large expanded title and the collapsed toolbar title.
        largeTitleView.setText(currentCategory != null ? currentCategory.getTitle() : null);
        CustomRegularTextView titleView = (CustomRegularTextView) this.getCachedView(R.id.tvTitle);
        SlugBanner titleCategory = this.category;
        titleView.setText(titleCategory != null ? titleCategory.getTitle() : null);
        // Fades the collapsed toolbar views in as the app bar scrolls away
        ((AppBarLayout) this.getCachedView(R.id.appbarlayout)).addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                CustomRegularTextView collapsedTitleView = (CustomRegularTextView) TemplateListActivity.this.getCachedView(R.id.tvTitle);
                // Alpha is |offset / total scroll range|: an offset of -75 on a range of 300 gives
                // 0.25, and full collapse gives 1.
                collapsedTitleView.setAlpha(Math.abs((float)verticalOffset / (float)appBarLayout.getTotalScrollRange()));
                ImageButton backButton = (ImageButton) TemplateListActivity.this.getCachedView(R.id.ibToolbarBack);
                backButton.setAlpha(Math.abs((float)verticalOffset / (float)appBarLayout.getTotalScrollRange()));
                ImageView logoView = (ImageView) TemplateListActivity.this.getCachedView(R.id.ivToolbarLogo);
                logoView.setAlpha(Math.abs((float)verticalOffset / (float)appBarLayout.getTotalScrollRange()));
            }
        });
        this.setSupportActionBar((Toolbar) this.getCachedView(R.id.toolbar));
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        ((ImageButton) this.getCachedView(R.id.ibBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // No fragments live here, so both back buttons simply close the activity.
                TemplateListActivity.this.finish();
            }
        });
        ((ImageButton) this.getCachedView(R.id.ibToolbarBack)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                TemplateListActivity.this.finish();
            }
        });
    }

    private final void bindAdapter() {
        ArrayList<Banner> currentTemplates = this.templates;
        // Guards against a call before onMessage has built the list.
        if (currentTemplates == null) {
            throw new NullPointerException();
        }

        // A new adapter is built and set on every successful response, replacing any earlier one
        // on the grid.
        TemplateAdapter adapter = new TemplateAdapter(this, currentTemplates);
        adapter.setOnItemClickListener(new NoOpItemListener());
        RecyclerView recyclerView = (RecyclerView) this.getCachedView(R.id.rvTemplates);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Same lazy cache as the product finder: the first request for an id calls findViewById and
     * stores the result, later requests return the stored view, and a stored null is looked up
     * again.
     */
    public View getCachedView(int viewId) {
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

    /**
     * Receives the grid position of a tapped template and takes no action on it.
     */
    private final class NoOpItemListener implements OnItemClickListener {
        @Override
        public void onItemClick(int templatePosition) {}
    }
}
