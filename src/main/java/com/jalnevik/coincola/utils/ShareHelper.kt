package com.jalnevik.coincola.utils

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.annotation.DrawableRes
import com.jalnevik.coincola.R
import com.jalnevik.coincola.lib.share.ShareDialog
import com.jalnevik.coincola.lib.share.ShareFileManager
import com.jalnevik.coincola.lib.utils.BitmapUtils
import com.jalnevik.coincola.lib.utils.FileUtils
import com.jalnevik.coincola.lib.utils.GalleryUtil
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Shares text, links and pictures through the system share sheet, from the app's share sheets
 * (ShareDialog). Pictures go out as JPEG files in ShareFileManager's folder, through the app's
 * FileProvider (FileUtils.fileToUri). campaign and refer name the share (the screen and what it
 * shares); the share sheets do not use them.
 */
object ShareHelper {

    /**
     * The share sheet of a poster: share the picture, save it to the gallery, and copy shareUrl
     * when there is one.
     */
    @JvmStatic
    @JvmOverloads
    fun showShareDialog(
        activity: Activity,
        campaign: String?,
        refer: String?,
        bitmap: Bitmap,
        shareUrl: String? = null
    ): Dialog {
        val dialog = ShareDialog(activity)
            .addChannel(activity.getString(R.string.share_image)) { shareBitmap(activity, bitmap, null, null) }
            .addChannel(activity.getString(R.string.share_save_image)) { saveToGallery(activity, bitmap) }
        if (!shareUrl.isNullOrEmpty()) {
            dialog.addChannel(activity.getString(R.string.share_copy_link)) { copyLink(activity, shareUrl) }
        }
        dialog.show()
        return dialog
    }

    /**
     * The share sheet of a web page: copy its address, or share title, description and address.
     * previous is the sheet shown before, if any: a sheet still open is replaced by the new one,
     * and one the user closed is not reopened. imageUrl is the page's picture for share targets
     * that draw one.
     */
    @JvmStatic
    fun showShare(
        activity: Activity,
        previous: ShareDialog?,
        campaign: String?,
        url: String?,
        title: String?,
        description: String?,
        imageUrl: String?
    ): ShareDialog {
        val dialog = ShareDialog(activity)
        if (!url.isNullOrEmpty()) {
            dialog.addChannel(activity.getString(R.string.share_copy_link)) { copyLink(activity, url) }
        }
        dialog.addChannel(activity.getString(R.string.share_title)) {
            shareWebLink(activity, campaign, null, url, title, description, null, null)
        }
        if (previous == null || previous.isShowing) {
            previous?.dismiss()
            dialog.show()
        }
        return dialog
    }

    @JvmStatic
    fun shareText(activity: Activity, campaign: String?, refer: String?, text: String?, topic: String?) {
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
            .putExtra(Intent.EXTRA_SUBJECT, topic)
        choose(activity, intent)
    }

    /**
     * Shares the picture in bytes, with imageUrl as its text when given.
     */
    @JvmStatic
    fun shareImage(
        activity: Activity,
        campaign: String?,
        refer: String?,
        imageUrl: String?,
        topic: String?,
        bytes: ByteArray
    ) {
        val file = File(ShareFileManager.getInstance().getDir(), shareName()).apply { writeBytes(bytes) }
        shareFileUri(activity, file, imageUrl, topic)
    }

    /**
     * A web page as its title, description and address. thumb is the page's preview for share
     * targets that draw one; the system sheet sends the text alone.
     */
    @JvmStatic
    fun shareWebLink(
        activity: Activity,
        campaign: String?,
        refer: String?,
        url: String?,
        title: String?,
        desc: String?,
        topic: String?,
        thumb: ByteArray?
    ) {
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, joinLines(title, desc, url))
            .putExtra(Intent.EXTRA_SUBJECT, title ?: topic)
        choose(activity, intent)
    }

    /**
     * A link sent by nickName: content, title, description and the address. icon is the link's
     * picture for share targets that draw one.
     */
    @JvmStatic
    fun shareLink(
        activity: Activity,
        campaign: String?,
        nickName: String?,
        url: String?,
        title: String?,
        desc: String?,
        content: String?,
        @DrawableRes icon: Int
    ) {
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, joinLines(content, title, desc, url))
            .putExtra(Intent.EXTRA_SUBJECT, title ?: nickName)
        choose(activity, intent)
    }

    /**
     * A poster picture with text, from name with their wishes.
     */
    @JvmStatic
    fun sharePoster(
        activity: Activity,
        campaign: String?,
        name: String?,
        wishes: String?,
        text: String?,
        bitmap: Bitmap
    ) {
        shareBitmap(activity, bitmap, joinLines(text, wishes), name)
    }

    private fun shareBitmap(activity: Activity, bitmap: Bitmap, text: String?, subject: String?) {
        val file = BitmapUtils.saveBitmap(ShareFileManager.getInstance().getDir(), shareName(), bitmap, false)
        shareFileUri(activity, file, text, subject)
    }

    private fun shareFileUri(activity: Activity, file: File, text: String?, subject: String?) {
        val uri: Uri = FileUtils.fileToUri(activity, file)
        val intent = Intent(Intent.ACTION_SEND)
            .setType("image/jpeg")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (!text.isNullOrEmpty()) intent.putExtra(Intent.EXTRA_TEXT, text)
        if (!subject.isNullOrEmpty()) intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        choose(activity, intent)
    }

    private fun shareName(): String = "share_${System.currentTimeMillis()}.jpg"

    private fun copyLink(activity: Activity, url: String) {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(null, url))
        Toast.makeText(activity, R.string.share_link_copied, Toast.LENGTH_SHORT).show()
    }

    /**
     * Writes to the gallery off the main thread, then says how it went.
     */
    private fun saveToGallery(activity: Activity, bitmap: Bitmap) {
        val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
        Thread {
            val saved = GalleryUtil.insertImageToGallery(activity, shareName(), jpeg)
            activity.runOnUiThread {
                Toast.makeText(
                    activity,
                    if (saved != null) R.string.share_image_saved else R.string.share_image_not_saved,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }.start()
    }

    private fun choose(activity: Activity, intent: Intent) {
        ActivityNavigator.start(activity, Intent.createChooser(intent, activity.getString(R.string.share_title)))
    }

    private fun joinLines(vararg parts: String?): String = parts.filterNot { it.isNullOrBlank() }.joinToString("\n")
}
