/*
 * Shows a list of SlugBanner items in a RecyclerView, each row holding the item's title and its
 * image loaded through ImageUtil, and passes row taps on as list positions to an optional
 * OnItemClickListener. onCreateViewHolder hands off to createHolder, which inflates the row layout
 * into a TemplateViewHolder that finds its two views once. onBindViewHolder casts the holder back
 * and hands off to bindHolder, which fills those views from the item at that position. The list
 * given to the constructor is the one read on every count and bind.
 */
package com.priviren.bergerpaintsnepal.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priviren.bergerpaintsnepal.R;
import com.priviren.bergerpaintsnepal.model.SlugBanner;
import com.priviren.bergerpaintsnepal.util.ImageUtil;

public final class TemplateCategoryAdapter extends android.support.v7.widget.RecyclerView.Adapter<android.support.v7.widget.RecyclerView.ViewHolder> {
private final android.content.Context context;
/**
 * Kept as the caller's own list object, so getItemCount and bindHolder see whatever that list
 * holds at the moment they run.
 */
private final java.util.ArrayList<com.priviren.bergerpaintsnepal.model.SlugBanner> templateCategories;
/**
 * May stay null, and clicks are then dropped. It is read when a click happens, not at bind time,
 * so setting it later still reaches rows already on screen.
 */
@org.jetbrains.annotations.Nullable()
private com.priviren.bergerpaintsnepal.adapter.OnItemClickListener listener;

public final void setListener(@org.jetbrains.annotations.Nullable()
                @android.support.annotation.Nullable()
                com.priviren.bergerpaintsnepal.adapter.OnItemClickListener listener) {
    this.listener = listener;
}

@org.jetbrains.annotations.Nullable()
public final com.priviren.bergerpaintsnepal.adapter.OnItemClickListener getListener() {
    return listener;
}

@java.lang.Override()
public int getItemCount() {
    return templateCategories.size();
}

@java.lang.Override()
@org.jetbrains.annotations.NotNull()
@android.support.annotation.NonNull()
public android.support.v7.widget.RecyclerView.ViewHolder onCreateViewHolder(@org.jetbrains.annotations.NotNull()
                                                                   @android.support.annotation.NonNull()
                                                                           android.view.ViewGroup parent, int viewType) {
    return createHolder(parent, viewType);
}

@java.lang.Override()
public void onBindViewHolder(@org.jetbrains.annotations.NotNull()
                             @android.support.annotation.NonNull()
                                     android.support.v7.widget.RecyclerView.ViewHolder holder, int position) {
    // The cast holds because createHolder builds a TemplateViewHolder for every viewType.
    bindHolder((TemplateViewHolder) holder, position);
}

public void bindHolder(@org.jetbrains.annotations.NotNull()
                       com.priviren.bergerpaintsnepal.adapter.TemplateCategoryAdapter.TemplateViewHolder holder, final int position) {
    // position must lie from 0 to getItemCount() minus one, or ArrayList.get throws.
    SlugBanner category = templateCategories.get(position);
    holder.getTitle().setText(category.getTitle());
    ImageUtil.INSTANCE.loadImageInto(context, holder.getThumbnail(), category.getImage());
    // A fresh click listener is set on every bind, replacing the one left by the row's previous
    // item when the view is recycled.
    holder.itemView.setOnClickListener(new View.OnClickListener() {
        @java.lang.Override()
        public final void onClick(View view) {
            com.priviren.bergerpaintsnepal.adapter.OnItemClickListener itemClickListener = TemplateCategoryAdapter.this.getListener();
            if (itemClickListener != null) {
                // Reports the position captured when the row was bound, not one looked up at click
                // time.
                itemClickListener.onItemClick(position);
            }
        }
    });
}

public TemplateCategoryAdapter(@org.jetbrains.annotations.NotNull()
                               android.content.Context context, @org.jetbrains.annotations.NotNull()
                               java.util.ArrayList<com.priviren.bergerpaintsnepal.model.SlugBanner> templateCategoryList) {
    super();
    this.context = context;
    this.templateCategories = templateCategoryList;
}

public com.priviren.bergerpaintsnepal.adapter.TemplateCategoryAdapter.TemplateViewHolder createHolder(@org.jetbrains.annotations.NotNull()
                                                                                                         android.view.ViewGroup parent, int viewType) {
    // attachToRoot is false: parent only supplies layout parameters, and RecyclerView adds the row
    // view itself.
    View view = LayoutInflater.from(context).inflate(R.layout.row_template_category, parent, false);
    return new TemplateViewHolder(view);
}

public static final class TemplateViewHolder extends android.support.v7.widget.RecyclerView.ViewHolder {
    @org.jetbrains.annotations.NotNull()
    private final android.widget.ImageView thumbnail;
    @org.jetbrains.annotations.NotNull()
    private final android.widget.TextView title;

    @org.jetbrains.annotations.NotNull()
    public final android.widget.ImageView getThumbnail() {
        return thumbnail;
    }

    @org.jetbrains.annotations.NotNull()
    public final android.widget.TextView getTitle() {
        return title;
    }

    public TemplateViewHolder(@org.jetbrains.annotations.NotNull()
                              android.view.View itemView) {
        super(itemView);
        // Both lookups run once per holder, so each later bind reuses the found views instead of
        // searching the row again.
        thumbnail = (ImageView) itemView.findViewById(R.id.ivTemplate);
        title = (TextView) itemView.findViewById(R.id.tvTitle);
    }
}
}
