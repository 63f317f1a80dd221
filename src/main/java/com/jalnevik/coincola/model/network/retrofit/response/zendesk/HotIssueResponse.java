/*
 * Deserialized body with two lists of hot-issue items, where faq uses the nested articles type,
 * and one link string.
 */
package com.jalnevik.coincola.model.network.retrofit.response.zendesk;

import com.jalnevik.coincola.bean.zendesk.HotIssueBean;

import java.util.List;

public class HotIssueResponse {
    public List<HotIssueBean> home;
    public List<HotIssueBean.HotArticles> faq;
    public String zendeskLink;
}
