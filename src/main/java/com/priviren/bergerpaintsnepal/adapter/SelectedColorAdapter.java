/*
 * Shows chosen paint colours as solid-coloured rows, marks the ones picked for painting with an
 * icon, and reports taps by position. createHolder inflates the row and caches the icon.
 * bindHolder colours the whole row and toggles the icon from each PaintColor in the caller's list.
 * The adapter only reads getSelectedForPaint, so a listener that changes that flag must also
 * notify the adapter before the icon updates.
 */
package com.priviren.bergerpaintsnepal.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.priviren.bergerpaintsnepal.R;
import com.priviren.bergerpaintsnepal.model.PaintColor;
import com.priviren.bergerpaintsnepal.util.ViewAndNetworkUtilsKt;

import java.util.ArrayList;

public final class SelectedColorAdapter extends RecyclerView.Adapter<SelectedColorAdapter.SelectedColorHolder> {

    private final Context context;
    /**
     * Held by reference; its size is the row count.
     */
    private final ArrayList<PaintColor> colors;
    private OnItemClickListener onItemClickListener;

    public SelectedColorAdapter(Context context, ArrayList<PaintColor> colorList) {
        this.context = context;
        this.colors = colorList;
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }

    @Override
    public SelectedColorAdapter.SelectedColorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(SelectedColorHolder holder, int position) {
        bindHolder(holder, position);
    }

    public final void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void bindHolder(SelectedColorHolder holder, final int position) {
        // The whole row view is coloured, not a child view. Color.parseColor throws
        // IllegalArgumentException on a value it cannot parse.
        holder.itemView.setBackgroundColor(Color.parseColor(colors.get(position).getColorValue()));
        // Both states are set explicitly because holders are reused across positions.
        if (colors.get(position).getSelectedForPaint()) {
            ViewAndNetworkUtilsKt.show(holder.getSelectedIcon());
        } else {
            ViewAndNetworkUtilsKt.hide(holder.getSelectedIcon());
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is checked at click time, so taps before a listener is set do
                // nothing.
                if (getListener() != null) {
                    getListener().onItemClick(position);
                }
            }
        });
    }

    public SelectedColorHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_selected_colors, parent, false);
        return new SelectedColorHolder(view);
    }

    public final OnItemClickListener getListener() {
        return onItemClickListener;
    }

    public static final class SelectedColorHolder extends RecyclerView.ViewHolder {
        private final ImageView selectedIcon;

        public SelectedColorHolder(View itemView) {
            super(itemView);
            selectedIcon = (ImageView) itemView.findViewById(R.id.ivSelected);
        }

        public final ImageView getSelectedIcon() {
            return selectedIcon;
        }
    }
}
