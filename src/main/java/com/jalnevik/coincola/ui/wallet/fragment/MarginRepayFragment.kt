/*
 * Runs a margin repay page that shows the borrowed, interest and should-repay amounts for either
 * the base or the quote currency of one margin symbol, and submits a repay quantity. The symbol
 * asset comes from the fragment arguments or, failing that, from the first asset the
 * activity-shared WalletOperatorViewModel emits. bindData fills the two currency buttons and asks
 * MarginRepayViewModel for details. That view model's LiveData then drives the detail fields,
 * error toasts, the loading dialog and the refresh after a repay. Details are fetched again on a
 * currency switch, when the page becomes visible and on refresh.
 */
package com.jalnevik.coincola.ui.wallet.fragment

import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.wallet.margin.MarginSymbolAssetBean
import com.jalnevik.coincola.bean.wallet.margin.RepayDetailBean
import com.jalnevik.coincola.model.repository.wallet.IAsset
import com.jalnevik.coincola.support.base.ViewPagerBindingFragment
import com.jalnevik.coincola.ui.wallet.RefreshListener
import com.jalnevik.coincola.ui.wallet.margin.MarginRepayViewModel
import com.jalnevik.coincola.ui.wallet.vm.WalletOperatorViewModel
import com.jalnevik.coincola.utils.CryptoUtils
import com.jalnevik.coincola.utils.NumberValueFilter
import com.jalnevik.coincola.view.doAfterTextChangeFlow
import com.jalnevik.coincola.view.focusChanges
import com.jalnevik.coincola.view.postSetSelection
import com.jalnevik.coincola.databinding.MarginRepayBinding
import java.math.BigDecimal
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class MarginRepayFragment : ViewPagerBindingFragment<MarginRepayBinding>(), RefreshListener {
    /**
     * The currency whose details are shown and repaid, read from the tag of the checked button;
     * null until an asset is bound.
     */
    private var selectedCryptoCurrency: String? = null
    /**
     * Latest detail shown; its repayable caps the repay quantity and fills the repay-all input.
     */
    private var repayDetailBean: RepayDetailBean? = null
    /**
     * Once set, later asset emissions from the shared view model are ignored.
     */
    private var marginSymbolAssetBean: MarginSymbolAssetBean? = null
    /**
     * Scoped to the activity, so it is shared with the other wallet pages; the repay view model
     * below belongs to this fragment only.
     */
    private val walletOperatorViewModel: WalletOperatorViewModel by activityViewModels()
    private val marginRepayViewModel: MarginRepayViewModel by viewModels()
    companion object {
        private const val EXTRA_ASSET_ITEM = "asset_item"
        // The asset may be null, in which case the fragment waits for the shared asset data.
        fun newInstance(assetItemBean: IAsset?): MarginRepayFragment {
            val marginRepayFragment = MarginRepayFragment()
            val bundle = Bundle()
            bundle.putParcelable(EXTRA_ASSET_ITEM, assetItemBean)
            marginRepayFragment.arguments = bundle
            return marginRepayFragment
        }
    }

    /**
     * With no asset, both buttons are disabled and shown with dashes. Otherwise the base currency
     * is selected by default and each button is tagged with its currency for switchCryptoCurrency
     * to read back.
     */
    private fun bindData(marginSymbolAssetBean: MarginSymbolAssetBean?) {

        marginSymbolAssetBean.let { it ->
            if (it == null) {
                binding.rbRepayBase.isChecked = false
                binding.rbRepayBase.isEnabled = false
                binding.rbRepayBase.text = getString(R.string.wallet_margin_repay, "--")
                binding.rbRepayQuote.isChecked = false
                binding.rbRepayQuote.isEnabled = false
                binding.rbRepayQuote.text = getString(R.string.wallet_margin_repay, "--")
                binding.tvShouldRepayTitle.text = getString(R.string.wallet_margin_should_repay, "--")
                binding.tvBorrowedTitle.text = getString(R.string.wallet_margin_borrowed, "--")
                binding.tvInterestTitle.text = getString(R.string.wallet_margin_interest, "--")
                cleanInputBorrowQuantity()
            } else {
                selectedCryptoCurrency = it.base.cryptoCurrency
                binding.rbRepayBase.isChecked = true
                binding.rbRepayBase.isEnabled = true
                binding.rbRepayBase.tag = selectedCryptoCurrency
                binding.rbRepayBase.text = getString(R.string.wallet_margin_repay, selectedCryptoCurrency)
                binding.rbRepayQuote.isChecked = false
                binding.rbRepayQuote.isEnabled = true
                binding.rbRepayQuote.tag = it.quote.cryptoCurrency
                binding.rbRepayQuote.text = getString(R.string.wallet_margin_repay, it.quote.cryptoCurrency)
                binding.tvShouldRepayTitle.text =
                    getString(R.string.wallet_margin_should_repay, selectedCryptoCurrency)
                binding.tvBorrowedTitle.text =
                    getString(R.string.wallet_margin_borrowed, selectedCryptoCurrency)
                binding.tvInterestTitle.text =
                    getString(R.string.wallet_margin_interest, selectedCryptoCurrency)
                binding.etRepayQty.isEnabled = true
                // Limits typed decimals to the scale CryptoUtils gives for the selected currency.
                binding.etRepayQty.filters = arrayOf<InputFilter>(
                    NumberValueFilter().setScale(
                        CryptoUtils.getScale(
                            selectedCryptoCurrency
                        )
                    )
                )
                binding.tvCryptoCurrency.text = selectedCryptoCurrency
                // Needs marginSymbolAssetBean already assigned, which both callers do before
                // calling bindData.
                getMarginRepayDetail()
            }
        }

    }

    /**
     * The button is disabled directly, since clearing text here should leave it unusable.
     */
    private fun cleanInputBorrowQuantity() {
        binding.etRepayQty.setTextNoFocus("")
        binding.btnRepay.isEnabled = false
    }

    /**
     * Does nothing if either value is missing; the result arrives through the repayDetail
     * LiveData, not a return value.
     */
    private fun getMarginRepayDetail() {
        if (selectedCryptoCurrency != null && marginSymbolAssetBean != null) {
            marginRepayViewModel.fetchRepayDetail(selectedCryptoCurrency!!, marginSymbolAssetBean!!.symbol)
        }
    }

    private fun refreshRepayDetailTitle(cryptoCurrency: String) {
        binding.tvShouldRepayTitle.text =
            getString(R.string.wallet_margin_should_repay, cryptoCurrency)
        binding.tvBorrowedTitle.text = getString(R.string.wallet_margin_borrowed, cryptoCurrency)
        binding.tvInterestTitle.text = getString(R.string.wallet_margin_interest, cryptoCurrency)
        binding.tvCryptoCurrency.text = cryptoCurrency
    }

    /**
     * Keeping the bean here means the repayable check uses the same data the user sees; null shows
     * dashes and rejects any repay until fresh detail arrives.
     */
    private fun refreshRepayDetailView(it: RepayDetailBean?) {
        repayDetailBean = it
        binding.tvShouldRepay.setText(it?.should_repaid ?: "--")
        binding.tvBorrowed.setText(it?.borrowed ?: "--")
        binding.tvInterest.setText(it?.interest ?: "--")
    }

    /**
     * A null text becomes empty; for an EditText the cursor is moved to the end after posting,
     * e.g. "0.5" puts it at index 3.
     */
    private fun TextView.setTextNoFocus(text: CharSequence?) {
        setText(text ?: "")
        if (this is EditText) {
            postSetSelection(text?.length ?: 0)
        }
        clearFocus()
    }

    private fun subscribeViewModel() {
        // The cast expects the shared asset to be a MarginSymbolAssetBean.
        walletOperatorViewModel.getAssetData().observe(this) {
            if (marginSymbolAssetBean == null) {
                marginSymbolAssetBean = it as MarginSymbolAssetBean
                bindData(marginSymbolAssetBean)
            }
        }
        marginRepayViewModel.repayDetail().observe(this) {
            refreshRepayDetailView(it)
        }
        marginRepayViewModel.errorEvent().observe(this) {
            show(it.message)
        }
        // Only a true result acts: it clears the input, refetches this currency's details and
        // refreshes all assets and this symbol's margin asset.
        marginRepayViewModel.repayResult().observe(this){
            if (it){
                show(getString(R.string.margin_repay_success))
                cleanInputBorrowQuantity()
                getMarginRepayDetail()
                walletOperatorViewModel.refreshAssets()
                walletOperatorViewModel.refreshAsset("MARGIN", marginSymbolAssetBean!!.symbol)
            }
        }

        marginRepayViewModel.loading().observe(this) {
            if (it) showLoadingDialog()
            else dismissLoadingDialog()
        }

    }

    /**
     * The input is cleared before the tag is read, and old values are dashed out before the fetch,
     * so numbers from the other currency are never shown or used for the repayable check.
     */
    private fun switchCryptoCurrency(cryptoCurrency: TextView) {
        cleanInputBorrowQuantity()
        selectedCryptoCurrency = cryptoCurrency.tag as String?
        binding.tvCryptoCurrency.setTextNoFocus(selectedCryptoCurrency)
        binding.etRepayQty.filters = arrayOf<InputFilter>(
            NumberValueFilter().setScale(
                CryptoUtils.getScale(
                    selectedCryptoCurrency
                )
            )
        )
        // Non-null because only tagged, enabled buttons lead here.
        refreshRepayDetailTitle(selectedCryptoCurrency!!)
        refreshRepayDetailView(null)
        getMarginRepayDetail()
    }
    override fun initView(view: View?, savedInstanceState: Bundle?) {
        marginSymbolAssetBean = arguments?.getParcelable(EXTRA_ASSET_ITEM)
        bindData(marginSymbolAssetBean)
        subscribeViewModel()
        // The two buttons are toggled by hand as a pair; clicking the one already checked does
        // nothing.
        binding.rbRepayBase.setOnClickListener {
            if (!binding.rbRepayBase.isChecked) {
                binding.rbRepayBase.isChecked = true
                binding.rbRepayQuote.isChecked = false
                switchCryptoCurrency(it as TextView)
            }
        }
        binding.rbRepayQuote.setOnClickListener {
            if (!binding.rbRepayQuote.isChecked) {
                binding.rbRepayQuote.isChecked = true
                binding.rbRepayBase.isChecked = false
                switchCryptoCurrency(it as TextView)
            }
        }
        binding.tvRepayAll.setOnClickListener {
            // Fills the full repayable amount; with no detail yet, the input becomes empty.
            binding.etRepayQty.setTextNoFocus(repayDetailBean?.repayable)
        }
        binding.btnRepay.setOnClickListener {
            // The button is only enabled for non-empty text. With repayable "1.20", entering 1.5
            // warns, while 1.2 passes because the comparison ignores scale, and it is sent as
            // "1.2".
            var repayQuantity = BigDecimal(binding.etRepayQty.text.toString())
            val repayable = repayDetailBean?.repayable?.let { it1 -> BigDecimal(it1) }
            // With no detail loaded, repayable is null and every repay is refused.
            if (repayable == null || repayQuantity > repayable) {
                show(getString(R.string.wallet_repay_warn_tip))
                binding.etRepayQty.requestFocus()
            } else {
                marginRepayViewModel.repay(selectedCryptoCurrency!!, marginSymbolAssetBean!!.symbol, repayQuantity.toPlainString())
            }
        }
        // The repay button is only usable while a quantity is entered
        binding.etRepayQty.doAfterTextChangeFlow()
            .onEach { binding.btnRepay.isEnabled = !it.isNullOrEmpty() }
            .catch { }
            .launchIn(viewLifecycleOwner.lifecycleScope)
        // Highlights the input container while the field has focus.
        binding.etRepayQty.focusChanges(viewLifecycleOwner.lifecycleScope) {
            binding.layoutRepayQty.isSelected = it
        }
    }

    /**
     * Keeps the figures current each time the page is shown.
     */
    override fun onVisibleChanged(isVisible: Boolean) {
        super.onVisibleChanged(isVisible)
        if (isVisible) {
            getMarginRepayDetail()
        }
    }

    /**
     * Called by the enclosing wallet screen through RefreshListener.
     */
    override fun onRefresh() {
        getMarginRepayDetail()
    }
}
