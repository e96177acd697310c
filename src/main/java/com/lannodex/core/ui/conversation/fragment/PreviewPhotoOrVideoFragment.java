/*
 * Shows a full-size preview of the media chosen in ShareMediaActivity and returns the chosen files
 * to the caller as absolute paths under "ARG_SEND_MEDIA_FILEPATHS". Items taken with the camera
 * already sit in files, so their paths are returned at once. Gallery items are content Uris, and
 * an inner async task must first copy them to files. The fragment keeps no list of its own. The
 * preview, the tile strip and every adapter callback all read and change
 * parentActivity.selectedGalleryObjects. onAttach and onCreate must run before onCreateView,
 * because it relies on the listener and the parentActivity they set.
 */
package com.lannodex.core.ui.conversation.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lannodex.commons.commons.core.utils.Utils;
import com.lannodex.commons.file.KBMFileProvider;
import com.lannodex.commons.task.KBMAsyncTask;
import com.lannodex.commons.task.KBMTask;
import com.lannodex.core.api.attachment.FileClientService;
import com.lannodex.core.ui.R;
import com.lannodex.core.ui.conversation.activity.ShareMediaActivity;
import com.lannodex.core.ui.conversation.adapter.GalleryObject;
import com.lannodex.core.ui.conversation.adapter.GalleryObjectType;
import com.lannodex.core.ui.conversation.adapter.ImagePreviewAdapter;
import com.lannodex.core.ui.conversation.adapter.ImagePreviewClickListener;
import com.lannodex.core.ui.uikit.video.activity.LannoDexFullScreenVideoActivity;
import com.lannodex.core.widget.WidgetLocalRepository;
import com.bumptech.glide.Glide;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The adapter's current-selection index must stay in step with the selected flag on each
 * GalleryObject, so every callback below updates both and then rebinds the rows it touched.
 */
public class PreviewPhotoOrVideoFragment extends Fragment implements ImagePreviewClickListener, BackPressedListener {
    public static final String TAG = "PreviewPhotoOrVideoFragment";
    private ShareMediaActivity parentActivity;
    private ImageView photoPreview;
    private ImagePreviewAdapter previewAdapter;
    private ImageView playVideo;
    private MediaSelectedListener mediaSelectedListener;
    /**
     * When true, items are reached by file path rather than by Uri. The flag also changes how
     * previews load, how sending works, whether the tile strip shows and how back navigation pops.
     */
    private boolean fromCameraFragment;
    private static final String ARG_FROM_CAMERA_FRAGMENT = "ARG_FROM_CAMERA_FRAGMENT";

