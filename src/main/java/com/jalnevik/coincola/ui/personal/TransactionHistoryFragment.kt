/*
 * Lists the trades that the user API returns for the user id given to newInstance. onViewCreated
 * sets up the list and requests the records on an IO thread. Back on the main thread, it replaces
 * the fragment's trades list and refreshes the inner adapter, which reads that same list for its
 * count and rows. A failed response or a stream error shows its message instead.
 */
package com.jalnevik.coincola.ui.personal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.bean.otc.order.TrustTradeBean
import com.jalnevik.coincola.databinding.FragmentPersonalListBinding
import com.jalnevik.coincola.databinding.ItemPersonalRowBinding
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.support.base.BaseBindingFragmentKT
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The signed-in user's trades with the user of the profile page.
 */
class TransactionHistoryFragment : BaseBindingFragmentKT<FragmentPersonalListBinding>() {

    /**
     * Shared by the request callback and TradeAdapter; both reach it only on the main thread,
     * because observeOn moves the callback there.
     */
    private val trades = ArrayList<TrustTradeBean>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding!!.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        val adapter = TradeAdapter()
        binding!!.recyclerView.adapter = adapter
        // requireArguments throws if the fragment has no arguments, so it must be made through
        // newInstance. bindToLifecycle ends the subscription with the fragment's lifecycle, so a
        // late response is dropped and does not reach a destroyed view.
        RetrofitClient.instance.userApi.getTradeRecordsWithUser(requireArguments().getString(ARG_USER_ID), 20, 0)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(bindToLifecycle())
            .subscribe({ response ->
                if (response.success) {
                    // Clearing first makes each response replace the rows rather than add to them;
                    // null data or null trades give an empty list.
                    trades.clear()
                    trades.addAll(response.data?.trades.orEmpty())
                    adapter.notifyDataSetChanged()
                } else {
                    show(response.message)
                }
            }, { show(it.message) })
    }

    /**
     * Reuses AdvertisementAdapter's Holder with the personal row layout. It binds straight from
     * trades, so its count follows the list once notifyDataSetChanged runs.
     */
    private inner class TradeAdapter : RecyclerView.Adapter<AdvertisementAdapter.Holder>() {
        override fun getItemCount(): Int = trades.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            AdvertisementAdapter.Holder(ItemPersonalRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: AdvertisementAdapter.Holder, position: Int) {
            val trade = trades[position]
            // For example, quantity 0.5 and crypto_currency BTC show "0.5 BTC"; string templating
            // writes a null quantity as "null".
            holder.binding.tvTitle.text = "${trade.quantity?.toPlainString()} ${trade.crypto_currency}"
            holder.binding.tvDetail.text = "${trade.amount?.toPlainString()} ${trade.currency}  ${trade.created}"
        }
    }

    companion object {
        private const val ARG_USER_ID = "user_id"

        fun newInstance(userId: String): TransactionHistoryFragment =
            TransactionHistoryFragment().apply { arguments = Bundle().apply { putString(ARG_USER_ID, userId) } }
    }
}
