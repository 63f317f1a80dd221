/*
 * Shows a bottom-sheet tutorial of four fixed pages that the user moves through only by the pages'
 * own buttons, since swiping is turned off. The pages call back through the
 * OnTutorialActionListener methods, which step the pager or dismiss the sheet. Each call to the
 * instance show writes the "tutorial shown" flag to the user data store in a coroutine. The static
 * show reuses an instance found under the tag.
 */
package com.jalnevik.coincola.ui.exchange.view

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.databinding.ExchangeSpotTutorialItem1Binding
import com.jalnevik.coincola.databinding.ExchangeSpotTutorialItem2Binding
import com.jalnevik.coincola.databinding.ExchangeSpotTutorialItem3Binding
import com.jalnevik.coincola.databinding.ExchangeSpotTutorialItemStartBinding
import com.jalnevik.coincola.databinding.SpotTutorialDialogBinding
import com.jalnevik.coincola.model.datastore.UserDataStore
import com.jalnevik.coincola.ui.common.adapter.FragmentListAdapter
import com.jalnevik.coincola.view.dialog.BaseBottomDialogFragment
import kotlinx.coroutines.launch
import kotlin.jvm.JvmStatic

class SpotTutorialDialog : BaseBottomDialogFragment<SpotTutorialDialogBinding>(), OnTutorialActionListener {
    /**
     * Built in initView and kept as the pager's adapter.
     */
    private var adapter: FragmentListAdapter? = null

    override fun onPrevious() {
        // ViewPager2 clamps the index into the page range, so this does nothing on the first page,
        // and onNext does nothing on the last.
        binding.viewPager.setCurrentItem(binding.viewPager.currentItem - 1)
    }

    override fun onNext() {
        binding.viewPager.setCurrentItem(binding.viewPager.currentItem + 1)
    }

    override fun onCompleted() {
        dismiss()
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // The flag is written as soon as the sheet is shown, before any page is finished; the
        // coroutine runs in the fragment's lifecycleScope, which is cancelled when the fragment is
        // destroyed.
        super.show(manager, tag)
        lifecycleScope.launch {
            UserDataStore.setSpotTutorialShown()
        }
    }

    companion object {
        const val TAG = "SpotTutorialDialog"

        @JvmStatic
        fun show(fragmentManager: FragmentManager): SpotTutorialDialog {
            val dialog = fragmentManager.findFragmentByTag(TAG) as? SpotTutorialDialog
            if (dialog == null) {
                val symbolDialog = SpotTutorialDialog()
                symbolDialog.show(fragmentManager, TAG)
                return symbolDialog
            } else {
                // Unlike a fresh instance, the one found by tag is shown again only when it is not already added.
                if (!dialog.isAdded) {
                    dialog.show(fragmentManager, TAG)
                }
                return dialog
            }
        }
    }

    override fun getLayoutViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): SpotTutorialDialogBinding {
        return SpotTutorialDialogBinding.inflate(inflater, container, false)
    }

    override fun initView(binding: SpotTutorialDialogBinding) {
        // List order is page order: the start page first, then items 1 to 3.
        adapter =
            FragmentListAdapter(
                this, listOf(
                    SpotTutorialItemFragment(ExchangeSpotTutorialItemStartBinding::inflate),
                    SpotTutorialItemFragment(ExchangeSpotTutorialItem1Binding::inflate),
                    SpotTutorialItemFragment(ExchangeSpotTutorialItem2Binding::inflate),
                    SpotTutorialItemFragment(ExchangeSpotTutorialItem3Binding::inflate)
                )
            )
        binding.viewPager.adapter = adapter
        // With user swiping off, only onPrevious and onNext change the page.
        binding.viewPager.isUserInputEnabled = false
    }
}
