/*
 * Lets the user pick between two language options, English ("en") and "hk", with the current one
 * shown as checked. initView reads the active language, checks its option and wires both click
 * handlers. Clicking the option that is not the stored one saves and applies the new locale. If
 * the user is logged in, it also reports the language to the backend in the background. It then
 * clears the cached account and home data and starts MainActivity.
 */
package com.jalnevik.coincola.ui.help

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.jalnevik.coincola.ColaApplication
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.model.cache.HomeConfigCache
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.presenter.LogHelper
import com.jalnevik.coincola.support.LocaleUtils
import com.jalnevik.coincola.support.base.BaseBindingActivityKT2
import com.jalnevik.coincola.ui.MainActivity
import com.jalnevik.coincola.model.cache.CacheManager
import com.jalnevik.coincola.utils.UserManager
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import com.jalnevik.coincola.databinding.ActivityLanguageBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import session.UserSession

class LanguageActivity : BaseBindingActivityKT2<ActivityLanguageBinding>() {

    /**
     * Language read once in initView; both click handlers compare against it, so clicking the
     * option already active only records the click for tracking.
     */
    private lateinit var language: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        initView()
    }

    private fun initView() {
        language = LocaleUtils.getLanguageCountry(this)
        setCheckedLanguage(language)

        binding!!.english.setOnClickListener(this::onEnglishClick)
        binding!!.hk.setOnClickListener(this::onHkClick)
    }

    @SensorsDataInstrumented
    private fun onEnglishClick(view: View?) {
        // A change only happens when "en" differs from the stored language; the tracking call
        // below runs on every click.
        if (!TextUtils.equals("en", language)) {
            setCheckedLanguage("en")
            applyLanguage("en")
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    @SensorsDataInstrumented
    private fun onHkClick(view: View?) {
        if (!TextUtils.equals("hk", language)) {
            setCheckedLanguage("hk")
            applyLanguage("hk")
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    /**
     * Order matters: the choice is saved before the locale is applied, and caches are cleared
     * before MainActivity starts.
     */
    private fun applyLanguage(language: String) {
        // 保存语言设置
        LocaleUtils.saveLanguage(this, language)
        // 应用语言
        LocaleUtils.applyLocale(this, LocaleUtils.getLocale(this))

        // 设置后端语言
        if (UserSession.getInstance().isLoggedIn) {
            // Launched on the application's scope rather than this activity's, so the request can
            // keep running after MainActivity replaces this screen.
            ColaApplication.getApplication().applicationScope.launch {
                val result = withContext(Dispatchers.IO) {
                    // Both calls share one runCatching, so if setLanguage throws, uploadLogs is
                    // skipped and only a warning is logged.
                    runCatching {
                        RetrofitClient.instance.settingsApi
                            .setLanguage(LocaleUtils.getApiLanguage())
                        LogHelper.getInstance().uploadLogs()
                    }
                }
                result.exceptionOrNull()?.let {
                    Logger.w("cc-account", "Set language failed:" + it.message)
                }
            }
        }

        // 清除缓存
        CacheManager.instance.clear()
        UserManager.clear()
        HomeConfigCache.instance.clear()

        // 启动MainActivity
        MainActivity.start(this)
    }

    /**
     * Any value other than "hk", including null or an unknown code, falls back to checking
     * English.
     */
    private fun setCheckedLanguage(language: String?) {
        if ("hk" == language) {
            binding?.hk?.isChecked = true
            binding?.english?.isChecked = false
        } else if ("en" == language) {
            binding?.english?.isChecked = true
            binding?.hk?.isChecked = false
        } else {
            binding?.english?.isChecked = true
            binding?.hk?.isChecked = false
        }
    }
}
