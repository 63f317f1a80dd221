/*
 * Shows the details of one wallet transaction, passed in as a Parcelable intent extra that
 * createIntent builds. onCreate stores the extra in transactionsBean and then binds it. Margin
 * records go through bindMarginTransaction and all others through bindNormalTransaction; each one
 * picks a title, an amount sign and a set of optional rows from the record's type string. Each
 * optional row is a ViewStub that a show method inflates and fills. Some rows copy a value to the
 * clipboard, open a user profile, or fetch an order and open its detail screen.
 */
package com.jalnevik.coincola.ui.wallet

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.wallet.margin.MarginTransactionsBean
import com.jalnevik.coincola.bean.wallet.OtcTransactionsBean
import com.jalnevik.coincola.bean.wallet.TransactionsBean
import com.jalnevik.coincola.lib.utils.TimeUtil
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.support.base.BaseBindingActivityKT2
import com.jalnevik.coincola.ui.message.OrderDetailActivity
import com.jalnevik.coincola.utils.ActivityNavigator
import com.jalnevik.coincola.utils.CryptoUtils
import com.jalnevik.coincola.utils.UserProfileNavigator
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import com.jalnevik.coincola.databinding.WalletDetailBinding
import kotlinx.coroutines.launch
import java.math.BigDecimal
import java.math.RoundingMode

class WalletDetailActivity : BaseBindingActivityKT2<WalletDetailBinding>() {
    /**
     * Number of decimal places for the record's crypto currency. The bind methods set it before
     * any row is built, and showFee reads it later to round the fee.
     */
    private var decimalScale = 0
    /**
     * Set once from the intent in onCreate. The show methods read it directly, and its runtime
     * subclass (margin or OTC) decides which rows can appear.
     */
    private lateinit var transactionsBean: TransactionsBean

    private fun bindTransaction() {
        // Checks the runtime type, so a margin record gets the margin layout (account and currency
        // rows) and every other record gets the normal layout.
        if (transactionsBean is MarginTransactionsBean) bindMarginTransaction(
            transactionsBean as MarginTransactionsBean
        )
        else bindNormalTransaction(transactionsBean)
    }

    /**
     * Rounds change_quantity, which is a decimal string here, to the currency's scale with
     * HALF_UP. For example, "1.234567" at scale 4 becomes 1.2346. The sign is then set by type
     * before the amount is drawn. The BigDecimal string constructor throws NumberFormatException
     * if the text is not a number.
     */
    private fun bindMarginTransaction(transactionsBean: MarginTransactionsBean) {
        decimalScale = CryptoUtils.getScale(transactionsBean.crypto_currency)
        // Every branch of the when below assigns this value, so it is never left unset.
        val str_details_action: String?
        var quantity: BigDecimal = BigDecimal(transactionsBean.change_quantity).setScale(
            decimalScale, RoundingMode.HALF_UP
        )

        // An unknown type falls through to else, where the raw type string becomes the title.
        // Unlike the normal path, no extra rows are added.
        when (transactionsBean.type) {
            "ASSET_TRANSFER" -> {
                // Whether the amount is shown as incoming or outgoing depends on sub_type, so the
                // sign is left to showTransferRemark.
                str_details_action = getString(R.string.wallet_detail_filtrate_transform_asset)

                // Also inflates the remark row when the sub_type is one of the four known
                // transfers.
                quantity = showTransferRemark(transactionsBean.sub_type, quantity)
            }

            "BORROW" -> {
                // 借贷
                str_details_action = getString(R.string.wallet_loan)
            }

            "REPAY" -> {
                // 还款
                str_details_action = getString(R.string.wallet_repay)

                // Repayments leave the account, so they are shown as negative and in red.
                quantity = quantity.negate()
            }

            "CALCULATE_INTEREST" -> {
                // 计提利息
                str_details_action = getString(R.string.margin_interest_bearing)
            }

            "DEDUCT_INTEREST" -> {
                // 扣除利息
                str_details_action = getString(R.string.margin_interest_discount)

                // Deducted interest leaves the account, so the amount is negated like a repayment.
                quantity = quantity.negate()
            }

            else -> str_details_action = transactionsBean.type;
        }

        // The same action text is used both as the screen title and in the action row.
        binding!!.titleBar.setTextCenter(str_details_action)

        // 记录时间
        binding!!.tvTime.setText(
            TimeUtil.format(transactionsBean.created, "yyyy-MM-dd HH:mm")
        )

        // 动作说明
        binding!!.tvAction.setText(str_details_action)

        // 数量 + 标识
        val amount = binding!!.tvAmount

        // Only strictly positive amounts get a "+" and green. A negative amount already carries
        // "-" from toPlainString, and zero gets no sign but is coloured red.
        if (quantity.signum() > 0) {
            amount.setTextColor(ContextCompat.getColor(this, R.color.green_secondary))
            amount.setText("+")
        } else amount.setTextColor(ContextCompat.getColor(this, R.color.red_primary))

        // toPlainString avoids exponent notation. For example, 1E-8 at scale 8 prints as
        // 0.00000001.
        amount.append(quantity.toPlainString() + " " + transactionsBean.crypto_currency)

        // Turns the pair symbol into display form, for example "BTC_USDT" becomes "BTC/USDT".
        showMarginAccount(transactionsBean.symbol.replace("_", "/", false))

        showMarginCurrency(transactionsBean.crypto_currency)
    }

