/*
 * Builds every dialog through UnifiedAlertDialog.Builder. The short showMessageDialog overloads
 * funnel into the full one, which the permission and upgrade dialogs also reuse, while the
 * confirm, input and cancel-reason dialogs inflate or build their own content view. The private
 * closing wrapper gives message and confirm buttons their order of dismiss, then listener.
 */
package com.jalnevik.coincola.view.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import com.jalnevik.coincola.R
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.jalnevik.coincola.bean.VersionUpgradeBean
import com.jalnevik.coincola.bean.security.SecurityVerificationBean
import com.jalnevik.coincola.bean.otc.order.OrderCancelReason
import com.jalnevik.coincola.databinding.DialogConfirmContentBinding
import com.jalnevik.coincola.service.DownloadApkService
import com.jalnevik.coincola.databinding.DialogInputBinding
import com.jalnevik.coincola.support.view.dialog.UnifiedAlertDialog

/**
 * The app's alert dialogs, all in the UnifiedAlertDialog look. Message and confirm dialogs close
 * on either button before calling its listener; the input dialogs leave closing to the listener,
 * so it can keep the dialog open after a bad entry.
 */
object DialogUtils {

    /**
     * The same as the three-argument form with no title.
     */
    @JvmStatic
    fun showMessageDialog(context: Context?, message: CharSequence?): Dialog? =
        showMessageDialog(context, null, message)

    /**
     * Both negative arguments are null here, so the dialog has only the positive button with its
     * default text.
     */
    @JvmStatic
    fun showMessageDialog(context: Context?, title: CharSequence?, message: CharSequence?): Dialog? =
        showMessageDialog(context, title, message, null, null, null, null)

    /**
     * The positive button is always there (default text "I know"); the negative one only when it
     * has a text or a listener.
     */
    @JvmStatic
    @JvmOverloads
    fun showMessageDialog(
        context: Context?,
        title: CharSequence?,
        message: CharSequence?,
        positiveText: String?,
        positiveListener: DialogInterface.OnClickListener?,
        negativeText: String?,
        negativeListener: DialogInterface.OnClickListener?,
        gravity: Int = Gravity.CENTER
    ): Dialog? {
        // Nothing is built for a missing context or a finishing activity, so callers must handle a
        // null result.
        if (context == null || (context is Activity && context.isFinishing)) return null
        val builder = UnifiedAlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setGravity(gravity)
            .setPositiveButton(positiveText ?: context.getString(R.string.i_know), closing(positiveListener))
        // For example, (ctx, t, m, "OK", l, null, null) gives one button, while passing only a
        // negativeListener adds a second button labelled with the cancel string.
        if (negativeText != null || negativeListener != null) {
            builder.setNegativeButton(negativeText ?: context.getString(R.string.cancel), closing(negativeListener))
        }
        // Returns the dialog that the builder's create() gives.
        return builder.create()
    }

