/*
 * One banner entry: a link URL, an image URL and a drawable used as its placeholder.
 */
package com.jalnevik.coincola.bean.other;

import androidx.annotation.DrawableRes;

import com.jalnevik.coincola.R;

public class BannerBean {
    public String url;
    public String imageUrl;

    @DrawableRes
    public int placeholder = R.drawable.otc_banner_default;

    /**
     * Keeps the default placeholder. The two-argument constructor replaces it and leaves imageUrl
     * null.
     */
    public BannerBean(){};

    public BannerBean(String url, @DrawableRes int placeholder) {
        this.url = url;
        this.placeholder = placeholder;
    }
}
