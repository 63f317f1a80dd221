/*
 * Renders the account tab of the main screen. It shows a logged-in or logged-out layout, the
 * avatar, the nickname, the credit dimensions, a KYC badge, a security dot, coupon and update
 * indicators, and click routing to the account features. initView registers the sign-out receiver,
 * wires every click target and draws the cached session state. Each time the tab becomes visible,
 * onVisibleChanged calls refreshData, which fetches the profile, the security status and the KYC
 * state in coroutines and redraws from the UserSession singleton. A flag on MainActivity makes the
 * security dialog appear only once until clearSecurityState resets it, and avatar picks come back
 * through two activity-result launchers.
 */
package com.jalnevik.coincola.ui.account

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.View

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope

import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.security.SecurityVerificationBean
import com.jalnevik.coincola.bean.user.NftAvatarResponse
import com.jalnevik.coincola.lib.utils.PathManager
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.model.cache.CacheManager
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.support.JsonUtils
import com.jalnevik.coincola.support.LocaleUtils
import com.jalnevik.coincola.support.base.BaseActivity
import com.jalnevik.coincola.support.base.ViewPagerBindingFragment
import com.jalnevik.coincola.ui.MainActivity
import com.jalnevik.coincola.ui.account.kyc.KycNavigator
import com.jalnevik.coincola.ui.account.login.LoginRegisterContainer
import com.jalnevik.coincola.ui.account.login.RenameActivity
import com.jalnevik.coincola.ui.account.pic.SelectPicActivity
import com.jalnevik.coincola.ui.coupons.CouponStore
import com.jalnevik.coincola.ui.help.AboutActivity
import com.jalnevik.coincola.ui.nft.MyNFTsActivity
import com.jalnevik.coincola.ui.nft.MyNFTsGridActivity
import com.jalnevik.coincola.ui.personal.PersonalActivity
import com.jalnevik.coincola.ui.zendesk.HelpCenterActivity
import com.jalnevik.coincola.utils.ActivityNavigator
import com.jalnevik.coincola.utils.BroadcastUtils
import com.jalnevik.coincola.utils.ListPartitioner
import com.jalnevik.coincola.utils.NavigationBarUtils
import com.jalnevik.coincola.utils.UriUtils
import com.jalnevik.coincola.utils.UrlRouter
import com.jalnevik.coincola.view.dialog.DialogUtils
import com.jalnevik.coincola.view.dialog.OnSetAvatarListener
import com.jalnevik.coincola.view.dialog.SetAvatarDialog
import com.jalnevik.coincola.sdk.EventTracker
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper

import com.jalnevik.coincola.databinding.FragmentUserBinding

import helper.ClockHelper
import device.DeviceUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import session.UserSession

import java.io.File

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * onAlbumsSelected and onNFTSelected are the OnSetAvatarListener overrides; each one starts one of
 * the two picker launchers below.
 */
class UserFragment: ViewPagerBindingFragment<FragmentUserBinding>(), OnSetAvatarListener {

