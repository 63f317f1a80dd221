/*
 * Shows an NFT image passed in by intent and, on confirmation, asks the server to make that NFT
 * the user's avatar. Callers build the launch intent with createIntent. onCreate reads its two
 * extras, and the use button drives setAvatar. setAvatar sends the request off the main thread,
 * updates the shared user session, and returns the new avatar data to the caller as the activity
 * result.
 */
package com.jalnevik.coincola.ui.nft

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View

import coil.load
import coil.transform.RoundedCornersTransformation

import com.jalnevik.coincola.R
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.support.base.BaseBindingActivity
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarBackground
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX

import com.jalnevik.coincola.databinding.NftAvatarPreviewBinding
import session.UserSession

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.lifecycle.lifecycleScope

class NftAvatarPreviewActivity : BaseBindingActivity<NftAvatarPreviewBinding>() {

    /**
     * Both fields are read once from the launching intent in onCreate, and either stays null if
     * its extra was absent.
     */
    private var imageUrl: String? = null
    private var nftId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        UltimateBarX.statusBarOnly(this)
            .fitWindow(true)
            .light(false)
            .background(BarBackground.newInstance().apply { setColorRes(R.color.black) })
            .apply()


        imageUrl = intent.getStringExtra(IMAGE_URL_KEY)
        nftId = intent.getStringExtra(NFT_ID_KEY)

        binding.btnBack.setOnClickListener { onBackClick(it) }
        binding.btnUse.setOnClickListener { onUseClick(it) }
        // The 16dp corner radius is converted to pixels for the screen density before Coil applies
        // it.
        binding.ivNftImage.load(imageUrl) {
            transformations(RoundedCornersTransformation(SystemUtils.dip2px(16f).toFloat()))
        }

    }

    @SensorsDataInstrumented
    private fun onBackClick(view: View) {
        finish()
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    @SensorsDataInstrumented
    private fun onUseClick(view: View) {
        // Without an NFT id, the tap only records the click.
        nftId?.let { setAvatar(it) }
        SensorsDataAutoTrackHelper.trackViewOnClick(view)
    }

    private fun setAvatar(nftId: String) {
        lifecycleScope.launch {
            showLoadingDialog()
            val result = withContext(Dispatchers.IO) {
                // runCatching turns a request failure into a failed Result, so the coroutine still
                // reaches the toast and dialog dismissal.
                runCatching {
                    RetrofitClient.instance.userKTApi.setUserNftAvatar(nftId)
                }
            }

            val successResponse = result.getOrNull()
            // A response with success false closes nothing and shows no toast. Only a thrown
            // exception produces a message.
            if (successResponse != null && successResponse.success) {
                UserSession.getInstance().apply {
                    this.avatarType = "NFT"
                    this.avatar = successResponse.data?.url
                }
                Intent().apply {
                    // The result is set before finish() so the caller receives RESULT_OK with the
                    // avatar data under AVATAR_KEY.
                    putExtra(AVATAR_KEY, successResponse.data as Parcelable?)
                    setResult(RESULT_OK, this)
                }
                finish()
            }
            result.exceptionOrNull()?.let {
                showToast(it.message)
            }
            // This line runs on success, refusal and exception alike.
            dismissLoadingDialog()
        }
    }

    companion object {
        private const val IMAGE_URL_KEY = "ImageUrl"
        private const val NFT_ID_KEY = "NFT_ID"

        const val AVATAR_KEY = "NftAvatar"
        fun createIntent(context: Context, nftId: String, imageUrl: String): Intent {
            return Intent(context, NftAvatarPreviewActivity::class.java).apply {
                putExtra(IMAGE_URL_KEY, imageUrl)
                putExtra(NFT_ID_KEY, nftId)
            }
        }
    }

}
