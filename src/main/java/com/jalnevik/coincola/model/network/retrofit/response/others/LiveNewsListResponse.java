/*
 * Wraps the list of live news items read from the lives key.
 */
package com.jalnevik.coincola.model.network.retrofit.response.others;

import com.jalnevik.coincola.bean.news.LiveNewsBean;

import java.util.List;

public class LiveNewsListResponse {

    public List<LiveNewsBean> lives;
}
