/*
 * Wraps the list of notification switch entries read from notification_switches.
 */
package com.jalnevik.coincola.model.network.retrofit.response.user;

import com.jalnevik.coincola.bean.user.NotificationSwitchBean;

import java.util.List;

public class NotificationSwitchResponse {

    public List<NotificationSwitchBean> notification_switches;
}
