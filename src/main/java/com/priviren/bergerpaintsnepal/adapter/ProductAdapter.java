/*
 * Shows products in a RecyclerView with a title, an HTML-formatted description and an image, and
 * forwards row taps by position to an optional listener. onCreateViewHolder delegates to
 * createHolder, which inflates a row and caches its views; onBindViewHolder delegates to
 * bindHolder, which fills them from the caller's list. getProduct lets the listener turn a
 * reported position back into the product from that same list.
 */
package com.priviren.bergerpaintsnepal.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priviren.bergerpaintsnepal.R;
import com.priviren.bergerpaintsnepal.model.Product;
import com.priviren.bergerpaintsnepal.util.ImageUtil;

import java.util.ArrayList;

public final class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductHolder> {

    private final Context context;
    /**
     * Shared with the caller, not copied; getItemCount, bindHolder and getProduct all index into
     * it.
     */
    private final ArrayList<Product> products;
    private OnItemClickListener onItemClickListener;

    public ProductAdapter(Context context, ArrayList<Product> productList) {
        this.context = context;
        this.products = productList;
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    @Override
    public ProductAdapter.ProductHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ProductHolder holder, int position) {
        bindHolder(holder, position);
    }

    public final void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void bindHolder(ProductHolder holder, final int position) {
        Product product = products.get(position);
        holder.getTitleView().setText(product.getTitle());
        // The description is parsed as HTML, so markup shows as formatting; for example
        // "<b>Matt</b> finish" renders "Matt" in bold. Android N added the overload that takes
        // flags and deprecated the one-argument form, which older devices still need.
        holder.getDescriptionView().setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(product.getDescription(), Html.FROM_HTML_MODE_LEGACY) : Html
                .fromHtml(product.getDescription()));
        String image = product.getImage();
        // A null image path is passed on as an empty string, so the loader always receives a
        // non-null value.
        ImageUtil.INSTANCE.loadImageInto(context, holder.getImage(), image == null ? "" : image);
        // The click handler is replaced on each bind, so a recycled row reports the position it
        // was last bound to.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().onItemClick(position);
                }
            }
        });
    }

    public ProductHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_products, parent, false);
        return new ProductHolder(view);
    }

    public final OnItemClickListener getListener() {
        return onItemClickListener;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list, for example 3 when the
     * list holds three products.
     */
    public final Product getProduct(int position) {
        return products.get(position);
    }

    public static final class ProductHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final TextView descriptionView;
        private final ImageView image;

        public ProductHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.ivImage);
            titleView = (TextView) itemView.findViewById(R.id.tvTitle);
            descriptionView = (TextView) itemView.findViewById(R.id.tvDescription);
        }

        public final ImageView getImage() {
            return image;
        }

        public final TextView getTitleView() {
            return titleView;
        }

        public final TextView getDescriptionView() {
            return descriptionView;
        }
    }
}
