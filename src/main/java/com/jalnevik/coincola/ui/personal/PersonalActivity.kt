/*
 * Sets up a profile screen. onCreate inflates the subclass's binding, reads the user id from the
 * intent and starts observing, and only then asks the view model for the profile and ads, so no
 * result is missed. Each profile delivery fills the shared header and then calls setupContent,
 * which each subclass implements. newIntent picks the subclass by comparing the id with the
 * session's user id.
 */
package com.jalnevik.coincola.ui.personal

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.viewbinding.ViewBinding
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.user.UserProfileBean
import com.jalnevik.coincola.databinding.PersonalProfileHeaderBinding
import com.jalnevik.coincola.model.network.retrofit.response.user.OtherUserProfileResponse
import com.jalnevik.coincola.support.base.BaseActivity
import com.jalnevik.coincola.support.base.inflateActivityBinding
import com.jalnevik.coincola.utils.AvatarLoader
import session.UserSession

/**
 * A user's profile page: the header (avatar, name, trades, trusted by, feedback) over content that
 * each kind of page sets up once the profile arrives. newIntent opens the signed-in user's own page
 * (MyPersonalActivity) or another user's (OtherPersonalActivity).
 */
abstract class PersonalActivity<VB : ViewBinding> : BaseActivity() {

    /**
     * Assigned in onCreate; reading it before then throws.
     */
    lateinit var binding: VB
    val viewModel: PersonalViewModel by viewModels()
    /**
     * Null when the intent carries no id; in that case nothing is loaded.
     */
    var userId: String? = null

    /** The profile shown, once loaded. */
    var profile: UserProfileBean? = null

    private val header: PersonalProfileHeaderBinding
        get() = PersonalProfileHeaderBinding.bind(binding.root.findViewById(R.id.profile_header))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = inflateActivityBinding(this, layoutInflater)
        setContentView(binding.root)
        userId = intent.getStringExtra(EXTRA_USER_ID)
        // Observers are registered before the requests start.
        observeViewModel()
        userId?.let {
            viewModel.refreshProfile(it)
            viewModel.loadAds(it)
        }
    }

    open fun observeViewModel() {
        viewModel.profile.observe(this) {
            bindProfile(it)
            // Runs the header and then the subclass's content on every delivery, including the
            // redelivery to a recreated activity.
            setupContent(it)
        }
        viewModel.message.observe(this) { showToast(it) }
    }

    open fun bindProfile(userProfileResponse: OtherUserProfileResponse) {
        val user = userProfileResponse.user
        // Kept so that subclasses can use the loaded user later.
        profile = user
        header.tvName.text = user.name
        AvatarLoader.loadAvatar(header.ivAvatar, user.name, user.avatar)
        // When reputation is missing, these three fields get null text.
        header.tvTradeCount.text = user.reputation?.trade_count
        header.tvTrustedCount.text = user.reputation?.trusted_count
        header.tvFeedbackScore.text = user.reputation?.feedback_score
    }

    abstract fun setupContent(userProfileResponse: OtherUserProfileResponse)

    companion object {
        const val EXTRA_USER_ID = "user_id"

        fun newIntent(context: Context, userId: String): Intent {
            // The signed-in user's own id opens MyPersonalActivity.
            val intent = if (userId == UserSession.getInstance().userId) {
                Intent(context, MyPersonalActivity::class.java)
            } else {
                Intent(context, OtherPersonalActivity::class.java)
            }
            return intent.putExtra(EXTRA_USER_ID, userId)
        }
    }
}
