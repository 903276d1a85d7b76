/*
 * Holds one video player choice: an id, a display title and an image resource id, all set once in
 * the constructor and read only through getters.
 */
package com.landetra.atlas;

/**
 * A video player offered by PlayerChooser: its id is the value stored as the default player.
 */
public class Player {
    private int id;
    private String title;
    private int imageResource;

    public Player(int id, String title, int imageResource) {
        this.id = id;
        this.title = title;
        this.imageResource = imageResource;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getImageResource() {
        return imageResource;
    }
}
