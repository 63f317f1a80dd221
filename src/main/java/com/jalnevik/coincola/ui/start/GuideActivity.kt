/*
 * Shows a four-page onboarding pager with a page indicator, plus buttons that lead to the main
 * screen. GuidePagerAdapter inflates one view binding per page and keeps it, rebinding image,
 * title and text on every instantiateItem. onPageSelected keeps the indicator in step with the
 * pager. The buttons depend on the login state: signed-in users see only the start button, while
 * signed-out users can also continue or sign in. Start and sign-in add a redirect extra for
 * signed-out users. Every button starts MainActivity and finishes this screen. Opening the guide
 * records the current app version code as the guide version.
 */
package com.jalnevik.coincola.ui.start

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.jalnevik.coincola.R
import com.jalnevik.coincola.lib.utils.AppUtils
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.model.datastore.UserDataStore
import com.jalnevik.coincola.support.base.BaseBindingActivity
import com.jalnevik.coincola.ui.MainActivity
import com.jalnevik.coincola.databinding.ActivityGuideBinding
import com.jalnevik.coincola.databinding.ItemGuideBinding
import kotlinx.coroutines.launch
import session.UserSession

class GuideActivity : BaseBindingActivity<ActivityGuideBinding>(), ViewPager.OnPageChangeListener {

    /**
     * Both lateinit fields are assigned in onCreate before any use.
     */
    private lateinit var guideBeanList: List<GuideBean>

    private lateinit var mPagerAdapter: GuidePagerAdapter


    data class GuideBean(
        @DrawableRes val imageRes: Int,
        @StringRes val titleRes: Int,
        @StringRes val contentRes: Int
    )

    inner class GuidePagerAdapter(
        val context: Context,
        private val guideBeans: List<GuideBean>
    ) :
        PagerAdapter() {
        private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
        /**
         * Holds inflated page bindings; a position reuses the entry at its index when the list is
         * already long enough, otherwise a new binding is appended.
         */
        private val bindings = ArrayList<ItemGuideBinding>()

        override fun getCount(): Int {
            return guideBeans.size
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // instantiateItem returns the page's root view itself as the key, so an identity-style
            // equality check is enough.
            return view == obj
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Pages are inflated once and reused afterwards
            val binding: ItemGuideBinding
            if (bindings.size > position) {
                binding = bindings[position]
            } else {
                binding = ItemGuideBinding.inflate(layoutInflater, container, false)
                bindings.add(binding)
            }
            // Content is rebound on every call, so a reused binding always shows the data for the
            // requested position.
            val guideBean = guideBeans[position]
            binding.ivGuide.setImageResource(guideBean.imageRes)
            binding.tvTitle.setText(guideBean.titleRes)
            binding.tvContent.setText(guideBean.contentRes)
            container.addView(binding.root)
            return binding.root
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // From Android P on, the window may draw into the display cutout on the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }

        guideBeanList = listOf(
            GuideBean(
                R.drawable.guide_page_1,
                R.string.guide_title_1,
                R.string.guide_content_1
            ),
            GuideBean(
                R.drawable.guide_page_2,
                R.string.guide_title_2,
                R.string.guide_content_2
            ),
            GuideBean(
                R.drawable.guide_page_3,
                R.string.guide_title_3,
                R.string.guide_content_3
            ),
            GuideBean(
                R.drawable.guide_page_4,
                R.string.guide_title_4,
                R.string.guide_content_4
            ),
        )
        mPagerAdapter = GuidePagerAdapter(this, guideBeanList)
        binding.viewPager.adapter = mPagerAdapter
        binding.viewPager.addOnPageChangeListener(this)


        // The indicator gets one hint per page and starts on the first one, matching the pager's
        // initial page.
        binding.hintView.setupHints(guideBeanList.size, 1)
        binding.hintView.setCurrent(0)
        // Signed-in users get only the start button with different text; signed-out users also see
        // continue and sign-in.
        if (UserSession.getInstance().isLoggedIn()) {
            binding.tvContinue.visibility = View.GONE
            binding.tvSign.visibility = View.GONE
            binding.tvStart.text = getString(R.string.guest_start_logined)
        } else {
            binding.tvContinue.visibility = View.VISIBLE
            binding.tvSign.visibility = View.VISIBLE
            binding.tvStart.text = getString(R.string.guest_start)
        }

        val corner = SystemUtils.dip2px(4f).toFloat()
        binding.tvContinue.background = GradientDrawable().apply {
            setColor(Color.parseColor("#fff7f8fa"))
            shape = GradientDrawable.RECTANGLE
            cornerRadius = corner
        }

        binding.tvContinue.setOnClickListener {
            startActivity(
                Intent(this, MainActivity::class.java).apply {
                    // Here intent is the activity's own launch intent, so its extras are forwarded
                    // to MainActivity unchanged.
                    intent.extras?.let {
                        putExtras(it)
                    }
                }
            )
            finish()
        }

        binding.tvStart.setOnClickListener {
            startActivity(
                Intent(this, MainActivity::class.java).apply {
                    // The register redirect is added only for signed-out users; a signed-in user
                    // opens MainActivity with no extras.
                    if (!UserSession.getInstance().isLoggedIn()) {
                        putExtra(
                            "splash_redirect",
                            "cc://coincola.com/register"
                        )
                    }
                }
            )
            finish();
        }

        binding.tvSign.setOnClickListener {
            startActivity(
                Intent(this, MainActivity::class.java).apply {
                    // The same pattern as the start button, but the redirect points to the login
                    // route.
                    if (!UserSession.getInstance().isLoggedIn()) {
                        putExtra(
                            "splash_redirect",
                            "cc://coincola.com/login"
                        )
                    }
                }
            )
            finish()
        }
        // Runs in lifecycleScope, so the save is cancelled if the activity is destroyed before it
        // completes.
        lifecycleScope.launch { UserDataStore.saveGuideVersion(AppUtils.getVersionCode()) }
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
    }

    override fun onPageSelected(position: Int) {
        binding.hintView.setCurrent(position)
    }
}
