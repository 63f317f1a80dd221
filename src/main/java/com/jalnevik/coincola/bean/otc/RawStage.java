/*
 * Fourteen order stages, including complaint and arbitration states. Every name in Stage also
 * appears here, so a Stage name resolves through RawStage.valueOf.
 */
package com.jalnevik.coincola.bean.otc;

public enum RawStage {
         NONE,
         PLACED_ORDER,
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
         EXPIRED
}
