package com.zenlavo.pollingsdk.model;

/**
 * An uploaded image given as an answer's value: where it is on the hub.
 */
public class ImageRef {

    /**
     * JSONHelper stores this as {"url": ...} and reads it back from there.
     */
    private final String url;

    public ImageRef(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
