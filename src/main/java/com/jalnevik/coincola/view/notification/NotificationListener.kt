package com.jalnevik.coincola.view.notification

/**
 * Handle of a shown in-app notification banner.
 */
interface NotificationListener {
    fun dismiss()
}
