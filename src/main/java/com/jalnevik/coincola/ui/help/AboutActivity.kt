/*
 * Shows the installed app version and two web links, and asks the server whether a newer release
 * exists. onCreate wires the views before starting the check. A successful check stores the
 * release in latestVersion and reveals the laNewVersion banner, which opens the upgrade dialog
 * only if the stored release has a non-empty URL. The other two buttons open WebActivity on paths
 * under the web base URL, and every click handler ends by reporting the click to Sensors Data.
 */
package com.jalnevik.coincola.ui.help

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.VersionUpgradeBean
import com.jalnevik.coincola.ActivityContentHelper
import com.jalnevik.coincola.lib.utils.AppUtils
import com.jalnevik.coincola.model.network.retrofit.ApiResponseException
import com.jalnevik.coincola.model.network.retrofit.request.UpgradeRequest
import com.jalnevik.coincola.model.network.retrofit.response.UpgradeResponse
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.support.base.BaseBindingActivity
import com.jalnevik.coincola.ui.common.WebActivity
import com.jalnevik.coincola.utils.ActivityNavigator
import com.jalnevik.coincola.view.dialog.DialogUtils
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.jalnevik.coincola.databinding.ActivityAboutBinding
import device.DeviceUtils

class AboutActivity : BaseBindingActivity<ActivityAboutBinding>() {
    /**
     * Null until the check returns a release; onUpgradeClicked reads it to decide whether the
     * dialog may open.
     */
    private var latestVersion: VersionUpgradeBean? = null

    private fun loadLatestVersion() {
        lifecycleScope.launch {
            // Only the request and the success check run on the IO dispatcher. The Result returned
            // here is handled back on the lifecycleScope dispatcher, the main thread, so the view
            // updates below can touch views.
            withContext(Dispatchers.IO) {
                runCatching {
                    val result = RetrofitClient.instance.webKTApi.getNewVersionInfo(
                        UpgradeRequest.create(this@AboutActivity).toRequestBody()
                    )
                    // Turning an unsuccessful response into an exception sends it down the same
                    // onFailure path as network errors.
                    if (!result.success) {
                        throw ApiResponseException(result)
                    }
                    result.data as UpgradeResponse?
                }
            }.onSuccess {
                // A null response or one without apk leaves the views unchanged and stores
                // nothing.
                it?.apk?.let { apk ->
                    DeviceUtils.setLatestVersion(apk.version)
                    latestVersion = apk
                    binding.laNewVersion.visibility = View.VISIBLE
                    binding.tvVersionUpdate.visibility = View.GONE
                }
            }.onFailure {
                // Fall back to the installed version when the check fails
                DeviceUtils.setLatestVersion(AppUtils.getVersionName())
                it.printStackTrace()
            }
        }
    }

    private fun initViews() {
        binding.tvVersion.text = String.format("V%s", AppUtils.getVersionName())
        binding.laNewVersion.setOnClickListener { v: View -> this.onUpgradeClicked(v) }
        binding.btnAboutUs.setOnClickListener { v: View -> this.onAboutUsClicked(v) }
        binding.btnJoinCommunity.setOnClickListener { v: View -> this.onJoinCommunityClicked(v) }
    }

    @SensorsDataInstrumented
    private fun onUpgradeClicked(view: View?) {
        // TextUtils.isEmpty treats null as empty, so both a missing release and a release without
        // a URL return early with only the click tracked.
        if (TextUtils.isEmpty(latestVersion?.url)) {
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
            return
        }

        // Both version views are hidden before the dialog opens, so the banner is gone once the
        // offer has been shown.
        binding.laNewVersion.visibility = View.GONE
        binding.tvVersionUpdate.visibility = View.GONE
        DialogUtils.showUpgradeDialog(this, latestVersion)
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    @SensorsDataInstrumented
    private fun onAboutUsClicked(view: View?) {
        ActivityNavigator.start(this, WebActivity.newIntent(this, null, ActivityContentHelper.getWebBaseUrl() + "w/acts/about-us"))
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    @SensorsDataInstrumented
    private fun onJoinCommunityClicked(view: View?) {
        ActivityNavigator.start(
            this,
            WebActivity.newIntent(
                this,
                getString(R.string.group_add),
                ActivityContentHelper.getWebBaseUrl() + "w/join-community"
            )
        )
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViews()
        loadLatestVersion()
    }
}
