package com.jalnevik.coincola.utils

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.widget.TextView
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.coupons.CouponType
import com.jalnevik.coincola.bean.coupons.SceneCouponBean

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
    ): Dialog {
        val rows = arrayOf(ctx.getString(R.string.coupon_not_used)) +
            coupons.map { label(ctx, it) }.toTypedArray()
        val checked = if (selected == null) 0 else coupons.indexOfFirst { it.id == selected.id } + 1
        return AlertDialog.Builder(ctx)
            .setTitle(R.string.coupon_choose)
            .setSingleChoiceItems(rows, checked) { dialog, which ->
                dialog.dismiss()
                onSelected(if (which == 0) null else coupons[which - 1])
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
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
