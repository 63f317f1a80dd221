/*
 * Shows the details of one NFT. The screen opens with either a full entity or only an id: an
 * entity is bound straight away, while an id triggers a details request, and the event list is
 * fetched separately in both cases. bindNftDetail stores the entity in nftEntity, which the share
 * and transfer handlers read, so those buttons do nothing until the details are bound. Scrolling
 * fades the toolbar from transparent to opaque white, and a successful transfer closes this
 * screen.
 */
package com.jalnevik.coincola.ui.nft

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import coil.imageLoader
import coil.load
import coil.request.ImageRequest
import com.jalnevik.coincola.bean.nft.NftEntity
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.lib.utils.TimeUtil
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.support.base.BaseBindingActivity
import com.jalnevik.coincola.support.glide.BlurTransformation
import com.jalnevik.coincola.ui.nft.adapter.NftEventAdapter
import com.jalnevik.coincola.view.SpacingItemDecoration
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX
import com.jalnevik.coincola.databinding.NftDetailsBinding
import coil.transform.RoundedCornersTransformation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import session.UserSession

class NftDetailsActivity : BaseBindingActivity<NftDetailsBinding>() {

    /**
     * Set in onCreate from the entity's nft_id or the id extra. If both extras are present, the id
     * extra wins. It must be non-null by the end of onCreate, or the nftId!! calls throw, so
     * callers must supply at least one extra.
     */
    private var nftId: String? = null

    private var nftEntity: NftEntity? = null

