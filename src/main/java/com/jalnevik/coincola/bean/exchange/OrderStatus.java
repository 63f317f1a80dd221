/*
 * Lists order states and splits them into two groups. isActive covers matching and pending orders,
 * and isCompleted covers the other four. Each constant falls in exactly one group.
 */
package com.jalnevik.coincola.bean.exchange;

public enum OrderStatus {
    CANCELLED,
    FILLED,
    PARTIALLY_FILLED_ENDED,
    PARTIALLY_FILLED_MATCHING,
    PENDING,
    REJECTED;

    // 处理中
    public boolean isActive() {
        return this == PARTIALLY_FILLED_MATCHING
                || this == PENDING;
    }

    // 已完成
    public boolean isCompleted() {
        return this == CANCELLED
                || this == FILLED
                || this == PARTIALLY_FILLED_ENDED
                || this == REJECTED;
    }
}
