/*
 * Picks the string resource for an OTC order's raw stage and reads it through the Context, with
 * different wording for the buyer and the seller. Each public text method maps the stages whose
 * wording depends on the side. It passes every other stage, null included, to sharedText, which
 * names the common stages and falls back to otc_stage_none. isTradingStage works on Stage, not on
 * RawStage.
 */
package com.jalnevik.coincola.utils

import android.content.Context
import androidx.annotation.StringRes
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.RawStage
import com.jalnevik.coincola.bean.otc.Stage

/**
 * The words for an OTC order's stage, as the buyer or the seller sees it.
 */
object OtcStageUtils {

    @JvmStatic
    fun getBuyerStageText(ctx: Context, rawStage: RawStage?): String = ctx.getString(
        when (rawStage) {
            RawStage.PLACED_ORDER -> R.string.otc_stage_buyer_placed_order
            RawStage.BUYER_PAID -> R.string.otc_stage_buyer_paid
            RawStage.SELLER_CONFIRMED -> R.string.otc_stage_buyer_seller_confirmed
            // The comment stages are swapped between the two sides: here the buyer's comment reads
            // as the user's own, and the seller's comment as the other party's.
            RawStage.BUYER_COMMENTED -> R.string.otc_stage_self_commented
            RawStage.SELLER_COMMENTED -> R.string.otc_stage_other_commented
            else -> sharedText(rawStage)
        }
    )

    @JvmStatic
    fun getSellerStageText(ctx: Context, rawStage: RawStage?): String = ctx.getString(
        when (rawStage) {
            // This mirrors the buyer mapping for the same stages: BUYER_PAID gives
            // otc_stage_seller_buyer_paid here and otc_stage_buyer_paid for the buyer.
            RawStage.PLACED_ORDER -> R.string.otc_stage_seller_placed_order
            RawStage.BUYER_PAID -> R.string.otc_stage_seller_buyer_paid
            RawStage.SELLER_CONFIRMED -> R.string.otc_stage_seller_confirmed
            RawStage.BUYER_COMMENTED -> R.string.otc_stage_other_commented
            RawStage.SELLER_COMMENTED -> R.string.otc_stage_self_commented
            else -> sharedText(rawStage)
        }
    )

    /**
     * The stages that read the same from both sides.
     */
    @StringRes
    private fun sharedText(rawStage: RawStage?): Int = when (rawStage) {
        // Both complaint stages read as otc_stage_complaining, whichever side is viewing.
        RawStage.NOT_PAID_COMPLAINING, RawStage.IDLE_SELLER_COMPLAINING -> R.string.otc_stage_complaining
        RawStage.ARBITRATION_CLOSED -> R.string.otc_stage_arbitration_closed
        RawStage.ARBITRATION_CONFIRMED -> R.string.otc_stage_arbitration_confirmed
        RawStage.FINISHED -> R.string.otc_stage_finished
        RawStage.CLOSED -> R.string.otc_stage_closed
        RawStage.PAID_CLOSED -> R.string.otc_stage_paid_closed
        RawStage.EXPIRED -> R.string.otc_stage_expired
        else -> R.string.otc_stage_none
    }

    /**
     * An order is trading from its placing until the seller releases the coins.
     */
    @JvmStatic
    fun isTradingStage(stage: Stage?): Boolean = stage == Stage.PLACED_ORDER || stage == Stage.BUYER_PAID
}