    /**
     * Created in initView through initBroadCast and unregistered in onDestroyView, so
     * onDestroyView relies on initView having run first.
     */
    private lateinit var signOutReceiver: BroadcastReceiver
    /**
     * Assigned in initView before initData runs, because setLoginStateView and refreshData read it
     * and an unassigned lateinit would throw.
     */
    private lateinit var accountManager: UserSession
    /**
     * Taken from activity with an unchecked cast in initView, so a host that is not a BaseActivity
     * throws there; UrlRouter and KycNavigator receive it.
     */
    private var baseActivity: BaseActivity? = null
    /**
     * Keeps the dialog returned by DialogUtils so onVisibleChanged can dismiss it when the tab is
     * hidden.
     */
    private var securityHintDialog: DialogFragment? = null

    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * before the fragment is created; a non-OK result or a missing "image_uri" extra does nothing.
     */
    private val avatarLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A returned Uri starts the compress-and-upload path in uploadImageFile.
            result.data?.getParcelableExtra<Uri>("image_uri")?.let {
                uploadImageFile(it)
            }
        }
    }

    /**
     * Receives the NftAvatarResponse picked in MyNFTsGridActivity; in this class only the image
     * view changes, and accountManager is not written here.
     */
    private val nftAvatarLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.getParcelableExtra<NftAvatarResponse>("NftAvatar")?.let { nftAvatar ->
                updateNftAvatar(nftAvatar)
            }
        }
    }

    /**
     * Toggles the red dot beside the update entry from DeviceUtils.hasNewVersion each time the tab
     * is shown.
     */
    private fun checkAppUpdate() {
        if (DeviceUtils.hasNewVersion()) {
            binding.viewUpdateDot.visibility = View.VISIBLE
        } else {
            binding.viewUpdateDot.visibility = View.GONE
        }
    }

    private fun checkKycState() {
        // Runs in the view lifecycle's scope, so it is cancelled with the view before
        // setKycStateVew touches binding.
        viewLifecycleOwner.lifecycleScope.launch {
            // runCatching wraps the IO call, so a failed cache load is dropped and the badge keeps
            // whatever state it already showed.
            runCatching {
                withContext(Dispatchers.IO) {
                    CacheManager.instance.loadKycState().status
                }
            }.onSuccess {
                setKycStateVew(it)
            }
        }
    }

    /**
     * Resetting intentHandled lets the security dialog appear again after the next login; the cast
     * throws if the host is not MainActivity.
     */
    private fun clearSecurityState() {
        (requireActivity() as MainActivity).intentHandled = false
        binding.viewSecurityDot.visibility = View.GONE
    }

    /**
     * Uses cached statuses when all three are non-empty; otherwise fetches them first. Example:
     * SMS "ON", GOOGLE_AUTH "UNBIND" and EMAIL_CODE "" means the email value is empty, so the
     * network path runs before the alert check.
     */
    private fun getSecurityValidationState() {
        // A local that shadows the field; both point to the same UserSession singleton.
        val accountManager = UserSession.getInstance()
        val smsStatus = accountManager.getString("SMS_CODE")
        val googleAuthStatus = accountManager.getString("GOOGLE_AUTH")
        val emailStatus = accountManager.getString("EMAIL_CODE")

        if (!TextUtils.isEmpty(smsStatus) && !TextUtils.isEmpty(googleAuthStatus) && !TextUtils.isEmpty(emailStatus)) {
            showSecurityHintAlert()
        } else {
            lifecycleScope.launch {
                val result = withContext(Dispatchers.IO) {
                    runCatching {
                        val securityApi = RetrofitClient.instance.apiService
                        securityApi.getUserSecurityStatus()
                    }
                }
                result.onSuccess {
                    if (it.success) {
                        // Each entry is stored under its type key, so the later reads by
                        // "SMS_CODE", "GOOGLE_AUTH" and "EMAIL_CODE" see the fresh values.
                        it.data!!.forEach { info ->
                            accountManager.saveValue(info.type, info.status)
                        }
                        // Runs only when the request succeeds with success set; a failure or
                        // success=false leaves the dot and dialog state unchanged.
                        showSecurityHintAlert()
                    }
                }
            }
        }
    }

    private fun initBroadCast() {
        // Created anew on every initView, which matches the unregister in onDestroyView for each
        // view instance.
        signOutReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Forwards the broadcast to the analytics SDK's auto-track hook before the action
                // is handled.
                PushAutoTrackHelper.onBroadcastReceiver(this, context, intent)

                // Only the sign-out action switches the layout to its logged-out form; other
                // actions are ignored.
                if (TextUtils.equals(intent.action, "broadcast_sign_out")) {
                    updateViewOnExit()
                }
            }
        }
        // Registered for the same action string that onReceive checks.
        BroadcastUtils.register(requireContext(), signOutReceiver, "broadcast_sign_out")
    }

    /**
     * Renders from the cached session only, without network calls; refreshData adds the network
     * refresh.
     */
    private fun initData() {
        if (accountManager.isLoggedIn()) {
            setLoginStateView()
        } else {
            updateViewOnExit()
            clearSecurityState()
        }
    }

    /**
     * Called on every visible transition, so the profile, security and KYC requests repeat each
     * time the tab is opened.
     */
    private fun refreshData() {
        if (accountManager.isLoggedIn()) {
            requestUserProfile()
            getSecurityValidationState()
            checkKycState()
        } else {
            updateViewOnExit()
            clearSecurityState()
        }
    }

    /**
     * Fetches the profile on IO; on success it logs the data as JSON, saves it on IO, and then
     * redraws on the main thread. Failures and success=false are dropped silently.
     */
    private fun requestUserProfile() {
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    val userApi = RetrofitClient.instance.apiService
                    userApi.getProfile()
                }
            }
            result.onSuccess {
                if (it.success) {
                    Logger.i("cc-account", "user profile:" + JsonUtils.toJson(it.data))
                    withContext(Dispatchers.IO) {
                        // Saved before setLoginStateView runs, because that method reads the
                        // nickname, avatar and credit values back from the session.
                        UserSession.getInstance().saveProfile(it.data!!)
                    }
                    setLoginStateView()
                }
            }
        }
    }

    /**
     * Maps the KYC status to the badge. "PENDING" gets yellow text, "FAILED" gets warning text,
     * "SUCCESS" or null hides it, and any other value, such as "" or an unknown status, shows the
     * kyc_stage_none label.
     */
    private fun setKycStateVew(kycState: String?) {
        when (kycState) {
            "PENDING" -> {
                binding.tvKycStage.setTextColor(ContextCompat.getColor(requireContext(), R.color.yellow_12))
                binding.tvKycStage.setText(R.string.kyc_result_pending)
                // Color.parseColor reads eight-digit strings as #AARRGGBB, so the leading 19 makes
                // this fill mostly transparent.
                binding.tvKycStage.background = kycStageBackground("#19fec335")
                binding.tvKycStage.visibility = View.VISIBLE
            }
            "SUCCESS" -> {
                binding.tvKycStage.visibility = View.GONE
            }
            "FAILED" -> {
                binding.tvKycStage.setTextColor(ContextCompat.getColor(requireContext(), R.color.warning))
                binding.tvKycStage.setText(R.string.common_failed)
                binding.tvKycStage.background = kycStageBackground("#19ff606e")
                binding.tvKycStage.visibility = View.VISIBLE
            }
            null -> {
                binding.tvKycStage.visibility = View.GONE
            }
            else -> {
                binding.tvKycStage.setTextColor(ContextCompat.getColor(requireContext(), R.color.dark_18))
                binding.tvKycStage.setText(R.string.kyc_stage_none)
                binding.tvKycStage.background = kycStageBackground("#195a6d81")
                binding.tvKycStage.visibility = View.VISIBLE
            }
        }
    }

    // Rectangle background with 2dp rounded corners in the given color
    private fun kycStageBackground(colorString: String): GradientDrawable {
        val color = Color.parseColor(colorString)
        // Converts 2dp to pixels using the current display density; for example, a density of 3.0
        // gives a radius of 6px.
        val radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics)
        val drawable = GradientDrawable()
        drawable.setColor(color)
        drawable.shape = GradientDrawable.RECTANGLE
        drawable.cornerRadius = radius
        return drawable
    }

    private fun setLoginStateView() {
        // The second argument is true only when avatarType is exactly "NFT".
        binding.ivAvatar.loadAvatar(accountManager.avatar, accountManager.avatarType == "NFT")
        binding.tvNickname.text = accountManager.nickname
        // The edit icon and nickname become tappable only for active accounts; clearing the
        // listeners otherwise makes taps on them do nothing.
        if (accountManager.isAccountActive()) {
            binding.ivEdit.visibility = View.VISIBLE
            binding.ivEdit.setOnClickListener(onClickListener)
            binding.tvNickname.setOnClickListener(onClickListener)
        } else {
            binding.ivEdit.visibility = View.GONE
            binding.ivEdit.setOnClickListener(null)
            binding.tvNickname.setOnClickListener(null)
        }
        val d1 = accountManager.creditDimension1()
        val d2 = accountManager.creditDimension2()
        val d3 = accountManager.creditDimension3()
        // The three credit values fill the three placeholders of the format string in order.
        binding.tvCreditDimension.text = getString(R.string.otc_trust_manage_credit_dimension, d1, d2, d3)

        binding.layoutLoginState.visibility = View.VISIBLE
        binding.layoutLogoutState.visibility = View.GONE
    }

    /**
     * Shows the dot, and possibly the dialog, only when Google auth is "UNBIND", email is not "ON"
     * and the country code is "86". For example, UNBIND with email "OFF" and code "86" shows both,
     * while the same values with code "1" hide the dot.
     */
    internal fun showSecurityHintAlert() {
        val accountManager = UserSession.getInstance()
        val googleAuthStatus = accountManager.getString("GOOGLE_AUTH")
        val emailStatus = accountManager.getString("EMAIL_CODE")

        if (TextUtils.equals(googleAuthStatus,"UNBIND")) {
            if (TextUtils.equals(emailStatus,"ON") || "86" != accountManager.countryCode) {
                //不弹窗
                binding.viewSecurityDot.visibility = View.GONE
            } else {
                binding.viewSecurityDot.visibility = View.VISIBLE
                // intentHandled lives on MainActivity, so it persists across tab switches; after
                // the first dialog, later visits show only the dot until clearSecurityState resets
                // the flag.
                if (!(requireActivity() as MainActivity).intentHandled) {
                    val verifyItems = ArrayList<SecurityVerificationBean>()
                    // The dialog items are listed with email first, then Google auth, each paired
                    // with its status string.
                    verifyItems.add(SecurityVerificationBean(emailStatus, "EMAIL_CODE"))
                    verifyItems.add(SecurityVerificationBean(googleAuthStatus, "GOOGLE_AUTH"))
                    securityHintDialog = DialogUtils.showSecurityVerification(requireActivity(), verifyItems)
                    (requireActivity() as MainActivity).intentHandled = true
                }
            }
        } else {
            binding.viewSecurityDot.visibility = View.GONE
        }
    }

    private fun updateAvatar(avatarUrl: String) {
        // Uses loadAvatar's single-argument form for a normal uploaded image URL.
        binding.ivAvatar.loadAvatar(avatarUrl)
    }

    private fun updateNftAvatar(nftAvatar: NftAvatarResponse) {
        binding.ivAvatar.loadAvatar(nftAvatar.url, true)
    }

    private fun updateViewOnExit() {
        binding.layoutLoginState.visibility = View.GONE
        binding.layoutLogoutState.visibility = View.VISIBLE

        // An empty URL with false clears the avatar to its non-NFT form when the user logs out.
        binding.ivAvatar.loadAvatar("",false)
    }

    private fun uploadImageFile(uri: Uri) {
        lifecycleScope.launch {
            showLoadingDialog()
            withContext(Dispatchers.IO) {
                runCatching {
                    var imageFile: File? = ListPartitioner.compressImage(uri, 200)
                    if (imageFile == null) {
                        imageFile = UriUtils.copyToFile(uri, File(PathManager.getTempPath(), "${System.currentTimeMillis()}"))
                    }
                    // Both attempts returning null ends here with an error, which onFailure shows
                    // as a message.
                    if (imageFile == null) throw Throwable("image file is null")
                    val requestBody: RequestBody = imageFile.asRequestBody("image/*".toMediaTypeOrNull())
                    val imagePart = MultipartBody.Part.createFormData("avatar", imageFile.name, requestBody)
                    val userApi = RetrofitClient.instance.userKTApi
                    userApi.setUserAvatar(imagePart)!!
                }
            }.onSuccess {
                dismissLoadingDialog()
                if (it.success) {
                    val url = it.data
                    // Only a non-empty URL updates the image and the session; an empty or null one
                    // shows the server message instead.
                    if (!url.isNullOrEmpty()) {
                        updateAvatar(url)
                        accountManager.setAvatar(url)
                        show(resources.getString(R.string.image_succeed))
                    } else {
                        show(it.message ?: "image url is null")
                    }
                } else {
                    show(it.message ?: "image url is null")
                }
            }.onFailure {
                dismissLoadingDialog()
                // The error message may be null, in which case show receives null.
                show(it.message)
                it.printStackTrace()
            }
        }
    }

    /**
     * Sets up the view: it assigns accountManager before initData uses it, registers the receiver,
     * and attaches the shared onClickListener to every entry.
     */
    override fun initView(view: View, savedInstanceState: Bundle?) {
        baseActivity = activity as BaseActivity
        accountManager = UserSession.getInstance()

        initBroadCast()
        binding.ivAvatar.setOnClickListener(onClickListener)
        binding.layoutLogoutState.setOnClickListener(onClickListener)
        binding.layoutLoginState.setOnClickListener(onClickListener)
        binding.laNft.setOnClickListener(onClickListener)
        binding.layoutInvitation.setOnClickListener(onClickListener)
        binding.layoutCoupons.setOnClickListener(onClickListener)
        binding.layoutKyc.setOnClickListener(onClickListener)
        binding.layoutSecurityCenter.setOnClickListener(onClickListener)
        binding.layoutHelp.setOnClickListener(onClickListener)
        binding.layoutAbout.setOnClickListener(onClickListener)
        binding.layoutSetting.setOnClickListener(onClickListener)
        binding.layoutRedPacket.setOnClickListener(onClickListener)
        binding.layoutFollowUs.setOnClickListener(onClickListener)

        val language = LocaleUtils.getLanguage(requireContext())
        // Only the "en" language shows the follow-us entry and hides the red-packet tip; every
        // other language does the reverse.
        if (TextUtils.equals(language, "en")) {
            binding.layoutFollowUs.visibility = View.VISIBLE
            binding.tvRedPacketTip.visibility = View.GONE
        } else {
            binding.layoutFollowUs.visibility = View.GONE
            binding.tvRedPacketTip.visibility = View.VISIBLE
        }

        // A null or empty list hides both the count and the dot. Otherwise the count is the list
        // size as text; for example, three coupons pass "3" into coupon_count.
        CouponStore.coupons.observe(this) {
            if (it.isNullOrEmpty()) {
                binding.tvCouponCount.visibility = View.GONE
                binding.viewCouponDot.visibility = View.GONE
            } else {
                binding.tvCouponCount.text = getString(R.string.coupon_count, "${it.size}")
                binding.tvCouponCount.visibility = View.VISIBLE
                // Only the first coupon in the list is compared with ClockHelper.getServerTime() to
                // decide the dot.
                if (it[0].coupon_id.toLong() > ClockHelper.getServerTime()) {
                    binding.viewCouponDot.visibility = View.VISIBLE
                } else {
                    binding.viewCouponDot.visibility = View.GONE
                }
            }
        }
        // Draws the cached KYC state immediately, and checkKycState replaces it when the tab
        // becomes visible.
        setKycStateVew(accountManager.kycState())
        initData()
    }

    /**
     * Opens the image picker with true as its second argument; the picked Uri returns through
     * avatarLauncher.
     */
    override fun onAlbumsSelected() = avatarLauncher.launch(SelectPicActivity.newIntent(requireContext(), true))

    override fun onDestroyView() {
        // Unregisters before super.onDestroyView, while requireContext is still usable.
        BroadcastUtils.unregister(requireContext(), signOutReceiver)
        super.onDestroyView()
    }

    /**
     * Opens the NFT grid; its result returns through nftAvatarLauncher.
     */
    override fun onNFTSelected() = nftAvatarLauncher.launch(MyNFTsGridActivity.createIntent(requireContext()))

    override fun onVisibleChanged(isVisible: Boolean) {
        super.onVisibleChanged(isVisible)
        // When shown, the tab refreshes its data, updates the update dot, asks MainActivity to
        // show its tab popup with 4, and sets the navigation bar color.
        if (isVisible) {
            refreshData()
            checkAppUpdate()
            (requireActivity() as MainActivity).showTabPopup(4)
            NavigationBarUtils.setNavigationBarColor(requireActivity().window, ContextCompat.getColor(requireContext(), R.color.my_nft_head))
        } else {
            // When hidden, the dialog is dismissed and dropped, but intentHandled stays true, so
            // on return only the dot reappears.
            securityHintDialog?.dismiss()
            securityHintDialog = null
        }
    }

    /**
     * The property initializer runs when the fragment is constructed, before initView attaches
     * this listener, even though it appears later in the class. Only the avatar, NFT and KYC
     * entries send logged-out users to login.
     */
    private val onClickListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.iv_avatar -> {
                if (!UserSession.getInstance().isLoggedIn()) {
                    ActivityNavigator.start(requireContext(), LoginRegisterContainer.createIntent(requireContext(), "LOGIN"))
                } else {
                    // Shown in the child fragment manager; the picker entry points for this class
                    // are onAlbumsSelected and onNFTSelected.
                    SetAvatarDialog().show(childFragmentManager, "SetAvatarDialog")
                }
            }
            // These targets receive this listener only when setLoginStateView finds the account
            // active.
            R.id.iv_edit, R.id.tv_nickname -> {
                ActivityNavigator.start(requireContext(), RenameActivity::class.java)
            }
            R.id.la_nft -> {
                if (!UserSession.getInstance().isLoggedIn()) {
                    ActivityNavigator.start(requireContext(), LoginRegisterContainer.createIntent(requireContext(), "LOGIN"))
                } else {
                    ActivityNavigator.start(requireContext(), MyNFTsActivity::class.java)
                }
            }
            R.id.layout_login_state -> {
                EventTracker.track("personal_homepage")
                // Opens the personal page for the current session's userId after recording the
                // tracking event.
                ActivityNavigator.start(requireContext(), PersonalActivity.newIntent(requireContext(), accountManager.userId))
            }
            R.id.layout_logout_state -> {
                ActivityNavigator.start(requireContext(), LoginRegisterContainer.createIntent(requireContext(), "LOGIN"))
            }
            R.id.layout_red_packet -> {
                EventTracker.track("mine_redpacket")
                // The router entries go through UrlRouter with baseActivity, which initView sets
                // before any click can happen.
                UrlRouter.open(baseActivity, "cc://coincola.com/redpacket")
            }
            R.id.layout_coupons -> {
                UrlRouter.open(baseActivity, "cc://coincola.com/coupon")
            }
            R.id.layout_kyc -> {
                if (!UserSession.getInstance().isLoggedIn()) {
                    ActivityNavigator.start(requireContext(), LoginRegisterContainer.createIntent(requireContext(), "LOGIN"))
                } else {
                    KycNavigator.start(baseActivity)
                }
            }
            R.id.layout_invitation -> {
                UrlRouter.open(baseActivity, "cc://coincola.com/invite")
            }
            R.id.layout_follow_us -> {
                UrlRouter.open(baseActivity, "cc://coincola.com/join_group")
            }
            R.id.layout_security_center -> {
                UrlRouter.open(baseActivity, "cc://coincola.com/account/securityCenter")
            }
            R.id.layout_help -> {
                EventTracker.track("support")
                ActivityNavigator.start(requireContext(), HelpCenterActivity::class.java)
            }
            R.id.layout_setting -> {
                ActivityNavigator.start(requireContext(), SettingActivity::class.java)
            }
            R.id.layout_about -> {
                ActivityNavigator.start(requireContext(), AboutActivity::class.java)
            }
        }
    }
}