    /**
     * This is registered during field initialisation because AndroidX requires
     * registerForActivityResult to be called before the activity reaches STARTED.
     */
    private val transferLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        onTransferResult(it)
    }

    private val eventAdapter = NftEventAdapter()
    /**
     * Used as the grey placeholder shown while the NFT image loads.
     */
    private val toolbarBackground = ColorDrawable(0xFFBEC5CD.toInt())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        UltimateBarX.statusBarOnly(this)
            .fitWindow(false)
            .light(true)
            .apply()

        // fitWindow(false) lets content draw under the status bar, so the toolbar is padded down
        // by the bar's height.
        binding.toolbar.setPadding(0, UltimateBarX.getStatusBarHeight(), 0, 0)

        nftEntity = intent.getParcelableExtra(EXTRA_NFT_ENTITY)
        nftEntity?.let {
            nftId = it.nft_id
        }

        // This is read after the entity extra so that an explicit id overrides the entity's
        // nft_id.
        val stringExtra = intent.getStringExtra(EXTRA_NFT_ID)
        stringExtra?.let {
            nftId = it
        }

        binding.nestedScrollView.setOnScrollChangeListener(View.OnScrollChangeListener(this::onScrollChanged))

        binding.rvEvents.layoutManager = LinearLayoutManager(this)
        binding.rvEvents.adapter = eventAdapter
        binding.rvEvents.addItemDecoration(SpacingItemDecoration(0, SystemUtils.dip2px(8.0f)))
        binding.loadStateView.setClickListener(this::onRefreshClick)

        binding.btnShare.setOnClickListener(this::onShareClick)
        binding.shareIcon.setOnClickListener(this::onShareIconClick)
        binding.btnTransfer.setOnClickListener(this::onTransferClick)
        binding.backButton.setOnClickListener(this::onBackClick)

        // When an entity was passed, no details request is made. Events are requested in both
        // cases.
        nftEntity?.let {
            bindNftDetail(it)
        } ?: run {
            requestNftDetails(nftId!!)
        }
        requestNftEvents(nftId!!)
    }

    // Fades the toolbar in over the first 300px of scrolling.
    private fun onScrollChanged(view: View, x: Int, y: Int, oldX: Int, oldY: Int) {
        if (y <= 0) {
            binding.toolbar.setBackgroundColor(Color.argb(0x00, 0xff, 0xff, 0xff))
        } else if (y < 300) {
            // Alpha grows linearly with y. For example, y = 150 gives 0xff * 0.5 = 127.5, which
            // toInt truncates to 127.
            binding.toolbar.setBackgroundColor(Color.argb((0xff * (y.toFloat() / 300)).toInt(), 0xff, 0xff, 0xff))
        } else {
            binding.toolbar.setBackgroundColor(Color.argb(0xFF, 0xff, 0xff, 0xff))
        }
    }

    /**
     * The retry only reloads the event list and shows the loading dialog. Details are not
     * re-requested.
     */
    private fun onRefreshClick(v: View) {
        requestNftEvents(nftId!!, true)
    }

    private fun onBackClick(v: View) {
        finish()
    }

    private fun onShareClick(v: View) {
        nftEntity?.let { startActivity(NftShareActivity.createIntent(this, it)) }
    }

    private fun onShareIconClick(v: View) {
        nftEntity?.let { startActivity(NftShareActivity.createIntent(this, it)) }
    }

    private fun onTransferClick(v: View) {
        nftEntity?.let { transferLauncher.launch(NftTransferActivity.createIntent(this, it)) }
    }

    /**
     * Any other result code, such as a cancelled transfer, leaves this screen open.
     */
    private fun onTransferResult(result: ActivityResult) {
        if (result.resultCode == RESULT_OK) {
            finish()
        }
    }

    /**
     * Network work runs on IO and the UI updates run back on the main dispatcher. A response with
     * success false shows the server message as a toast, and exceptions show their message or, if
     * that is null, toString.
     */
    private fun requestNftDetails(nftId: String) {
        lifecycleScope.launch {
            showLoadingDialog()
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    RetrofitClient.instance.nftApi.getNftDetail(nftId)
                }
            }
            result.onSuccess {
                if (it.success) {
                    // This assumes data is present whenever success is true.
                    bindNftDetail(it.data!!)
                } else {
                    showToast(it.message)
                }
            }
            result.onFailure {
                showToast(it.message ?: it.toString())
            }
            dismissLoadingDialog()
        }
    }

    /**
     * Failures are shown in loadStateView with a retry click, rather than as a toast as in
     * requestNftDetails.
     */
    private fun requestNftEvents(nftId: String, loading: Boolean = false) {
        lifecycleScope.launch {
            if (loading) {
                showLoadingDialog()
            }
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    RetrofitClient.instance.nftApi.getNftEvent(nftId, 0, 1000)
                }
            }
            result.onSuccess {
                if (it.success) {
                    eventAdapter.submitList(it.data)
                    binding.loadStateView.showContent()
                } else {
                    binding.loadStateView.setErrorText(it.message).showError()
                }
            }
            result.onFailure {
                binding.loadStateView.setError(it).showError()
            }
            dismissLoadingDialog()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun bindNftDetail(nftEntity: NftEntity) {
        this.nftEntity = nftEntity

        binding.tvNftName.text = nftEntity.name
        binding.tvNftDescription.text = nftEntity.description
        // The owner text comes from the session user, not from the entity.
        binding.tvOwnerAddress.text = UserSession.getInstance().address
        binding.tvCreatedTime.text = TimeUtil.format(nftEntity.created.toLong(), "yyyy/MM/dd HH:mm:ss")
        binding.contractView.bind(UserSession.getInstance().userId, UserSession.getInstance().avatarType == "NFT")
        // Transfer stays disabled while the status is MINTING or CONFIRMING, and is enabled for
        // every other status.
        binding.btnTransfer.isEnabled = nftEntity.status != "MINTING" && nftEntity.status != "CONFIRMING"

        binding.ivNftImage.load(nftEntity.image) {
            transformations(RoundedCornersTransformation(SystemUtils.dip2px(4.0f).toFloat()))
            placeholder(this@NftDetailsActivity.toolbarBackground)
        }
        // The same image is loaded a second time with a blur of 25 for the background. runCatching
        // swallows any exception, so the background keeps its previous value on failure.
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    val request = ImageRequest.Builder(this@NftDetailsActivity)
                        .data(nftEntity.image)
                        .transformations(BlurTransformation(this@NftDetailsActivity, 25f))
                        .build()
                    val result = this@NftDetailsActivity.imageLoader.execute(request)
                    result.drawable
                }
            }
            result.onSuccess {
                binding.blurBackground.background = it
            }
        }
    }

    companion object {

        /**
         * createIntentForEntity lets the screen skip the details request, while createIntentForId
         * forces it.
         */
        private const val EXTRA_NFT_ENTITY = "NFTEntity"
        private const val EXTRA_NFT_ID = "NftId"

        fun createIntentForEntity(context: Context, nftEntity: NftEntity): Intent {
            return Intent(context, NftDetailsActivity::class.java).apply {
                putExtra(EXTRA_NFT_ENTITY, nftEntity)
            }
        }

        fun createIntentForId(context: Context, nftId: String): Intent {
            return Intent(context, NftDetailsActivity::class.java).apply {
                putExtra(EXTRA_NFT_ID, nftId)
            }
        }

    }

}
