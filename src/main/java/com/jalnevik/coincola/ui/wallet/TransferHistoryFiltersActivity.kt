/*
 * Lets the user edit a TransferHistoryRequest filter for transfer history and hand it back to the
 * caller as an activity result. The request arrives as an Intent extra in onCreate and is held in
 * one mutable field. Every picker, chip, radio or dialog callback replaces that field with a copy
 * that changes one property. The views are updated alongside but never read back, so only the
 * request field is returned when onConfirmClick runs. Reset rebuilds the request from defaults and
 * keeps only the account type.
 */
package com.jalnevik.coincola.ui.wallet

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RadioGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.CompositeDateValidator
import com.google.android.material.datepicker.DateValidatorPointBackward
import com.google.android.material.datepicker.DateValidatorPointForward
import com.google.android.material.datepicker.MaterialDatePicker
import com.jalnevik.coincola.R
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.lib.utils.TimeUtil
import com.jalnevik.coincola.model.network.retrofit.request.TransferHistoryRequest
import com.jalnevik.coincola.support.base.BaseBindingActivityKT
import com.jalnevik.coincola.ui.ad.dialog.ChooseCryptoCurrencyDialog
import com.jalnevik.coincola.ui.wallet.adapter.StatusChipAdapter
import com.jalnevik.coincola.utils.ConfigRepository
import com.jalnevik.coincola.utils.toSingaporeTimeEnd
import com.jalnevik.coincola.utils.toUtcMillis
import com.jalnevik.coincola.view.GridSpacesDecoration
import com.jalnevik.coincola.databinding.TransferHistoryFiltersBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 描述：
 * 例如：入金历史/出金历史的过滤Activity（目前按币别、按订单状态、按入金/出金、按时间过滤）
 */
class TransferHistoryFiltersActivity : BaseBindingActivityKT<TransferHistoryFiltersBinding>() {

    companion object {
        /**
         * The same key carries the incoming request in newIntent and the edited request in the
         * result Intent, so callers read the result back under this key.
         */
        const val ORDER_LIST_REQUEST_KEY = "order_list_request"

        @JvmStatic
        fun newIntent(context: Context, request: TransferHistoryRequest): Intent {
            return Intent(context, TransferHistoryFiltersActivity::class.java).apply {
                putExtra(ORDER_LIST_REQUEST_KEY, request)
            }
        }
    }

    /**
     * Assigned in onCreate before any listener is registered; every handler below reads and
     * replaces it, so it alone decides what gets returned.
     */
    private lateinit var request: TransferHistoryRequest
    private val statusAdapter = StatusChipAdapter()
    /**
     * Position 0 must stay "ALL" because reset selects position 0 on the adapter; onCreate finds
     * the initial chip by matching request.transferStatus against these strings.
     */
    private val transferStatuses = arrayListOf("ALL", "PENDING", "SUCCEEDED", "CANCELLED", "REJECTED")

    /**
     * 创建用在结束日期选择器上的约束（不早于起始日期，不晚于今天）
     *
     * @return [CalendarConstraints]
     */
    private fun buildFromDateConstraints(): CalendarConstraints {
        // Used by onToDateClick: the allowed range runs from the current from date to today, and
        // both validators must pass, so a day can be picked only inside that range.
        val startDateInMillis = request.from.toUtcMillis()
        val endDateInMillis = System.currentTimeMillis().toUtcMillis()
        return CalendarConstraints.Builder()
            .setStart(startDateInMillis)
            .setEnd(endDateInMillis)
            .setValidator(
                CompositeDateValidator.allOf(
                    listOf(
                        DateValidatorPointForward.from(startDateInMillis),
                        DateValidatorPointBackward.before(endDateInMillis)
                    )
                )
            )
            .build()
    }

    /**
     * 创建用在起始日期选择器上的约束（不晚于结束日期）
     *
     * @return [CalendarConstraints]
     */
    private fun buildToDateConstraints(): CalendarConstraints {
        // Used by onFromDateClick; when no to date is set, today is the upper bound, so the from
        // date cannot go past the chosen end date or past today.
        val endDateInMillis = (request.to ?: System.currentTimeMillis()).toUtcMillis()
        return CalendarConstraints.Builder()
            .setEnd(endDateInMillis)
            .setValidator(
                CompositeDateValidator.allOf(
                    listOf(
                        DateValidatorPointBackward.before(endDateInMillis)
                    )
                )
            )
            .build()
    }

