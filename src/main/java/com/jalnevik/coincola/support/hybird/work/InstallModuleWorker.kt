/*
 * Background WorkManager task that installs hybrid module zips onto disk and registers itself
 * through markWorking. The first phase runs only when the stored app version code is below the
 * current one. In that phase, each module whose bundled asset version is newer than its installed
 * version is copied from assets to a temp zip and unzipped into its module directory. The second
 * phase unzips any module zip waiting in the download directory. The new version code is saved
 * only when no unzip failed, so a failed asset install is tried again on the next run.
 */
package com.jalnevik.coincola.support.hybird.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.jalnevik.coincola.lib.utils.AppUtils
import com.jalnevik.coincola.lib.utils.PathManager
import com.jalnevik.coincola.lib.utils.ZipUtils
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.support.hybird.HybridModuleManager
import device.DeviceUtils
import java.io.File
import java.io.IOException

/**
 * 加载本地模块任务
 */
class InstallModuleWorker(context: Context, workerParams: WorkerParameters) :
        CoroutineWorker(context, workerParams) {

    /**
     * Set by installModule on an IOException and checked only after the asset phase.
     */
    private var installFailed = false

    override suspend fun doWork(): Result {
        HybridModuleManager.instance.markWorking(id)
        Logger.i("cc-hybrid", "do work InstallModules")

        // Only the "hybrid" module is handled.
        val modules = arrayOf("hybrid")
        val downloadDir = HybridModuleManager.instance.downloadDir
        val newVersionCode = AppUtils.getVersionCode()
        val savedVersionCode = DeviceUtils.savedVersionCode()
        // For example, a saved code of 41 with a current code of 42 runs the asset check; equal
        // codes skip it.
        if (savedVersionCode < newVersionCode) {
            modules.forEach { moduleId ->
                val assetVersion = HybridModuleManager.instance.assetVersion(applicationContext, moduleId)
                val installedVersion = HybridModuleManager.instance.installedVersion(moduleId)
                Logger.d("cc-hybrid", "module(%s) asset version:%d, install version:%d", moduleId, assetVersion, installedVersion)
                if (assetVersion > installedVersion) {
                    val tempFile = PathManager.getTempPath() + File.separator + "$moduleId.zip"
                    ZipUtils.copyFromAssetsToInternalStorage(applicationContext, "hybrid/$moduleId.zip", tempFile)
                    installModule(moduleId, File(tempFile))
                    Logger.i("cc-hybrid", "Install module(%s) from assets ", moduleId)
                    // Removing the downloaded zip stops the second phase from unzipping it over
                    // the module just installed from assets.
                    val downloadFile = File(downloadDir, "$moduleId.zip")
                    if (downloadFile.exists()) {
                        downloadFile.delete()
                    }
                }
            }
            if (!installFailed) {
                DeviceUtils.saveVersionCode(newVersionCode)
            }
        }

        modules.forEach { moduleId ->
            val downloadFile = File(downloadDir, "$moduleId.zip")
            if (downloadFile.exists()) {
                installModule(moduleId, downloadFile)
                Logger.i("cc-hybrid", "Install module(%s) from download", moduleId)
            }
        }

        // Success is returned even after unzip failures; those only hold back the saved version
        // code.
        return Result.success()
    }

    private fun installModule(
            moduleId: String,
            patchFile: File?,
    ) {
        try {
            // The zip is deleted only if unzipping does not throw an IOException, so a failed
            // download zip stays in place and is tried again on a later run.
            ZipUtils.unzipFile(patchFile, File(HybridModuleManager.instance.moduleDir(moduleId)))
            patchFile?.delete()
        } catch (e: IOException) {
            installFailed = true
            e.printStackTrace()
        }
    }
}
