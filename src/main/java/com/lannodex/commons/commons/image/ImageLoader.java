/*
 * Loads bitmaps for ImageViews off the main thread. A subclass makes the bitmap for a data object
 * in processBitmap; the loader shows a placeholder meanwhile, caches the result under the data's
 * text form, scales it down to the loader's size and shows it only if the view still wants that
 * data. Fields are private so that subclasses written as anonymous classes see their own
 * enclosing members.
 */
package com.lannodex.commons.commons.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.lannodex.commons.LannoDexService;
import com.lannodex.commons.task.KBMAsyncTask;
import com.lannodex.commons.task.KBMTask;

import java.util.Map;
import java.util.WeakHashMap;

public abstract class ImageLoader {

    private static final int FADE_IN_MILLIS = 200;
    private final Context appContext;
    private final int maxImageSize;
    private final Map<ImageView, Object> pending = new WeakHashMap<>();
    private ImageCache imageCache;
    private int loadingImageResId;
    private boolean fadeInBitmap = true;

    public ImageLoader(Context context, int imageSize) {
        this.appContext = LannoDexService.getContext(context);
        this.maxImageSize = imageSize;
    }

    /** Makes the bitmap for the data; runs on a background thread and may return null. */
    protected abstract Bitmap processBitmap(Object data);

    public void setLoadingImageResourceId(int resId) {
        loadingImageResId = resId;
    }

    public void setImageFadeIn(boolean fadeIn) {
        fadeInBitmap = fadeIn;
    }

    public void addImageCache(FragmentManager fragmentManager, float memoryShare) {
        imageCache = ImageCache.getInstance(fragmentManager, memoryShare);
    }

    public void loadImage(Object data, ImageView imageView) {
        if (imageView == null) {
            return;
        }
        pending.put(imageView, data);
        final String key = data != null ? String.valueOf(data) : null;
        Bitmap cached = imageCache != null ? imageCache.getBitmapFromMemCache(key) : null;
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        if (loadingImageResId != 0) {
            imageView.setImageResource(loadingImageResId);
        }
        if (data == null) {
            return;
        }
        KBMTask.execute(new KBMAsyncTask<Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground() {
                Bitmap bitmap = scaled(processBitmap(data));
                if (imageCache != null) {
                    imageCache.addBitmapToCache(key, bitmap);
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null && pending.get(imageView) == data) {
                    pending.remove(imageView);
                    show(imageView, bitmap);
                }
            }
        });
    }

    private Bitmap scaled(Bitmap bitmap) {
        if (bitmap == null || maxImageSize <= 0) {
            return bitmap;
        }
        int largest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (largest <= maxImageSize) {
            return bitmap;
        }
        float scale = (float) maxImageSize / largest;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    private void show(ImageView imageView, Bitmap bitmap) {
        BitmapDrawable image = new BitmapDrawable(appContext.getResources(), bitmap);
        if (!fadeInBitmap) {
            imageView.setImageDrawable(image);
            return;
        }
        Drawable start = loadingImageResId != 0 ? ContextCompat.getDrawable(appContext, loadingImageResId) : null;
        TransitionDrawable transition = new TransitionDrawable(new Drawable[]{
                start != null ? start : new ColorDrawable(Color.TRANSPARENT), image});
        imageView.setImageDrawable(transition);
        transition.startTransition(FADE_IN_MILLIS);
    }
}
