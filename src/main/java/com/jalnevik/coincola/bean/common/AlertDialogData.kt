/*
 * Holds the mutable message, action label, route and event name for a dialog.
 */
package com.jalnevik.coincola.bean.common

data class AlertDialogData(
    var message: String,
    var actionText: String,
    var route: String,
    var eventName: String,
)
