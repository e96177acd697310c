/*
 * The one HTTP helper of the core: blocking calls to the chat server set in KBMPrefSettings
 * (a path starting with "/" is appended to it; a full URL is used as is), with the logged-in
 * user's bearer token and the pins of KBMCertificatePinningHandler on HTTPS. A non-2xx answer
 * throws HttpException carrying the server's JSON "status" text.
 */
package com.lannodex.core.api;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.lannodex.commons.data.KBMPrefSettings;
import com.lannodex.commons.json.GsonUtils;
import com.lannodex.core.api.account.user.LannoDexUserPreference;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

public class HttpRequestUtils {

    /**
     * An IOException, so callers that catch IOException also get HTTP errors; code is the HTTP
     * status.
     */
    public static class HttpException extends IOException {
        public final int code;

        public HttpException(int code, String status) {
            super(status);
            this.code = code;
        }
    }

    private final Context context;

    public HttpRequestUtils(Context context) {
        this.context = context;
    }

    public String get(String path) throws IOException {
        // text reads the whole answer, then disconnects.
        return text(request(path, "GET", null, null, 0, null));
    }

    public String postJson(String path, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        // The length is passed but only used for file uploads, which use fixed-length streaming.
        return text(request(path, "POST", "application/json; charset=utf-8", new ByteArrayInputStream(body), body.length, null));
    }

    /** Posts the file as the raw body, its name in the header X-File-Name. */
    public String upload(String path, File file, String contentType) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            // The file stream is closed only after text has read the answer.
            return text(request(path, "POST", contentType != null ? contentType : "application/octet-stream", in, file.length(), file.getName()));
        }
    }

    public void download(String path, File target) throws IOException {
        HttpURLConnection connection = request(path, "GET", null, null, 0, null);
        // request throws before this point on a non-2xx answer, so the target file is not created
        // then.
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
        } catch (IOException e) {
            // Removes a partly written file, so a failed download leaves no truncated target.
            target.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
    }

    /** Sends the request and returns the connection of a 2xx answer. */
    private HttpURLConnection request(String path, String method, String contentType, InputStream body, long length, String fileName) throws IOException {
        // For example, a server address S and the path /v1/login give S + /v1/login; any other
        // path must be a full URL.
        if (path.startsWith("/")) {
            String server = KBMPrefSettings.getInstance(context).getServerUrl();
            if (TextUtils.isEmpty(server)) throw new IOException("No chat server address is set");
            path = server + path;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        String token = LannoDexUserPreference.getInstance(context).getToken();
        // With no kept token the request goes out without an Authorization header.
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (connection instanceof HttpsURLConnection) {
            // Must happen before getOutputStream or getResponseCode, which open the connection, so
            // the pin check runs during the handshake.
            KBMCertificatePinningHandler.getInstance().apply((HttpsURLConnection) connection);
        }
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                // Files are streamed; a JSON body is buffered so that a 401's status text stays readable.
                if (fileName != null) {
                    connection.setRequestProperty("X-File-Name", fileName);
                    // The bytes written must add up to exactly file.length().
                    connection.setFixedLengthStreamingMode(length);
                }
                try (OutputStream out = connection.getOutputStream()) {
                    copy(body, out);
                }
            }
            // For a request with no body, this is the call that connects and sends the request.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                // For example, a 404 with the body {"status":"Not found"} throws
                // HttpException(404, "Not found"); with no body, or no status in it, the message
                // becomes "HTTP 404".
                JsonObject error = (JsonObject) GsonUtils.getObjectFromJson(read(connection.getErrorStream()), JsonObject.class);
                String status = error != null && error.has("status") ? error.get("status").getAsString() : null;
                throw new HttpException(code, !TextUtils.isEmpty(status) ? status : "HTTP " + code);
            }
            return connection;
        } catch (IOException e) {
            connection.disconnect();
            throw e;
        }
    }

    private static String text(HttpURLConnection connection) throws IOException {
        try {
            return read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream can return null; the empty text then gives no status, so the message
        // falls back to "HTTP <code>".
        if (in == null) return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(stream, out);
            // Decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        }
    }

    /**
     * Leaves both streams open; callers close them with try-with-resources.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    }
}
