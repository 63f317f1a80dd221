/*
 * Holds a video's content Uri with its queried display name, duration and size.
 */
package com.jalnevik.coincola.lib.utils

import android.net.Uri

data class VideoInfo(val uri: Uri, val name: String, val duration: Int, val size: Int)