    /**
     * Non-margin records arrive with quantity already a BigDecimal. Each known type chooses its
     * title, negates outgoing amounts, and inflates only the rows that fit that kind of movement.
     * Because a ViewStub can be inflated once only, every branch calls each show method at most
     * once.
     */
    private fun bindNormalTransaction(transactionsBean: TransactionsBean) {
        // 定义精度
        decimalScale = CryptoUtils.getScale(transactionsBean.crypto_currency)
        // 设置
        var quantity: BigDecimal = transactionsBean.quantity.setScale(
            decimalScale, RoundingMode.HALF_UP
        )

        // Additional Info
        val str_remark = transactionsBean.remark
        // Shared by both withdraw branches and the fallback for unknown types.
        val str_address_out: String = getString(R.string.wallet_detail_address_out)
        // The counterparty label used by BUY, SELL and the fallback.
        val str_user_out: String = getString(R.string.wallet_detail_trading_user)

        // Action
        var str_details_action: String? = null

        // This when has no else branch, so an unmatched type leaves str_details_action null and
        // triggers the catch-all block below.
        when (transactionsBean.type) {
            "INTERNAL_WITHDRAW" -> {
                // 平台内部 出
                str_details_action = getString(R.string.wallet_detail_filtrate_platform_out)
                // Outgoing movements are negated here, which makes the amount display red with a
                // leading minus.
                quantity = quantity.negate()

                // showAddress also inflates the tag row when the tx carries a tag.
                showAddress(str_address_out)
                showFee()

                val str_user_in: String = getString(R.string.wallet_detail_user_out)
                // The value is looked up from wallet_detail_user_out even though the local name
                // says in. The label comes from the resource id, not the variable name.
                showUser(str_user_in)

                showRemark(str_remark)
            }

            "INTERNAL_DEPOSIT" -> {
                // 平台内部 入

                str_details_action = getString(R.string.wallet_detail_filtrate_platform_in)
                // Deposits use the "in" label for the address row, while withdrawals use
                // str_address_out.
                val str_address_in: String = getString(R.string.wallet_detail_address_in)
                val str_user_in: String = getString(R.string.wallet_detail_user_in)

                showAddress(str_address_in)
                showFee()
                showUser(str_user_in)
            }

            "EXTERNAL_WITHDRAW" -> {
                // 外部提现 出
                str_details_action = getString(R.string.wallet_detail_filtrate_network_out)
                // External withdrawals show the network TXID row in addition to the address and
                // fee rows.
                quantity = quantity.negate()

                showAddress(str_address_out)
                showFee()
                showTxId()

                showRemark(str_remark)
            }

            "EXTERNAL_DEPOSIT" -> {
                // 外部充值 入
                str_details_action = getString(R.string.wallet_detail_filtrate_network_in)
                val str_address_in: String = getString(R.string.wallet_detail_address_in)

                showAddress(str_address_in)
                showFee()
                // showTxId always inflates its row, even when tx is null, in which case the value
                // stays empty.
                showTxId()
            }

            "BUY" -> {
                // 法币 买入
                str_details_action = getString(R.string.wallet_detail_filtrate_trade_in)

                // showUnitPrice and showTradeId do nothing unless the record is an
                // OtcTransactionsBean with a trade attached.
                showFee()
                showUnitPrice()
                showTradeId()
                // showUser prefers the tx user and falls back to the OTC trade's user only when tx
                // is null.
                showUser(str_user_out)
            }

            "SELL" -> {
                // 法币 出售
                str_details_action = getString(R.string.wallet_detail_filtrate_trade_out)

                // A sale sends crypto out of the wallet, so its amount is negated.
                quantity = quantity.negate()

                showFee()
                showUnitPrice()
                showTradeId()
                showUser(str_user_out)
            }

            "TRANSFER_FROM_OTC" -> {
                // 现货 从C2C账户 - 转入现货
                str_details_action =
                    getString(R.string.wallet_detail_filtrate_transform_asset)
                // Transfer records show a fixed direction text as the remark instead of the
                // record's own remark.
                val str_transfer: String =
                    getString(R.string.wallet_detail_transfer_from_otc)

                showFee()
                showRemark(str_transfer)
            }

            "TRANSFER_TO_OTC" -> {
                // 现货 转出到C2C账户
                str_details_action =
                    getString(R.string.wallet_detail_filtrate_transform_asset)
                // Moving to the C2C account reduces this wallet, so the amount is negated.
                quantity = quantity.negate()

                val str_transfer: String =
                    getString(R.string.wallet_detail_transfer_to_otc)

                showFee()
                showRemark(str_transfer)
            }

            "COMBO_INCOME" -> {
                // 组合收益
                str_details_action = getString(R.string.wallet_detail_filtrate_combo_income)
                // The record's own remark is shown, and showRemark skips the row if it is null or
                // empty.
                showRemark(str_remark)
            }

            "COMBO_OUTCOME" -> {
                // 组合支出
                str_details_action = getString(R.string.wallet_detail_filtrate_combo_expend)
                // Combo expenses are outgoing, so the amount is negated.
                quantity = quantity.negate()

                showRemark(str_remark)
            }

            "ADMIN_REWARD" -> {
                // 管理员 奖励
                str_details_action = getString(R.string.wallet_detail_admin_reward)
                // Rewards are incoming, so the sign is kept.
                showRemark(str_remark)
            }

            "CAMPAIGN_INCOME" -> {
                // 活动收益
                str_details_action =
                    getString(R.string.wallet_detail_filtrate_activity_income)
                // Campaign income keeps its sign and shows the record's remark.
                showRemark(str_remark)
            }

            "CAMPAIGN_OUTCOME" -> {
                // 活动支出
                str_details_action =
                    getString(R.string.wallet_detail_filtrate_activity_expend)
                // Campaign outcomes are outgoing, so the amount is negated.
                quantity = quantity.negate()

                showRemark(str_remark)
            }

            "ACTIVITY_REWARD" -> {
                // 活动奖励
                str_details_action =
                    getString(R.string.wallet_detail_filtrate_activity_reward)
                // Activity rewards keep their sign.
                showRemark(str_remark)
            }

            "TRANSFER_FROM_MARGIN" -> {
                // 现货 从杠杆账户 - 转入现货
                str_details_action =
                    getString(R.string.wallet_detail_filtrate_transform_asset)
                // Transfers in from the margin account keep their sign, and the fixed direction
                // text is used as the remark.
                val str_transfer: String =
                    getString(R.string.wallet_detail_transfer_from_margin)

                showFee()
                showRemark(str_transfer)
            }

            "TRANSFER_TO_MARGIN" -> {
                // 现货 转出到杠杆账户
                str_details_action =
                    getString(R.string.wallet_detail_filtrate_transform_asset)
                // Transfers out to the margin account are negated.
                quantity = quantity.negate()

                val str_transfer: String =
                    getString(R.string.wallet_detail_transfer_to_margin)

                showFee()
                showRemark(str_transfer)
            }

            "TRANSFER_TO_EXCHANGE" -> {
                // 现货 转出到外部账户
                str_details_action =
                    getString(R.string.wallet_detail_filtrate_transform_asset)
                // Transfers out to an external account are negated.
                quantity = quantity.negate()

                val str_transfer: String =
                    getString(R.string.wallet_detail_transfer_to_exchange)

                showFee()
                showRemark(str_transfer)
            }

            "TRANSFER_FROM_EXCHANGE" -> {
                // 现货 外部账户 - 转入现货
                str_details_action =
                    getString(R.string.wallet_detail_filtrate_transform_asset)
                // Transfers in from an external account keep their sign.
                val str_transfer: String =
                    getString(R.string.wallet_detail_transfer_from_exchange)

                showFee()
                showRemark(str_transfer)
            }

            "TRADING_COMMISSION" -> {
                // 交易佣金
                str_details_action = getString(R.string.wallet_detail_filtrate_commission)
                // Commission keeps the sign the record already has, since this branch does not
                // negate it.
                showRemark(str_remark)
            }

            "USER_RED_PACKET_SEND" -> {
                // 创建 红包
                str_details_action =
                    getString(R.string.wallet_detail_filtrate_red_packet)

                // Sending a red packet uses the normal red packet label as the remark and negates
                // the amount.
                val str_red_packet: String =
                    getString(R.string.wallet_detail_filtrate_red_packet_normal)

                quantity = quantity.negate()
                showRemark(str_red_packet)
            }

            "USER_RED_PACKET_RECEIVE" -> {
                // 收到 红包
                str_details_action =
                    getString(R.string.wallet_detail_filtrate_red_packet)

                // Receiving a red packet keeps the sign and reuses the normal red packet label.
                showRemark(getString(R.string.wallet_detail_filtrate_red_packet_normal))
            }

            "USER_RED_PACKET_REFUND" -> {
                // 退还 红包
                str_details_action =
                    getString(R.string.wallet_detail_filtrate_red_packet)

                // A refund keeps the sign and shows the return label.
                showRemark(getString(R.string.wallet_detail_filtrate_red_packet_return))
            }
        }

        // Unrecognized type: show every available detail
        if (null == str_details_action) {
            // The raw type string becomes the title, so an unknown type is still identified on
            // screen.
            str_details_action = transactionsBean.type

            // No branch matched, so none of these stubs has been inflated yet, and each can be
            // inflated here exactly once. Rows whose data is missing still skip themselves.
            showTxId()
            showAddress(str_address_out)
            showRemark(str_remark)
            showFee()
            showUnitPrice()
            showTradeId()
            showUser(str_user_out)
        }

        // This runs for both matched and fallback types, after str_details_action has been set.
        binding!!.titleBar.setTextCenter(str_details_action)

        // 记录时间
        binding!!.tvTime.setText(
            TimeUtil.format(transactionsBean.created, "yyyy-MM-dd HH:mm")
        )

        // 动作说明
        binding!!.tvAction.setText(str_details_action)

        // 数量 + 标识
        val amount: TextView = binding!!.tvAmount

        // This uses the same sign rule as the margin path: only a value above zero gets "+" and
        // green.
        if (quantity.signum() > 0) {
            amount.setTextColor(ContextCompat.getColor(this, R.color.green_secondary))
            amount.setText("+")
        } else amount.setTextColor(ContextCompat.getColor(this, R.color.red_primary))

        // The amount is appended after the optional "+". For example, -0.5 at scale 4 shows as
        // "-0.5000 BTC".
        amount.append(quantity.toPlainString() + " " + transactionsBean.crypto_currency)
    }

