/*
 * Lists product categories by title in a RecyclerView and reports tapped rows by position.
 * createHolder inflates a row and caches its title view. bindHolder sets the title and installs a
 * click handler that calls the listener, if one is set. getCategory maps a reported position back
 * to the Category from the same list the adapter counts.
 */
package com.priviren.bergerpaintsnepal.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priviren.bergerpaintsnepal.R;
import com.priviren.bergerpaintsnepal.model.Category;

import java.util.ArrayList;

public final class ProductCategoryAdapter extends RecyclerView.Adapter<ProductCategoryAdapter.ProductCategoryHolder> {

    private final Context context;
    /**
     * The caller's list, held by reference; items are added or removed through the caller, and the
     * adapter must be notified so counts and positions stay in step.
     */
    private final ArrayList<Category> categories;
    private OnItemClickListener onItemClickListener;

    public ProductCategoryAdapter(Context context, ArrayList<Category> productCategoryList) {
        this.context = context;
        this.categories = productCategoryList;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public ProductCategoryAdapter.ProductCategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ProductCategoryHolder holder, int position) {
        bindHolder(holder, position);
    }

    public final void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * Only the title is set here. The click handler is replaced on every bind, so a recycled row
     * does not report its previous item's position.
     */
    public void bindHolder(ProductCategoryHolder holder, final int position) {
        Category category = categories.get(position);
        holder.getTitleView().setText(category.getTitle());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check lets rows be tapped before any listener is set without throwing.
                if (getListener() != null) {
                    getListener().onItemClick(position);
                }
            }
        });
    }

    public ProductCategoryHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_product_category, parent, false);
        return new ProductCategoryHolder(view);
    }

    public final OnItemClickListener getListener() {
        return onItemClickListener;
    }

    /**
     * Valid positions run from 0 to getItemCount() - 1; any other value throws
     * IndexOutOfBoundsException.
     */
    public final Category getCategory(int position) {
        return categories.get(position);
    }

    public static final class ProductCategoryHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;

        public ProductCategoryHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tvTitle);
        }

        public final TextView getTitleView() {
            return titleView;
        }
    }
}
