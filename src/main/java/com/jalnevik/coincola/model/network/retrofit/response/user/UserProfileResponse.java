/*
 * Carries a user profile together with its notification switches, an evaluated country code and a
 * referral page string.
 */
package com.jalnevik.coincola.model.network.retrofit.response.user;

import com.jalnevik.coincola.bean.user.NotificationSwitchBean;
import com.jalnevik.coincola.bean.user.UserProfileBean;

import java.util.List;

public class UserProfileResponse {

    public UserProfileBean user;
    public List<NotificationSwitchBean> notification_switches;
    public String evaluated_country_code;
    public String referral_page;
}
