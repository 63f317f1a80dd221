/*
 * A home-screen guide card whose icon, texts and buttons are driven by a state string passed to
 * setGuideState. Seven states are recognised and each rewrites the card. Six of them show a single
 * action button, while "GuideTrade" shows a pair of buttons that open fixed routes through
 * UrlRouter. The single button's action is chosen at click time from the last stored state: it
 * opens the sign-up or login route, or forwards to the listener given to
 * setOnKycGuideClickListener. An unrecognised state is stored but leaves the views as they were.
 */
package com.jalnevik.coincola.ui.home.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.jalnevik.coincola.R
import com.jalnevik.coincola.utils.UrlRouter
import kotlin.jvm.JvmOverloads

class HomeGuideView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val iconView: ImageView
    private val titleView: TextView
    private val descView: TextView

    private val singleActionButton: Button

    /**
     * Holds the last string passed to setGuideState. It is lateinit, so it must be set before the
     * single button's click handler reads it; init guarantees this by calling showDefaultState.
     */
    private lateinit var states: String
    private val leftActionButton: Button
    private val rightActionButton: Button
    private val multipleActionLayout: ConstraintLayout

    init {
        // Inflates the layout with this view as parent, so the findViewById lookups below resolve
        // against the inflated children.
        View.inflate(context, R.layout.home_guide_view, this)

        iconView = findViewById(R.id.iv_icon)
        titleView = findViewById(R.id.tv_title)
        descView = findViewById(R.id.tv_desc)
        singleActionButton = findViewById(R.id.btn_single_action)
        leftActionButton = findViewById(R.id.left_action)
        rightActionButton = findViewById(R.id.right_action)
        multipleActionLayout = findViewById(R.id.la_multiple_action)
        // Runs before the listeners are wired, so states is already initialised. Until a caller
        // picks another state, the card shows the "AuthenticationFailed" content.
        showDefaultState()
        singleActionButton.setOnClickListener {
            // "GuideTrade" and unknown states match no branch, so a click does nothing. All four
            // verification-related states go to kycGuideClickListener, and the click is skipped
            // while that listener is null.
            when (states) {
                "GuideSignUp" -> UrlRouter.open(context, "cc://coincola.com/register")
                "GuideLogin" -> UrlRouter.open(context, "cc://coincola.com/login")
                "AuthenticationFailed", "VerifyingState", "AuthenticationChecking", "GuideVerification"
                -> kycGuideClickListener?.onClick(it)

            }
        }
        // Both pair buttons are visible only in the "GuideTrade" state, and they open their routes
        // without consulting the stored state.
        leftActionButton.setOnClickListener {
            UrlRouter.open(context, "cc://coincola.com/otc?crypto_currency=BTC&ad_type=SELL")
        }

        rightActionButton.setOnClickListener {
            UrlRouter.open(context, "cc://coincola.com/wallet/deposit")
        }
    }

    private fun showDefaultState() {
        setGuideState("AuthenticationFailed")
    }

    /**
     * Each known branch sets the visibility of both button areas as well as the texts and icon.
     * Switching between any two known states therefore leaves no content from the previous one.
     */
    fun setGuideState(states: String) {
        this.states = states
        when (states) {

            "GuideSignUp" -> {
                multipleActionLayout.visibility = GONE
                singleActionButton.visibility = VISIBLE
                singleActionButton.text = context.getString(R.string.register)
                titleView.text = context.getString(R.string.register_create)
                descView.text = context.getString(R.string.home_guide_login_desc)
                iconView.setImageResource(R.drawable.jiaoyilequ)
                // The filled background is paired with a color state list, so the text color
                // follows the button's pressed or enabled state. The outlined states use one fixed
                // color instead.
                singleActionButton.setBackgroundResource(R.drawable.selector_btn_middle_round_solid_blue)
                singleActionButton.setTextColor(
                    ContextCompat.getColorStateList(
                        context,
                        R.color.selector_btn_text_white_to_grey
                    )
                )
            }

            "AuthenticationChecking" -> {
                multipleActionLayout.visibility = GONE
                singleActionButton.visibility = VISIBLE
                // "AuthenticationChecking" and "AuthenticationFailed" share this button text and
                // the outlined style, but differ in title, description and icon.
                singleActionButton.text = context.getString(R.string.home_guide_checking_btn)
                titleView.text = context.getString(R.string.home_guide_checking_title)
                descView.text = context.getString(R.string.home_guide_checking_desc)
                iconView.setImageResource(R.drawable.shenhezhong)
                singleActionButton.setBackgroundResource(R.drawable.shape_big_round_stroke_blue4)
                singleActionButton.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.blue_primary
                    )
                )
            }

            "AuthenticationFailed" -> {
                multipleActionLayout.visibility = GONE
                singleActionButton.visibility = VISIBLE
                singleActionButton.text = context.getString(R.string.home_guide_checking_btn)
                titleView.text = context.getString(R.string.home_guide_verification_failed_title)
                descView.text = context.getString(R.string.home_guide_verification_failed_desc)
                iconView.setImageResource(R.drawable.shenheshibai)
                singleActionButton.setBackgroundResource(R.drawable.shape_big_round_stroke_blue4)
                singleActionButton.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.blue_primary
                    )
                )
            }

            "VerifyingState" -> {
                multipleActionLayout.visibility = GONE
                singleActionButton.visibility = VISIBLE
                singleActionButton.text = context.getString(R.string.home_guide_verifying_btn)
                titleView.text = context.getString(R.string.home_guide_verifying_title)
                // This state and the two below reuse the login description string and the same
                // icon, and differ only in the button text and title.
                descView.text = context.getString(R.string.home_guide_login_desc)
                iconView.setImageResource(R.drawable.jiaoyilequ)
                singleActionButton.setBackgroundResource(R.drawable.selector_btn_middle_round_solid_blue)
                singleActionButton.setTextColor(
                    ContextCompat.getColorStateList(
                        context,
                        R.color.selector_btn_text_white_to_grey
                    )
                )
            }

            "GuideVerification" -> {
                multipleActionLayout.visibility = GONE
                singleActionButton.visibility = VISIBLE
                singleActionButton.text = context.getString(R.string.home_guide_verification_btn)
                titleView.text = context.getString(R.string.home_guide_verification_title)
                descView.text = context.getString(R.string.home_guide_login_desc)
                iconView.setImageResource(R.drawable.jiaoyilequ)
                singleActionButton.setBackgroundResource(R.drawable.selector_btn_middle_round_solid_blue)
                singleActionButton.setTextColor(
                    ContextCompat.getColorStateList(
                        context,
                        R.color.selector_btn_text_white_to_grey
                    )
                )
            }

            "GuideLogin" -> {
                multipleActionLayout.visibility = GONE
                singleActionButton.visibility = VISIBLE
                singleActionButton.text = context.getString(R.string.login)
                titleView.text = context.getString(R.string.home_guide_login_title)
                descView.text = context.getString(R.string.home_guide_login_desc)
                iconView.setImageResource(R.drawable.jiaoyilequ)
                singleActionButton.setBackgroundResource(R.drawable.selector_btn_middle_round_solid_blue)
                singleActionButton.setTextColor(
                    ContextCompat.getColorStateList(
                        context,
                        R.color.selector_btn_text_white_to_grey
                    )
                )
            }

            "GuideTrade" -> {
                multipleActionLayout.visibility = VISIBLE
                // The single button is hidden here, yet its background and text color are still
                // reset to the filled style. Every other branch sets its own style, so this does
                // not carry over.
                singleActionButton.visibility = GONE
                titleView.text = context.getString(R.string.home_guide_trade_title)
                descView.text = context.getString(R.string.home_guide_trade_desc)
                leftActionButton.text = context.getString(R.string.home_guide_trade_left_action)
                rightActionButton.text = context.getString(R.string.home_guide_trade_right_action)
                iconView.setImageResource(R.drawable.jiaoyilequ)
                singleActionButton.setBackgroundResource(R.drawable.selector_btn_middle_round_solid_blue)
                singleActionButton.setTextColor(
                    ContextCompat.getColorStateList(
                        context,
                        R.color.selector_btn_text_white_to_grey
                    )
                )
            }
        }
    }

    /**
     * Read only when the single button is clicked, so it can be set before or after setGuideState.
     * While null, clicks in the verification states do nothing.
     */
    private var kycGuideClickListener: OnClickListener? = null

    fun setOnKycGuideClickListener(onKycGuideClickListener: OnClickListener) {
        kycGuideClickListener = onKycGuideClickListener
    }
}
