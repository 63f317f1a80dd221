package com.jalnevik.coincola.support.hybird

import android.app.Activity
import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.jalnevik.coincola.ActivityContentHelper
import com.jalnevik.coincola.lib.utils.Utils
import com.jalnevik.coincola.support.JsonUtils
import com.jalnevik.coincola.support.hybird.work.InstallModuleWorker
import com.jalnevik.coincola.support.hybird.work.UpdateModulesWorker
import com.jalnevik.coincola.ui.common.WebActivity
import com.jalnevik.coincola.utils.ActivityNavigator
import java.io.File
import java.io.InputStream
import java.util.UUID
import java.util.zip.ZipInputStream

/**
 * The offline web ("hybrid") modules. A module is a zip of web pages whose manifest.json holds its
 * version_code; it ships in assets/hybrid/<id>.zip, newer ones are downloaded to downloadDir as
 * <id>.zip, and the installed one is unpacked in moduleDir(id).
 */
class HybridModuleManager private constructor() {

    private val root: File get() = File(Utils.getContext().filesDir, "hybrid")

    /**
     * Where downloaded module zips wait for the next install.
     */
    val downloadDir: File get() = File(root, "download").apply { mkdirs() }

    /**
     * The id of the install work now running.
     */
    @Volatile
    var workingId: UUID? = null
        private set

    fun moduleDir(moduleId: String): String = File(root, "modules/$moduleId").absolutePath

    /**
     * The version of the installed module, 0 when none is installed.
     */
    fun installedVersion(moduleId: String): Int {
        val manifest = File(moduleDir(moduleId), MANIFEST)
        return if (manifest.isFile) manifest.inputStream().use { versionOf(it) } else 0
    }

    /**
     * The version of the module zip bundled in the app, 0 when the app carries none.
     */
    fun assetVersion(context: Context, moduleId: String): Int = try {
        ZipInputStream(context.assets.open("hybrid/$moduleId.zip")).use { zip ->
            generateSequence { zip.nextEntry }.firstOrNull { it.name == MANIFEST }?.let { versionOf(zip) } ?: 0
        }
    } catch (e: java.io.IOException) {
        0
    }

    fun markWorking(workId: UUID) {
        workingId = workId
    }

    /**
     * Installs the bundled and downloaded modules, then fetches the newer ones the server offers.
     */
    fun installModules(context: Context) {
        WorkManager.getInstance(context)
            .beginUniqueWork("hybrid_modules", ExistingWorkPolicy.KEEP, OneTimeWorkRequest.from(InstallModuleWorker::class.java))
            .then(OneTimeWorkRequest.from(UpdateModulesWorker::class.java))
            .enqueue()
    }

    /**
     * Opens a page of a module in the web screen: the installed module's index.html with the path
     * as its route, or the same path on the web while the module is not installed.
     */
    fun openPage(activity: Activity, moduleId: String, path: String, requestCode: Int) {
        val index = File(moduleDir(moduleId), "index.html")
        val url = if (index.isFile) "file://${index.absolutePath}#$path" else ActivityContentHelper.getWebBaseUrl() + moduleId + path
        ActivityNavigator.startForResult(activity, WebActivity.newIntent(activity, null, url), requestCode)
    }

    private fun versionOf(manifest: InputStream): Int =
        JsonUtils.mapper.readTree(manifest.readBytes()).path("version_code").asInt(0)

    companion object {
        private const val MANIFEST = "manifest.json"

        @JvmStatic
        val instance: HybridModuleManager by lazy { HybridModuleManager() }
    }
}
