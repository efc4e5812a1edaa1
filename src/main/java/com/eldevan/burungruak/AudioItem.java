/*
 * Holds a track's display text and where to fetch it; the player screen lists title and
 * description, and shows location in the track info.
 */
package com.eldevan.burungruak;

/**
 * One track of a playlist. The location is the track's URL, or a path that the tracks' base URL
 * setting completes.
 */
public class AudioItem {

    public final String title;
    public final String description;
    public final String location;

    public AudioItem(String title, String description, String location) {
        this.title = title;
        this.description = description;
        this.location = location;
    }
}
