/*
 * Shows the user's favorite tickers as a list, or a two-column grid of recommended symbols when
 * there are no favorites. Both view models come from the application-wide store owner, so this
 * fragment shares their state instead of owning it. initView sets up the adapters and observers,
 * then calls loadFavorites, and each favoriteTickers value decides which layout is visible. Every
 * emission from any ticker flow redraws the whole favorites list, and a long press opens a popup
 * whose actions change favorites through the view model.
 */
package com.jalnevik.coincola.ui.exchange

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalnevik.coincola.ColaApplication
import com.jalnevik.coincola.bean.exchange.SimpleTicker
import com.jalnevik.coincola.databinding.ExchangeFavoritesTickerListBinding
import com.jalnevik.coincola.databinding.PopupActionBinding
import com.jalnevik.coincola.support.base.ViewPagerBindingFragmentKT
import com.jalnevik.coincola.support.base.launchAndRepeatWithViewLifecycle
import com.jalnevik.coincola.ui.exchange.kline.KLineActivity
import com.jalnevik.coincola.ui.home.TickerAdapter
import com.jalnevik.coincola.ui.home.TickerSelectAdapter
import com.jalnevik.coincola.ui.home.vm.FavoritesViewModel
import com.jalnevik.coincola.ui.home.vm.TickerViewModel
import com.jalnevik.coincola.view.GridSpacesDecoration
import kotlinx.coroutines.launch

class FavoriteTickerListFragment: ViewPagerBindingFragmentKT<ExchangeFavoritesTickerListBinding>() {

    private val tickerViewModel by viewModels<TickerViewModel>(ownerProducer = { ColaApplication.viewModelStoreOwner })
    private val favoritesViewModel by viewModels<FavoritesViewModel>(ownerProducer = { ColaApplication.viewModelStoreOwner })
    private var favoriteTickersAdapter: TickerAdapter? = null
    /**
     * Symbols of the last non-empty favorites list, in list order; an empty list leaves it
     * unchanged.
     */
    private var symbols = listOf<String>()

    /**
     * Builds a fresh popup for each long press, bound to the row position captured at that moment.
     */
    private fun showActionPopup(anchor: View, position: Int) {
        val popupBinding = PopupActionBinding.inflate(LayoutInflater.from(context))
        val popupWindow = PopupWindow(popupBinding.root, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true)
        // The first row is already at the top, so the move-to-top entry and its divider are hidden
        // there.
        if (position==0) {
            popupBinding.tvTop.visibility = View.GONE
            popupBinding.divider.visibility = View.GONE
        } else {
            popupBinding.tvTop.visibility = View.VISIBLE
            popupBinding.divider.visibility = View.VISIBLE
        }
        popupWindow.isOutsideTouchable = true
        popupBinding.tvRemove.setOnClickListener {
            // The item is looked up at click time, so a list changed since the popup opened can
            // yield another ticker or null.
            val ticker = favoriteTickersAdapter?.getItem(position)
            if (ticker != null) {
                lifecycleScope.launch {
                    favoritesViewModel.toggleFavorite(ticker.symbol)
                }
            }
            popupWindow.dismiss()
        }
        popupBinding.tvTop.setOnClickListener {
            val ticker = favoriteTickersAdapter?.getItem(position)
            ticker?.let{ favoritesViewModel.moveToTop(it.symbol) }
            popupWindow.dismiss()
        }
        val screenHeight = requireContext().resources.displayMetrics.heightPixels
        val location = IntArray(2)
        anchor.getLocationOnScreen(location)
        val top = location[1]
        val bottom = top + anchor.height
        // The popup is not laid out yet, so it is measured with UNSPECIFIED specs to get its
        // natural size for the placement maths below.
        popupBinding.root.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val contentWidth = popupBinding.root.measuredWidth
        val contentHeight = popupBinding.root.measuredHeight
        // Centres the popup over the anchor, e.g. an anchor 300 wide and content 120 wide give 90;
        // wider content gives a negative offset.
        val xOffset = (anchor.width - contentWidth) / 2
        val remain = screenHeight - bottom
        // Prefer showing above the anchor, then below it, then on the larger side
        if (top >= contentHeight) {
            // showAsDropDown places the popup's top at the anchor's bottom plus the offset; with
            // content 200 and anchor 100 the offset is -280, so the popup ends 20 pixels below the
            // anchor's top.
            popupWindow.showAsDropDown(anchor, xOffset, -(contentHeight + anchor.height - 20))
        } else if (remain>=contentHeight) {
            // Placed below, pulled up 20 pixels to overlap the anchor.
            popupWindow.showAsDropDown(anchor, xOffset, -20)
        } else {
            // Neither side fits, so the side with more room wins; below uses no offsets and is not
            // centred.
            if (remain>=top) {
                popupWindow.showAsDropDown(anchor)
            } else {
                popupWindow.showAsDropDown(anchor, xOffset, -(contentHeight + anchor.height - 20))
            }
        }
    }

