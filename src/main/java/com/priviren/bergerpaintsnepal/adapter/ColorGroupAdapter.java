/*
 * Shows each colour family as a circular swatch in a RecyclerView, marks selected families with an
 * icon, and reports taps by position. RecyclerView calls onCreateViewHolder, which inflates a row
 * through createHolder, and then onBindViewHolder, which fills that row through bindHolder from
 * the shared list. The list is the caller's own reference, so the caller's changes appear once the
 * adapter is notified and the rows are bound again. The click listener is optional and is read
 * when a tap happens, so it can be set before or after rows are bound.
 */
package com.priviren.bergerpaintsnepal.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.priviren.bergerpaintsnepal.R;
import com.priviren.bergerpaintsnepal.model.ColorFamily;
import com.priviren.bergerpaintsnepal.util.AppUtil;
import com.priviren.bergerpaintsnepal.util.ViewAndNetworkUtilsKt;

import java.util.ArrayList;

public final class ColorGroupAdapter extends RecyclerView.Adapter<ColorGroupAdapter.ColorGroupHolder> {

    private final Context context;
    /**
     * Held by reference, not copied; getItemCount and bindHolder read it directly.
     */
    private final ArrayList<ColorFamily> colorGroups;
    /**
     * Null until setOnItemClickListener is called, and taps are ignored while it is null.
     */
    private OnItemClickListener onItemClickListener;

    public ColorGroupAdapter(Context context, ArrayList<ColorFamily> colorGroupList) {
        this.context = context;
        this.colorGroups = colorGroupList;
    }

    @Override
    public int getItemCount() {
        return colorGroups.size();
    }

    @Override
    public ColorGroupAdapter.ColorGroupHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ColorGroupHolder holder, int position) {
        bindHolder(holder, position);
    }

    /**
     * Builds a fresh circle drawable from the family's colour code on each bind, so a recycled
     * holder does not keep the previous row's colour. Color.parseColor throws
     * IllegalArgumentException for a code it cannot parse.
     */
    public void bindHolder(ColorGroupHolder holder, final int position) {
        // On Lollipop and later the setBackground call is used; earlier versions fall back to the
        // deprecated setBackgroundDrawable with the same drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            holder.getBackground().setBackground(AppUtil.INSTANCE.createCircleDrawable(Color.parseColor(colorGroups.get(position).getColorCode())));
        } else {
            holder.getBackground().setBackgroundDrawable(AppUtil.INSTANCE.createCircleDrawable(Color.parseColor(colorGroups.get(position).getColorCode())));
        }
        // Both branches are needed because holders are reused: without the hide call, an icon
        // shown for a selected row would stay on a recycled unselected row.
        if (colorGroups.get(position).isSelected()) {
            ViewAndNetworkUtilsKt.show(holder.getSelectedIcon());
        } else {
            ViewAndNetworkUtilsKt.hide(holder.getSelectedIcon());
        }
        // A new listener is attached on every bind and replaces the one from the row's previous
        // position; it passes the position captured at bind time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read through getListener at click time, so one set after binding
                // still receives the tap.
                if (getListener() != null) {
                    getListener().onItemClick(position);
                }
            }
        });
    }

    public final void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public ColorGroupHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_color_category, parent, false);
        return new ColorGroupHolder(view);
    }

    public final OnItemClickListener getListener() {
        return onItemClickListener;
    }

    public static final class ColorGroupHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout background;
        private final ImageView selectedIcon;

        public ColorGroupHolder(View itemView) {
            super(itemView);
            this.background = (RelativeLayout) itemView.findViewById(R.id.rlBackground);
            this.selectedIcon = (ImageView) itemView.findViewById(R.id.ivSelected);
        }

        public final RelativeLayout getBackground() {
            return background;
        }

        public final ImageView getSelectedIcon() {
            return selectedIcon;
        }

    }
}
