/*
 * Shows the account settings screen, with the rows offered depending on whether a user session is
 * logged in. onCreate loads the wallet currency once, from the local store or else the server.
 * onResume calls refreshSettings each time, so state changed on other screens is read again, such
 * as language or system notification permission. Choosing a currency cancels any unfinished fetch,
 * then shows, broadcasts, stores and uploads the new code. Sign-out clears the session and hides
 * the account rows at once, while the server call follows five seconds later.
 */
package com.jalnevik.coincola.ui.account

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.advertise.CurrencyBean
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.model.datastore.UserDataStore
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.sdk.SdkHelper
import com.jalnevik.coincola.support.LocaleUtils
import com.jalnevik.coincola.support.base.BaseBindingActivity
import com.jalnevik.coincola.ui.common.CurrencyChooseActivity
import com.jalnevik.coincola.ui.help.LanguageActivity
import com.jalnevik.coincola.utils.ActivityNavigator
import com.jalnevik.coincola.utils.BroadcastUtils
import com.jalnevik.coincola.databinding.SettingBinding
import helper.ClockHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import session.UserSession

class SettingActivity : BaseBindingActivity<SettingBinding>() {

    companion object {
        private const val ACTION_BROADCAST_WALLET_CURRENCY_CHANGE = "broadcast_wallet_currency_change"
    }

    /**
     * Holds the coroutine from fetchWalletCurrency so the picker callback can cancel it.
     */
    private var walletCurrencyJob: Job? = null

