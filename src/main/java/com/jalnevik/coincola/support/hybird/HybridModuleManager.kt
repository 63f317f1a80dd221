package com.jalnevik.coincola.support.hybird

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.jalnevik.coincola.lib.utils.Utils
import com.jalnevik.coincola.support.JsonUtils
import com.jalnevik.coincola.support.hybird.work.InstallModuleWorker
import com.jalnevik.coincola.support.hybird.work.UpdateModulesWorker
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

    private fun versionOf(manifest: InputStream): Int =
        JsonUtils.mapper.readTree(manifest.readBytes()).path("version_code").asInt(0)

    companion object {
        private const val MANIFEST = "manifest.json"

        @JvmStatic
        val instance: HybridModuleManager by lazy { HybridModuleManager() }
    }
}