    private fun showFavoriteView() {
        binding?.layoutFavorites?.visibility = View.VISIBLE
        binding?.layoutRecommend?.visibility = View.GONE
        // Only called from the favoriteTickers observer, which is registered after the adapter is
        // created, so both non-null asserts hold there.
        favoriteTickersAdapter!!.submitList(favoritesViewModel.favoriteTickers.value!!)
    }

    private fun showRecommendView() {
        binding?.layoutRecommend?.visibility = View.VISIBLE
        binding?.layoutFavorites?.visibility = View.GONE
        // A new adapter is built each time the favorites list becomes empty.
        binding?.rvRecommend?.adapter = TickerSelectAdapter( favoritesViewModel.recommendedSymbols, object: TickerSelectAdapter.TickerActionListener<String> {
            override fun onItemAdd(item: String, position: Int) {
                favoritesViewModel.toggleFavorite(item)
            }

            override fun onItemRemove(item: String, position: Int) {
                favoritesViewModel.removeFavorite(item)
            }

        })
    }

    companion object {
        @JvmStatic fun newInstance() = FavoriteTickerListFragment()
    }

    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> ExchangeFavoritesTickerListBinding
        get() = {inflater, parent, attach -> ExchangeFavoritesTickerListBinding.inflate(inflater, parent, attach)}

    override fun initView(view: View?, savedInstanceState: Bundle?) {
        binding!!.rvFavorites.layoutManager = LinearLayoutManager(requireContext())
        // No item animations, since every ticker emission redraws all rows.
        binding!!.rvFavorites.itemAnimator = null
        favoriteTickersAdapter = TickerAdapter().apply {
            setOnItemClickListener { position ->
                val ticker = favoriteTickersAdapter!!.getItem(position)
                if (ticker != null) {
                    startActivity(KLineActivity.newIntent(requireContext(), ticker.symbol, "EXCHANGE"))
                }
            }
            setOnItemLongClickListener { position, anchor ->
                showActionPopup(anchor, position)
            }
        }
        binding?.rvFavorites?.adapter = favoriteTickersAdapter
        binding?.rvRecommend?.layoutManager = GridLayoutManager(requireContext(), 2)
        binding?.rvRecommend?.addItemDecoration(GridSpacesDecoration(12, 13))
        binding?.btnAdd?.setOnClickListener {
            favoritesViewModel.confirmFavorites()
        }
        // Each flow gets its own child coroutine because collect does not return while a flow is
        // active, so a plain loop would only ever collect the first one.
        launchAndRepeatWithViewLifecycle(Lifecycle.State.CREATED) {
            for (flow in tickerViewModel.tickerFlows().values) {
                launch {
                    flow.collect {
                        favoriteTickersAdapter?.notifyDataSetChanged()
                    }
                }
            }
        }
        // An empty list shows the recommendations.
        favoritesViewModel.favoriteTickers.observe(viewLifecycleOwner) { tickers ->
            if (tickers.isNotEmpty()) {
                symbols = tickers.map { item->item.symbol }
                showFavoriteView()
            } else {
                showRecommendView()
            }
        }
        favoritesViewModel.message.observe(viewLifecycleOwner) {
            // The message is cleared after showing it, since LiveData gives its latest value to
            // each new observer and would otherwise show it again.
            if (it != null) {
                show(it)
                favoritesViewModel.clearMessage()
            }
        }
        // Runs after both observers are registered.
        favoritesViewModel.loadFavorites()
    }
}