    /**
     * 显示币别选择框
     */
    private fun onCryptoCurrencyClick(v: View) {
        showCryptoCurrencyDialog()
    }

    /**
     * 显示起始日期的日期选择框
     */
    private fun onFromDateClick(v: View) {
        val materialDateBuilder: MaterialDatePicker.Builder<Long> = MaterialDatePicker.Builder
            .datePicker()
            .setTheme(R.style.MaterialCalendarTheme)
            .setSelection(request.from.toUtcMillis())
            .setCalendarConstraints(buildToDateConstraints())
        val picker = materialDateBuilder.build()
        // The raw picker millis are stored in from as they are, unlike the to date, which is
        // converted before storing.
        picker.addOnPositiveButtonClickListener { selectedDateInMillis ->
            request = request.copy(from = selectedDateInMillis)
            binding.tvFromDate.text = TimeUtil.format(selectedDateInMillis, "yyyy-MM-dd")
        }
        picker.show(supportFragmentManager, "DatePicker")
    }

    /**
     * 显示结束日期的日期选择框
     */
    private fun onToDateClick(v: View) {
        val materialDateBuilder: MaterialDatePicker.Builder<Long> = MaterialDatePicker.Builder
            .datePicker()
            .setTheme(R.style.MaterialCalendarTheme)
            .setSelection((request.to ?: System.currentTimeMillis()).toUtcMillis())
            .setCalendarConstraints(buildFromDateConstraints())
        val picker = materialDateBuilder.build()
        // The picked day is converted with toSingaporeTimeEnd before it is stored, and the label
        // is formatted from the stored value, so the label and the request show the same day.
        picker.addOnPositiveButtonClickListener { selectedDateInMillis ->
            request = request.copy(to = selectedDateInMillis.toSingaporeTimeEnd())
            binding.tvToDate.text = TimeUtil.format(request.to!!, "yyyy-MM-dd")
        }
        picker.show(supportFragmentManager, "DatePicker")
    }

    /**
     * 含自动复原（reset）每一个过滤的状态
     * @param v [View]
     */
    private fun onResetClick(v: View) {
        // STARTA

        // 币别
        binding.tvCryptoCurrency.text = "ALL"

        // 订单状态
        statusAdapter.setSelectedPosition(0)

        // 入金/出金
        binding.rgTransferType.check(R.id.transfer_type_all)
        // 起始日期
        binding.tvFromDate.text = ""
        // A freshly built request with the same account type supplies the default from date, so
        // the hint shows the value the reset request will use.
        binding.tvFromDate.hint = TimeUtil.format(TransferHistoryRequest(accountType = request.accountType).from, "yyyy-MM-dd")
        // 结束日期
        binding.tvToDate.text = ""
        binding.tvToDate.hint = TimeUtil.format(System.currentTimeMillis(), "yyyy-MM-dd")

        // ENDA

        // 只保留原本的账户类型
        val originAccountType = request.accountType

        // This runs after the view resets on purpose. Checking the radio button fires
        // onTransferTypeChanged, which copies request, and this replacement discards that copy.
        // The result is exactly the default request plus the original account type.
        request = TransferHistoryRequest(accountType = originAccountType)
    }

    /**
     * 入金/出金过滤的切换
     * @param buttonView [RadioGroup]
     * @param transferStatus R.id  [Int] 例如：@id/transfer_type_all
     */
    private fun onTransferTypeChanged(buttonView: RadioGroup, transferStatus: Int) {
        // Any id other than these three leaves request unchanged.
        when (transferStatus) {
            R.id.transfer_type_all -> {
                request = request.copy(transferType = "ALL")
            }

            R.id.transfer_type_deposit -> {
                request = request.copy(transferType = "DEPOSIT")
            }

            R.id.transfer_type_withdraw -> {
                request = request.copy(transferType = "WITHDRAW")
            }
        }
    }

