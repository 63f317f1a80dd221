/*
 * Popup image entries together with an update time.
 */
package com.jalnevik.coincola.bean.pops;

import java.util.List;

public class PopImageConfigBean {
    public List<PopImageBean> items;
    public long updateTime;
}
