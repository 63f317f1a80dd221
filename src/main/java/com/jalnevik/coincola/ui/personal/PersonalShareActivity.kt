/*
 * Shows a user's profile and advertisements as a shareable card, then turns that card into an
 * image for a share dialog. The profile and ad list arrive as intent extras built by createIntent,
 * and onCreate passes them to renderProfile, which fills the views and waits for the first layout.
 * After that layout, loadShareBitmap builds a QR code on an io thread and puts it into the card on
 * the main thread. It then snapshots the card into a bitmap and opens the share dialog with it.
 * The field shareUrl is written inside the QR step and read only when the dialog opens. Closing
 * the dialog finishes the activity.
 */
package com.jalnevik.coincola.ui.personal

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.otc.advertise.MyAdvertisementItemBean
import com.jalnevik.coincola.bean.user.UserProfileBean
import com.jalnevik.coincola.lib.barcodescanner.QrCodeEncoder
import com.jalnevik.coincola.lib.utils.BitmapUtils
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.lib.utils.TimeUtil
import com.jalnevik.coincola.model.config.AppConfig2
import com.jalnevik.coincola.support.LocaleUtils
import com.jalnevik.coincola.support.SimpleSingleCallback
import com.jalnevik.coincola.support.base.BaseBindingActivityKT
import com.jalnevik.coincola.utils.AvatarLoader
import com.jalnevik.coincola.utils.ShareHelper
import com.jalnevik.coincola.databinding.ActivityPersonalShareBinding
import helper.ClockHelper
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class PersonalShareActivity : BaseBindingActivityKT<ActivityPersonalShareBinding>() {
    /**
     * Filled from the intent in onCreate; null when the caller passed no profile, in which case
     * none of the profile views are filled.
     */
    private var userProfile: UserProfileBean? = null
    private var advertisementList: List<MyAdvertisementItemBean>? = null
    private var shareUrl: String? = null

    private fun renderProfile() {
        val profile = userProfile
        if (profile != null) {
            // Title and registration date join a localized prefix and a value with one space; the
            // date is formatted as year-month-day.
            getBinding().tvShareTitle.text = "${getString(R.string.personal_share_title)} ${profile.name}"
            getBinding().tvRegistrationDate.text = "${getString(R.string.personal_registration_date)} ${TimeUtil.format(profile.created, "yyyy-MM-dd")}"
            getBinding().tvName.text = profile.name
            getBinding().tvTradeCount.text = profile.reputation.trade_count
            getBinding().tvTrustedCount.text = profile.reputation.trusted_count
            getBinding().tvFeedbackScore.text = profile.reputation.feedback_score
            AvatarLoader.loadAvatar(getBinding().ivAvatar, profile.name, profile.avatar)
            getBinding().cbMobile.isChecked = profile.authentication.mobile
            getBinding().cbEmail.isChecked = profile.authentication.email
            // Only the exact stage string "VERIFIED" checks this box; any other stage, including
            // null, leaves it unchecked.
            getBinding().cbVerified.isChecked = profile.authentication.verification_stage == "VERIFIED"
        }

        advertisementList?.let {
            // The adapter receives the profile even when it is null, because the list is rendered
            // whenever ads were passed.
            val adapter = AdvertisementAdapter(profile)
            adapter.setItems(it)
            getBinding().rvAdvertisements.layoutManager = LinearLayoutManager(this)
            getBinding().rvAdvertisements.adapter = adapter
            getBinding().rvAdvertisements.setHasFixedSize(true)
        }

        // The share image is captured only once the content has been laid out
        getBinding().layoutShare.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                // The listener removes itself first, so the capture runs on the first layout
                // change only and not again on later relayouts.
                getBinding().layoutShare.removeOnLayoutChangeListener(this)
                getBinding().scrollView.smoothScrollTo(0, 0)
                // When either extra is missing, no image or dialog is produced and the activity
                // stays open with whatever was rendered.
                if (userProfile != null && advertisementList != null) {
                    loadShareBitmap()
                }
            }
        })
    }

    private fun loadShareBitmap() {
        val single = Single.create<Bitmap> { emitter ->
            val size = SystemUtils.dip2px(70f)
            // The base page address depends on the current language and country.
            val baseUrl = AppConfig2.getUrl(LocaleUtils.getLanguageCountry(this), "h5_page")
            // The share link and the QR code carry the same ref but a different utm_source
            val qrUrl = Uri.parse(baseUrl)
                .buildUpon()
                .appendPath("user")
                .appendPath(userProfile!!.id)
                .apply {
                    // One referral code is read once and used in both URLs, so the link and the QR
                    // code differ only in utm_source, e.g. .../user/42?ref=R&utm_source=link for
                    // the link and ...&utm_source=qrcode for the QR code.
                    val ref = ClockHelper.getReferralCode()
                    shareUrl = appendQueryParameter("ref", ref).appendQueryParameter("utm_source", "link").toString()
                    // clearQuery drops the link parameters that the builder still holds, so the QR
                    // URL does not repeat ref or utm_source.
                    clearQuery()
                    appendQueryParameter("ref", ref).appendQueryParameter("utm_source", "qrcode")
                }.toString()
            // If the encoder returns null, the not-null assertion throws inside create, and the
            // Single ends with an error instead of a bitmap.
            val bitmap = QrCodeEncoder.createQrCode(qrUrl, size, size, 0, null)!!
            emitter.onSuccess(bitmap)
        }
        // The QR image is set on the main thread before the snapshot step, so the captured card
        // already contains the code.
        single.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSuccess {
            getBinding().ivQrCode.setImageBitmap(it)
        }.observeOn(AndroidSchedulers.mainThread())
            .flatMap { _ ->
                val bitmap = BitmapUtils.getViewDrawingCache(getBinding().layoutShare, Bitmap.Config.RGB_565)
                Single.just(bitmap)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe(object : SimpleSingleCallback<Bitmap>() {
                override fun onSuccess(shareBitmap: Bitmap) {
                    // shareUrl was assigned in the create block before the bitmap was emitted, so
                    // it is set by the time this runs.
                    val dialog = ShareHelper.showShareDialog(this@PersonalShareActivity, "personal_homepage", "personal_homepage", shareBitmap, shareUrl)
                    dialog.window?.setDimAmount(0f)
                    dialog.setCanceledOnTouchOutside(false)
                    // Dismissing the dialog closes the whole screen, so the card is shown only
                    // while sharing.
                    dialog.setOnDismissListener {
                        finish()
                    }
                }
            })
    }

    override fun finish() {
        super.finish()
        // Every way of closing this screen uses the fade transition.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        userProfile = intent.getParcelableExtra(USER_PROFILE_EXTRA)
        advertisementList = intent.getParcelableArrayListExtra(ADVERTISEMENT_LIST_EXTRA)
        renderProfile()
    }

    companion object {
        private const val USER_PROFILE_EXTRA = "UserProfile"
        private const val ADVERTISEMENT_LIST_EXTRA = "AdvertisementList"

        /**
         * Both arguments may be null; a missing list or profile stops the share image from being
         * built.
         */
        fun createIntent(context: Context, userProfile: UserProfileBean?, adList: ArrayList<MyAdvertisementItemBean>?): Intent {
            return Intent(context, PersonalShareActivity::class.java).apply {
                putExtra(USER_PROFILE_EXTRA, userProfile)
                putExtra(ADVERTISEMENT_LIST_EXTRA, adList)
            }
        }
    }
}