    // Shows the transfer direction as remark; outgoing transfers get a negative quantity
    private fun showTransferRemark(subType: String, quantity: BigDecimal): BigDecimal {
        // The incoming quantity is returned unchanged for FROM sub-types and for unknown
        // sub-types. Only the two TO sub-types negate it.
        var result: BigDecimal = quantity
        val remark: String?

        when (subType) {
            "TRANSFER_FROM_EXCHANGE" -> {
                // 现货 从外部账户 － 转入杠杆
                remark = getString(R.string.wallet_detail_transfer_from_exchange)
            }

            "TRANSFER_TO_MARGIN" -> {
                // 现货 转出到杠杆
                remark = getString(R.string.wallet_detail_transfer_to_margin)
                result = result.negate()
            }

            "TRANSFER_TO_EXCHANGE" -> {
                // 现货 转出到外部账户
                remark = getString(R.string.wallet_detail_transfer_to_exchange)
                result = result.negate()
            }

            "TRANSFER_FROM_MARGIN" -> {
                // 现货 从杠杆账户 － 转入杠杆
                remark = getString(R.string.wallet_detail_transfer_from_margin)
            }

            else -> remark = null
        }

        // A null remark from an unknown sub-type makes showRemark return without inflating the
        // note row.
        showRemark(remark)
        return result
    }

