package com.pelnenix.bearing.client.global.controller;

/**
 * The row a list should be scrolled to.
 */
public class ListPosition {

    /**
     * Stored as given: neither the constructor nor the setter checks the range.
     */
    private int position;

    public ListPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
