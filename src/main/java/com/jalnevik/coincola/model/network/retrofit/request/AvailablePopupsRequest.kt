/*
 * Request body holding a mutable list of popup id strings.
 */
package com.jalnevik.coincola.model.network.retrofit.request

data class AvailablePopupsRequest(
        var popups_ids:List<String>
)
