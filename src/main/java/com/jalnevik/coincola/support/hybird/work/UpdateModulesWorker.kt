/*
 * Background task that fetches the list of updatable modules, sorts it with
 * ModulePriorityComparator, and downloads the patch of each module whose version_code is above its
 * installed version. Each download is saved as "<id>.download", checked against patch_hash by MD5,
 * and renamed to "<id>.zip" in the download directory, where InstallModuleWorker installs it. The
 * run fails on any API exception, an unsuccessful response, a null module list or a null body, and
 * it also fails when no module was saved.
 */
package com.jalnevik.coincola.support.hybird.work

import android.content.Context
import android.text.TextUtils
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.jalnevik.coincola.bean.hybird.ModuleBean
import com.jalnevik.coincola.lib.utils.FileUtils
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.sdk.ErrorReporter
import com.jalnevik.coincola.support.JsonUtils
import com.jalnevik.coincola.support.hybird.HybridModuleManager
import java.io.File
import java.io.IOException

/**
 * 更新模块任务
 */
class UpdateModulesWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result {
        Logger.i("cc-hybrid", "do work UpdateModules")
        // Any Throwable from the request ends the run as a failure.
        val response = try {
            RetrofitClient.instance.webKTApi.getUpdateModules()
        } catch (e: Throwable) {
            Logger.e("cc-hybrid", e.message)
            return Result.failure()
        }
        Logger.i("cc-hybrid", "update hybrid response:" + JsonUtils.toJson(response))
        if (response?.success == true) {
            val modules = response.data?.modules
            // Sorting first means higher-priority modules are downloaded first, before any
            // mid-loop failure can stop the rest.
            modules?.sortWith { o1, o2 ->
                compareModules(ModulePriorityComparator, o1, o2)
            }
            if (modules == null) {
                Logger.e("cc-hybrid", "modules is null")
                return Result.failure()
            } else {
                val downloadApi = RetrofitClient.instance.fileService()
                var downloadModules = 0
                modules.forEach { module ->
                    val installedVersion = HybridModuleManager.instance.installedVersion(module.id)
                    // For example, installed version 5 against a version_code of 6 downloads the
                    // module; 6 against 6 skips it.
                    if (installedVersion < module.version_code) {
                        val responseBody = try {
                            // This is a blocking call made inside the coroutine worker. An
                            // IOException fails the whole run, but zips already renamed stay on
                            // disk.
                            downloadApi.downloadFile(module.build_patch).execute().body()
                        } catch (e: IOException) {
                            Logger.e("cc-hybrid", e.message)
                            return Result.failure()
                        }
                        responseBody?.let {
                            // The ".download" name keeps a partly written file from ever having
                            // the ".zip" name that the install worker looks for.
                            val tmpFile = File(HybridModuleManager.instance.downloadDir, "${module.id}.download")
                            if (RetrofitClient.saveFile(tmpFile, it)) {
                                val hash = FileUtils.getFileMD5(tmpFile)
                                // The hash mismatch branch logs the module as JSON with the
                                // computed hash and reports it through ErrorReporter.
                                if (TextUtils.equals(module.patch_hash, hash)) {
                                    val moduleFile = File(HybridModuleManager.instance.downloadDir, "${module.id}.zip")
                                    // Any earlier zip for this module is removed before the rename
                                    // takes its name.
                                    if (moduleFile.exists()) {
                                        moduleFile.delete()
                                    }
                                    if (tmpFile.renameTo(moduleFile)) {
                                        Logger.i("cc-hybrid", "Rename download module:" + moduleFile.absolutePath)
                                        downloadModules++
                                    } else {
                                        Logger.e("cc-hybrid", "Rename download module failed:" + tmpFile.absolutePath)
                                    }
                                } else {
                                    Logger.e("cc-hybrid", "Download module not match md5:$hash")
                                    ErrorReporter.log("module:${JsonUtils.toJson(module)},md5:$hash")
                                    ErrorReporter.report(Throwable("Module path hash not match!"))
                                }
                            } else {
                                Logger.e("cc-hybrid", "Download module failed:" + JsonUtils.toJson(module))
                                // The partly saved file is removed.
                                FileUtils.delete(tmpFile)
                            }
                        } ?: run {
                            return Result.failure()
                        }
                    }
                }
                // For example, two modules due where one fails the hash check and one is saved
                // gives a count of 1 and a success; no modules due gives 0 and a failure.
                return if (downloadModules > 0) Result.success() else Result.failure()
            }
        } else {
            Logger.e("cc-hybrid", "update hybrid failed!")
        }
        return Result.failure()
    }

    private fun compareModules(
            compare: Comparator<ModuleBean>,
            o1: ModuleBean,
            o2: ModuleBean,
    ): Int {
        return compare.compare(o1, o2)
    }
}
