/*
 * Shows a three-column grid of images and videos the user picked, and keeps it in step with the
 * URIs stored in KBMUriStoragePref and with the hosting ShareMediaActivity. onCreate registers two
 * pickers: the system photo picker and, as a fallback, the document opener. Both pickers, and
 * onCreateView when it reloads stored URIs, pass the URIs through handleMediaUris. That method
 * skips duplicates, sorts newest first and hands the shared list to the activity. The select
 * button toggles between choosing and done, and done moves the adapter's selection into the
 * activity and opens the preview fragment. If enableMultiSelectMode was called before the view is
 * built, the button starts in add mode instead, seeded with the activity's current selection.
 */
package com.lannodex.core.ui.conversation.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lannodex.commons.commons.core.utils.Utils;
import com.lannodex.commons.data.KBMUriStoragePref;
import com.lannodex.commons.file.FileUtils;
import com.lannodex.core.api.attachment.FileClientService;
import com.lannodex.core.ui.R;
import com.lannodex.core.ui.conversation.activity.ShareMediaActivity;
import com.lannodex.core.ui.conversation.adapter.GalleryGridViewAdapter;
import com.lannodex.core.ui.conversation.adapter.GalleryObject;
import com.lannodex.core.ui.conversation.adapter.GalleryObjectType;
import com.lannodex.core.widget.WidgetLocalRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class GalleryFragment extends Fragment implements MediaSelectedListener, KBMMediaAddListener {

    public static final String TAG = "GalleryFragment";

    RecyclerView imageGrid;

    /**
     * Names the mode the next tap on the select button switches to: true means the next tap starts
     * choosing, false means it finishes and previews.
     */
    private boolean enableMultiSelect = true;
    /**
     * Set by enableMultiSelectMode or the argument and read only in onCreateView, so it changes
     * behaviour only when the view is built after that.
     */
    private boolean enableMultiSelectWithoutClearingSelections = false;

    private static final String ARG_ENABLE_MULTISELECT_WITHOUT_CLEARING_SELECTIONS = "ENABLE_MULTISELECT_WITHOUT_CLEARING_SELECTIONS";

    ArrayList<GalleryObject> galleryObjects;

    private ActivityResultLauncher<String[]> documentLauncher;

    ActivityResultLauncher<PickVisualMediaRequest> pickMedia;

    private ShareMediaActivity parentActivity;

    private Button selectButton;

    private GalleryGridViewAdapter galleryGridViewAdapter;

    public static GalleryFragment newInstance() {
        return new GalleryFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            enableMultiSelectWithoutClearingSelections = getArguments().getBoolean(ARG_ENABLE_MULTISELECT_WITHOUT_CLEARING_SELECTIONS);
        }
        // The cast requires the host to be ShareMediaActivity; any other host throws
        // ClassCastException here.
        parentActivity = (ShareMediaActivity) getActivity();

        // Result launchers must be registered before the fragment is started, which is why this
        // runs in onCreate and not on demand in addMedia.
        registerForActivityResultsForSelectMedia();
    }

    void registerForActivityResultsForSelectMedia() {
        pickMedia = registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(), uris -> {
            // This block is executed only when the user selection has been dispatched from the system backend and now the system is ready to pass the data to the app
            if (uris == null || uris.isEmpty()) {
                return;
            }
            try {
                if (getActivity() != null) {
                    for (Uri uri : uris) {
                        // A persisted read grant lets the stored URIs reloaded in onCreateView
                        // stay readable later; one failing URI stops grants for the rest, but all
                        // URIs are still handled below.
                        getActivity().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            boolean needsRefresh = handleMediaUris(uris, getActivity());
            // The null checks cover a result arriving while no view exists; re-setting the adapter
            // makes the grid redraw the grown and re-sorted list.
            if (needsRefresh && galleryGridViewAdapter != null && imageGrid != null) {
                galleryGridViewAdapter.setGalleryObjects(galleryObjects);
                imageGrid.setAdapter(galleryGridViewAdapter);
                galleryGridViewAdapter.notifyDataSetChanged();
            }
        });
        // Register ActivityResult handler
        documentLauncher =
                registerForActivityResult(new ActivityResultContracts.OpenDocument(),
                        uri -> {
                            // This block is executed only when the user selection has been dispatched from the system backend and now the system is ready to pass the data to the app
                            if (uri != null) {
                                try {
                                    // A detached fragment makes this throw, and the catch below
                                    // swallows it, just like a refused grant.
                                    getActivity().getContentResolver().takePersistableUriPermission(uri,
                                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Wrapping the single URI lets both pickers share handleMediaUris.
                                List<Uri> uris = new ArrayList<>();
                                uris.add(uri);
                                boolean needsRefresh = handleMediaUris(uris, getActivity());
                                if (needsRefresh && galleryGridViewAdapter != null && imageGrid != null) {
                                    galleryGridViewAdapter.setGalleryObjects(galleryObjects);
                                    imageGrid.setAdapter(galleryGridViewAdapter);
                                    galleryGridViewAdapter.notifyDataSetChanged();
                                }
                            }
                        });
    }

    @Override
    public void onDestroy() {
        // The activity holds this same list reference after handleMediaUris, so clearing it also
        // empties the activity's copy.
        galleryObjects.clear();
        galleryObjects = null;
        parentActivity = null;
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.kbm_fragment_gallery, container, false);
        if (parentActivity != null) {
            parentActivity.setToolbarTitle(getString(R.string.com_kbm_gallery_fragment_title));
            parentActivity.hideToolbarImage();
        }
        // Assumes the activity layout contains my_toolbar; without it the next call throws
        // NullPointerException.
        Toolbar toolbar = getActivity().findViewById(R.id.my_toolbar);

        // Tab pressed on the toolbar moves focus into this fragment's root view and is consumed;
        // every other key passes through.
        toolbar.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if ((keyCode == KeyEvent.KEYCODE_TAB) && (view != null)) {
                    view.requestFocus();
                    return true;
                }
            }
            return false;
        });

        imageGrid = view.findViewById(R.id.image_grid);
        selectButton = view.findViewById(R.id.select_btn);
        selectButton.setOnTouchListener(parentActivity.requestFocusTouchListener);
        // Keeping the list across view recreations, for example after returning from the preview,
        // lets handleMediaUris skip items already loaded.
        if (galleryObjects == null) {
            galleryObjects = new ArrayList<>();
        }
        WidgetLocalRepository widgetLocalRepository = WidgetLocalRepository.getInstance(getContext());

        // Brand colouring applies only when both a widget id and an action colour are set;
        // Color.parseColor throws on a malformed colour string, and nothing here catches it.
        if (!TextUtils.isEmpty(widgetLocalRepository.getWidgetId()) && (!TextUtils.isEmpty(widgetLocalRepository.getActionColor()))) {
            String actionColorHex = widgetLocalRepository.getActionColor();
            int actionColor = Color.parseColor(actionColorHex);
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(actionColor,
                    PorterDuff.Mode.ADD);
            // mutate() keeps the filter from tinting other views that share this drawable's state.
            selectButton.getBackground().mutate().setColorFilter(colorFilter);
            selectButton.setTextColor(Utils.getColorContrast(actionColor));
        } else {
            selectButton.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getContext(),
                    R.color.half_transparent_black), PorterDuff.Mode.ADD));
            selectButton.setTextColor(getResources().getColor(R.color.white));
        }

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
        imageGrid.setLayoutManager(gridLayoutManager);

        List<Uri> uris = KBMUriStoragePref.getInstance(getActivity()).getStoredUris(getActivity());
        // The refresh flag is ignored because the adapter is created from the list right after.
        handleMediaUris(uris, getActivity());

        galleryGridViewAdapter = new GalleryGridViewAdapter(galleryObjects, getActivity());
        // Lets the adapter ask this fragment to open a picker through addMedia.
        galleryGridViewAdapter.mediaAddListener  = this;
        imageGrid.setAdapter(galleryGridViewAdapter);

        if (enableMultiSelectWithoutClearingSelections) {
            enableMultiSelect = true;
            setAddButtonFlow();
            galleryGridViewAdapter.notifyDataSetChanged();
        } else {
            setButtonFlow();
        }

        return view;
    }

    /**
     * Appends each URI that builds into an object whose id is not yet listed, and also skips
     * repeats within the same batch. Example: the list holds id A and the URIs are a, b, b with a
     * mapping to A; then only one b is added and true is returned. The new URIs are persisted, and
     * the list is re-sorted and published, only when something was added.
     */
    private boolean handleMediaUris(List<Uri> uris, Context context) {
        HashSet<Long> galleryObjectIds = new HashSet<>();

        for (GalleryObject obj : galleryObjects) {
            galleryObjectIds.add(obj.getId());
        }
        List<Uri> validUris = new ArrayList<>();

        for (Uri uri : uris) {
            GalleryObject galleryObject = createGalleryObjectFromUri(context, uri);
            if (galleryObject != null && !galleryObjectIds.contains(galleryObject.getId())) {
                galleryObjects.add(galleryObject);
                galleryObjectIds.add(galleryObject.getId());
                validUris.add(uri);
            }
        }
        if (!validUris.isEmpty()) {
            KBMUriStoragePref.getInstance(context).storeSelectedUris(validUris);
            // Sorts by lastModified, newest first; objects whose time stayed 0 end up last.
            Collections.sort(galleryObjects, new Comparator<GalleryObject>() {
                @Override
                public int compare(GalleryObject o1, GalleryObject o2) {
                    return Long.compare(o2.getLastModified(), o1.getLastModified());
                }
            });
            // Hands over the reference, not a copy, so later appends here are seen by the
            // activity.
            parentActivity.galleryObjects = galleryObjects;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Returns null when the fragment is detached or on any exception, and handleMediaUris then
     * drops that URI.
     */
    private GalleryObject createGalleryObjectFromUri(Context context, Uri uri) {
        if (getActivity() == null)
            return null;
        try {
            String mimeType = FileUtils.getMimeTypeByContentUriOrOther(context, uri);
            // 3 marks a video, 1 an image
            int type = mimeType != null && mimeType.startsWith("video/") ? GalleryObjectType.VIDEO.getValue() : GalleryObjectType.PHOTO.getValue();
            // The id is the URI's hash widened to long, so two different URIs with equal hashes
            // count as duplicates and the second is dropped.
            long id = uri.hashCode();
            long creationTime = 0;
            // With the photo picker the time comes from the DATE_TAKEN column, scaled by 1000;
            // otherwise FileClientService supplies it.
            if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(context)) {
                String[] projection = new String[]{
                        MediaStore.Images.Media.DATE_TAKEN,
                };
                Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int dateTakenIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                    // An absent column gives index -1, and an empty cursor skips this block;
                    // either way the time stays 0.
                    creationTime = dateTakenIndex != -1 ? cursor.getLong(dateTakenIndex) * 1000L : 0;
                }
                if (cursor != null) {
                    cursor.close();
                }
            } else {
                creationTime = FileClientService.getDocumentCreationDate(context, uri);
            }
            GalleryObject galleryObject = new GalleryObject();
            galleryObject.setId(id);
            galleryObject.setMediaType(type);
            galleryObject.setLastModified(creationTime);
            galleryObject.setUri(uri);
            return galleryObject;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Common function to handle preview-related operations
    private void setPreview() {
        // With nothing selected it only rewires the button to the toggle flow. Otherwise it reuses
        // the preview fragment found by tag or makes a new one, and swaps it into main_layout on
        // the back stack so Back returns to the grid.
        if (parentActivity.selectedGalleryObjects.isEmpty()) {
            setButtonFlow();
            return;
        }
        PreviewPhotoOrVideoFragment galleryPreviewFragment;
        if (getActivity().getSupportFragmentManager().findFragmentByTag("PreviewPhotoOrVideoFragment") != null) {
            galleryPreviewFragment = (PreviewPhotoOrVideoFragment)
                    getActivity().getSupportFragmentManager().findFragmentByTag("PreviewPhotoOrVideoFragment");
        } else {
            galleryPreviewFragment = PreviewPhotoOrVideoFragment.newInstance(false);
        }

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.main_layout, galleryPreviewFragment);
        ft.addToBackStack("PreviewPhotoOrVideoFragment");
        ft.commit();
    }

    private void setButtonFlow() {
        // Trace from true: the first tap turns adapter multi-select on, clears all selections,
        // shows Done and sets the flag false. The second tap turns it off, runs the done flow and
        // sets the flag back to true.
        selectButton.setOnClickListener(v -> {
            galleryGridViewAdapter.setMultiSelect(enableMultiSelect);
            if (enableMultiSelect) {
                setSelectButtonFlow();
            } else {
                setDoneButtonFlow();
            }
            // The flip comes after acting, so the flag always names the next tap's mode.
            enableMultiSelect = !enableMultiSelect;
        });
    }

    @Override
    public void enableMultiSelectMode() {
        // Only records the request; onCreateView switches to the add flow the next time the view
        // is built.
        enableMultiSelectWithoutClearingSelections = true;
    }

    private void setSelectButtonFlow() {
        // Both the adapter's and the activity's selections are cleared so a new choosing pass
        // starts empty.
        galleryGridViewAdapter.getLocalSelectedGalleryObjects().clear();
        parentActivity.selectedGalleryObjects.clear();
        selectButton.setText(getString(R.string.com_kbm_done_button));
        selectButton.setContentDescription(getString(R.string.com_kbm_done_selecting_multiple_media_button_content_description));
    }

    private void setDoneButtonFlow() {
        // Appends to the activity's selection rather than replacing it.
        parentActivity.selectedGalleryObjects.addAll(galleryGridViewAdapter.getLocalSelectedGalleryObjects());
        galleryGridViewAdapter.getLocalSelectedGalleryObjects().clear();
        // True only when more than one item is selected.
        parentActivity.multiSelectModeEnabled = parentActivity.selectedGalleryObjects.size() > 1;
        selectButton.setText(getString(R.string.com_kbm_select_button));
        selectButton.setContentDescription(getString(R.string.com_kbm_select_multiple_media_button_content_description));
        if (!parentActivity.selectedGalleryObjects.isEmpty()) {
            setPreview();
        }
    }

    private void setAddButtonFlow() {
        galleryGridViewAdapter.setMultiSelect(enableMultiSelect);
        selectButton.setText(getString(R.string.com_kbm_done_button));
        selectButton.setContentDescription(getString(R.string.com_kbm_done_selecting_multiple_media_button_content_description));
        // The adapter's own list is emptied before it is given the activity's selection, so
        // earlier picks in the grid don't carry over.
        galleryGridViewAdapter.getLocalSelectedGalleryObjects().clear();
        galleryGridViewAdapter.setLocalSelectedGalleryObjects(parentActivity.selectedGalleryObjects);

        selectButton.setOnClickListener(view -> {
            // The activity's selection becomes the adapter's list as it stands at tap time.
            parentActivity.selectedGalleryObjects = galleryGridViewAdapter.getLocalSelectedGalleryObjects();
            selectButton.setText(getString(R.string.com_kbm_select_button));
            selectButton.setContentDescription(getString(R.string.com_kbm_select_multiple_media_button_content_description));
            // With an empty selection the label resets but this listener stays attached, so the
            // button remains in add mode.
            if (!parentActivity.selectedGalleryObjects.isEmpty()) {
                setPreview();
            }
        });
    }

    @Override
    public void addMedia() {
        // The photo picker is limited to images and videos; without it the document opener is
        // given the same two MIME filters.
        if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(getActivity())) {
            pickMedia.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE)
                    .build());
        } else {
            // documentLauncher is set in onCreate, so this check guards calls made before that.
            if (documentLauncher != null) {
                documentLauncher.launch(new String[]{"image/*", "video/*"});
            }
        }
    }
}
