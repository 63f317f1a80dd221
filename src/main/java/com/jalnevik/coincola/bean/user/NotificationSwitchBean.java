/*
 * One notification type and whether its switch is on.
 */
package com.jalnevik.coincola.bean.user;

public class NotificationSwitchBean {

    /**
     * status : false
     * notification_type : INBOX_PUSH_NOTIFICATION
     */
    public String notification_type;
    public boolean status;
}
