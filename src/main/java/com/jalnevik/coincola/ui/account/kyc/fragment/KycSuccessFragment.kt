/*
 * Final KYC page shown in a view pager after a successful check. It refuses back navigation, sets
 * the result title each time it resumes, and styles its state panel in code. The done button
 * starts MainActivity with a page_index extra of 2.
 */
package com.jalnevik.coincola.ui.account.kyc.fragment

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import com.jalnevik.coincola.R
import com.jalnevik.coincola.support.base.ViewPagerBindingFragment
import com.jalnevik.coincola.databinding.FragmentKycSuccessBinding

class KycSuccessFragment : ViewPagerBindingFragment<FragmentKycSuccessBinding>(), BackControl {
    
    override fun canBack(): Boolean {
        return false
    }
    /**
     * The title is set on every resume rather than once, so the activity title follows this page
     * whenever it becomes visible again.
     */
    override fun onResume() {
        super.onResume()
        activity?.setTitle(getString(R.string.kyc_result_title))
    }
    override fun initView(view: View, savedInstanceState: Bundle?) {
        binding.doneButton.setOnClickListener {
            val intent =
                Intent(requireContext(), com.jalnevik.coincola.ui.MainActivity::class.java).apply {
                    putExtra("page_index", 2)
                }
            startActivity(intent)
        }

        // Builds the rounded panel background in code. The 8dp radius is converted to pixels with
        // the screen density, so at density 3 the corners are 24px and the radius looks the same
        // on every display.
        binding.kycStateLa.background = android.graphics.drawable.GradientDrawable().apply {
            setColor(Color.parseColor("#80eef3f8"))
            shape = android.graphics.drawable.GradientDrawable.RECTANGLE
            cornerRadius =
                android.util.TypedValue.applyDimension(
                    android.util.TypedValue.COMPLEX_UNIT_DIP,
                    8f,
                    resources.displayMetrics
                )
        }
    }

}
