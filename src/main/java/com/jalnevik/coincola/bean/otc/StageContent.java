/*
 * Superset of RawStage that keeps its constants in the same relative order and adds an expiration
 * warning, a trade restart, and customer-service join and exit entries.
 */
package com.jalnevik.coincola.bean.otc;

/**
 * 所有内容
 *
 */
public enum StageContent {
        NONE,
        PLACED_ORDER,
        EXPIRATION_WARNING,
        TRADE_RESTARTED,
        BUYER_PAID,
        NOT_PAID_COMPLAINING,
        IDLE_SELLER_COMPLAINING,
        SELLER_CONFIRMED,
        BUYER_COMMENTED,
        ARBITRATION_CLOSED,
        SELLER_COMMENTED,
        ARBITRATION_CONFIRMED,
        FINISHED,
        CLOSED,
        PAID_CLOSED,
        EXPIRED,

        /**
         * These four have no RawStage counterpart, so RawStage.valueOf throws on their names.
         */
        CUSTOMER_SERVICE_JOINED,
        CUSTOMER_SERVICE_EXITED,
        PAID_CLOSED_CUSTOMER_SERVICE_EXITED,
        SELLER_CONFIRMED_CUSTOMER_SERVICE_EXITED
}
