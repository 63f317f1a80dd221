package com.jalnevik.coincola.model.config

import com.fasterxml.jackson.databind.JsonNode
import com.jalnevik.coincola.bean.config.ChatConfigRoot
import com.jalnevik.coincola.bean.config.OperationConfigBean
import com.jalnevik.coincola.bean.config.OtcConfigRoot
import com.jalnevik.coincola.bean.config.PlatformDynamicConfigBean
import com.jalnevik.coincola.lib.utils.PathManager
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.support.JsonUtils
import java.io.File

/**
 * The platform config: one JSON document whose top-level sections each config bean reads (the
 * payment windows, red-packet limits and maintenance of PlatformDynamicConfigBean, the ad minimum
 * amounts of OtcConfigRoot, the chat templates of ChatConfigRoot and the share links of
 * OperationConfigBean). version is the document's updated_at, 0 until a load succeeds. A loaded
 * file is kept in the download folder under name, where the next start reads it.
 */
class LocalConfig {

    val name = "platform_global.json"

    @Volatile
    var version: Long = 0
        private set

    @Volatile
    var platform: PlatformDynamicConfigBean? = null
        private set

    @Volatile
    var otc: OtcConfigRoot? = null
        private set

    @Volatile
    var chat: ChatConfigRoot? = null
        private set

    @Volatile
    var operation: OperationConfigBean? = null
        private set

    fun load(file: File) {
        try {
            val tree: JsonNode = JsonUtils.mapper.readTree(file)
            val mapper = JsonUtils.mapper
            val platform = mapper.treeToValue(tree, PlatformDynamicConfigBean::class.java)
            otc = mapper.treeToValue(tree, OtcConfigRoot::class.java)
            chat = mapper.treeToValue(tree, ChatConfigRoot::class.java)
            operation = mapper.treeToValue(tree, OperationConfigBean::class.java)
            this.platform = platform
            version = platform.updated_at
            val saved = File(PathManager.getDownloadPath(), name)
            if (file.canonicalFile != saved.canonicalFile) file.copyTo(saved, true)
        } catch (e: Exception) {
            Logger.e("cc-config", "load %s failed: %s", file.name, e.message)
        }
    }
}