    /**
     * The flag goes into the arguments bundle, not a field, so it survives when the system
     * recreates the fragment, and onCreate reads it back.
     */
    public static PreviewPhotoOrVideoFragment newInstance(boolean fromCameraFragment) {
        PreviewPhotoOrVideoFragment previewFragment = new PreviewPhotoOrVideoFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_FROM_CAMERA_FRAGMENT, fromCameraFragment);
        previewFragment.setArguments(args);
        return previewFragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The hosting activity must implement MediaSelectedListener; otherwise this cast throws
        // ClassCastException at attach time.
        mediaSelectedListener = (MediaSelectedListener) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, fromCameraFragment keeps its default of false, so the gallery path is
        // used.
        if (getArguments() != null) {
            fromCameraFragment = getArguments().getBoolean(ARG_FROM_CAMERA_FRAGMENT);
        }
        parentActivity = (ShareMediaActivity) getActivity();
    }


    @Override
    public void onDestroy() {
        // The Glide request is cleared while photoPreview is still set, so a pending load cannot
        // write into the view after it is released.
        Glide.with(this).clear(photoPreview);
        photoPreview = null;
        playVideo = null;
        parentActivity = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.kbm_fragment_preview_photo_or_video, container, false);
        if (parentActivity != null) {
            parentActivity.setToolbarTitle(getString(R.string.com_kbm_preview_fragment_title));
            parentActivity.hideToolbarImage();
        }

        // To capture onkey events on the toolbar.
        Toolbar toolbar = getActivity().findViewById(R.id.my_toolbar);
        // A Tab key-down on the toolbar moves focus to this fragment's root view and consumes the
        // event. Every other key or action returns false, so the toolbar handles it normally.
        toolbar.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_TAB) {
                    if (view != null) {
                        view.requestFocus();
                        return true;
                    }
                }
            }
            return false;
        });

        photoPreview = view.findViewById(R.id.photo_preview);
        playVideo = view.findViewById(R.id.play_video);
        TextView sendButton = view.findViewById(R.id.send_button);
        TextView cancelButton = view.findViewById(R.id.cancel_button);
        // All three controls share the activity's focus-requesting touch listener, so touch
        // behaves the same as on the activity's other views.
        playVideo.setOnTouchListener(parentActivity.requestFocusTouchListener);
        sendButton.setOnTouchListener(parentActivity.requestFocusTouchListener);
        cancelButton.setOnTouchListener(parentActivity.requestFocusTouchListener);

        RecyclerView imageListRecycler = view.findViewById(R.id.recycler_image_preview);

        WidgetLocalRepository widgetLocalRepository = WidgetLocalRepository.getInstance(getContext());
        // Brand colours apply only when both the widget id and the action colour are non-empty.
        // Color.parseColor takes "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException on
        // any other string.
        if (!TextUtils.isEmpty(widgetLocalRepository.getWidgetId()) && !TextUtils.isEmpty(widgetLocalRepository.getActionColor())) {

            String actionColorHex = widgetLocalRepository.getActionColor();
            int actionColor = Color.parseColor(actionColorHex);
            // ADD mode adds the filter colour's channels to the background's and clamps the
            // result. mutate() gives each button its own drawable state, so the tint does not
            // spread to other views that share the same background resource.
            PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(actionColor, PorterDuff.Mode.ADD);

            sendButton.getBackground().mutate().setColorFilter(colorFilter);
            // The text colour comes from Utils.getColorContrast so that the label stays readable
            // on whatever action colour was tinted in.
            sendButton.setTextColor(Utils.getColorContrast(actionColor));

            cancelButton.getBackground().mutate().setColorFilter(colorFilter);
            cancelButton.setTextColor(Utils.getColorContrast(actionColor));

        } else {
            sendButton.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getContext(), R.color.half_transparent_black), PorterDuff.Mode.ADD));
            sendButton.setTextColor(getResources().getColor(R.color.white));
            cancelButton.getBackground().mutate().setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getContext(), R.color.half_transparent_black), PorterDuff.Mode.ADD));
            cancelButton.setTextColor(getResources().getColor(R.color.white));
        }

        sendButton.setOnClickListener(v -> {
            // Camera files already exist on disk, so the result is set and the activity finished
            // right away on the main thread.
            if (fromCameraFragment) {
                ArrayList<String> filePaths = new ArrayList<>();
                for (GalleryObject galleryObject : parentActivity.selectedGalleryObjects) {
                    filePaths.add(galleryObject.getFilePath());
                }
                Intent data = new Intent();
                data.putStringArrayListExtra(ShareMediaActivity.ARG_SEND_MEDIA_FILEPATHS, filePaths);
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();

            } else {
                // Gallery Uris must be copied to files before they can be sent.
                // SelectedUriWriteToFileAsyncTask does this off the main thread and sets the
                // activity result itself.
                ArrayList<Uri> arrayOfUris = new ArrayList<>();
                for (GalleryObject galleryObject : parentActivity.selectedGalleryObjects) {
                    arrayOfUris.add(galleryObject.getUri());
                }
                KBMTask.execute(new SelectedUriWriteToFileAsyncTask(arrayOfUris, getActivity()));
            }
        });

        cancelButton.setOnClickListener(v -> {
            Activity activity = getActivity();
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
        });
        // The tile strip appears only for gallery picks in multi-select mode; a single camera shot
        // or single pick has nothing to switch between.
        if (fromCameraFragment || !parentActivity.multiSelectModeEnabled) {
            imageListRecycler.setVisibility(View.GONE);
        } else {
            imageListRecycler.setVisibility(View.VISIBLE);
            previewAdapter = new ImagePreviewAdapter(getActivity(), this);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            imageListRecycler.setLayoutManager(linearLayoutManager);
            imageListRecycler.setAdapter(previewAdapter);

            // With more than one item, the adapter starts its selection at index 0, which matches
            // the item previewed just below.
            if (parentActivity.selectedGalleryObjects.size() > 1) {
                previewAdapter.setCurrentSelection(0);
            }
        }


        // The first item is always previewed first, so the selection list must hold at least one
        // item before this view is created, or get(0) throws IndexOutOfBoundsException.
        GalleryObject initialGalleryObject = parentActivity.selectedGalleryObjects.get(0);
        initialGalleryObject.setSelected(true);
        setPreview(initialGalleryObject);
        return view;
    }

    private void setPreview(GalleryObject galleryObject) {
        Uri uri;
        if (fromCameraFragment) {
            // A camera file is turned into a content Uri through KBMFileProvider. The authority is
            // the manifest meta-data value "com.package.name" with ".lannodex.provider"
            // appended.
            String metaAppName = Utils.getMetaDataValue(getContext(), "com.package.name");
            String imageAuthority = metaAppName + ".lannodex.provider";
            uri = KBMFileProvider.getUriForFile(getContext(), imageAuthority, new File(galleryObject.getFilePath()));
        } else {
            uri = galleryObject.getUri();
        }
        // Only the PHOTO media type hides the play button; every other value is treated as a
        // video.
        boolean isPhoto = galleryObject.getMediaType() == GalleryObjectType.PHOTO.getValue().shortValue();

        // When Utils.isValidContextForGlide rejects the current context, the load is skipped and
        // the previous image stays shown.
        if (Utils.isValidContextForGlide(getContext())) {
            Glide.with(this).load(uri).into(photoPreview);
        }

        if (isPhoto) {
            playVideo.setVisibility(View.GONE);
        } else {
            playVideo.setVisibility(View.VISIBLE);
            // The listener is replaced on each preview and captures this call's uri, so play
            // always opens the item now shown. The uri is passed as "VIDEO_URI" and
            // FLAG_ACTIVITY_NEW_TASK is added.
            playVideo.setOnClickListener(v -> {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.putExtra(LannoDexFullScreenVideoActivity.VIDEO_URI, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClass(getContext(), LannoDexFullScreenVideoActivity.class);
                startActivity(intent);
            });
        }
    }

    /**
     * An inner, non-static class, so onPostExecute can reach the fragment's parentActivity and
     * getActivity(). The context is held through a WeakReference.
     */
    public class SelectedUriWriteToFileAsyncTask extends KBMAsyncTask<Integer, ArrayList<String>> {
        WeakReference<Context> context;
        FileClientService fileClientService;
        List<Uri> uris;
        ProgressDialog progressDialog;

        public SelectedUriWriteToFileAsyncTask(List<Uri> uris, Context context) {
            this.context = new WeakReference<>(context);
            this.uris = uris;
            // The FileClientService is built once, from the context as it was at construction
            // time.
            fileClientService = new FileClientService(this.context.get());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The indeterminate dialog is shown on the main thread before the copy starts and is
            // dismissed in onPostExecute.
            progressDialog = new ProgressDialog(context.get());
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(context.get().getString(R.string.com_kbm_brand_messenger_contacts_loading_info));
            progressDialog.show();
        }

        @Override
        protected ArrayList<String> doInBackground() {
            ArrayList<String> filePaths = new ArrayList<>();

            // For each Uri, getFileFromUri picks the target file and writeFile copies the content
            // into it. Only paths whose write reports success and whose file then exists are kept.
            // Failures are skipped, so the result may be shorter than uris, or empty.
            for (Uri uri : uris) {
                File actualFile = FileClientService.getFileFromUri(uri, context.get());
                if (actualFile != null && fileClientService != null) {
                    boolean isSuccess = fileClientService.writeFile(uri, actualFile);
                    if (isSuccess && actualFile.exists()) {
                        filePaths.add(actualFile.getAbsolutePath());
                    }
                }
            }
            return filePaths;
        }

        @Override
        protected void onPostExecute(ArrayList<String> filePaths) {
            super.onPostExecute(filePaths);
            // The dialog is dismissed first, while its activity is not destroyed, so it does not
            // stay up when the method returns early below.
            if (progressDialog != null && progressDialog.isShowing() && context.get() instanceof Activity && !((Activity) context.get()).isDestroyed()) {
                progressDialog.dismiss();
            }
            // When onDestroy has cleared parentActivity, the activity is finishing, or the context
            // has been collected, the method returns without touching any other UI.
            if (parentActivity == null || parentActivity.isFinishing() || context == null || context.get() == null) {
                return;
            }
            // An empty result dismisses the dialog but leaves the activity open with no result
            // set, so nothing is sent.
            if (filePaths != null && !filePaths.isEmpty()) {
                Activity activity = getActivity();
                if (activity != null) {
                    Intent data = new Intent();
                    data.putStringArrayListExtra(ShareMediaActivity.ARG_SEND_MEDIA_FILEPATHS, filePaths);
                    activity.setResult(Activity.RESULT_OK, data);
                    activity.finish();
                }
            }
        }
    }

    @Override
    public void onAddIconClicked() {
        // The current tile is deselected and the adapter reset to 0 before switching to the
        // gallery with multi-select on. The bounds check guards against an adapter index left
        // stale by earlier deletes.
        int currentSelectedIndex = previewAdapter.getCurrentSelectedIndex();
        if (parentActivity.selectedGalleryObjects.size() > currentSelectedIndex) {
            parentActivity.selectedGalleryObjects.get(currentSelectedIndex).setSelected(false);
            previewAdapter.setCurrentSelection(0);
            previewAdapter.notifyItemChanged(currentSelectedIndex);
        }
        previewAdapter.setCurrentSelection(0);
        mediaSelectedListener.enableMultiSelectMode();

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // An existing GalleryFragment found by tag is reused, which keeps its state. The
        // back-stack entry lets back return to this preview.
        if (fm.findFragmentByTag("GalleryFragment") != null) {
            GalleryFragment fragment = (GalleryFragment) fm.findFragmentByTag("GalleryFragment");
            ft.replace(R.id.main_layout, fragment, "GalleryFragment");
            ft.addToBackStack("GalleryFragment");
            ft.commit();
        } else {
            GalleryFragment galleryFragment = GalleryFragment.newInstance();
            ft.replace(R.id.main_layout, galleryFragment, "GalleryFragment");
            ft.addToBackStack("GalleryFragment");
            ft.commit();
        }
    }

    @Override
    public void onPreviewTileSelected(Uri uri, int previousSelectedIndex, int currentSelection) {
        // With a single item there is nothing to switch to, so the selection stays at 0. For
        // example, previous 0 and current 2: item 0 is deselected, item 2 is selected and
        // previewed, and rows 0 and 2 are rebound.
        if (parentActivity.selectedGalleryObjects.size() > 1) {
            GalleryObject previousSelectedGalleryObject = parentActivity.selectedGalleryObjects.get(previousSelectedIndex);
            GalleryObject currentSelectedGalleryObject = parentActivity.selectedGalleryObjects.get(currentSelection);
            setPreview(currentSelectedGalleryObject);
            previousSelectedGalleryObject.setSelected(false);
            currentSelectedGalleryObject.setSelected(true);
            previewAdapter.setCurrentSelection(currentSelection);

            previewAdapter.notifyItemChanged(previousSelectedIndex);
            previewAdapter.notifyItemChanged(currentSelection);

        } else {
            previewAdapter.setCurrentSelection(0);
        }

    }

    @Override
    public void onDeleteIconClicked(int index) {
        // After the removal, the same index now points at the next item. If the last item was
        // removed, index equals the new size and steps back one. For example, deleting index 2 of
        // 3 leaves size 2 and selects index 1. Deleting index 1 of 3 keeps index 1, which now
        // holds the former item 2. Deleting the only item leaves the list empty and changes
        // nothing else.
        GalleryObject toBeDeleted = parentActivity.selectedGalleryObjects.get(index);
        toBeDeleted.setSelected(false);
        parentActivity.selectedGalleryObjects.remove(index);
        if (index != 0 && index == parentActivity.selectedGalleryObjects.size()) {
            if (parentActivity.selectedGalleryObjects.get(index - 1) != null) {
                index -= 1;
            }
        }

        if (parentActivity.selectedGalleryObjects.size() > index) {
            GalleryObject previousGalleryObject = parentActivity.selectedGalleryObjects.get(index);
            if (previousGalleryObject == null) {
                return;
            }
            previewAdapter.setCurrentSelection(index);
            previousGalleryObject.setSelected(true);
            setPreview(previousGalleryObject);
            // A full rebind is needed because every position after the removed one has shifted.
            previewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // The shared selection is emptied on every back press, so a later return to the gallery
        // starts with nothing chosen.
        parentActivity.selectedGalleryObjects.clear();
        if (fromCameraFragment) {
            // In the camera flow, the fragment is popped only when more than one back-stack entry
            // exists.
            if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 1)
                parentActivity.popFragment(null);
        } else{
            if (parentActivity.multiSelectModeEnabled) {
                int backStackCount = getActivity().getSupportFragmentManager().getBackStackEntryCount();
                // Pops back down to a single entry. For example, a count of 3 runs two pops, and
                // each queued popBackStack runs asynchronously.
                for (int i = backStackCount; i>1; i--){
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }else {
                parentActivity.popFragment("GalleryFragment");
            }
        }
    }
}
