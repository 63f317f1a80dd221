/*
 * Lists the three share categories (screenshot, news and H5 page) as lowercase strings, which lint
 * restricts through StringDef.
 */
package com.jalnevik.coincola.bean.config;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({ShareBusinessType.SCREENSHOTS, ShareBusinessType.NEWS, ShareBusinessType.H5_PAGE})
@Retention(RetentionPolicy.SOURCE)
public @interface ShareBusinessType {
    String SCREENSHOTS = "screenshots";//截图分享类
    String NEWS = "news";//新闻分享类
    String H5_PAGE = "h5_page";//H5页面分享类
}