    /**
     * Registered as a property initializer because the Activity Result API needs registration
     * before the activity is started. The callback acts only on RESULT_OK with a "Currency" extra
     * present.
     */
    private val currencyPickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            result.data?.getParcelableExtra<CurrencyBean>("Currency")?.let {
                // Cancelling stops a slower fetch from writing an older code over the user's
                // choice. withContext checks for cancellation when it is entered, so the text view
                // write in the fetch is skipped.
                walletCurrencyJob?.cancel()
                binding.textWalletCurrency.text = it.code
                setWalletCurrency(it.code)
            }
        }
    }

    /**
     * Does nothing for guests. Whatever value is found is saved back to the store before it is
     * shown.
     */
    private fun fetchWalletCurrency() {
        if (UserSession.getInstance().isLoggedIn) {
            walletCurrencyJob = lifecycleScope.launch(Dispatchers.IO) {
                runCatching {
                    // Prefer the locally stored currency, fall back to the server
                    val cached = UserDataStore.readCurrency("WALLET")
                    // The server is asked only when the store has nothing for "WALLET". A null
                    // response, data or currency leaves the text unchanged.
                    cached ?: RetrofitClient.instance.userApi.getCurrency("WALLET")?.data?.currency
                }.onSuccess { currency ->
                    if (currency != null) {
                        UserDataStore.saveCurrency("WALLET", currency)
                        withContext(Dispatchers.Main) {
                            binding.textWalletCurrency.text = currency
                        }
                    }
                }.onFailure {
                    Logger.w("cc-account", it.message)
                }
            }
        }
    }

    /**
     * Runs on every onResume and from signOut, so each view is set in both branches to reflect the
     * current login state.
     */
    private fun refreshSettings() {
        if (UserSession.getInstance().isLoggedIn) {
            binding.layoutSound.visibility = View.VISIBLE
            binding.layoutVibrate.visibility = View.VISIBLE
            binding.layoutNotification.visibility = View.VISIBLE
            binding.layoutAccount.visibility = View.VISIBLE

            // Cleared in the else branch, so tapping sign-out does nothing once logged out.
            binding.buttonSignOut.setOnClickListener {
                this.signOut()
            }

            // States are set before the listeners are attached. On the first call no listener
            // exists yet, so restoring saved values writes nothing back.
            binding.switchSound.isChecked = ClockHelper.isSoundOn()
            binding.switchVibrate.isChecked = ClockHelper.isVibrateOn()
            binding.switchNotification.isChecked = ClockHelper.isNotificationOn()
            binding.switchSound.setOnCheckedChangeListener { _, isChecked ->
                ClockHelper.setSoundOn(isChecked)
            }

            binding.switchVibrate.setOnCheckedChangeListener { _, isChecked ->
                ClockHelper.setVibrateOn(isChecked)
            }
            binding.switchNotification.setOnCheckedChangeListener { _, isChecked ->
                setNotificationSwitchStatus(isChecked)
            }
            binding.layoutCurrency.visibility = View.VISIBLE
        } else {
            binding.layoutSound.visibility = View.GONE
            binding.layoutVibrate.visibility = View.GONE
            binding.layoutNotification.visibility = View.GONE
            binding.layoutAccount.visibility = View.GONE

            binding.buttonSignOut.setOnClickListener(null)

            binding.layoutCurrency.visibility = View.GONE
        }

        binding.layoutLanguage.setOnClickListener {
            ActivityNavigator.start(this, LanguageActivity::class.java)
        }

        binding.layoutRestart.setOnClickListener {
            ActivityNavigator.restart(this)
        }
        // Unknown or unlisted language codes fall back to the English label.
        when (LocaleUtils.getLanguage(this)) {
            "sk" -> binding.textLanguage.setText(R.string.language_sk)   // 斯洛伐克文
            "cn" -> binding.textLanguage.setText(R.string.language_zh_hk)   // 繁體中文
            "hk" -> binding.textLanguage.setText(R.string.language_zh_hk)   // 繁體中文
            "en" -> binding.textLanguage.setText(R.string.language_en)   // 英文
            "kr" -> binding.textLanguage.setText(R.string.language_ko_kr)   // 韓文
            "es" -> binding.textLanguage.setText(R.string.language_es)   // 西班牙文
            else -> binding.textLanguage.setText(R.string.language_en) // 預設英文
        }

        // Shows the system permission for this app, which is separate from the switch state kept
        // in ClockHelper.
        val notificationManager = NotificationManagerCompat.from(this)
        val enabled = notificationManager.areNotificationsEnabled()
        if (enabled) {
            binding.textNotificationStatus.setText(R.string.security_stage_opened)
        } else {
            binding.textNotificationStatus.setText(R.string.security_stage_unopened)
        }

        // The chosen currency comes back through currencyPickerLauncher.
        binding.layoutCurrency.setOnClickListener {
            currencyPickerLauncher.launch(
                CurrencyChooseActivity.createIntent(
                    this,
                    "WALLET",
                    "setting"
                )
            )
        }
    }

    /**
     * The local flag takes the status the server returns, from the first notification_switches
     * entry, not the requested value. If that entry is missing, the local flag stays as it was.
     */
    private fun setNotificationSwitchStatus(open: Boolean) {
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching {
                RetrofitClient.instance.userApi.switchNotification(
                    open,
                    "EXCHANGE_MARKET"
                )
            }.onSuccess {
                val newOpen = it?.data?.notification_switches?.firstOrNull()?.status
                newOpen?.let {
                    ClockHelper.setNotificationOn(newOpen)
                }
            }.onFailure {
                Logger.w("cc-account", it.message)
                withContext(Dispatchers.Main) {
                    // The listener is removed while the switch is reverted to the stored value, so
                    // the revert does not send another request. It is then added again.
                    binding.switchNotification.setOnCheckedChangeListener(null)
                    binding.switchNotification.isChecked = ClockHelper.isNotificationOn()
                    binding.switchNotification.setOnCheckedChangeListener { _, isChecked ->
                        setNotificationSwitchStatus(isChecked)
                    }
                }
            }
        }
    }

    /**
     * Steps run in this order: broadcast, save locally, then upload. A throw skips the later steps
     * and is only logged. The text view already shows the new code either way.
     */
    private fun setWalletCurrency(currency: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching {
                BroadcastUtils.send(
                    this@SettingActivity,
                    Intent(ACTION_BROADCAST_WALLET_CURRENCY_CHANGE).apply {
                        putExtra("CurrencyCode", currency)
                    }
                )
                UserDataStore.saveCurrency("WALLET", currency)
                RetrofitClient.instance.userApi.setCurrency("WALLET", currency)
            }.onFailure {
                Logger.w("cc-account", it.message)
            }
        }
    }

    private fun signOut() {
        // The token is read before clearSession, because the delayed server call still needs it
        // after the session is cleared.
        val jwtToken = UserSession.getInstance().token
        UserSession.getInstance().clearSession()
        // Re-running refreshSettings with no session hides the account rows and detaches the
        // sign-out click.
        refreshSettings()
        SdkHelper.logout()

        lifecycleScope.launch(Dispatchers.IO) {
            runCatching {
                // The server call waits 5 seconds and is still sent if the activity is
                // destroyed before then.
                withContext(NonCancellable) {
                    delay(5000)
                    RetrofitClient.instance.userApi.signOut(
                        "Bearer $jwtToken"
                    )
                }
            }.onSuccess {
                // The toast appears only if the server reports success and the activity is still
                // alive. Otherwise the response message is logged, which is null when there is no
                // response.
                if (it?.success == true && !isDestroyed && !isFinishing) {
                    withContext(Dispatchers.Main) {
                        // If the lifecycle scope was cancelled meanwhile, this throws before the
                        // view is touched.
                        ensureActive()
                        showToast(getString(R.string.loginout_succeed))
                    }
                } else {
                    Logger.w("cc-account", it?.message)
                }
            }.onFailure {
                Logger.w("cc-account", it.message)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs only at creation, unlike refreshSettings. A user who logs in while this activity
        // exists sees no currency until it is recreated.
        fetchWalletCurrency()
    }

    override fun onResume() {
        super.onResume()
        refreshSettings()
    }
}
