/*
 * Pairs the splash and popup image configurations, which share one bean type.
 */
package com.jalnevik.coincola.model.network.retrofit.response.others;

import com.jalnevik.coincola.bean.pops.PopImageConfigBean;

public class PopImageConfigResponse {
    public PopImageConfigBean splashs;
    public PopImageConfigBean popups;

}
