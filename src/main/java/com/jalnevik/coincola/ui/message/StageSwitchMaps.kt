package com.jalnevik.coincola.ui.message

import com.jalnevik.coincola.bean.otc.RawStage

/**
 * The order screen's stage text picks its branch by a case number per raw stage: 1 the buyer's
 * appeal of an unpaid order, 2 the seller's appeal, then the plain stages; 0 for NONE.
 */
object StageSwitchMaps {
    private val ORDER = listOf(
        RawStage.NOT_PAID_COMPLAINING, RawStage.IDLE_SELLER_COMPLAINING, RawStage.PLACED_ORDER,
        RawStage.BUYER_PAID, RawStage.SELLER_CONFIRMED, RawStage.BUYER_COMMENTED, RawStage.ARBITRATION_CLOSED,
        RawStage.SELLER_COMMENTED, RawStage.ARBITRATION_CONFIRMED, RawStage.FINISHED, RawStage.CLOSED,
        RawStage.PAID_CLOSED, RawStage.EXPIRED
    )

    @JvmField
    val rawStageMap = IntArray(RawStage.values().size) { ORDER.indexOf(RawStage.values()[it]) + 1 }
}