    /**
     * Runs in lifecycleScope, so the request is tied to the activity's lifecycle. The loading
     * dialog is shown before the request and dismissed on both success and failure. On success,
     * the order returned by the request is passed to OrderDetailActivity.
     */
    private fun openOrderDetail(value: String) {
        lifecycleScope.launch {
            showLoadingDialog()

            // The request is keyed by the trade id string that showTradeId passes in.
            RetrofitClient.instance.request { this.getOrderDetailByOrderId(value) }
                ?.onSuccess {
                    dismissLoadingDialog()
                    ActivityNavigator.start(
                        this@WalletDetailActivity, OrderDetailActivity.createIntent(
                            this@WalletDetailActivity, it
                        )
                    )

                }?.onFailure {
                    dismissLoadingDialog()
                    showToast(it.message)
                }
        }
    }

    /**
     * Returns early when there is no intent or no extra, in which case the field is not assigned.
     * bindTransaction reads the field right after this, so the extra must be present.
     */
    private fun readTransactionFromIntent(intent: Intent?) {
        if (null == intent) return

        transactionsBean =
            intent.getParcelableExtra(EXTRA_TRANSACTIONS_BEAN) ?: return
    }

    /**
     * Inflates the address row under the given label and fills it from tx when one is present.
     * Tapping the row copies that address. The tag row is added afterwards, so a tag never appears
     * without an address row.
     */
    private fun showAddress(str_user_address: String) {
        val addressView: View = binding!!.vsAddress.inflate()
        val addressName: TextView = addressView.findViewById(R.id.tv_name)
        addressName.setText(str_user_address)

        val textButton: TextView = addressView.findViewById(R.id.tv_value)

        // With no tx, the value view keeps its layout text, and the click handler below does
        // nothing.
        if (transactionsBean.tx != null) textButton.setText(transactionsBean.tx.address)

        // 复制地址
        addressView.findViewById<View>(R.id.la_value).setOnClickListener { v: View? ->
            if (transactionsBean.tx == null) return@setOnClickListener
            // The address is placed on the system clipboard under the label "Address", and a toast
            // echoes the copied value.
            val clipboardManager: ClipboardManager =
                getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            clipboardManager.setPrimaryClip(
                ClipData.newPlainText(
                    "Address", transactionsBean.tx.address
                )
            )
            showToast(
                transactionsBean.tx.address + " " + getString(R.string.copy_succeed)
            )
            // Reports the click to the analytics SDK after the copy.
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }

        // Called last so the tag row is only considered when an address row exists.
        showTag()
    }

