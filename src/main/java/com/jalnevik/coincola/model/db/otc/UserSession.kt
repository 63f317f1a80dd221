package com.jalnevik.coincola.model.db.otc

import android.content.Context
import android.content.ContextWrapper
import java.io.File

/**
 * The context conversation.db opens through: each user's database lives in a folder of its own.
 */
class UserSession(base: Context, userId: String) : ContextWrapper(base) {

    private val folder = File(base.filesDir, "users/$userId")

    override fun getDatabasePath(name: String): File = File(folder.apply { mkdirs() }, name)
}
