/*
 * Ten-stage subset of RawStage without the complaint and arbitration constants; each name matches
 * a RawStage constant.
 */
package com.jalnevik.coincola.bean.otc;

public enum Stage {
         NONE,
         PLACED_ORDER,
         BUYER_PAID,
         SELLER_CONFIRMED,
         BUYER_COMMENTED,
         SELLER_COMMENTED,
         FINISHED,
         CLOSED,
         PAID_CLOSED,
         EXPIRED
}