    @SuppressLint("SetTextI18n")
    private fun showFee() {
        // A null fee means no fee row at all.
        if (null == transactionsBean.fee) return
        // Rounded to the currency's scale with HALF_UP. For example, 0.000125 at scale 4 becomes
        // 0.0001.
        val fee = transactionsBean.fee.setScale(decimalScale, RoundingMode.HALF_UP)
        val feeView: View = binding!!.vsFee.inflate()
        val feeName: TextView = feeView.findViewById(R.id.tv_name)
        feeName.setText(R.string.wallet_detail_filtrate_fee)
        val feeValue: TextView = feeView.findViewById(R.id.tv_value)
        val value: String
        // A fee of zero is shown without a sign. Any other fee is prefixed with "-" as money
        // leaving the wallet, so 0.0005 BTC shows as "-0.0005 BTC".
        if (0 == transactionsBean.fee.signum()) {
            value = fee.toPlainString() + " " + transactionsBean.crypto_currency
        } else {
            value = "-" + fee.toPlainString() + " " + transactionsBean.crypto_currency
        }
        feeValue.setText(value)
    }

    /**
     * Used only by the margin path, to show the pair symbol after "_" has been replaced by "/".
     */
    private fun showMarginAccount(value: String) {
        val addressView: View = binding!!.vsMarginAccount.inflate()
        val addressName: TextView = addressView.findViewById(R.id.tv_name)
        addressName.setText(R.string.wallet_margin_account)

        val addressValue: TextView = addressView.findViewById(R.id.tv_value)
        addressValue.setText(value)
    }

