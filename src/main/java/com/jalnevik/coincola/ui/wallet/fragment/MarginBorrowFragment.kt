/*
 * Shows a borrow form for a margin trading pair and sends borrow requests through
 * MarginBorrowViewModel. The pair comes from the fragment arguments or, if those are empty, from
 * the first asset that the activity-scoped WalletOperatorViewModel emits. bindData and
 * switchCryptoCurrency set selectedCryptoCurrency, and each then fetches the borrow detail for
 * that currency and the pair symbol. The detail observer stores the result in borrowDetailBean and
 * fills the can-borrow, borrowed and rate fields. A successful borrow clears the input, fetches
 * the detail again and asks the shared view model to refresh the assets.
 */
package com.jalnevik.coincola.ui.wallet.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.wallet.margin.BorrowDetailBean
import com.jalnevik.coincola.bean.wallet.margin.MarginSymbolAssetBean
import com.jalnevik.coincola.model.repository.wallet.IAsset
import com.jalnevik.coincola.support.base.ViewPagerBindingFragment
import com.jalnevik.coincola.ui.wallet.RefreshListener
import com.jalnevik.coincola.ui.wallet.margin.MarginBorrowViewModel
import com.jalnevik.coincola.ui.wallet.vm.WalletOperatorViewModel
import com.jalnevik.coincola.utils.CryptoUtils
import com.jalnevik.coincola.utils.NumberValueFilter
import com.jalnevik.coincola.view.focusChanges
import com.jalnevik.coincola.view.postSetSelection
import com.jalnevik.coincola.view.textChangeWithAfter
import com.jalnevik.coincola.databinding.FragmentMarginBorrowBinding
import java.math.BigDecimal

