/*
 * Shows a help web page picked by the caller's role and, when an advertisement is given, offers a
 * title-bar entry to the complaint screen. onCreate reads the extras first, then initWebView uses
 * them to choose the page and decide whether the complaint entry appears. A complaint screen that
 * returns RESULT_OK closes this screen as well. The back key steps through web history before
 * leaving, and the web view is released when the activity is destroyed.
 */
package com.jalnevik.coincola.ui.help

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import com.jalnevik.coincola.R
import com.jalnevik.coincola.support.base.BaseBindingActivity
import com.sensorsdata.analytics.android.sdk.jsbridge.JSHookAop
import config.Constant
import com.jalnevik.coincola.databinding.AdvertiseHelpBinding

class AdvertiseHelpActivity : BaseBindingActivity<AdvertiseHelpBinding>() {
    companion object AdvertiseHelpIntentFactory {
        private const val EXTRA_TYPE = "type"
        private const val EXTRA_ADVERTISEMENT_ID = "advertisement_id"
        private const val EXTRA_DEFENDANT_ID = "defendant_id"

        @JvmStatic
        fun newIntent(
            context: Context
        ): Intent {
            return Intent(context, AdvertiseHelpActivity::class.java)
        }

        /**
         * A role of exactly "BUYER" shows the buying help; any other role shows the selling help.
         */
        @JvmStatic
        fun newIntentWithExtras(
            context: Context,
            role: String,
            adId: String,
            advertiserId: String
        ): Intent {
            val intent = Intent(context, AdvertiseHelpActivity::class.java)
            intent.putExtra(EXTRA_TYPE, role)
            intent.putExtra(EXTRA_ADVERTISEMENT_ID, adId)
            intent.putExtra(EXTRA_DEFENDANT_ID, advertiserId)
            return intent
        }
    }

    private var type: String? = null
    private var advertisementId: String? = null
    private var defendantId: String? = null

    private fun initWebView() {
        // TextUtils.equals accepts null, so an intent from newIntent (no type extra) falls through
        // to the selling help page.
        val url = if (TextUtils.equals(type, "BUYER")) Constant.URL_HELP_BUY else Constant.URL_HELP_SELL
        val webView = binding.webView.webView
        webView.loadUrl(url)
        // Passes the same view and URL to the analytics SDK's JS bridge hook after the page load
        // starts.
        JSHookAop.loadUrl(webView, url)
        // The complaint entry is only offered when the advertisement context is complete
        if(!defendantId.isNullOrEmpty() && !type.isNullOrEmpty() && !advertisementId.isNullOrEmpty()) {
            binding.viewTitle.titleRightText.visibility = View.VISIBLE
            binding.viewTitle.titleRightText.text = resources.getString(R.string.complaints_title)
            binding.viewTitle.titleRightText.setOnClickListener {
                // The !! below rely on the null-or-empty checks just above, and these fields are
                // only assigned in onCreate.
                resultLauncher.launch(
                    AdvertiseReportActivity.newIntent(
                        this,
                        defendantId!!,
                        type!!,
                        adId = advertisementId
                    )
                )
            }
        } else {
            // INVISIBLE rather than GONE keeps the title layout the same whether or not the entry
            // is shown.
            binding.viewTitle.titleRightText.visibility = View.INVISIBLE
        }
    }

    override fun onBackPressed() {
        // The activity's own back handling runs only when the web view's goBack reports false.
        if(!binding.webView.goBack()) {
            super.onBackPressed()
        }
    }

    /**
     * Declared as a property initializer so the launcher is registered before the activity starts,
     * which the Activity Result API requires.
     */
    private val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if(it.resultCode == RESULT_OK) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        advertisementId = intent.getStringExtra(EXTRA_ADVERTISEMENT_ID)
        type = intent.getStringExtra(EXTRA_TYPE)
        defendantId = intent.getStringExtra(EXTRA_DEFENDANT_ID)
        // Must run before initWebView, which loads a URL into this web view.
        binding.webView.setActivity(this)
        initWebView()
    }

    override fun onDestroy() {
        // Released before super.onDestroy so the view is torn down while the activity is still
        // alive.
        binding.webView.release()
        super.onDestroy()
    }
}
