package com.zalsano.joburg2c.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the upload_image reply's data: the URL where the uploaded image is served and the
 * URL of the album that holds it.
 */
public class UploadPicture {
    private static final String TAG = UploadPicture.class.getSimpleName();

    @SerializedName("url")
    private String url;

    @SerializedName("album_url")
    private String albumUrl;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAlbumUrl() {
        return albumUrl;
    }
}
