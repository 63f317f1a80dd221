package com.jalnevik.coincola.utils

import android.content.Context
import android.widget.TextView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.coupons.CouponType
import com.jalnevik.coincola.bean.coupons.SceneCouponBean
import com.jalnevik.coincola.ui.coupons.CouponSelectDialog

/**
 * The coupon a trade may use: its label, and the dialog to choose it from the coupons offered.
 */
object CouponDialogHelper {

    /**
     * Shows the coupon on the label, or that none is used.
     */
    @JvmStatic
    fun bindCoupon(tv: TextView, coupon: SceneCouponBean?) {
        tv.text = if (coupon == null) tv.context.getString(R.string.coupon_not_used) else label(tv.context, coupon)
    }

    /**
     * Lets the user pick one of the coupons, or none (the first row). onSelected gets the choice;
     * the dialog closes with it.
     */
    @JvmStatic
    fun showDialog(
        ctx: Context,
        coupons: List<SceneCouponBean>,
        selected: SceneCouponBean?,
        onSelected: (SceneCouponBean?) -> Unit
    ): CouponSelectDialog {
        val rows = listOf(ctx.getString(R.string.coupon_not_used)) + coupons.map { label(ctx, it) }
        val checked = if (selected == null) 0 else coupons.indexOfFirst { it.id == selected.id } + 1
        val dialog = CouponSelectDialog(ctx, rows, checked) { which ->
            onSelected(if (which == 0) null else coupons[which - 1])
        }
        dialog.show()
        return dialog
    }

    @JvmStatic
    fun containsCoupon(coupons: List<SceneCouponBean>, id: String?): Boolean = coupons.any { it.id == id }

    /**
     * A discount coupon shows its discount; any other its award.
     */
    private fun label(ctx: Context, coupon: SceneCouponBean): String =
        if (coupon.coupon_type == CouponType.DISCOUNT) {
            ctx.getString(R.string.coupon_label_discount, coupon.award_discount.orEmpty())
        } else {
            ctx.getString(
                R.string.coupon_label_award,
                coupon.award_amount.orEmpty(),
                coupon.award_crypto_currency.orEmpty()
            )
        }
}
