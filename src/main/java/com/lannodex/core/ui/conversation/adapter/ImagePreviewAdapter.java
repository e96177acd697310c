/*
 * Shows the selected media as a strip of thumbnails, plus one trailing add tile when the count is
 * other than one. It reads ShareMediaActivity's selectedGalleryObjects list by reference, so
 * changes made there show once the adapter is notified. currentSelection marks the thumbnail that
 * shows the overlay. Tapping that thumbnail reports a delete, tapping another reports a selection,
 * and the add tile reports an add, all through ImagePreviewClickListener.
 */
package com.lannodex.core.ui.conversation.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lannodex.core.ui.R;
import com.lannodex.core.ui.conversation.activity.ShareMediaActivity;
import com.lannodex.core.widget.WidgetLocalRepository;
import com.bumptech.glide.Glide;

import java.util.List;

public class ImagePreviewAdapter extends RecyclerView.Adapter<ImagePreviewAdapter.ImagePreviewHolder> {

    Context context;
    /**
     * The same list object as the activity's selection, taken by plain assignment.
     */
    List<GalleryObject> selectedGalleryObjects;
    /**
     * Index of the highlighted thumbnail; it starts at 0 and changes only through
     * setCurrentSelection.
     */
    int currentSelection;
    ImagePreviewClickListener imagePreviewClickListener;

    public ImagePreviewAdapter(Context context, ImagePreviewClickListener imagePreviewClickListener) {
        this.context = context;
        this.selectedGalleryObjects = ((ShareMediaActivity) context).selectedGalleryObjects;
        this.imagePreviewClickListener = imagePreviewClickListener;
    }

    @NonNull
    @Override
    public ImagePreviewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.kbm_preview_image_list_layout, parent, false);
        return new ImagePreviewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ImagePreviewHolder holder, int position) {
        // The index is read once here and captured by the click lambdas below, so a tile that
        // moves without being rebound reports its old index.
        int index = holder.getBindingAdapterPosition();

        WidgetLocalRepository widgetLocalRepository = WidgetLocalRepository.getInstance(context);
        // Tints the add icon and the overlay background only when both a widget id and an action
        // color are stored.
        if (!TextUtils.isEmpty(widgetLocalRepository.getWidgetId())
                && !TextUtils.isEmpty(widgetLocalRepository.getActionColor())) {
            String actionColorHex = widgetLocalRepository.getActionColor();
            int actionColor = Color.parseColor(actionColorHex);
            PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(actionColor, PorterDuff.Mode.SRC_ATOP);
            holder.addIcon.getDrawable().mutate().setColorFilter(porterDuffColorFilter);
            holder.imagePreviewOverlay.getBackground().mutate().setColorFilter(porterDuffColorFilter);
        }

        holder.addIcon.setOnTouchListener(((ShareMediaActivity) context).requestFocusTouchListener);

        // Branch rule: a thumbnail needs an index below the list size and a list size other than
        // one. With 3 items, rows 0 to 2 are thumbnails and row 3 is the add tile; with exactly 1
        // item, the only row takes the else branch and shows the add icon.
        if (index != selectedGalleryObjects.size()
                && (selectedGalleryObjects.size() != 1)) {
            final GalleryObject galleryObject = selectedGalleryObjects.get(index);
                // The overlay appears only on the current selection, and only when there are at
                // least two items.
                holder.imagePreviewOverlay.setVisibility(index == currentSelection
                        && selectedGalleryObjects.size() > 1 ?
                        View.VISIBLE : View.GONE);
            holder.preview.setVisibility(View.VISIBLE);
            holder.addIcon.setVisibility(View.GONE);
            final Uri uri = galleryObject.getUri();
            Glide.with(context)
                    .load(uri)
                    .into(holder.preview);
            // The click checks overlay visibility at tap time: the highlighted tile reports a
            // delete, any other tile a selection.
            holder.preview.setOnClickListener(view -> {
                if (holder.imagePreviewOverlay.getVisibility() == View.VISIBLE) {
                    imagePreviewClickListener.onDeleteIconClicked(index);
                } else {
                    imagePreviewClickListener.onPreviewTileSelected(uri, currentSelection, index);
                }
            });
            // Content description
            if (holder.imagePreviewOverlay.getVisibility() == View.VISIBLE) {
                holder.preview.setContentDescription(context.getString(R.string.com_kbm_tap_to_delete_media));
            } else {
                holder.preview.setContentDescription(context.getString(R.string.com_kbm_media_preview_content_description));
            }
        } else {
            // The add tile hides the thumbnail and overlay that a recycled view may still show.
            holder.imagePreviewOverlay.setVisibility(View.GONE);
            holder.preview.setVisibility(View.GONE);
            holder.addIcon.setVisibility(View.VISIBLE);
            holder.addIcon.setOnClickListener(view -> imagePreviewClickListener.onAddIconClicked());
        }
    }

    public void setCurrentSelection(int currentSelection) {
        this.currentSelection = currentSelection;
    }

    public int getCurrentSelectedIndex() {
        return this.currentSelection;
    }

    @Override
    public int getItemCount() {
        // One row for a single item, otherwise size + 1; an empty list gives one row, which binds
        // as the add tile.
        return selectedGalleryObjects.size() == 1 ?
                selectedGalleryObjects.size() :
                selectedGalleryObjects.size() + 1;
    }

    static class ImagePreviewHolder extends RecyclerView.ViewHolder {

        ImageView preview;
        ImageView addIcon;
        FrameLayout imagePreviewOverlay;

        public ImagePreviewHolder(@NonNull View itemView) {
            super(itemView);
            preview = itemView.findViewById(R.id.preview_image);
            addIcon = itemView.findViewById(R.id.preview_add);
            imagePreviewOverlay = itemView.findViewById(R.id.image_preview_overlay);
        }
    }

}
