/*
 * Shows banner templates as rows with an image and a title, and forwards row taps by position to
 * an optional listener. RecyclerView calls onCreateViewHolder, which inflates a row through
 * createHolder, and then onBindViewHolder, which fills it from the caller's list through
 * bindHolder. No accessor maps a position back to a Banner, so a listener that needs the Banner
 * must index the same list it passed to the constructor.
 */
package com.priviren.bergerpaintsnepal.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priviren.bergerpaintsnepal.R;
import com.priviren.bergerpaintsnepal.model.Banner;
import com.priviren.bergerpaintsnepal.util.ImageUtil;

import java.util.ArrayList;

public final class TemplateAdapter extends RecyclerView.Adapter<TemplateAdapter.TemplateHolder> {

    private final Context context;
    /**
     * Held by reference; the caller's changes need an adapter notification before the rows reflect
     * them.
     */
    private final ArrayList<Banner> templates;
    private OnItemClickListener onItemClickListener;

    public TemplateAdapter(Context context, ArrayList<Banner> templateList) {
        this.context = context;
        this.templates = templateList;
    }

    @Override
    public int getItemCount() {
        return templates.size();
    }

    @Override
    public TemplateAdapter.TemplateHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(TemplateHolder holder, int position) {
        bindHolder(holder, position);
    }

    public final void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void bindHolder(TemplateHolder holder, final int position) {
        Banner template = templates.get(position);
        holder.getTitleView().setText(template.getTitle());
        // The image string is passed to the loader as it comes, together with the adapter's stored
        // context.
        ImageUtil.INSTANCE.loadImageInto(context, holder.getTemplateImage(), template.getImage());
        // The click handler is rebound on every bind, so the reported position is the one this row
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

    public TemplateHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_template, parent, false);
        return new TemplateHolder(view);
    }

    public final OnItemClickListener getListener() {
        return onItemClickListener;
    }

    public static final class TemplateHolder extends RecyclerView.ViewHolder {
        private final ImageView templateImage;
        private final TextView titleView;

        /**
         * The views are looked up once here and reused on every later bind of this holder.
         */
        public TemplateHolder(View itemView) {
            super(itemView);
            templateImage = (ImageView) itemView.findViewById(R.id.ivTemplate);
            titleView = (TextView) itemView.findViewById(R.id.tvTitle);
        }

        public final ImageView getTemplateImage() {
            return templateImage;
        }

        public final TextView getTitleView() {
            return titleView;
        }
    }
}
