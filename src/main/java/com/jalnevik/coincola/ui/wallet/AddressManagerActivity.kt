/*
 * Shows the saved withdrawal addresses for one cryptocurrency and lets the user pick one to return
 * to the caller, copy one, delete one or add a new one. onCreate must call readIntentExtras before
 * setupViews, because the lateinit currency, list and adapter are set there and setupViews uses
 * them. addressList starts from AddressCache and is the shared working copy. A network fetch, an
 * address returned from the add screen and a successful delete each change it in place, save it
 * back to the cache and redraw through updateAddressView.
 */
package com.jalnevik.coincola.ui.wallet

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.text.HtmlCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.wallet.AddressBookBean
import com.jalnevik.coincola.model.cache.AddressCache
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.api.ApiService
import com.jalnevik.coincola.model.network.retrofit.response.wallet.WithdrawAddressResponse
import com.jalnevik.coincola.support.base.BaseBindingActivityKT
import com.jalnevik.coincola.ui.wallet.adapter.AddressAdapter
import com.jalnevik.coincola.databinding.AddressManagerBinding
import com.scwang.smart.refresh.layout.api.RefreshLayout
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.launch

class AddressManagerActivity : BaseBindingActivityKT<AddressManagerBinding>() {
    /**
     * Defaults to "BTC" when the intent has no extra; it keys the cache and is sent with both API
     * calls.
     */
    private lateinit var cryptoCurrency: String
    /**
     * Kept as one instance for the activity's life: fetches clear and refill it rather than
     * replace it, and it is the list handed to the adapter and the cache.
     */
    private lateinit var addressList: MutableList<AddressBookBean>
    /**
     * Set only when a delete is confirmed, read by deleteAddress, and cleared again whether the
     * delete succeeds or fails.
     */
    private var selectedAddress: AddressBookBean? = null
    private lateinit var addressAdapter: AddressAdapter
    /**
     * Registered as a field initializer so registration happens before the activity is started, as
     * the Activity Result API requires.
     */
    private val addressLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), this::onAddressResult
    )
    /**
     * An empty list hides the edit toggle, shows the empty message and leaves edit mode, which
     * also re-enables the add button.
     */
    private fun updateAddressView(addressList: List<AddressBookBean>) {
        addressAdapter.setItems(addressList)
        if (addressList.isEmpty()) {
            binding.titleView.titleRightText.visibility = View.INVISIBLE
            binding.stateView.setEmptyText(getString(R.string.wallet_withdraw_manager_address_no_address)).showEmpty()
            setEditing(false)
        } else {
            binding.titleView.titleRightText.visibility = View.VISIBLE
            binding.stateView.showContent()
        }
    }

    /**
     * Pass true for the first load and for retry; pull-to-refresh passes false because the refresh
     * layout shows its own indicator. Only one page of up to PAGE_SIZE entries from offset 0 is
     * requested.
     */
    private fun requestAddressList(showLoading: Boolean) {
        lifecycleScope.launch {
            if (showLoading) binding.stateView.showLoading()
            val result = RetrofitClient.instance.request { apiService: ApiService ->
                apiService.getCommonlyUsedWithdrawAddressList(
                    cryptoCurrency,
                    PAGE_SIZE,
                    PAGE_OFFSET
                )
            }
            // If request returns null, neither the success branch nor the failure branch runs.
            result?.onSuccess { response: WithdrawAddressResponse ->
                binding.refreshLayout.finishRefresh()
                // The server list replaces the cache, so the next open can show it without waiting
                // for the network.
                AddressCache.saveAddressListCache(cryptoCurrency, response.addresses)
                addressList.clear()
                addressList.addAll(response.addresses)
                updateAddressView(addressList)
            }?.onFailure { e: Throwable ->
                binding.refreshLayout.finishRefresh()
                // The error view only appears when no rows are on screen; a failed refresh over
                // existing rows leaves them visible.
                if (addressAdapter.itemCount == 0) binding.stateView.setError(e).showError()
            }
        }
    }

    private fun openDeleteDialog(addressBookBean: AddressBookBean) {
        val message = getString(
            R.string.wallet_withdraw_manager_address_confirm_delete,
            addressBookBean.remark?.let { TextUtils.htmlEncode(it) }
        )

        // The remark is escaped before it is placed into the message, so any markup in it shows
        // as plain text.
        AlertDialog.Builder(this, R.style.AppTheme_Dialog_Alert)
            .setMessage(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY))
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }
            .setPositiveButton(R.string.ok) { dialog, _ ->
                dialog.dismiss()
                // deleteAddress takes no argument and reads this field, so it must be set before
                // the call.
                selectedAddress = addressBookBean
                deleteAddress()
            }
            .show()
            .setOwnerActivity(this)
    }

    /**
     * A canceled screen or a result without the extra changes nothing.
     */
    private fun onAddressResult(result: ActivityResult) {
        val address = result.data?.getParcelableExtra<AddressBookBean>(
            EXTRA_ADDRESS
        )
        if (address != null) {
            // A new address goes to index 0, so it appears at the top of the list.
            addressList.add(0, address)
            AddressCache.saveAddressListCache(
                cryptoCurrency,
                addressList
            )
            updateAddressView(addressList)
        }
    }

    private fun deleteAddress() {
        // With nothing selected or a blank address text, no request is sent and selectedAddress
        // keeps its value.
        val address = selectedAddress ?: return
        if (TextUtils.isEmpty(address.address)) return
        lifecycleScope.launch {
            showLoadingDialog()
            val result = RetrofitClient.instance.request { apiService: ApiService ->
                apiService.deleteCommonlyUsedWithdrawAddress(
                    selectedAddress!!.address, selectedAddress!!.token_type,
                    selectedAddress!!.tag, cryptoCurrency
                )
            }
            result?.onSuccess {
                dismissLoadingDialog()
                // Removes the entry equal to the selected bean from the local list; the list is
                // not fetched again.
                addressList.remove(selectedAddress)
                AddressCache.saveAddressListCache(cryptoCurrency, addressList)
                updateAddressView(addressList)
                selectedAddress = null
                showToast(getString(R.string.wallet_withdraw_manager_address_delete_succeed))
            }?.onFailure { e: Throwable ->
                dismissLoadingDialog()
                // The toast shows the failure's own message, so the text depends on the error that
                // was thrown.
                showToast(e.message)
                selectedAddress = null
            }
        }
    }

    private fun readIntentExtras() {
        cryptoCurrency = intent.getStringExtra(EXTRA_CRYPTO_CURRENCY) ?: "BTC"
        // The cached list decides in setupViews whether a network load is needed at startup.
        addressList = AddressCache.getAddressListCache(cryptoCurrency)
        addressAdapter = AddressAdapter(cryptoCurrency)
    }

    private fun setupViews() {
        binding.titleView.setTextCenter(
            getString(
                R.string.wallet_withdraw_manager_address_title,
                cryptoCurrency
            )
        )
        binding.titleView.titleRightText.setText(R.string.wallet_withdraw_manager)
        binding.titleView.titleRightText.visibility = View.INVISIBLE
        binding.titleView.titleRightText.setOnClickListener { v: View? ->
            onEditToggleClick(
                v!!
            )
        }

        binding.refreshLayout.setOnRefreshListener { iRefreshLayout: RefreshLayout? ->
            onRefresh(
                iRefreshLayout!!
            )
        }
        binding.addButton.setOnClickListener { v: View? ->
            onAddClick(
                v!!
            )
        }


        // onSelect hands the chosen bean back under EXTRA_ADDRESS with RESULT_OK and closes this
        // screen.
        addressAdapter.setItemListener(object : AddressAdapter.AddressItemListener {
            override fun onSelect(addressBookBean: AddressBookBean) {
                val intent = Intent()
                intent.putExtra(EXTRA_ADDRESS, addressBookBean)
                setResult(RESULT_OK, intent)
                finish()
            }

            override fun onCopy(address: String) {
                // The copied clip is labelled "Address", and the toast repeats the copied text.
                val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager?
                val mClipData = ClipData.newPlainText("Address", address)
                cm!!.setPrimaryClip(mClipData)
                showToast(address + " " + getString(R.string.copy_succeed))
            }

            override fun onDelete(addressBookBean: AddressBookBean) {
                openDeleteDialog(addressBookBean)
            }
        })
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = addressAdapter
        // The network is only queried at startup when the cache is empty; otherwise cached rows
        // are shown and the user can pull to refresh.
        if (addressList.isEmpty()) requestAddressList(true) else updateAddressView(addressList)

        // Tapping the state view, for example after an error, retries with the loading view.
        binding.stateView.setClickListener { requestAddressList(true) }
    }

    /**
     * Flips whatever edit state the adapter currently reports.
     */
    private fun onEditToggleClick(v: View) {
        val isEditing = !addressAdapter.isEditing()
        setEditing(isEditing)
    }

    private fun onRefresh(iRefreshLayout: RefreshLayout) {
        requestAddressList(false)
    }

    private fun onAddClick(v: View) {
        // The limit is checked against the local list. With 5 entries and MAX_ADDRESS_COUNT of 5,
        // the add screen does not open and a toast names the limit.
        if (addressList.size < MAX_ADDRESS_COUNT) {
            val intent = AddAddressActivity.createIntent(
                this,
                cryptoCurrency
            )
            addressLauncher.launch(intent)
        } else {
            showToast(
                getString(
                    R.string.wallet_withdraw_manager_address_addable_max,
                    MAX_ADDRESS_COUNT
                )
            )
        }
    }

    /**
     * While editing, the add button is disabled and the title button reads finish; leaving edit
     * mode restores both.
     */
    private fun setEditing(isEditing: Boolean) {
        addressAdapter.setEditing(isEditing)
        binding.addButton.isEnabled = !isEditing
        if (isEditing) binding.titleView.titleRightText
            .setText(R.string.wallet_withdraw_manager_address_finish)
        else binding.titleView.titleRightText.setText(R.string.wallet_withdraw_manager)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setupViews, which reads the fields set here.
        readIntentExtras()
        setupViews()
    }

    companion object {
        private const val MAX_ADDRESS_COUNT = 5
        private const val PAGE_SIZE = 50
        private const val PAGE_OFFSET = 0

        private const val EXTRA_CRYPTO_CURRENCY = "CryptoCurrency"
        /**
         * Public because callers read the returned address under this key; the add screen's result
         * is read with it too.
         */
        const val EXTRA_ADDRESS: String = "Address"
        @JvmStatic
        fun newIntent(context: Context, cryptoCurrency: String): Intent {
            val intent = Intent(context, AddressManagerActivity::class.java)
            intent.putExtra(EXTRA_CRYPTO_CURRENCY, cryptoCurrency)
            return intent
        }
    }
}
