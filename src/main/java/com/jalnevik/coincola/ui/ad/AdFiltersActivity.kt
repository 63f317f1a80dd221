/*
 * Lets the user edit an AdFilterData passed in the launching intent and returns the edited object
 * as this activity's result. onCreate reads the extra, fills the payment and country labels and
 * wires four click handlers. The country and payment clicks open chooser screens through launchers
 * whose callbacks change the shared filters object and its label. A country that arrives with a
 * code but no name is resolved in the background from cache or network. Both reset and apply end
 * in applyFilters, which returns filters and finishes.
 */
package com.jalnevik.coincola.ui.ad

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.ColaApplication
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.AdFilterData
import com.jalnevik.coincola.bean.otc.PaymentProvider
import com.jalnevik.coincola.bean.otc.advertise.CountryContainer
import com.jalnevik.coincola.model.datastore.CountryCacheStore
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.support.LocaleUtils
import com.jalnevik.coincola.support.base.BaseBindingActivityKT
import com.jalnevik.coincola.ui.common.CountryChooseActivity
import com.jalnevik.coincola.ui.common.PaymentSingleChoiceActivity
import com.jalnevik.coincola.databinding.ActivityAdFiltersBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 广告筛选页：选择支付方式与国家，结果通过 "Filters" 返回给调用方。
 */
class AdFiltersActivity : BaseBindingActivityKT<ActivityAdFiltersBinding>() {

    companion object {
        /**
         * The result key and the private input key hold the same string, so callers read the
         * result under the name they used to send it.
         */
        const val EXTRA_FILTERS = "Filters"
        private const val FILTERS_KEY = "Filters"
        fun createIntent(context: Context, filters: AdFilterData): Intent {
            return Intent(context, AdFiltersActivity::class.java).apply {
                putExtra(FILTERS_KEY, filters)
            }
        }
    }

    /**
     * Assigned in onCreate before any click handler is wired; every later method reads and mutates
     * this one instance.
     */
    private lateinit var filters: AdFilterData

    /**
     * Registered as a field initializer so registration happens before the activity starts, which
     * registerForActivityResult requires.
     */
    private val countryLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onCountryResult(result)
        }
    private val paymentLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onPaymentResult(result)
        }

    private fun onCountryResult(result: ActivityResult) {
        if (result.resultCode != RESULT_OK) return
        // A missing country extra is ignored, leaving the current filter unchanged.
        val container = result.data?.getParcelableExtra<CountryContainer>("country") ?: return
        // An empty code is the worldwide option offered by hasWorldwide = true, so the country
        // filter is cleared to null.
        if (container.code.isEmpty()) {
            binding.tvCountry.text = getString(R.string.country_worldwide)
            filters.country = null
            return
        }
        binding.tvCountry.text = container.name
        filters.country = container
    }

    private fun onPaymentResult(result: ActivityResult) {
        if (result.resultCode != RESULT_OK) return
        // A null selection keeps the previously chosen payment.
        val selected = result.data?.getParcelableExtra<PaymentProvider>("result_payment")
        if (selected != null) {
            binding.tvPayment.text = selected.name
            filters.paymentProvider = selected
        }
    }

    /**
     * 国家只有 code 时，先查本地缓存，缓存为空再请求接口，解析出完整的 CountryContainer。
     */
    private fun getCountryDetails(countryCode: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            val lang = LocaleUtils.getLanguage(ColaApplication.getContext())
            val cacheKey = "OTC_GENERAL_$lang"
            val cached = CountryCacheStore.getCountries(cacheKey)
            // A non-empty cache ends the lookup even when the code is absent from it, so the
            // network is not tried and the label keeps showing the raw code.
            if (!cached.isNullOrEmpty()) {
                val container = cached.firstOrNull { it.code == countryCode }
                if (container != null) {
                    filters.country = container
                    withContext(Dispatchers.Main) { binding.tvCountry.text = container.name }
                }
                return@launch
            }
            // Failures are swallowed here; on error the label simply stays at the country code.
            val result = runCatching { RetrofitClient.instance.kycApi.getCountryCode("OTC_GENERAL") }
            result.onSuccess { response ->
                if (response.success) {
                    val list = response.data?.country_codes
                    val container = list?.firstOrNull { it.code == countryCode }
                    if (container != null) {
                        withContext(Dispatchers.Main) {
                            val current = filters.country
                            // Applies the lookup only if the filter still holds this nameless
                            // code; if the user picked another country meanwhile, for example code
                            // "JP" while "US" was loading, the result is dropped.
                            if (current != null && current.code == countryCode && current.name.isEmpty()) {
                                filters.country = container
                                binding.tvCountry.text = container.name
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the extra the activity closes without setting a result.
        val extra = intent.getParcelableExtra<AdFilterData>(FILTERS_KEY)
        if (extra == null) {
            finish()
            return
        }
        filters = extra

        // 初始回填
        filters.paymentProvider?.let { binding.tvPayment.text = it.name }
        // Three cases: a code without a name shows the code until the lookup fills in the name, a
        // code with a name shows the name, and an empty code or null country shows worldwide.
        filters.country?.let { country ->
            if (country.code.isNotEmpty()) {
                if (country.name.isEmpty()) {
                    getCountryDetails(country.code)
                    binding.tvCountry.text = country.code
                } else {
                    binding.tvCountry.text = country.name
                }
            } else {
                binding.tvCountry.text = getString(R.string.country_worldwide)
            }
        } ?: run {
            binding.tvCountry.text = getString(R.string.country_worldwide)
        }

        binding.btnReset.setOnClickListener { onResetClick(it) }
        binding.btnApply.setOnClickListener { onApplyClick(it) }
        binding.tvCountry.setOnClickListener { onCountryClick(it) }
        binding.tvPayment.setOnClickListener { onPaymentClick(it) }
    }

    private fun onResetClick(v: View) {
        // Reset also applies and closes, so the caller receives the cleared filters at once.
        filters.reset()
        binding.tvPayment.text = getString(R.string.ad_filters_payment_default)
        binding.tvCountry.text = getString(R.string.country_worldwide)
        applyFilters()
    }

    private fun onApplyClick(v: View) {
        applyFilters()
    }

    private fun onCountryClick(v: View) {
        countryLauncher.launch(
            CountryChooseActivity.createIntent(
                context = this,
                sceneType = "OTC_GENERAL",
                selectedCountry = filters.country,
                hasWorldwide = true
            )
        )
    }

    private fun onPaymentClick(v: View) {
        paymentLauncher.launch(
            PaymentSingleChoiceActivity.createIntent(
                context = this,
                sceneType = "OTC_GENERAL",
                selectedPayment = filters.paymentProvider?.code,
                selectFrom = "ad_filter"
            )
        )
    }

    private fun applyFilters() {
        val intent = Intent().apply {
            putExtra(EXTRA_FILTERS, filters)
        }
        // The result carries the same filters instance that the handlers mutated.
        setResult(RESULT_OK, intent)
        finish()
    }
}
