/*
 * Builds a shareable card for the NFT passed in the launching intent and lets the user save it as
 * an image. onCreate fills the card from the NFT and the signed-in user's session, then requests a
 * share link from the network and draws it as a QR code, falling back to a fixed download URL when
 * the request fails or reports no success. The save button stays disabled until a QR bitmap has
 * been set, so a saved image always contains a code. Saving asks for storage permission below API
 * 33, captures the card on the main thread and writes it to a JPEG on the IO dispatcher.
 */
package com.jalnevik.coincola.ui.nft

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import coil.imageLoader
import coil.load
import coil.request.ImageRequest
import com.appsflyer.share.ShareInviteHelper
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.nft.NftEntity
import com.jalnevik.coincola.lib.barcodescanner.QrCodeEncoder
import com.jalnevik.coincola.lib.utils.BitmapUtils
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.lib.utils.TimeUtil
import com.jalnevik.coincola.lib.utils.rxjava.permission.RxPermissions
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.support.base.BaseBindingActivity
import com.jalnevik.coincola.support.glide.BlurTransformation
import com.jalnevik.coincola.utils.ListPartitioner
import com.jalnevik.coincola.view.dialog.DialogUtils
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX
import com.jalnevik.coincola.databinding.ActivityNftShareBinding
import helper.ClockHelper
import coil.transform.RoundedCornersTransformation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import session.UserSession

class NftShareActivity : BaseBindingActivity<ActivityNftShareBinding>() {

    /**
     * One drawable instance is reused as the placeholder for ivNftImage while its image loads.
     */
    private val placeholderDrawable = ColorDrawable(0xffbec5cd.toInt())
    /**
     * Assigned in onCreate from the intent extra; any access before that throws an
     * uninitialized-property exception.
     */
    private lateinit var nftEntity: NftEntity
    private lateinit var permissions: RxPermissions

