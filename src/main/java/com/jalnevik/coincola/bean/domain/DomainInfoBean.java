/*
 * Plain public-field record about one host's requests, with no logic.
 */
package com.jalnevik.coincola.bean.domain;

public class DomainInfoBean {
    public String host;
    public long count;
    public long request_date;
    public String result_code;
    public String dns;
    public String request_id;
}
