/*
 * Lists painted files in a RecyclerView, one row per file, with a colour swatch, title and code
 * taken from each file's painted colour. createHolder inflates the row and caches its three views
 * in the holder, and bindHolder fills them from the caller's list, which is kept by reference. The
 * rows have no click handling.
 */
package com.priviren.bergerpaintsnepal.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priviren.bergerpaintsnepal.R;
import com.priviren.bergerpaintsnepal.model.PaintColor;
import com.priviren.bergerpaintsnepal.model.PaintedFile;

import java.util.ArrayList;

public final class PaintedColorAdapter extends RecyclerView.Adapter<PaintedColorAdapter.PaintedColorHolder> {

    private final Context context;
    /**
     * The caller's list, kept by reference; its size is the row count.
     */
    private final ArrayList<PaintedFile> colors;

    public PaintedColorAdapter(Context context, ArrayList<PaintedFile> colorList) {
        this.context = context;
        this.colors = colorList;
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }

    @Override
    public PaintedColorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(PaintedColorHolder holder, int position) {
        bindHolder(holder, position);
    }

    /**
     * Each field is read from getPaintedColor with its own null check, so a file without a painted
     * colour shows a transparent swatch and empty title and code text instead of failing. All
     * three views are set even in the null case, which keeps a recycled row from showing the
     * previous file's data.
     */
    public void bindHolder(PaintedColorHolder holder, int position) {
        PaintedFile paintedFile = colors.get(position);
        PaintColor paintedColor = paintedFile.getPaintedColor();
        // parseColor takes "#RRGGBB" or "#AARRGGBB". For example, "#00FF00" gives opaque green and
        // "#8000FF00" gives green at half alpha. A null painted color leaves the swatch blank.
        holder.getColorView().setBackgroundColor(paintedColor != null ? Color.parseColor(paintedColor.getColorValue()) : Color.TRANSPARENT);
        // The painted colour is fetched again before each use rather than reusing the earlier
        // value, and each result is checked for null separately.
        paintedColor = paintedFile.getPaintedColor();
        holder.getTitleView().setText(paintedColor != null ? paintedColor.getTitle() : null);
        paintedColor = paintedFile.getPaintedColor();
        holder.getCodeView().setText(paintedColor != null ? paintedColor.getColorCode() : null);
    }

    public PaintedColorHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_painted_colors, parent, false);
        return new PaintedColorHolder(view);
    }

    public static final class PaintedColorHolder extends RecyclerView.ViewHolder {
        private final View colorView;
        private final TextView titleView;
        private final TextView codeView;

        /**
         * findViewById returns null when the layout lacks the id, and the casts throw
         * ClassCastException if the view has another type.
         */
        public PaintedColorHolder(View itemView) {
            super(itemView);
            colorView = itemView.findViewById(R.id.viewColor);
            titleView = (TextView) itemView.findViewById(R.id.tvTitle);
            codeView = (TextView) itemView.findViewById(R.id.tvCode);
        }

        public final View getColorView() {
            return colorView;
        }

        public final TextView getTitleView() {
            return titleView;
        }

        public final TextView getCodeView() {
            return codeView;
        }
    }
}
