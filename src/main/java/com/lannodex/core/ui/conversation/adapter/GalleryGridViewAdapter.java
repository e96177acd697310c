/*
 * Shows device media as a grid of tiles, followed by one extra tile that asks the listener to add
 * more media. When the check is turned on, each tap on a media tile first tests the file extension
 * against the widget's allowed list. The tap then either selects the item and opens a preview, or,
 * in multi-select mode, toggles it in a selection of at most 21. The selection lives in this
 * adapter until single-select hands it to the hosting ShareMediaActivity. The adapter uses that
 * activity's list, touch listener and fragment manager directly, so the context must be that
 * activity.
 */
package com.lannodex.core.ui.conversation.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.lannodex.commons.commons.core.utils.PermissionsUtils;
import com.lannodex.commons.commons.core.utils.Utils;
import com.lannodex.commons.file.FileUtils;
import com.lannodex.core.ui.R;
import com.lannodex.core.ui.conversation.activity.ShareMediaActivity;
import com.lannodex.core.ui.conversation.fragment.KBMMediaAddListener;
import com.lannodex.core.ui.conversation.fragment.PreviewPhotoOrVideoFragment;
import com.lannodex.core.widget.WidgetLocalRepository;
import com.lannodex.core.widget.WidgetService;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

public class GalleryGridViewAdapter
        extends RecyclerView.Adapter<GalleryGridViewAdapter.ViewHolder> {

    private final Context context;
    private final LayoutInflater mInflater;
    /**
     * Media shown in the grid, by position; the add tile sits one index past its end.
     */
    private ArrayList<GalleryObject> galleryObjects;
    /**
     * Items picked by the user, in tap order; single-select leaves at most one item here,
     * multi-select at most 21.
     */
    private ArrayList<GalleryObject> localSelectedGalleryObjects;
    /**
     * Chooses what a tap does: false opens a preview at once, true toggles the item in the
     * selection; set from outside through setMultiSelect.
     */
    private boolean isMultiSelectMode;

    /**
     * Replaces the list by reference; nothing here notifies the adapter, so the caller has to.
     */
    public void setGalleryObjects(ArrayList<GalleryObject> galleryObjects) {
        this.galleryObjects = galleryObjects;
    }

    /**
     * Called when the trailing add tile is tapped; if it is null, that tap does nothing.
     */
    public KBMMediaAddListener mediaAddListener;

    // data is passed into the constructor
    public GalleryGridViewAdapter(ArrayList<GalleryObject> galleryObjects, Context context) {
        this.context = context;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.galleryObjects = galleryObjects;
        // Starts empty; setLocalSelectedGalleryObjects adds to this same list object.
        localSelectedGalleryObjects = new ArrayList<>();
    }

    // inflates the row layout from xml when needed
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.kbm_gallery_item_view, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        // Stops any pending Glide load into the recycled view, so a later bind does not receive an
        // old image.
        Glide.with(context).clear(holder.preview);
        super.onViewRecycled(holder);
    }

    // binds the data to the views in each row
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // Sizes every tile from the full display as width / 3 and height / 6, so a 1080 x 2340
        // screen gives 360 x 390 pixel tiles; the cast means the context must be an Activity.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        holder.preview.getLayoutParams().height = height / 6;
        holder.preview.getLayoutParams().width = width / 3;

        // The activity's shared touch listener is set on every tile, including the add tile.
        holder.preview.setOnTouchListener(((ShareMediaActivity) context).requestFocusTouchListener);

        WidgetLocalRepository widgetLocalRepository = WidgetLocalRepository.getInstance(context);

        // Because getItemCount adds one, the last position is never a media item; with an empty
        // list, position 0 is the add tile.
        if (position == getItemCount() - 1) {
            holder.videoIcon.setVisibility(View.GONE);
            holder.selectedIcon.setVisibility(View.GONE);
            holder.preview.setImageResource(R.drawable.kbm_ic_action_add);

            if (!TextUtils.isEmpty(widgetLocalRepository.getWidgetId())
                        && !TextUtils.isEmpty(widgetLocalRepository.getActionColor())) {
                    String actionColorHex = widgetLocalRepository.getActionColor();
                    int actionColor = Color.parseColor(actionColorHex);
                    PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(actionColor, PorterDuff.Mode.SRC_ATOP);
                    // mutate gives this view its own drawable state, so the tint does not spread
                    // to other users of the same icon resource.
                    holder.preview.getDrawable().mutate().setColorFilter(porterDuffColorFilter);
            }  else {
                int iconColor = context.getResources().getColor(R.color.gray_contrast_color);
                PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
                holder.preview.getDrawable().mutate().setColorFilter(porterDuffColorFilter);
            }

            holder.preview.setContentDescription(context.getString(R.string.com_kbm_tap_to_add_more_images_videos));

            holder.preview.setOnClickListener(view -> {
                if (mediaAddListener != null) {
                    mediaAddListener.addMedia();
                }
            });
            // Returning here keeps the media binding below from reading galleryObjects one index
            // past its end.
            return;
        }
        final GalleryObject galleryObject = galleryObjects.get(position);
        // A type that is neither PHOTO nor VIDEO leaves videoIcon as the recycled view left it.
        int mediaType = galleryObject.getMediaType();
        if (mediaType == GalleryObjectType.PHOTO.getValue()) {
            holder.videoIcon.setVisibility(View.GONE);
        } else if (mediaType == GalleryObjectType.VIDEO.getValue()) {
            holder.videoIcon.setVisibility(View.VISIBLE);
        }

        Uri resourcePath = galleryObject.getUri();

        // The thumbnail loads only when the storage check returns false and the context is still
        // valid for Glide; otherwise the preview keeps whatever it already shows.
        if (!PermissionsUtils.checkSelfForStoragePermission((Activity) context)
                && Utils.isValidContextForGlide(context)) {
            Glide.with(context)
                    .load(resourcePath)
                    .centerCrop()
                    .placeholder(R.drawable.kbm_photo_placeholder)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .skipMemoryCache(true)
                    .into(holder.preview);
        }
        // The tick shows only in multi-select mode, so a selection kept while multi-select is off
        // shows no ticks.
        holder.selectedIcon.setVisibility(isMultiSelectMode && localSelectedGalleryObjects.contains(galleryObject) ?
                View.VISIBLE : View.GONE);

        // Tints the tick and video icons; without both a widget id and an action color they keep
        // their default colors.
        if (!TextUtils.isEmpty(widgetLocalRepository.getWidgetId())
                && !TextUtils.isEmpty(widgetLocalRepository.getActionColor())) {
            String actionColorHex = widgetLocalRepository.getActionColor();
            int actionColor = Color.parseColor(actionColorHex);
            PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(actionColor, PorterDuff.Mode.SRC_ATOP);
            holder.selectedIcon.getDrawable().mutate().setColorFilter(porterDuffColorFilter);
            holder.videoIcon.getDrawable().mutate().setColorFilter(porterDuffColorFilter);
        }

        holder.preview.setOnClickListener(view -> {

            // isSupportedExtension is used to know whether extension of file is available in Supported Extension list
            boolean isSupportedExtension;
            List<String> allowedFileExtension = new ArrayList<>();
            try {
                // Extension rule: take the extension from the file name, and if that is empty,
                // derive it from the MIME type (image/jpeg gives jpg through MimeTypeMap); an
                // empty result counts as unsupported.
                if (WidgetService.shouldCheckForSupportedFileFormats(context)) {
                    Uri uri = galleryObject.getUri();
                    String selectedFileName = FileUtils.getFileName(context, uri);
                    String selectedFileExtension = FileUtils.getFileFormat(selectedFileName);
                    if (TextUtils.isEmpty(selectedFileExtension)) {
                        String selectedFileMIME = FileUtils.getMimeTypeByContentUriOrOther (context, uri);
                        if(!TextUtils.isEmpty(selectedFileMIME)) {
                            selectedFileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(selectedFileMIME);
                        }
                    }
                    isSupportedExtension = false;
                    if (!TextUtils.isEmpty(selectedFileExtension)) {
                        allowedFileExtension = widgetLocalRepository.getSupportedExtensionsAsList();
                        isSupportedExtension = allowedFileExtension.contains(selectedFileExtension);
                    }
                    // An unsupported file shows a toast and leaves the selection untouched.
                    if (!isSupportedExtension) {
                        Toast.makeText(context, R.string.com_kbm_attachment_not_supported, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }  catch (Exception e) {
                // Any failure while reading the name, the MIME type or the allowed list also ends
                // the tap, so nothing is selected.
                e.printStackTrace();
                return;
            }

            // Single select replaces the selection with this one item and goes straight to the
            // preview.
            if (!isMultiSelectMode) {
                localSelectedGalleryObjects.clear();
                localSelectedGalleryObjects.add(galleryObject);
                setPreview();
            } else {
                if (!localSelectedGalleryObjects.contains(galleryObject)) {
                    // Limit of 21: with 20 selected, a new tap adds the 21st and shows the
                    // warning, and every later new tap returns here silently; tapping an item that
                    // is already selected still removes it.
                    if (localSelectedGalleryObjects.size() >= 21) return;
                    localSelectedGalleryObjects.add(galleryObject);
                    if (localSelectedGalleryObjects.size() >= 21)
                        Toast.makeText(context, R.string.com_kbm_gallery_selection_limit_reached_warning, Toast.LENGTH_SHORT).show();
                } else {
                    localSelectedGalleryObjects.remove(galleryObject);
                }
                // Only this tile's tick is updated in place; the adapter is not notified.
                holder.selectedIcon.setVisibility(localSelectedGalleryObjects.contains(galleryObject) ?
                        View.VISIBLE : View.GONE);
            }
        });

        // Built from the tick visibility at bind time, so it reads as selected only if the tile
        // was bound as selected.
        holder.preview.setContentDescription(
                getContentDescription(mediaType, holder.selectedIcon.getVisibility() == View.VISIBLE));
    }

    /**
     * Any type other than PHOTO gets the video wording; for a selected tile, the selected prefix
     * and a space go in front.
     */
    private String getContentDescription(int mediaType, boolean isSelected) {
        String contentDescription;
        if (mediaType == GalleryObjectType.PHOTO.getValue()) {
            contentDescription = context.getString(R.string.com_kbm_image_from_gallery_suffix);
        } else {
            contentDescription = context.getString(R.string.com_kbm_video_from_gallery_suffix);
        }
        if(isSelected) {
            contentDescription = context.getString(R.string.com_kbm_selected_prefix_for_gallery) + " " + contentDescription;
        }
        return contentDescription;
    }

    /**
     * Adds the local selection to the activity's list with addAll, so items already there stay,
     * then turns the activity's multi-select flag off and shows the preview fragment in
     * main_layout. The back stack entry lets back return to the grid. Any failure, such as a
     * context that is not the expected activity, is printed and the screen stays as it is.
     */
    private void setPreview() {
        try {
            ((ShareMediaActivity) context).selectedGalleryObjects.addAll(localSelectedGalleryObjects);
            ((ShareMediaActivity) context).multiSelectModeEnabled = false;
            PreviewPhotoOrVideoFragment previewPhotoOrVideoFragment =
                    PreviewPhotoOrVideoFragment.newInstance(false);
            FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.main_layout, previewPhotoOrVideoFragment);
            fragmentTransaction.addToBackStack("PreviewPhotoOrVideoFragment");
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // One more than the media count, for the trailing add tile.
        return galleryObjects.size() + 1;
    }

    // stores and recycles views as they are scrolled off screen
    static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Holds the thumbnail, or the add icon at the last position.
         */
        ImageView preview;
        ImageView selectedIcon;
        ImageView videoIcon;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            preview = itemView.findViewById(R.id.image);
            videoIcon = itemView.findViewById(R.id.video_icon);
            selectedIcon = itemView.findViewById(R.id.selected_tick);
        }
    }

    /**
     * Only changes the flag; ticks already drawn change on their next bind.
     */
    public void setMultiSelect(boolean multiSelect) {
        isMultiSelectMode = multiSelect;
    }

    /**
     * Returns the live list, so the adapter sees any changes the caller makes.
     */
    public ArrayList<GalleryObject> getLocalSelectedGalleryObjects() {
        return localSelectedGalleryObjects;
    }

    public void setLocalSelectedGalleryObjects(ArrayList<GalleryObject> selectedGalleryObjects) {
        // Appends to the current selection rather than replacing it, with no check for duplicates.
        this.localSelectedGalleryObjects.addAll(selectedGalleryObjects);
    }
}
