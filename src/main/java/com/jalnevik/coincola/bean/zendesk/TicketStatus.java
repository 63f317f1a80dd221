/*
 * Lists the six lower-case ticket status strings allowed in a field annotated @TicketStatus. Lint
 * enforces them through @StringDef, and source retention drops the annotation at compile time.
 */
package com.jalnevik.coincola.bean.zendesk;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({
        // A string outside these six is flagged only by lint; nothing checks it at runtime.
        TicketStatus.CLOSED,
        TicketStatus.HOLD,
        TicketStatus.NEW,
        TicketStatus.OPEN,
        TicketStatus.PENDING,
        TicketStatus.SOLVED
})
@Retention(RetentionPolicy.SOURCE)
public @interface TicketStatus{
    /**
     * 关闭
     */
    String CLOSED="closed";

    /**
     * 暂停
     */
    String HOLD="hold";

    /**
     * 新建
     */
    String NEW="new";

    /**
     * 打开
     */
    String OPEN="open";

    /**
     * 待定
     */
    String PENDING="pending";

    /**
     * 解决的
     */
    String SOLVED="solved";
}
