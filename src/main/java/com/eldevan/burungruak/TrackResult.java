/*
 * Carries one loaded track's source URI and local file path, both fixed once the object is built.
 */
package com.eldevan.burungruak;

/**
 * A loaded track: its URL and the cached file that holds it.
 */
public class TrackResult {

    public final String uri;
    public final String path;

    public TrackResult(String uri, String path) {
        this.uri = uri;
        this.path = path;
    }
}
