/*
 * Describes one positioned view element as a rectangle given by its left, top, right and bottom
 * edges. It can also carry a background colour, an image source (url, resource id or loaded
 * bitmap) and text with a colour and size.
 */
package com.jalnevik.coincola.bean.redpacket;

import android.graphics.Bitmap;

import androidx.annotation.ColorInt;

public class ViewParams {

    /**
     * backgroundColor : 0
     * bottom : 647
     * left : 171.59375
     * top : 612.328125
     */
    public float left;
    public float top;
    public float right;
    public float bottom;

    public @ColorInt int backgroundColor;
    public String imageUrl;
    public int imageRes;
    public String text;
    public @ColorInt int textColor;
    public int textSize;

    public Bitmap imageData;

    public ViewParams(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Sets only the top-left corner, so right and bottom keep Java's default 0.0f.
     */
    public ViewParams(float left, float top) {
        this.left = left;
        this.top = top;
    }

    public ViewParams() {
    }
}
