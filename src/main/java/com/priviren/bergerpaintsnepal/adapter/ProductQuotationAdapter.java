/*
 * Shows products with an image and a title for building a quotation, and passes tapped positions
 * to an optional listener. Unlike the other adapters it holds no Context: createHolder inflates
 * with the parent's context, and bindHolder loads images with the row view's context. getProduct
 * resolves a reported position against the same list that bindHolder reads.
 */
package com.priviren.bergerpaintsnepal.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priviren.bergerpaintsnepal.R;
import com.priviren.bergerpaintsnepal.model.Product;
import com.priviren.bergerpaintsnepal.util.ImageUtil;

import java.util.ArrayList;

public final class ProductQuotationAdapter extends RecyclerView.Adapter<ProductQuotationAdapter.ProductQuotationHolder> {

    private OnItemClickListener onItemClickListener;
    /**
     * The caller's list, kept by reference.
     */
    private final ArrayList<Product> products;

    public ProductQuotationAdapter(ArrayList<Product> productList) {
        this.products = productList;
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    @Override
    public ProductQuotationAdapter.ProductQuotationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ProductQuotationHolder holder, int position) {
        bindHolder(holder, position);
    }

    public final void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * The image is requested again on every bind, and a null path is sent to the loader as an
     * empty string.
     */
    public void bindHolder(ProductQuotationHolder holder, final int position) {
        String image = products.get(position).getImage();
        // The row's own context is used because the adapter stores none.
        ImageUtil.INSTANCE.loadImageInto(holder.itemView.getContext(), holder.getProductImage(),
                image == null ? "" : image);
        holder.getTitleView().setText(products.get(position).getTitle());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().onItemClick(position);
                }
            }
        });
    }

    public ProductQuotationHolder createHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot set to false gives the row the
        // RecyclerView's layout params and leaves adding the row to RecyclerView itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_products_for_quotation, parent, false);
        return new ProductQuotationHolder(view);
    }

    public final OnItemClickListener getListener() {
        return onItemClickListener;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to getItemCount() - 1.
     */
    public final Product getProduct(int position) {
        return products.get(position);
    }

    public static final class ProductQuotationHolder extends RecyclerView.ViewHolder {
        private final ImageView productImage;
        private final TextView titleView;

        public ProductQuotationHolder(View itemView) {
            super(itemView);
            productImage = (ImageView) itemView.findViewById(R.id.ivProduct);
            titleView = (TextView) itemView.findViewById(R.id.tvTitle);
        }

        public final ImageView getProductImage() {
            return productImage;
        }

        public final TextView getTitleView() {
            return titleView;
        }
    }
}
