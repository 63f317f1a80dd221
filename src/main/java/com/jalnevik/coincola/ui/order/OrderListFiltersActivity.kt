/*
 * Lets the user edit the filters of an order list and returns them to the calling screen. An
 * OrderListRequest comes in through the intent and is held in `request`. Each picker, radio button
 * or dialog handler replaces `request` with an edited copy and updates the matching view. The
 * amount fields are read only when Apply is pressed. Apply checks the amounts and returns the
 * request under the same extra key it arrived with. Reset restores the defaults but returns
 * nothing, so Apply is still needed afterwards.
 */
package com.jalnevik.coincola.ui.order

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RadioGroup
import androidx.lifecycle.lifecycleScope
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.CompositeDateValidator
import com.google.android.material.datepicker.DateValidatorPointBackward
import com.google.android.material.datepicker.DateValidatorPointForward
import com.google.android.material.datepicker.MaterialDatePicker
import com.jalnevik.coincola.R
import com.jalnevik.coincola.lib.utils.TimeUtil
import com.jalnevik.coincola.model.network.retrofit.request.OrderListRequest
import com.jalnevik.coincola.support.base.BaseBindingActivityKT
import com.jalnevik.coincola.ui.ad.dialog.ChooseCryptoCurrencyDialog
import com.jalnevik.coincola.utils.ConfigRepository
import com.jalnevik.coincola.utils.DateUtils
import com.jalnevik.coincola.utils.NumberValueFilter
import com.jalnevik.coincola.databinding.ActivityOrderListFiltersBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.text.toBigDecimalOrNull
import kotlin.jvm.JvmStatic

class OrderListFiltersActivity : BaseBindingActivityKT<ActivityOrderListFiltersBinding>() {

    /**
     * Holds the current filter state; handlers replace it through `copy` instead of changing it in
     * place. It is first set in onCreate, so no handler may run before that.
     */
    private lateinit var request: OrderListRequest

    companion object {

        const val ORDER_LIST_REQUEST_KEY = "order_list_request"

        @JvmStatic
        fun createIntent(context: Context, request: OrderListRequest): Intent {
            return Intent(context, OrderListFiltersActivity::class.java).apply {
                putExtra(ORDER_LIST_REQUEST_KEY, request)
            }
        }
    }

    /**
     * Limits the end-date picker to the range from the current start time up to now. The
     * validators also disable days outside that range inside visible months, not just the months
     * beyond the scroll bounds.
     */
    private fun createStartConstraints(): CalendarConstraints {
        // Assumes a start time is already set; a null start throws here.
        val startTime = request.startTime!!
        val endTime = System.currentTimeMillis()
        return CalendarConstraints.Builder()
            .setStart(startTime)
            .setEnd(endTime)
            .setValidator(
                CompositeDateValidator.allOf(
                    listOf(
                        DateValidatorPointForward.from(startTime),
                        DateValidatorPointBackward.before(endTime)
                    )
                )
            )
            .build()
    }

    /**
     * Limits the start-date picker so it cannot go past the current end time. If no end time is
     * set, the end of today is used. No lower bound is set.
     */
    private fun createEndConstraints(): CalendarConstraints {
        val endTime = request.endTime ?: DateUtils.endOfDay(System.currentTimeMillis())
        return CalendarConstraints.Builder()
            .setEnd(endTime)
            .setValidator(
                CompositeDateValidator.allOf(
                    listOf(
                        DateValidatorPointBackward.before(endTime)
                    )
                )
            )
            .build()
    }

    private fun onCryptoCurrencyClick() {
        showCryptoCurrencyDialog()
    }

    private fun onStartDateClick() {
        // The start picker uses the end-side constraints so a start later than the chosen end
        // cannot be picked.
        val calendarConstraints = createEndConstraints()
        MaterialDatePicker.Builder.datePicker()
            .setTheme(R.style.MaterialCalendarTheme)
            .setSelection(DateUtils.toPickerSelection(request.startTime!!))
            .setCalendarConstraints(calendarConstraints)
            .build()
            .apply {
                addOnPositiveButtonClickListener {
                    // The picker's selection passes through DateUtils before it is stored as a
                    // start time.
                    request = request.copy(startTime = DateUtils.fromPickerSelection(it))
                    getBinding().tvStartTime.text = TimeUtil.format(request.startTime!!, "yyyy-MM-dd")
                }
            }.show(supportFragmentManager, "DatePicker")
    }

