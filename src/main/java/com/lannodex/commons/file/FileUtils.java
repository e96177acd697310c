/*
 * File names, extensions and MIME types of local files and content URIs, and the optional
 * customization settings file that an app ships in its assets.
 */
package com.lannodex.commons.file;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FileUtils {

    /** The asset an app adds to customize the kit's screens (KBMCustomizationSettings as JSON). */
    private static final String SETTINGS_FILE = "lannodex-settings.json";
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";
    private static final List<String> SUPPORTED_VIDEOS = Arrays.asList("mp4", "3gp", "webm", "mkv", "mov");

    /** The extension after the last dot of the name or path, in lower case; "" when it has none. */
    public static String getFileFormat(String fileName) {
        if (fileName == null) {
            return "";
        }
        String name = fileName.substring(fileName.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static String guessMimeType(String fileName) {
        String extension = getFileFormat(fileName);
        if (extension.isEmpty()) {
            return null;
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type != null ? type : URLConnection.guessContentTypeFromName("file." + extension);
    }

    /** The MIME type that the name's extension gives; application/octet-stream when unknown. */
    public static String getMimeType(String path) {
        String type = guessMimeType(path);
        return type != null ? type : DEFAULT_MIME_TYPE;
    }

    public static boolean isSupportedVideo(String fileName) {
        return SUPPORTED_VIDEOS.contains(getFileFormat(fileName));
    }

    /** The type the content provider reports, else the one the file name gives; may be null. */
    public static String getMimeTypeByContentUriOrOther(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String type = context.getContentResolver().getType(uri);
            if (type != null) {
                return type;
            }
        }
        return guessMimeType(getFileName(context, uri));
    }

    /** The display name of a content URI, else the last segment of its path. */
    public static String getFileName(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getString(0);
                }
            } catch (RuntimeException ignored) {
                // Providers that can't answer fall back to the path.
            }
        }
        return uri.getLastPathSegment();
    }

    /** The text of the settings asset, or null when the app ships none. */
    public static String loadSettingsJsonFile(Context context) {
        if (context == null) {
            return null;
        }
        try (InputStream in = context.getAssets().open(SETTINGS_FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            String json = new String(out.toByteArray(), StandardCharsets.UTF_8);
            return TextUtils.isEmpty(json.trim()) ? null : json;
        } catch (IOException e) {
            return null;
        }
    }
}