    /**
     * Used only by the margin path, to show the crypto currency under the currency label.
     */
    private fun showMarginCurrency(value: String) {
        val addressView: View = binding!!.vsMarginCurrency.inflate()
        val addressName: TextView = addressView.findViewById(R.id.tv_name)
        addressName.setText(R.string.otc_ad_publish_label_crypto_currency)

        val addressValue: TextView = addressView.findViewById(R.id.tv_value)
        addressValue.setText(value)
    }

    /**
     * Skips both null and "" remarks, so callers can pass unchecked values.
     */
    private fun showRemark(str_remark: String?) {
        if (TextUtils.isEmpty(str_remark)) return

        val remarkView: View = binding!!.vsNote.inflate()
        val remarkName: TextView = remarkView.findViewById(R.id.tv_name)
        remarkName.setText(R.string.common_remark)
        val remarkValue: TextView = remarkView.findViewById(R.id.tv_value)
        remarkValue.setText(str_remark)
    }

    /**
     * Needs a tx with a non-empty tag, and a tag name from the remote config for this currency.
     * The row is inflated only when both are non-null.
     */
    private fun showTag() {
        if (transactionsBean.tx == null) return

        var tag: String? = null
        var nameRes: String? = null

        if (!TextUtils.isEmpty(transactionsBean.tx.tag)) {
            tag = transactionsBean.tx.tag

            val remoteConfig = AppConfig.instance.remoteConfig
            // The tag label depends on the crypto currency. The second argument is passed through
            // to the remote config lookup.
            nameRes = remoteConfig.getTagName(transactionsBean.crypto_currency, "NONE")
        }

        if (tag != null && nameRes != null) {
            val uidView: View = binding!!.vsTag.inflate()

            val remarkTitle: TextView = uidView.findViewById(R.id.tv_name)
            remarkTitle.setText(nameRes)

            val remarkValue: TextView = uidView.findViewById(R.id.tv_value)
            remarkValue.setText(tag)

            // Copies the text currently shown in the value view, not the field, so it matches
            // exactly what the user sees.
            uidView.findViewById<View>(R.id.la_value).setOnClickListener { v: View? ->
                val clipboardManager =
                    getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                clipboardManager.setPrimaryClip(
                    ClipData.newPlainText(null, remarkValue.text)
                )
                showToast(remarkValue.text.toString() + " " + getString(R.string.copy_succeed))
                SensorsDataAutoTrackHelper.trackViewOnClick(v)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showUnitPrice() {
        // Only OTC trades carry a unit price. Any other record type returns before a stub is
        // touched.
        if (transactionsBean !is OtcTransactionsBean) return
        val transBean: OtcTransactionsBean = (transactionsBean as OtcTransactionsBean)
        // Both the unit price row and the total price row are skipped when there is no trade or
        // the price is empty.
        if (null == transBean.trade || TextUtils.isEmpty(transBean.trade.price)) return

        val priceView: View = binding!!.vsPrice.inflate()
        val priceName: TextView = priceView.findViewById(R.id.tv_name)
        priceName.setText(R.string.ad_detail_label_unit_price)
        val priceValue: TextView = priceView.findViewById(R.id.tv_value)

        // Price and total both show the trade's fiat currency, for example "7.20 CNY".
        priceValue.setText(transBean.trade.price + " " + transBean.trade.currency)

        // The total price row is created only from here, so it appears only together with the unit
        // price.
        showTotalPrice(transBean.trade.amount.toString() + " " + transBean.trade.currency)
    }

    /**
     * Puts the already formatted total into its own stub. This row is reached only through
     * showUnitPrice.
     */
    private fun showTotalPrice(str_total_price: String) {
        val totalPriceView: View = binding!!.vsTotalPrice.inflate()

        val totalTitle: TextView = totalPriceView.findViewById(R.id.tv_name)
        totalTitle.setText(R.string.wallet_detail_total_price)

        val totalValue: TextView = totalPriceView.findViewById(R.id.tv_value)
        totalValue.setText(str_total_price)
    }

    @SuppressLint("SetTextI18n")
    private fun showTradeId() {
        // The trade id row exists only for OTC records that have a trade.
        if (transactionsBean !is OtcTransactionsBean) return
        val transBean: OtcTransactionsBean = (transactionsBean as OtcTransactionsBean)
        if (null == transBean.trade) return

        // 法币交易单
        val uidView: View = binding!!.vsTradeId.inflate()

        val uidName: TextView = uidView.findViewById(R.id.tv_name)
        uidName.setText(R.string.otc_trade_no)

        val uidValue: TextView = uidView.findViewById(R.id.tv_value)
        // The id is turned into a string by concatenating it with an empty string, and it is
        // coloured blue to mark it as tappable.
        uidValue.setText("" + transBean.trade.id)
        uidValue.setTextColor(ContextCompat.getColor(this, R.color.blue_primary))

        // Tapping the row loads the order by this id and opens its detail screen.
        uidView.findViewById<View>(R.id.la_value).setOnClickListener { v: View? ->
            openOrderDetail("" + transBean.trade.id)
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }
    }

    /**
     * Always inflates the TXID row, whether or not tx is set. Only the value and the copy action
     * depend on tx.
     */
    private fun showTxId() {
        // TXID
        val txIdView: View = binding!!.vsTxId.inflate()
        val txIdName: TextView = txIdView.findViewById(R.id.tv_name)
        txIdName.setText(R.string.wallet_detail_txid)

        val txIdValue: TextView = txIdView.findViewById(R.id.tv_value)
        // Without a tx, the value stays as the layout left it.
        if (transactionsBean.tx != null) txIdValue.setText(transactionsBean.tx.txid)

        // 复制 TXID
        txIdView.findViewById<View>(R.id.la_value).setOnClickListener { v: View? ->
            if (transactionsBean.tx == null) return@setOnClickListener
            // The TXID is copied under the label "TXID", and a toast echoes it.
            val clipboardManager: ClipboardManager =
                getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            clipboardManager.setPrimaryClip(
                ClipData.newPlainText(
                    "TXID", transactionsBean.tx.txid
                )
            )
            showToast(transactionsBean.tx.txid + " " + getString(R.string.copy_succeed))
            SensorsDataAutoTrackHelper.trackViewOnClick(v)
        }
    }

    /**
     * Looks for a counterparty in tx.user first, then in the OTC trade's user, and shows no row
     * when neither exists. The name is coloured blue, and tapping it opens that user's profile.
     */
    private fun showUser(str_user: String) {
        var userInfo: TransactionsBean.UserInfo? = null

        if (transactionsBean.tx != null) {
            userInfo = transactionsBean.tx.user
        } else if (transactionsBean is OtcTransactionsBean) {
            val transBean: OtcTransactionsBean =
                transactionsBean as OtcTransactionsBean

            // The trade is checked for null before its user is read.
            if (null != transBean.trade) userInfo = transBean.trade.user
        }

        if (null != userInfo) {
            val userView: View = binding!!.vsUser.inflate()
            val userName: TextView = userView.findViewById(R.id.tv_name)
            userName.setText(str_user)
            val userValue: TextView = userView.findViewById(R.id.tv_value)
            userValue.setText(userInfo.name)
            userValue.setTextColor(ContextCompat.getColor(this, R.color.blue_primary))
            // The id is captured now so the click handler does not read the bean again later.
            val userId = userInfo.id
            userView.findViewById<View>(R.id.la_value).setOnClickListener { v: View? ->
                UserProfileNavigator.instance.openUserProfile(this, userId, null)
                SensorsDataAutoTrackHelper.trackViewOnClick(v)
            }
        }
    }

    /**
     * The bean must be read before binding, because every bind and show method reads
     * transactionsBean.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readTransactionFromIntent(intent)
        bindTransaction()
    }

    companion object {
        /**
         * The key shared by createIntent and readTransactionFromIntent.
         */
        const val EXTRA_TRANSACTIONS_BEAN: String = "TransactionsBean"

        @JvmStatic
        fun createIntent(context: Context, transactionsBean: TransactionsBean): Intent {
            val intent: Intent = Intent(context, WalletDetailActivity::class.java)
            intent.putExtra(EXTRA_TRANSACTIONS_BEAN, transactionsBean)
            return intent
        }
    }
}
