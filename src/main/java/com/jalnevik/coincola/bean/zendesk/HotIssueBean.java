/*
 * Holds one titled, linked group of frequently asked items; each article is its own title and URL
 * pair.
 */
package com.jalnevik.coincola.bean.zendesk;

import java.util.List;

public class HotIssueBean {

    public String title;

    public String url;

    public List<HotArticles> articles;

    public static class HotArticles {
        public String title;
        public String url;
    }
}