class MarginBorrowFragment : ViewPagerBindingFragment<FragmentMarginBorrowBinding>(),
    RefreshListener {

    companion object {
        /**
         * Bundle key under which newInstance stores the asset and initView reads it back.
         */
        private const val EXTRA_ASSET_ITEM = "asset_item"
        fun newInstance(assetItemBean: IAsset?) =
            MarginBorrowFragment().apply {
                val bundle = Bundle()
                bundle.putParcelable(EXTRA_ASSET_ITEM, assetItemBean)
                arguments = bundle
            }
    }

    /**
     * Stays null until the arguments or the shared asset data supply a pair. Once it is set, the
     * asset observer ignores later emissions.
     */
    private var marginSymbolAssetBean: MarginSymbolAssetBean? = null

    /**
     * Currency of the checked button. It sets the input scale, the titles, the detail request and
     * the borrow request.
     */
    private var selectedCryptoCurrency: String? = null
    /**
     * Latest detail from the view model. It is null while a fetch for a newly selected currency is
     * pending, so Max then fills an empty quantity.
     */
    private var borrowDetailBean: BorrowDetailBean? = null

    private val walletOperatorViewModel by activityViewModels<WalletOperatorViewModel>()

    private val marginBorrowViewModel by viewModels<MarginBorrowViewModel>()

    /**
     * With null, both buttons are disabled and show "--", and the quantity is cleared. Otherwise
     * the base currency is selected by default and each button is tagged with its own currency
     * before the detail is fetched.
     */
    private fun bindData(marginSymbolAssetBean: MarginSymbolAssetBean?) {
        if (marginSymbolAssetBean == null) {
            binding.rbBorrowShort.isChecked = false
            binding.rbBorrowShort.isEnabled = false
            binding.rbBorrowShort.text = getString(R.string.wallet_margin_borrow_short, "--")

            binding.rbBorrowLong.isChecked = false
            binding.rbBorrowLong.isEnabled = false
            binding.rbBorrowLong.text = getString(R.string.wallet_margin_borrow_long, "--")

            binding.tvCryptoCurrency.text = "--"
            binding.tvCanBorrowTitle.text = getString(R.string.wallet_margin_can_borrow, "--")
            binding.tvBorrowedTitle.text = getString(R.string.wallet_margin_borrowed, "--")

            cleanInputBorrowQuantity()
            return
        }

        selectedCryptoCurrency = marginSymbolAssetBean.base.cryptoCurrency

        binding.rbBorrowShort.isEnabled = true
        binding.rbBorrowShort.isChecked = true
        // switchCryptoCurrency reads this tag back as the newly selected currency.
        binding.rbBorrowShort.tag = selectedCryptoCurrency
        binding.rbBorrowShort.text =
            getString(R.string.wallet_margin_borrow_short, selectedCryptoCurrency)

        binding.rbBorrowLong.isEnabled = true
        binding.rbBorrowLong.isChecked = false
        binding.rbBorrowLong.tag = marginSymbolAssetBean.quote.cryptoCurrency
        binding.rbBorrowLong.text =
            getString(R.string.wallet_margin_borrow_long, marginSymbolAssetBean.quote.cryptoCurrency)

        binding.tvCanBorrowTitle.text = getString(R.string.wallet_margin_can_borrow, selectedCryptoCurrency)
        binding.tvBorrowedTitle.text = getString(R.string.wallet_margin_borrowed, selectedCryptoCurrency)

        binding.tvCryptoCurrency.text = selectedCryptoCurrency

        binding.etBorrowQty.isEnabled = true
        // Limits the number of typed decimals to the scale that CryptoUtils gives for the selected
        // currency.
        binding.etBorrowQty.filters = arrayOf<InputFilter>(
            NumberValueFilter().setScale(CryptoUtils.getScale(selectedCryptoCurrency))
        )
        getMarginBorrowDetail()
    }

    private fun cleanInputBorrowQuantity() {
        binding.etBorrowQty.setTextNoFocus("")
        // Borrow stays disabled until the text watcher sees a positive quantity again.
        binding.btnBorrow.isEnabled = false
    }

    private fun getMarginBorrowDetail() {
        // Does nothing until both the currency and the pair are known. Refresh and visibility
        // calls made before then have no effect.
        if (selectedCryptoCurrency != null && marginSymbolAssetBean != null) {
            marginBorrowViewModel.fetchBorrowDetail(
                selectedCryptoCurrency!!,
                marginSymbolAssetBean!!.symbol
            )
        }
    }

    private fun refreshBorrowDetailTitle(cryptoCurrency: String) {
        binding.tvCanBorrowTitle.text = getString(R.string.wallet_margin_can_borrow, cryptoCurrency)
        binding.tvBorrowedTitle.text = getString(R.string.wallet_margin_borrowed, cryptoCurrency)
    }

    @SuppressLint("SetTextI18n")
    private fun refreshBorrowDetailView(borrowDetailBean: BorrowDetailBean?) {
        this.borrowDetailBean = borrowDetailBean
        // Server strings are shown unchanged. Each field falls back to "--" when there is no
        // detail.
        binding.tvCanBorrow.text = borrowDetailBean?.max_quantity ?: "--"
        binding.tvBorrowed.text = borrowDetailBean?.borrowed ?: "--"
        // A rate of "0.02" is shown as "0.02%", and a missing rate is shown as "--".
        if (borrowDetailBean?.rate == null) {
            binding.tvRate.text = "--"
        } else {
            binding.tvRate.text = "${borrowDetailBean.rate}%"
        }
    }

    // Sets the text without keeping focus; an EditText gets its cursor moved to the end
    private fun TextView.setTextNoFocus(text: CharSequence?) {
        setText(text ?: "")
        if (this is EditText) {
            postSetSelection(text?.length ?: 0)
        }
        clearFocus()
    }

    private fun subscribeViewModel() {
        walletOperatorViewModel.getAssetData().observe(this) {
            // Keeps only the first pair, so the pair shown never changes while this fragment is
            // alive.
            if (marginSymbolAssetBean != null) {
                return@observe
            }

            marginSymbolAssetBean = it as MarginSymbolAssetBean
            bindData(marginSymbolAssetBean)
        }
        marginBorrowViewModel.borrowDetail().observe(this) {
            refreshBorrowDetailView(it)
        }
        marginBorrowViewModel.errorMessage().observe(this) {
            show(it.message)
        }
        // After a successful borrow, the detail is fetched again so the maximum and borrowed
        // amounts update. The shared view model then refreshes all assets and the MARGIN asset for
        // this symbol.
        marginBorrowViewModel.borrowSuccess().observe(this) {
            if (it) {
                show(getString(R.string.margin_borrow_success))
                cleanInputBorrowQuantity()
                getMarginBorrowDetail()
                walletOperatorViewModel.refreshAssets()
                walletOperatorViewModel
                    .refreshAsset("MARGIN", marginSymbolAssetBean!!.symbol)
            }
        }
        marginBorrowViewModel.loading().observe(this) {
            if (it) {
                showLoadingDialog()
            } else {
                dismissLoadingDialog()
            }
        }
    }

    /**
     * First clears the old quantity, then reapplies the input filter for the new currency's scale.
     * It also resets the titles and blanks the detail, so Max cannot fill in the previous
     * currency's maximum before the new fetch returns.
     */
    private fun switchCryptoCurrency(view: TextView) {
        cleanInputBorrowQuantity()
        selectedCryptoCurrency = view.tag as String?
        binding.tvCryptoCurrency.setTextNoFocus(selectedCryptoCurrency)

        binding.etBorrowQty.filters = arrayOf(
            NumberValueFilter().setScale(CryptoUtils.getScale(selectedCryptoCurrency))
        )
        refreshBorrowDetailTitle(selectedCryptoCurrency!!)
        refreshBorrowDetailView(null)
        getMarginBorrowDetail()
    }

    override fun initView(view: View?, savedInstanceState: Bundle?) {
        // Binding the arguments before subscribing means the shared asset observer is skipped
        // whenever the arguments already held a pair.
        marginSymbolAssetBean = arguments?.getParcelable(EXTRA_ASSET_ITEM)
        bindData(marginSymbolAssetBean)
        subscribeViewModel()

        binding.rbBorrowShort.setOnClickListener {
            // Acts only when the button was unchecked. The other button is unchecked by hand so
            // the two stay mutually exclusive.
            if (!binding.rbBorrowShort.isChecked) {
                binding.rbBorrowShort.isChecked = true
                binding.rbBorrowLong.isChecked = false
                switchCryptoCurrency(it as TextView)
            }
        }

        binding.rbBorrowLong.setOnClickListener {
            if (!binding.rbBorrowLong.isChecked) {
                binding.rbBorrowLong.isChecked = true
                binding.rbBorrowShort.isChecked = false
                switchCryptoCurrency(it as TextView)
            }
        }

        binding.tvBorrowMax.setOnClickListener {
            // Copies the server's maximum quantity into the field as it is, or empties the field
            // when there is no detail.
            binding.etBorrowQty.setTextNoFocus(borrowDetailBean?.max_quantity)
        }

        binding.btnBorrow.setOnClickListener {
            // Sends the raw text of the field. The button is enabled only after that text has
            // parsed to a positive number.
            marginBorrowViewModel.borrow(
                selectedCryptoCurrency!!,
                marginSymbolAssetBean!!.symbol,
                binding.etBorrowQty.text.toString()
            )
        }

        // Borrowing is only enabled for a positive quantity
        binding.etBorrowQty.textChangeWithAfter(viewLifecycleOwner.lifecycleScope) {
            // "." and "0" both leave Borrow disabled: "." fails to parse and "0" is not above
            // zero. "0.5" enables it.
            val number = it.toString().toBigDecimalOrNull()
            binding.btnBorrow.isEnabled = number != null && number > BigDecimal.ZERO
        }

        binding.etBorrowQty.focusChanges(viewLifecycleOwner.lifecycleScope) {
            // The quantity container is highlighted while the field has focus.
            binding.llBorrowQty.isSelected = it
        }
    }

    /**
     * A refresh only fetches the borrow detail again. The pair and the selected currency are kept.
     */
    override fun onRefresh() {
        getMarginBorrowDetail()
    }

    /**
     * Fetches the detail again each time the page becomes visible, so the maximum and borrowed
     * amounts stay current after changes made on other pages.
     */
    override fun onVisibleChanged(isVisible: Boolean) {
        super.onVisibleChanged(isVisible)
        if (isVisible) {
            getMarginBorrowDetail()
        }
    }
}
