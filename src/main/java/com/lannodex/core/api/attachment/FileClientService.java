/*
 * Files of the conversation: the app's folder for them (files/LannoDex/<image|video|audio|other>/),
 * copies of picked documents, uploads (POST /v1/files), downloads (GET /v1/files/{blobKey}) and
 * the bitmaps the rows show (message images, thumbnails, avatars).
 */
package com.lannodex.core.api.attachment;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.LruCache;

import com.lannodex.commons.KBMLog;
import com.lannodex.commons.LannoDexService;
import com.lannodex.commons.file.FileUtils;
import com.lannodex.commons.json.GsonUtils;
import com.lannodex.core.api.HttpRequestUtils;
import com.lannodex.core.api.conversation.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FileClientService {

    private static final String TAG = "FileClientService";
    private static final String FOLDER = "LannoDex";
    private static final LruCache<String, Bitmap> videoThumbnails = new LruCache<>(16);
    private final Context context;

    public FileClientService(Context context) {
        this.context = LannoDexService.getContext(context);
    }

    /** A file of that name in the app's folder for its kind of content; the folder is made. */
    public static File getLannoDexInternalFilePath(String fileName, Context context, String mimeType) {
        String kind = "other";
        for (String each : new String[]{"image", "video", "audio"}) {
            if (mimeType != null && mimeType.startsWith(each)) kind = each;
        }
        File folder = new File(context.getFilesDir(), FOLDER + File.separator + kind);
        folder.mkdirs();
        return new File(folder, fileName);
    }

    /** The document's last-modified time (ms), or 0 when the provider doesn't tell. */
    public static long getDocumentCreationDate(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) return new File(uri.getPath()).lastModified();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{DocumentsContract.Document.COLUMN_LAST_MODIFIED}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : 0;
        }
    }

    /**
     * The file in the app's folder that a copy of the content will take, or null: its name where that
     * is free, else the name with "_1", "_2"... before the extension, so no earlier file is overwritten.
     */
    public static File getFileFromUri(Uri uri, Context context) {
        try {
            String name = FileUtils.getFileName(context, uri);
            if (TextUtils.isEmpty(name)) name = "file_" + System.currentTimeMillis();
            String mimeType = FileUtils.getMimeTypeByContentUriOrOther(context, uri);
            int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
            File file = getLannoDexInternalFilePath(name, context, mimeType);
            for (int n = 1; file.exists(); n++) {
                file = getLannoDexInternalFilePath(name.substring(0, dot) + "_" + n + name.substring(dot), context, mimeType);
            }
            return file;
        } catch (RuntimeException e) {
            KBMLog.e(TAG, "getFileFromUri", String.valueOf(e));
            return null;
        }
    }

    /** Copies the content into the file; false when it can't. */
    public boolean writeFile(Uri uri, File file) {
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            if (in == null) return false;
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return true;
        } catch (IOException | RuntimeException e) {
            KBMLog.e(TAG, "writeFile", String.valueOf(e));
            return false;
        }
    }

    /** Blocks: uploads the local file; the server's metadata of it. */
    public FileMeta uploadFile(String filePath) throws IOException {
        FileMeta fileMeta = (FileMeta) GsonUtils.getObjectFromJson(new HttpRequestUtils(context).upload("/v1/files",
                new File(filePath), FileUtils.getMimeType(filePath)), FileMeta.class);
        if (fileMeta == null) throw new IOException("Unreadable answer to the upload");
        return fileMeta;
    }

    /** Blocks: downloads the file into the app's folder (named "<blobKey>_<name>") and returns it. */
    public File downloadFile(FileMeta fileMeta) throws IOException {
        File target = getLannoDexInternalFilePath(fileMeta.getBlobKey() + "_" + fileMeta.getName(), context, fileMeta.getContentType());
        File part = new File(target.getPath() + ".part");
        new HttpRequestUtils(context).download("/v1/files/" + Uri.encode(fileMeta.getBlobKey()), part);
        if (!part.renameTo(target)) throw new IOException("Can't write " + target);
        return target;
    }

    /** Blocks: the image at a local path or a URL (downloaded once into the cache), or null. */
    public Bitmap loadMessageImage(Context context, String url) {
        if (TextUtils.isEmpty(url)) return null;
        File file = new File(url);
        if (!file.isFile()) {
            File folder = new File(this.context.getCacheDir(), "kbm_images");
            folder.mkdirs();
            file = new File(folder, UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString());
            try {
                if (!file.isFile()) new HttpRequestUtils(this.context).download(url, file);
            } catch (IOException e) {
                KBMLog.e(TAG, "loadMessageImage", String.valueOf(e));
                file.delete();
                return null;
            }
        }
        return decodeFile(file.getPath(), 0);
    }

    /** Blocks: the thumbnail of an attachment, from its local file or else its thumbnail URL; null when there is none. */
    public Bitmap getOrDownloadThumbnailImageForRemoteVideo(Context context, Message message, int width, int height) {
        if (message.getFilePaths() != null) return localImage(message.getFilePaths().get(0), width);
        FileMeta fileMeta = message.getFileMetas();
        return fileMeta != null ? loadMessageImage(context, fileMeta.getThumbnailUrl()) : null;
    }

    /** A local file's picture: a frame of a video, else the image decoded for about the width; null when there is none. */
    Bitmap localImage(String path, int width) {
        return FileUtils.getMimeType(path).startsWith("video") ? getOrCreateVideoThumbnailFromLocalFilePath(path) : decodeFile(path, width);
    }

    /** A frame of the local video, made once per path; null when none can be made. */
    public Bitmap getOrCreateVideoThumbnailFromLocalFilePath(String filePath) {
        Bitmap thumbnail = videoThumbnails.get(filePath);
        if (thumbnail == null) {
            thumbnail = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
            if (thumbnail != null) videoThumbnails.put(filePath, thumbnail);
        }
        return thumbnail;
    }

    /** The image file decoded, scaled down by powers of two to about the width (0: full size); null when it is no image. */
    private static Bitmap decodeFile(String path, int width) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (width > 0 && options.outWidth / (options.inSampleSize * 2) >= width) options.inSampleSize *= 2;
        return BitmapFactory.decodeFile(path, options);
    }
}
