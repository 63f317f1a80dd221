/*
 * Describes another user's profile along with block and trust flags and a trade count.
 */
package com.jalnevik.coincola.model.network.retrofit.response.user;

import com.jalnevik.coincola.bean.user.UserProfileBean;

public class OtherUserProfileResponse {
    public boolean block;
    public UserProfileBean user;
    public int trade_count;
    public boolean trust;

}
