/*
 * Holds a list of trusted users together with a total count.
 */
package com.jalnevik.coincola.model.network.retrofit.response.user;

import com.jalnevik.coincola.bean.user.SimpleUserBean;

import java.util.List;

public class TrustUserListResponse {
    public int total;
    public List<SimpleUserBean> users;


}
