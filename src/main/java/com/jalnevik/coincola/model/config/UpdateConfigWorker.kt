/*
 * Background WorkManager job that refreshes two kinds of app configuration from the server. It
 * first downloads a zipped directory file and reads its JSON into a ConfigDownloadBean. When the
 * platform entry's updated_at is newer than the local config version, it downloads that config's
 * zip, checks the MD5 and loads it into the local config. It then fetches the remote config,
 * stamps it with the current time, writes it as JSON to the download folder and loads it. Both zip
 * downloads go through downloadConfigFile, which returns the first .json file unpacked.
 */
package com.jalnevik.coincola.model.config

import android.content.Context
import android.text.TextUtils
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.jalnevik.coincola.ActivityContentHelper
import com.jalnevik.coincola.bean.config.ConfigDownloadBean
import com.jalnevik.coincola.bean.config.ConfigDownloadItemBean
import com.jalnevik.coincola.lib.utils.FileIOUtils
import com.jalnevik.coincola.lib.utils.FileUtils
import com.jalnevik.coincola.lib.utils.PathManager
import com.jalnevik.coincola.lib.utils.ZipUtils
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.support.JsonUtils
import okhttp3.ResponseBody
import java.io.File
import java.io.IOException

class UpdateConfigWorker(context: Context, workerParams: WorkerParameters):
    CoroutineWorker(context, workerParams) {


    /**
     * Only a strictly newer remote updated_at triggers a download; equal versions are skipped and
     * logged. The file is loaded only when its MD5 matches the expected value, so a mismatched
     * download leaves the current config untouched.
     */
    private fun updateConfig(configDownload: ConfigDownloadItemBean, config: LocalConfig) {
        if (configDownload.updated_at > config.version){
            val res = downloadConfigFile(configDownload.download_url, config.name)
            res?.let {
                Logger.i("cc-config","download file:${configDownload.download_url}")
                val md5 = FileUtils.getFileMD5(res)
                if (TextUtils.equals(configDownload.md5, md5)){
                    config.load(res)
                }else{
                    Logger.e("cc-config","md5 not match:${res.name},origin:${configDownload.md5},download:${md5}")
                }
            }?: kotlin.run {
                Logger.e("cc-config","download file failed:${configDownload.download_url}")
            }

        }else{
            Logger.e("cc-config", "file version not match, local:${config.version},remote:${configDownload.updated_at}")

        }


    }

    /**
     * Blocking call: execute runs the request on the worker's own thread. The body is saved as the
     * file name plus .zip in the download path, for example config_list.json.zip, and unpacked
     * into the same folder. The first regular file ending in .json is returned. The result is null
     * on a request IOException, a null body, a failed save, an unzip IOException, or when no .json
     * file is found.
     */
    private fun downloadConfigFile(fileUrl:String, fileName:String): File? {

        val response = try {
            RetrofitClient.instance.fileService().downloadFile(fileUrl).execute()
        }catch (e:IOException){
            Logger.e("cc-config", "Download file(%s) failed:%s", fileUrl, e.message)
            return null
        }

        (response.body() as ResponseBody?)?.let {
            val file = File(PathManager.getDownloadPath(), "${fileName}.zip")
            val res = RetrofitClient.saveFile(file, it)
            if (res){
                Logger.i("cc-config", "save download zip file:${file.name}")

                try {
                    val unzipFiles = ZipUtils.unzipFile(file, File(PathManager.getDownloadPath()))
                    for (f in unzipFiles){
                        if (f.isFile && f.name.endsWith(".json")){
                            Logger.i("cc-config", "unzip download file:${f.absolutePath}")
                            return f
                        }
                    }
                    // The zip is deleted only on this path, when no .json entry was found.
                    file.delete()
                }catch (e:IOException){
                    e.printStackTrace()
                }


            }

        } ?: kotlin.run {
            Logger.e("cc-config", "Get file(%s) failed: response null", fileUrl)
        }

        return null
    }

    private fun updatePlatformConfig() {
        // The directory file is fetched from a fixed path under the base URL.
        val url = ActivityContentHelper.baseUrl() + "conf/universal/file_directory.zip"
        val res = downloadConfigFile(url, "config_list.json")
        res?.let {
            // Only the platform_global entry of the directory is applied. Jackson parse errors are
            // IOExceptions and are caught in doWork.
            val config = JsonUtils.mapper.readValue(it, ConfigDownloadBean::class.java)
            val platformConfigDownload = config.global.platform_global
            updateConfig(platformConfigDownload, AppConfig.instance.localConfig)
        }

    }



    private fun updateRemoteConfig() {
        val response = try {
            RetrofitClient.instance.configService().getRemoteConfig().execute()
        }catch (e:IOException){
            Logger.e("cc-config", "Get RemoteConfig failed:" + e.message)
            return
        }

        var remoteConfig = response.body()
        remoteConfig?.let {
            val local = AppConfig.instance.remoteConfig
            // updated_at is overwritten with the device time before saving, so it records when the
            // fetch happened.
            it.updated_at = System.currentTimeMillis()
            Logger.i("cc-config", "Update RemoteConfig: ${it.updated_at}")
            // The file is named after the local config's fileName, so each run overwrites the
            // previous copy.
            val f = File(PathManager.getDownloadPath(), local.fileName)
            FileIOUtils.writeFileFromString(f, JsonUtils.toJson(it))
            local.load(f)
        } ?: kotlin.run {
            Logger.e("cc-config", "Get RemoteConfig failed")
        }
    }

    override suspend fun doWork(): Result {

        Log.d("ConfigManager", "doWork")

        Logger.i("cc-config","start update config worker")
        // Only IOException is caught here, so a failed platform update still lets the remote
        // config update run.
        try {
            updatePlatformConfig()
        }catch (e:IOException){
            e.printStackTrace()
        }

        updateRemoteConfig()
        Logger.i("cc-config","end update config worker")


        // Success is returned even when an update failed, so WorkManager does not retry this run.
        return Result.success()
    }
}
