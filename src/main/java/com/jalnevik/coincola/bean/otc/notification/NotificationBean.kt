package com.jalnevik.coincola.bean.otc.notification

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A message shown as the in-app banner; redirect is the link the banner opens.
 */
@Parcelize
data class NotificationBean(val title: String?, val content: String?, val redirect: String?) : Parcelable
