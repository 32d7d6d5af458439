package com.lannolor.deathrace;

import android.graphics.Bitmap;

/** Represents a single list menu button. */
public class ListMenuButton {

    /** Label of the button. */
    public String label;

    /** Image attached to the button. */
    public Bitmap image;

    /** Button is an object which stores a image and a text label. */
    public ListMenuButton(String label, Bitmap image) {
        // Label and image are stored as given; either may be null, nothing is checked here.
        this.label = label;
        this.image = image;
    }
}
