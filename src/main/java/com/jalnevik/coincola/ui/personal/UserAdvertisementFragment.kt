/*
 * Shows the profile user's ads from the adsResult that PersonalViewModel holds for the hosting
 * activity. The loading happens outside this fragment; the page only redraws on each update. The
 * user passed to newInstance goes to AdvertisementAdapter, and each successful result is flattened
 * from its SELL and BUY lists into one list.
 */
package com.jalnevik.coincola.ui.personal

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalnevik.coincola.bean.otc.advertise.MyAdvertisementItemBean
import com.jalnevik.coincola.bean.user.UserProfileBean
import com.jalnevik.coincola.databinding.FragmentPersonalListBinding
import com.jalnevik.coincola.support.base.BaseBindingFragmentKT
import com.jalnevik.coincola.support.base.Resource

/**
 * The ads a user has published, sell ads first, as the profile page loads them.
 */
class UserAdvertisementFragment : BaseBindingFragmentKT<FragmentPersonalListBinding>() {

    /**
     * Scoped to the activity, so the activity and sibling fragments share this instance and its
     * results.
     */
    private val viewModel: PersonalViewModel by activityViewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = AdvertisementAdapter(arguments?.getParcelable(ARG_USER))
        binding!!.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding!!.recyclerView.adapter = adapter
        // Observing with viewLifecycleOwner stops updates once the view is destroyed; results
        // other than Success leave the list as it is.
        viewModel.adsResult.observe(viewLifecycleOwner) { result ->
            if (result is Resource.Success<*>) {
                @Suppress("UNCHECKED_CAST")
                val sides = result.data as Map<String, List<MyAdvertisementItemBean>>
                // A missing side counts as empty. For example, 2 sell ads and 3 buy ads give 5
                // rows, with the sells at positions 0 and 1.
                adapter.setItems(sides["SELL"].orEmpty() + sides["BUY"].orEmpty())
            }
        }
    }

    companion object {
        private const val ARG_USER_ID = "user_id"
        private const val ARG_USER = "user"

        fun newInstance(userId: String, user: UserProfileBean): UserAdvertisementFragment =
            UserAdvertisementFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_USER_ID, userId)
                    putParcelable(ARG_USER, user)
                }
            }
    }
}
