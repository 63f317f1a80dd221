/*
 * Small user record: id, name, avatar, trade count and a nested ReputationBean.
 */
package com.jalnevik.coincola.bean.user;

public class SimpleUserBean {

    public int trade_count;
    public String id;
    public String name;
    public String avatar;
    public ReputationBean reputation;
}