    companion object {
        private const val EXTRA_NFT_ENTITY = "NFTEntity"
        /**
         * The key written here must match the one onCreate reads; the !! there throws if an intent
         * without this extra starts the activity.
         */
        fun createIntent(context: Context, nftEntity: NftEntity): Intent {
            val intent = Intent(context, NftShareActivity::class.java)
            intent.putExtra(EXTRA_NFT_ENTITY, nftEntity)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UltimateBarX
            .statusBarOnly(this)
            .fitWindow(false)
            .light(true)
            .apply()

        //加上statusbar的padding
        binding.clTopBar.setPadding(0, UltimateBarX.getStatusBarHeight(), 0, 0)

        permissions = RxPermissions(this)
        nftEntity = intent.getParcelableExtra<NftEntity>(EXTRA_NFT_ENTITY)!!
        binding.ivBack.setOnClickListener { finish() }

        //Not ready
        binding.btnSave.isEnabled = false
        // createQr enables this button only after a non-null QR bitmap is shown.
        binding.btnSave.setOnClickListener {
            // Android 13 and later grant no storage write permission; saving to the gallery needs none there.
            val savePermissions = if (Build.VERSION.SDK_INT >= 33) emptyArray<String>()
                else arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            // When the subscriber gets false, no file is written and a dialog shows the
            // storage-permission message instead.
            permissions.request(*savePermissions)
                .subscribe { granted ->
                    if (granted) {
                        lifecycleScope.launch {
                            withContext(Dispatchers.IO) {
                                // Wrapping the capture and the save in runCatching turns any
                                // exception from either into the Result that onSuccess or
                                // onFailure handles after withContext returns to the launching
                                // coroutine.
                                kotlin.runCatching {
                                    // Captures the whole share card, including the QR code, which
                                    // is why saving waits for createQr; the card is drawn on the
                                    // main thread.
                                    val bitmap = withContext(Dispatchers.Main) {
                                        BitmapUtils.getViewDrawingCache(binding.clShareContent,Bitmap.Config.ARGB_8888)
                                    }

                                    // The file name is the current time in milliseconds, so saves
                                    // in different milliseconds get different names.
                                    ListPartitioner.saveBitmap(bitmap, this@NftShareActivity,"${System.currentTimeMillis()}.jpg")
                                }
                            }.onSuccess {
                                showToast(getString(R.string.save_successful))
                                EventTracker.trackNftImageSaved(nftEntity.token_id,nftEntity.collection_id)
                            }.onFailure {
                                // The toast text is the exception's message, which may be null.
                                showToast(it.message)
                                FirebaseCrashlytics.getInstance().recordException(it)
                            }
                        }
                    } else {
                        DialogUtils.showMessageDialog(
                            this,
                            getString(R.string.need_permission_sdcard)
                        )
                    }
                }
        }
        setNftDetail(nftEntity)
        //获取one link
        createShareUrl()
    }

    private fun createShareUrl() {
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                runCatching {
                    // The invite deep link with the referral code is encoded with Uri.encode
                    // before being passed twice as a request argument.
                    val ccScheme = Uri.encode("cc://tradeapp.example/register?invite_code=${ClockHelper.getReferralCode()}")

                    RetrofitClient.instance
                        .nftApi
                        .getNftShareOneLink("User_invite",
                        "User_invite",
                        "NFT",
                        ccScheme ,
                        "cc://tradeapp.example",
                        ccScheme
                        )
                }
            }.onSuccess {response->
                if (response.success) {
                    // A successful response supplies the QR content through data.url.
                    createQr(response.data!!.url)
                } else {
                    createQr("https://www.tradeapp.example/app/download")
                }
            }.onFailure {
                it.printStackTrace()
                createQr("https://www.tradeapp.example/app/download")
            }
        }
        //Log
        val eventValues = HashMap<String, String?>()
        // This event is logged as soon as the request is launched, so it does not depend on
        // whether the link request succeeds.
        val referrerId = ClockHelper.getReferralCode()
        eventValues["referrerId"] = referrerId
        eventValues["campaign"] = "summer_sale"
        ShareInviteHelper.logInvite(applicationContext, "mobile_share", eventValues)
    }

    private fun createQr(url:String){
        lifecycleScope.launch {
            val bitmap = withContext(Dispatchers.IO){
                // The same dip2px(100f) value is used for width and height, so the QR bitmap is
                // square.
                val size = SystemUtils.dip2px(100f)
                QrCodeEncoder.createQrCode(url, size, size, 0,null)
            }
            // If the encoder returns null, the QR view keeps its old content and saving stays
            // disabled.
            if (bitmap != null) {
                binding.ivQrCode.setImageBitmap(bitmap)
                binding.btnSave.isEnabled = true
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun setNftDetail(entity: NftEntity) {
        binding.tvNftName.text = entity.name ?: ""
        val owner = entity.owner
        // A null or empty owner shows a blank field.
        if (owner.isNullOrEmpty()) {
            binding.tvOwner.text = ""
        } else {
            // The owner keeps its first 5 and last 4 characters, e.g. "0x1234567890abcdef" becomes
            // "0x123...cdef"; strings shorter than 9 characters show some characters twice, e.g.
            // "abcdef" becomes "abcde...cdef".
            binding.tvOwner.text = "${owner.take(5)}...${owner.takeLast(4)}"
        }
        binding.tvUserName.text = UserSession.getInstance().nickname
        // created is converted to a Long and passed to TimeUtil.format with the pattern yyyy/MM/dd
        // HH:mm:ss.
        binding.tvCreatedTime.text = TimeUtil.format(entity.created.toLong(), "yyyy/MM/dd HH:mm:ss")
        // The second argument is true only when the session's avatar type equals "NFT".
        binding.avatarView.loadAvatar(UserSession.getInstance().avatar, UserSession.getInstance().avatarType == "NFT")

        //nftIcon
        binding.ivNftImage.load(entity.image) {
            placeholder(placeholderDrawable)
            transformations(RoundedCornersTransformation(SystemUtils.dip2px(4f).toFloat()))
        }


        //背景虚化
          lifecycleScope.launch {
            withContext(Dispatchers.IO){
               runCatching {
                   // A second request for the same image applies BlurTransformation with 25f,
                   // giving a blurred copy for the background.
                   val request = ImageRequest.Builder(this@NftShareActivity)
                       .data(entity.image)
                       .transformations(BlurTransformation(this@NftShareActivity, 25f))
                       .build()
                   this@NftShareActivity.imageLoader.execute(request).drawable
               }
            }.onSuccess {
                // On failure nothing happens, so viewBackground keeps its existing background.
                binding.viewBackground.background = it

            }
          }

    }

}