    /**
     * The message, then "go to settings", which opens this app's system settings page.
     */
    @JvmStatic
    fun showPermissionDialog(activity: Activity, message: String?): Dialog? =
        showMessageDialog(
            activity, null, message,
            activity.getString(R.string.go_to_settings),
            { _, _ ->
                activity.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
                )
            },
            activity.getString(R.string.cancel), null
        )

    /**
     * A message with a highlighted warning and a note under it.
     */
    @JvmStatic
    fun showConfirmDialog(
        context: Context,
        title: CharSequence?,
        message: CharSequence?,
        alert: CharSequence?,
        hint: CharSequence?,
        positiveText: String?,
        positiveListener: DialogInterface.OnClickListener?,
        negativeText: String?,
        negativeListener: DialogInterface.OnClickListener?
    ): Dialog {
        // The content is inflated fresh on each call, with no parent, and becomes the dialog body.
        val content = DialogConfirmContentBinding.inflate(LayoutInflater.from(context))
        content.tvMessage.text = message
        content.tvAlert.text = alert
        // A null or empty warning or note hides its view, so only the message line takes space.
        content.tvAlert.visibility = if (alert.isNullOrEmpty()) View.GONE else View.VISIBLE
        content.tvHint.text = hint
        content.tvHint.visibility = if (hint.isNullOrEmpty()) View.GONE else View.VISIBLE
        // Both buttons are always present, with the confirm and cancel strings as defaults, and
        // each closes the dialog before calling its listener.
        return UnifiedAlertDialog.Builder(context)
            .setTitle(title)
            .setContentView(content.root)
            .setPositiveButton(positiveText ?: context.getString(R.string.confirm), closing(positiveListener))
            .setNegativeButton(negativeText ?: context.getString(R.string.cancel), closing(negativeListener))
            .create()
    }

    /**
     * A hidden-text field; confirm hands over what was typed.
     */
    @JvmStatic
    fun showPasswordDialog(
        context: Context,
        title: String?,
        hint: String?,
        onConfirm: (DialogInterface, String) -> Unit,
        onCancel: DialogInterface.OnClickListener
    ): Dialog = showInput(context, title, null, hint, true, onConfirm, onCancel)

    /**
     * Like the password dialog, but with a tip line instead of a title and a plain text field. A
     * null onCancel falls back to a button that only dismisses.
     */
    @JvmStatic
    fun showInputDialog(
        context: Context,
        tip: String?,
        hint: String?,
        onConfirm: (DialogInterface, String) -> Unit,
        onCancel: DialogInterface.OnClickListener?
    ): Dialog = showInput(context, null, tip, hint, false, onConfirm, onCancel)

    /**
     * Confirm passes the dialog and the field's current text to onConfirm without dismissing. A
     * non-null onCancel is used as given, so that button closes the dialog only if the listener
     * does.
     */
    private fun showInput(
        context: Context,
        title: String?,
        tip: String?,
        hint: String?,
        password: Boolean,
        onConfirm: (DialogInterface, String) -> Unit,
        onCancel: DialogInterface.OnClickListener?
    ): Dialog {
        val content = DialogInputBinding.inflate(LayoutInflater.from(context))
        content.tvTip.text = tip
        content.tvTip.visibility = if (tip.isNullOrEmpty()) View.GONE else View.VISIBLE
        content.etInput.hint = hint
        if (password) {
            // Combining the password variation with TYPE_CLASS_TEXT hides the typed characters.
            content.etInput.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        return UnifiedAlertDialog.Builder(context)
            .setTitle(title)
            .setContentView(content.root)
            .setPositiveButton(context.getString(R.string.confirm)) { dialog, _ ->
                onConfirm(dialog, content.etInput.text.toString())
            }
            .setNegativeButton(context.getString(R.string.cancel), onCancel ?: DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
            .create()
    }

    /**
     * One box per reason; confirm hands over the ticked positions in list order, or null when
     * none is ticked.
     */
    @JvmStatic
    fun showCancelReasonDialog(
        context: Context,
        reasons: List<OrderCancelReason>,
        onConfirm: (DialogInterface, Collection<Int>?) -> Unit,
        onCancel: DialogInterface.OnClickListener
    ): Dialog {
        // Boxes are added in the order of reasons, so a box's index is its reason's index.
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val boxes = reasons.map { reason ->
            CheckBox(context).apply {
                setText(reason.name)
                list.addView(this)
            }
        }
        return UnifiedAlertDialog.Builder(context)
            .setTitle(context.getString(R.string.order_cancel_reason_title))
            .setContentView(list)
            .setPositiveButton(context.getString(R.string.confirm)) { dialog, _ ->
                val ticked = boxes.indices.filter { boxes[it].isChecked }
                // With three reasons and the first and third ticked, onConfirm gets [0, 2]; with
                // none ticked it gets null, not an empty list. The dialog stays open unless
                // onConfirm closes it.
                onConfirm(dialog, ticked.ifEmpty { null })
            }
            .setNegativeButton(context.getString(R.string.cancel), onCancel)
            .create()
    }

    /**
     * The release's title and notes; its button downloads the installer (DownloadApkService) and
     * hands it over. A forced release has no way to put it off.
     */
    @JvmStatic
    fun showUpgradeDialog(activity: Activity, version: VersionUpgradeBean?): Dialog? {
        // Without release data, no dialog is built.
        if (version == null) return null
        return showMessageDialog(activity, version.title, version.message, version.button_message,
            { _, _ -> activity.startService(Intent(activity, DownloadApkService::class.java)
                .putExtra(DownloadApkService.EXTRA_VERSION_UPGRADE, version)) },
            if (version.forced) null else activity.getString(R.string.cancel), null)
    }

    /**
     * Shows the security hint sheet with the checks the user has not turned on; returns it.
     */
    @JvmStatic
    fun showSecurityVerification(
        activity: FragmentActivity,
        list: ArrayList<SecurityVerificationBean>
    ): DialogFragment = SecurityDialog.newInstance(list).also {
        // The sheet is shown under the tag "SecurityDialog", and the same fragment is returned so
        // the caller can dismiss it later.
        it.show(activity.supportFragmentManager, "SecurityDialog")
    }

    /**
     * The dialog is dismissed before the listener runs, and which is passed through unchanged. A
     * null listener leaves a button that only closes.
     */
    private fun closing(listener: DialogInterface.OnClickListener?) =
        DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
            listener?.onClick(dialog, which)
        }
}
