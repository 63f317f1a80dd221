/*
 * Gates per-account biometric login and payment: it checks device support, keeps a keystore key
 * per identifier through BiometricCipher, and stores the enable flags in AppDataStore.
 * getIdentifier maps an account to a persisted UUID, and that UUID serves as the keystore alias in
 * every other method. checkBiometricSupport answers the device-level question, and checkEnable
 * answers whether one business type may use biometrics, turning biometrics off when the key or
 * enrollment is gone. The enable methods create the key first and only then show a
 * strong-biometric prompt. The last prompt shown is kept in a field so the lifecycle observer can
 * cancel it on pause.
 */
package com.jalnevik.coincola.support.biometric

import android.os.Build
import android.security.keystore.KeyPermanentlyInvalidatedException
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.R
import com.jalnevik.coincola.model.datastore.AppDataStore
import com.jalnevik.coincola.support.base.BaseActivity
import java.security.InvalidAlgorithmParameterException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BiometricHelper(context: BaseActivity) : DefaultLifecycleObserver {
    private val activity: BaseActivity = context
    private val executor = ContextCompat.getMainExecutor(context)
    /**
     * Only the most recent prompt is held, because each show or enable call replaces it, so
     * onPause cancels just that one.
     */
    private var prompt: BiometricPrompt? = null

    init {
        // Registering here is what lets onPause cancel an open prompt without the caller doing
        // anything.
        context.lifecycle.addObserver(this)

    }

    /**
     * 确保Keystore密钥存在，若不存在则创建。
     */
    @Throws(
        InvalidAlgorithmParameterException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class
    )
    /**
     * Does nothing if the alias already exists, so an existing key is reused; generation
     * exceptions propagate to the runCatching blocks in the enable methods.
     */
    private fun ensureKeystoreKey(keystoreAlias: String) {
        if (!BiometricCipher.containsKey(keystoreAlias)) {
            BiometricCipher.generateKey(keystoreAlias)
        }
    }

    fun showBiometricPrompt(
        title: String,
        subtitle: String,
        negativeButtonText: String,
        callback: BiometricPrompt.AuthenticationCallback
    ) {
        // The callback runs on the main executor.
        prompt = BiometricPrompt(activity, executor, callback)

        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setNegativeButtonText(negativeButtonText)
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .setConfirmationRequired(false)
            .build()

        // Only BIOMETRIC_STRONG is allowed and device credential is not, so the negative button
        // text is required by the builder.
        prompt!!.authenticate(promptInfo)
    }

    /**
     * 查询 BiometricManager 当前生物识别状态，常见返回值：
     *
     * | 返回           | 含义                          |
     * | -------------- | -----------------------------|
     * | 0              | 可用（有指纹/面容可用）       |
     * | 11             | 设备未注册指纹或人脸信息      |
     * | 12             | 系统或设备不支持生物识别功能   |
     */
    fun getBiometricStatus(): Int {
        val biometricManager = BiometricManager.from(activity)
        // 低于 Android P 时，统一按照设备不支持处理
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // Below API 28 this reports 12 (no hardware) even if a sensor exists, so checkEnable
            // sees a non-zero status and returns false.
            return BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
        } else {
            return biometricManager.canAuthenticate(BIOMETRIC_STRONG)
        }
    }

    /**
     * 检查当前设备是否支持生物识别，且平台生物识别服务已启用
     * @return 是否支持生物识别
     */
    suspend fun checkBiometricSupport(): Boolean {
        val canAuthenticate =
            BiometricManager.from(activity).canAuthenticate(BIOMETRIC_STRONG)
        val isEnableBiometric =
            withContext(Dispatchers.IO) { AppDataStore.isPlatformBiometricEnabled() }
        // BIOMETRIC_ERROR_NONE_ENROLLED does not fail this check: a device with a sensor but no
        // enrolled fingerprint reports true here and is rejected later by checkEnable.
        val isSupport = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                canAuthenticate != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE &&
                canAuthenticate != BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED &&
                isEnableBiometric &&
                BiometricCipher.isAvailable()
        return isSupport
    }

    /**
     * 检查指定业务是否已启用生物识别，并校验 Keystore 密钥是否仍然有效。
     * @return 该业务是否可使用生物识别
     */
    suspend fun checkEnable(identifier: String, businessType: String): Boolean = withContext(Dispatchers.IO) {
        // The identifier doubles as the keystore alias.
        val isCredential = BiometricCipher.containsKey(identifier)
        val biometricStatus = getBiometricStatus()
        // 0 is BIOMETRIC_SUCCESS, meaning strong biometrics are enrolled and usable.
        val isRegister = biometricStatus == 0
        if (!isCredential) {
            // apply runs both writes and then yields false, so a missing key clears login and
            // payment flags together.
            return@withContext false.apply {
                AppDataStore.setBusinessBiometric(identifier, "PAYMENT", false)
                AppDataStore.setBusinessBiometric(identifier, "LOGIN", false)
            }
        }
        if (!isRegister) {
            return@withContext false.apply {
                // Only a lack of enrolled biometrics deletes the key; other non-zero statuses
                // return false but leave the stored settings unchanged.
                if (biometricStatus == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
                    disableBiometric(identifier)
                }
            }
        }
        // 获取业务是否启用生物识别
        val isEnabledBusiness =
            AppDataStore.isBusinessBiometricEnabled(identifier, businessType)
        // A key that is permanently invalidated, for example after new biometric enrollment,
        // disables everything. Any other exception is treated as transient and returns the stored
        // flag.
        return@withContext try {
            // 尝试校验 Keystore 密钥（若失效会抛出异常）
            BiometricCipher.validateKey(identifier)
            isEnabledBusiness
        } catch (e: Exception) {
            e.printStackTrace()
            // 密钥已永久失效或无法恢复时，关闭生物识别
            if (e is KeyPermanentlyInvalidatedException
                || e is UnrecoverableKeyException
            ) {
                disableBiometric(identifier)
                false
            } else {
                isEnabledBusiness
            }
        }
    }



    /**
     * 删除 Keystore 密钥，并关闭登录与支付的生物识别
     */
    fun disableBiometric(identifier: String) {
        // The key is deleted synchronously, but the flag writes are launched asynchronously, so
        // this returns before the flags are persisted.
        BiometricCipher.deleteKey(identifier)
        setBiometricDisabled(identifier, "LOGIN")
        setBiometricDisabled(identifier, "PAYMENT")
    }

    /**
     * 获取账户对应的标识，不存在时随机生成并持久化存储
     */
    suspend fun getIdentifier(accountId: String): String = withContext(Dispatchers.IO) {
        val stored = AppDataStore.getStoredIdentifier(accountId)
        // An empty stored value is treated like a missing one and gets replaced with a new UUID.
        if (stored.isNullOrEmpty()) {
            // 随机生成并本地持久化存储
            val randomId = UUID.randomUUID().toString()
            AppDataStore.saveIdentifier(accountId, randomId)
            randomId
        } else {
            stored
        }
    }

    fun enableLoginBiometric(identifier: String, callback: BiometricAuthCallback) {
        // If key creation fails, the prompt is never shown; the user sees a toast, and the
        // callback gets onError with the exception.
        runCatching { ensureKeystoreKey(identifier) }
            .onSuccess {
                prompt = BiometricPrompt(activity, executor, callback)
                val promptInfo = BiometricPrompt.PromptInfo.Builder()
                    .setTitle(activity.getString(R.string.biometric_enable_title))
                    .setSubtitle(activity.getString(R.string.biometric_login_enable_desc))
                    .setNegativeButtonText(activity.getString(R.string.cancel))
                    .setAllowedAuthenticators(BIOMETRIC_STRONG)
                    .setConfirmationRequired(false)
                    .build()
                prompt!!.authenticate(promptInfo)
            }
            .onFailure {
                activity.showToast(it.message)
                callback.onError(it)
            }
    }

    /**
     * Same flow as enableLoginBiometric, differing only in the prompt subtitle.
     */
    fun enablePaymentBiometric(identifier: String, callback: BiometricAuthCallback) {
        runCatching { ensureKeystoreKey(identifier) }
            .onSuccess {
                prompt = BiometricPrompt(activity, executor, callback)
                val promptInfo = BiometricPrompt.PromptInfo.Builder()
                    .setTitle(activity.getString(R.string.biometric_enable_title))
                    .setSubtitle(activity.getString(R.string.biometric_payment_enable_desc))
                    .setNegativeButtonText(activity.getString(R.string.cancel))
                    .setAllowedAuthenticators(BIOMETRIC_STRONG)
                    .setConfirmationRequired(false)
                    .build()
                prompt!!.authenticate(promptInfo)
            }
            .onFailure {
                activity.showToast(it.message)
                callback.onError(it)
            }
    }

    fun setBiometricDisabled(identifier: String, businessType: String) {
        // The write is fire-and-forget in the activity's lifecycleScope, so it is cancelled if the
        // activity is destroyed first.
        activity.lifecycleScope.launch(Dispatchers.IO) {
            AppDataStore.setBusinessBiometric(identifier, businessType, false)
        }
    }

    fun setBiometricEnabled(identifier: String, businessType: String) {
        activity.lifecycleScope.launch(Dispatchers.IO) {
            AppDataStore.setBusinessBiometric(identifier, businessType, true)
        }
    }

    fun setPlatformBiometricDisabled(identifier: String) {
        activity.lifecycleScope.launch(Dispatchers.IO) {
            // The platform flag is cleared first, then the key is deleted, then both business
            // flags are cleared, all in one coroutine and in that order.
            AppDataStore.setPlatformBiometricEnabled(false)
            BiometricCipher.deleteKey(identifier)
            AppDataStore.setBusinessBiometric(identifier, "LOGIN", false)
            AppDataStore.setBusinessBiometric(identifier, "PAYMENT", false)
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        // Cancelling on pause keeps a prompt from staying open for an activity that is no longer
        // in the foreground.
        prompt?.cancelAuthentication()
        super.onPause(owner)
    }
}
