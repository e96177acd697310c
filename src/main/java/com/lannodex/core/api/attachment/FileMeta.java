/*
 * What the server knows of an uploaded file (the answer of POST /v1/files, passed on with the
 * message); the bytes are at GET /v1/files/{blobKey}.
 */
package com.lannodex.core.api.attachment;

public class FileMeta {

    private String blobKey;
    private String name;
    private String contentType;
    private long size;
    private String url;
    private String thumbnailUrl;
    private Long createdAtTime;

    public String getBlobKey() {
        return blobKey;
    }

    public String getName() {
        return name;
    }

    public String getContentType() {
        return contentType;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
