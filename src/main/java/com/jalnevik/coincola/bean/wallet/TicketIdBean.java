/*
 * Ticket id with a creation time in milliseconds; isAvailable is true only while it is fresh.
 */
package com.jalnevik.coincola.bean.wallet;

import android.text.TextUtils;

public class TicketIdBean {
    public String ticket_id;
    public long timestamp;

    /**
     * Needs a non-empty id and less than 480000 ms elapsed; at exactly 480000 ms it returns false.
     */
    public boolean isAvailable() {
        //8分钟有效期
        return !TextUtils.isEmpty(ticket_id) && System.currentTimeMillis() - timestamp < 8 * 60 * 1000;
    }
}
