/*
 * Fields start empty, not null, so they can be shown without null checks.
 */
package com.eldevan.burungruak;

/**
 * What a track's tag says of it.
 */
public class TrackInfo {

    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";
}