    /**
     * 按下应用当前过滤设置（返回结果并关闭画面）
     * @param v [View]
     */
    private fun onConfirmClick(v: View) {
        // Only the request is sent back, with RESULT_OK; leaving the screen without confirming
        // never reaches this setResult call.
        val intent = android.content.Intent()
        intent.putExtra(ORDER_LIST_REQUEST_KEY, request)
        setResult(android.app.Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * 加载币别并显示币别选择框
     */
    private fun showCryptoCurrencyDialog() {
        // The coroutine is bound to the activity lifecycle, so the fetch and the dialog are
        // abandoned if the activity is destroyed first.
        lifecycleScope.launch {
            showLoadingDialog()
            // Any account type other than "OTC" asks for the exchange currency list.
            val transferType = if (request.accountType == "OTC") "OTC_TRANSFER" else "EXCHANGE_TRANSFER"
            val fetchedData = withContext(Dispatchers.IO) {
                // Any exception becomes an empty list, so the dialog then offers only "ALL"
                // instead of the coroutine failing.
                try {
                    ConfigRepository.getCryptoCurrencies(transferType)
                } catch (e: Exception) {
                    emptyList()
                }
            }
            // Example: a fetched list ["BTC", "USDT"] becomes ["ALL", "BTC", "USDT"], which lets
            // the user clear the currency filter.
            val currencies = ArrayList<String>(fetchedData)
            currencies.add(0, "ALL")
            val dialog = ChooseCryptoCurrencyDialog.newInstance(currencies)
            // Selecting an item closes the dialog, stores the choice in request and shows it in
            // the label.
            dialog.onItemSelectedListener = { cryptoCurrency ->
                dialog.dismiss()
                request = request.copy(cryptoCurrency = cryptoCurrency)
                binding.tvCryptoCurrency.text = request.cryptoCurrency
            }
            // Reached once the IO block returns, including when it failed and returned an empty
            // list.
            dismissLoadingDialog()
            dialog.show(supportFragmentManager, "ChooseCryptoCurrencyDialog")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The !! makes a missing extra fail at once, so this screen has to be started through
        // newIntent or with the same extra.
        request = intent.getParcelableExtra(ORDER_LIST_REQUEST_KEY)!!

        // STARTA 币别部分选填初始化
        binding.tvCryptoCurrency.text = request.cryptoCurrency

        binding.layoutCryptoCurrency.setOnClickListener { onCryptoCurrencyClick(it) }
        // ENDA

        // STARTA 日期区间部分填初始化
        binding.tvFromDate.hint = TimeUtil.format(request.from, "yyyy-MM-dd")
        binding.tvFromDate.setOnClickListener { onFromDateClick(it) }

        // When the to date is null, the hint shows today, which matches the default used by both
        // date pickers.
        binding.tvToDate.hint = TimeUtil.format(request.to ?: System.currentTimeMillis(), "yyyy-MM-dd")
        binding.tvToDate.setOnClickListener { onToDateClick(it) }
        // ENDA

        // STARTA 订单状态部分初始化

        // 先订单状态选中項目监听事件
        statusAdapter.setOnStatusSelectedListener { status ->
            request = request.copy(transferStatus = status)
        }
        statusAdapter.setData(transferStatuses)

        // 再设置初始化订单状态
        val index = transferStatuses.indexOf(request.transferStatus)
        // indexOf returns -1 for a status not in transferStatuses, and then the adapter keeps its
        // own default selection.
        if (index >= 0) {
            statusAdapter.setSelectedPosition(index)
        }

        // 最后再设置Recyce View
        binding.rvTransferStatus.setLayoutManager(GridLayoutManager(this@TransferHistoryFiltersActivity, 3, LinearLayoutManager.VERTICAL, false))
        binding.rvTransferStatus.setHasFixedSize(true)
        binding.rvTransferStatus.addItemDecoration(
            GridSpacesDecoration(
                SystemUtils.dip2px(6.5f),
                SystemUtils.dip2px(4.5f)
            )
        )
        binding.rvTransferStatus.setAdapter(statusAdapter)
        // ENDA

        // 重设按钮(一键复原)
        binding.btnReset.setOnClickListener(::onResetClick)

        // 初始化入金/出金单选按钮项目
        when (request.transferType) {
            "ALL" -> binding.rgTransferType.check(R.id.transfer_type_all)
            "DEPOSIT" -> binding.rgTransferType.check(R.id.transfer_type_deposit)
            "WITHDRAW" -> binding.rgTransferType.check(R.id.transfer_type_withdraw)
        }
        // 入金/出金单选按钮项目设置监听
        binding.rgTransferType.setOnCheckedChangeListener(::onTransferTypeChanged)

        // 应用按钮
        binding.btnConfirm.setOnClickListener(::onConfirmClick)
    }

}