    private fun onEndDateClick() {
        // With no end time set, the picker opens on today.
        val selectedDate = request.endTime ?: System.currentTimeMillis()
        val calendarConstraints = createStartConstraints()
        MaterialDatePicker.Builder.datePicker()
            .setTheme(R.style.MaterialCalendarTheme)
            .setSelection(DateUtils.toPickerSelection(selectedDate))
            .setCalendarConstraints(calendarConstraints)
            .build()
            .apply {
                addOnPositiveButtonClickListener {
                    // The picked day is stored as its end of day, so orders placed later that day
                    // still fall inside the range.
                    request = request.copy(endTime = DateUtils.endOfDay(DateUtils.fromPickerSelection(it)))
                    getBinding().tvEndTime.text = TimeUtil.format(request.endTime!!, "yyyy-MM-dd")
                }
            }.show(supportFragmentManager, "DatePicker")
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onTypeChecked(group: RadioGroup, checkedId: Int) {
        // Ids that match none of the three buttons leave `request` unchanged.
        when (checkedId) {
            getBinding().rbAll.id -> request = request.copy(type = "ALL")
            getBinding().rbBuy.id -> request = request.copy(type = "BUY")
            getBinding().rbSell.id -> request = request.copy(type = "SELL")
        }
    }

    private fun onApplyClick() {
        // Text that is not a valid number parses to null, and null means no bound on that side.
        val minAmount = getBinding().etMinAmount.text.toString().toBigDecimalOrNull()
        val maxAmount = getBinding().etMaxAmount.text.toString().toBigDecimalOrNull()
        // Only two given amounts are compared. For example, min 10 and max 5 shows the error, and
        // the screen stays open with `request` unchanged. Equal values pass.
        if (minAmount != null && maxAmount != null && minAmount > maxAmount) {
            showToast(getString(R.string.otc_order_filter_amount_range_error))
        } else {
            request = request.copy(
                minAmount = minAmount?.toPlainString(),
                maxAmount = maxAmount?.toPlainString(),
            )
            setResult(
                Activity.RESULT_OK,
                Intent().apply {
                    putExtra(ORDER_LIST_REQUEST_KEY, request)
                }
            )
            finish()
        }
    }

    private fun onResetClick() {
        getBinding().etMinAmount.setText("")
        getBinding().etMaxAmount.setText("")
        getBinding().tvCryptoCurrency.text = "ALL"
        getBinding().rgType.check(getBinding().rbAll.id)
        getBinding().tvStartTime.text = ""
        getBinding().tvStartTime.hint = TimeUtil.format(
            DateUtils.minusMonths(System.currentTimeMillis(), 3), "yyyy-MM-dd")
        getBinding().tvEndTime.text = ""
        getBinding().tvEndTime.hint = TimeUtil.format(System.currentTimeMillis(), "yyyy-MM-dd")
        // Only the fields and hints are cleared on screen, and the request becomes a default one.
        // Nothing is returned until Apply is pressed.
        request = OrderListRequest()
    }

    private fun showCryptoCurrencyDialog() {
        lifecycleScope.launch {
            showLoadingDialog()
            // The list is fetched off the main thread. Any exception becomes an empty list, so the
            // dialog still opens and offers only "ALL".
            val list: ArrayList<String> = withContext(Dispatchers.IO) {
                try {
                    ConfigRepository.getCryptoCurrencies("OTC_GENERAL")
                } catch (exception: Exception) {
                    emptyList()
                }
            }.let {
                // Copies the list into a mutable ArrayList so "ALL" can be inserted and the list
                // passed to newInstance.
                ArrayList(it)
            }.also {
                // "ALL" is always offered as the first option
                it.add(0, "ALL")
            }
            ChooseCryptoCurrencyDialog.newInstance(list).apply {
                // A selection closes the dialog and stores the chosen symbol as the
                // crypto-currency filter.
                onItemSelectedListener = {
                    dismiss()
                    request = request.copy(cryptoCurrency = it)
                    getBinding().tvCryptoCurrency.text = request.cryptoCurrency
                }
            }.also {
                // The loading dialog stays up until the picker is built, then is replaced by it.
                dismissLoadingDialog()
                it.show(supportFragmentManager, "ChooseCryptoCurrencyDialog")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without an extra, the screen starts from a default request.
        request = intent.getParcelableExtra(ORDER_LIST_REQUEST_KEY)
            ?: OrderListRequest()

        getBinding().layoutCryptoCurrency.setOnClickListener {
            onCryptoCurrencyClick()
        }
        getBinding().tvCryptoCurrency.text = request.cryptoCurrency

        // Both dates are shown as hints rather than text, and both must be non-null here. The hint
        // formats use the same pattern as the pickers' results.
        getBinding().tvStartTime.hint = TimeUtil.format(request.startTime!!, "yyyy-MM-dd")
        getBinding().tvStartTime.setOnClickListener {
            onStartDateClick()
        }

        getBinding().tvEndTime.hint = TimeUtil.format(request.endTime!!, "yyyy-MM-dd")
        getBinding().tvEndTime.setOnClickListener {
            onEndDateClick()
        }

        val requestType = request.type
        // Any type other than "ALL" or "SELL", including null, shows Buy as checked.
        // `request.type` is not changed until the user picks a button.
        if (requestType == "ALL") {
            getBinding().rgType.check(getBinding().rbAll.id)
        } else if (requestType == "SELL") {
            getBinding().rgType.check(getBinding().rbSell.id)
        } else {
            getBinding().rgType.check(getBinding().rbBuy.id)
        }
        // The listener is attached after the initial check, so setting up the screen does not call
        // onTypeChecked.
        getBinding().rgType.setOnCheckedChangeListener { group, checkedId ->
            onTypeChecked(group, checkedId)
        }

        // Both amount fields use the same input filter, with a scale of 2 set on it.
        getBinding().etMinAmount.filters = arrayOf(NumberValueFilter(false, true).setScale(2))
        getBinding().etMinAmount.setText(request.minAmount ?: "")

        getBinding().etMaxAmount.filters = arrayOf(NumberValueFilter(false, true).setScale(2))
        getBinding().etMaxAmount.setText(request.maxAmount ?: "")

        getBinding().btnConfirm.setOnClickListener {
            onApplyClick()
        }

        getBinding().btnReset.setOnClickListener {
            onResetClick()
        }
    }
}
