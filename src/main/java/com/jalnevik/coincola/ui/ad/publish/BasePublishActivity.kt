/*
 * Shows an explanation dialog the first time a user opens a publish screen, unless the subclass
 * reports publishing as restricted, in which case it only refreshes user data. onCreate starts the
 * check on a background dispatcher and switches to Main only to show the dialog. The dialog needs
 * account thresholds: cached ones from the subclass's view model are used directly, otherwise they
 * are fetched, saved and then shown, with a toast on failure.
 */
package com.jalnevik.coincola.ui.ad.publish

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBinding
import com.jalnevik.coincola.di.Injectable
import com.jalnevik.coincola.model.datastore.UserDataStore
import com.jalnevik.coincola.model.repository.wallet.AssetDataStore
import com.jalnevik.coincola.support.base.BaseBindingActivity
import com.jalnevik.coincola.ui.ad.dialog.AdPublishExplainDialog
import com.jalnevik.coincola.ui.ad.publish.vm.PublishViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class BasePublishActivity<VB : ViewBinding> : BaseBindingActivity<VB>(), Injectable {

    @Inject
    lateinit var assetDataStore: AssetDataStore

    abstract fun getPublishViewModel(): PublishViewModel

    abstract fun isPublishRestricted(): Boolean

    abstract fun getPublishTitle(): String


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        firstPublish()
    }

    private fun firstPublish() {
        // Both isPublishRestricted and isFirstPublish are called on a background thread here, so
        // subclass implementations must not touch views.
        lifecycleScope.launch(Dispatchers.Default) {
            if (isPublishRestricted()) {
                UserDataStore.refresh()
                return@launch
            }
            // 是否显示弹窗
            if (UserDataStore.isFirstPublish()) {
                withContext(Dispatchers.Main) { showAdPublishExplainDialog() }
            }
        }
    }

    /**
     * 显示：创建广告说明弹窗
     */
    protected fun showAdPublishExplainDialog() {
        val thresholds = getPublishViewModel().accountThresholds.value
        if (thresholds == null) { // 获取限额信息
            lifecycleScope.launch(Dispatchers.Default) {
                // runCatching turns a failed fetch into a toast of the exception message instead
                // of a crash.
                val result = kotlin.runCatching { getPublishViewModel().fetchThresholds() }
                // A result that is null without an exception leaves both branches empty, so
                // neither dialog nor toast appears.
                result.getOrNull()?.let { thresholds ->
                    UserDataStore.refresh()
                    withContext(Dispatchers.Main) {
                        // Saving before showing lets a later call take the cached branch without
                        // fetching again.
                        getPublishViewModel().saveThresholds(thresholds)
                        AdPublishExplainDialog.newInstance(thresholds).show(supportFragmentManager, "AdPublishExplainDialog")
                    }
                } ?: result.exceptionOrNull()?.let { e ->
                    withContext(Dispatchers.Main) {
                        showToast(e.message ?: e.toString())
                    }
                }
            }
        } else { // 本地限额
            // Here the refresh runs alongside the dialog rather than before it.
            lifecycleScope.launch(Dispatchers.Default) { UserDataStore.refresh() }
            AdPublishExplainDialog.newInstance(thresholds).show(supportFragmentManager, "AdPublishExplainDialog")
        }
    }

}
