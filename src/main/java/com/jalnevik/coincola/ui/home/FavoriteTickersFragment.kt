/*
 * Shows either a short list of favorite tickers or a two-column grid of recommended symbols to
 * pick from, choosing by whether any favorites exist. The starting symbols come from the fragment
 * arguments in onCreate. After that, the favoriteTickers LiveData and updateSymbols replace them.
 * Both view models are scoped to an application-wide owner, so their state is shared beyond this
 * fragment. Price flows from TickerViewModel are passed into FavoritesViewModel.saveSymbols. Each
 * list change asks a HomeFragment parent to recompute its height.
 */
package com.jalnevik.coincola.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalnevik.coincola.ColaApplication
import com.jalnevik.coincola.bean.exchange.SimpleTicker
import com.jalnevik.coincola.databinding.HomeFavoriteTickerFragmentBinding
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.support.base.ViewPagerBindingFragmentKT
import com.jalnevik.coincola.ui.exchange.TickerContainerActivity
import com.jalnevik.coincola.ui.home.vm.FavoritesViewModel
import com.jalnevik.coincola.ui.home.vm.TickerViewModel
import com.jalnevik.coincola.utils.ActivityNavigator
import com.jalnevik.coincola.view.GridSpacesDecoration
import kotlinx.coroutines.launch

/**
 * 显示精选币种列表的Fragment
 */
class FavoriteTickersFragment : ViewPagerBindingFragmentKT<HomeFavoriteTickerFragmentBinding>(),
	SymbolsListener {

	/**
	 * Decides which view initView shows first and whether the more button appears; starts empty
	 * until onCreate reads the arguments.
	 */
	private var symbols: List<String> = ArrayList()
	/**
	 * The owner is ColaApplication.viewModelStoreOwner, not this fragment, so the same instance
	 * lives past this fragment and is shared with any screen using that owner.
	 */
	private val favoritesViewModel: FavoritesViewModel by viewModels(
		ownerProducer = { ColaApplication.viewModelStoreOwner }
	)
	private val tickerViewModel: TickerViewModel by viewModels(
		ownerProducer = { ColaApplication.viewModelStoreOwner }
	)

	private val favoriteTickersAdapter = TickerAdapter()

	companion object {
		private const val EXTRA_SYMBOLS = "symbols"

		// Symbols go into the arguments Bundle so a recreated fragment gets them back in onCreate.
		fun newInstance(symbols: ArrayList<String>): FavoriteTickersFragment =
			FavoriteTickersFragment().apply {
				arguments = Bundle().apply {
					putStringArrayList(EXTRA_SYMBOLS, symbols)
				}
			}
	}

	override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> HomeFavoriteTickerFragmentBinding
		get() = HomeFavoriteTickerFragmentBinding::inflate

	/**
	 * Caps the list at six rows, and the more button needs at least six symbols; e.g. 8 symbols
	 * give 6 rows and a visible button, 5 give 5 rows and no button.
	 */
	private fun showFavoriteView() {
		// 隐藏推荐视图
		binding?.recommendLayout?.isVisible = false
		binding?.favoriteLayout?.isVisible = true
		// 显示交易所按钮
		if (symbols.size >= 6) binding?.moreButton?.isVisible = true
		else binding?.moreButton?.isVisible = false
		// 加载精选币种数据（需要从ViewModel获取最新数据）
		val tickers = favoritesViewModel.favoriteTickers.value!!
		favoriteTickersAdapter.submitList(tickers.take(6))
	}

	private fun showRecommendView() {
		binding?.recommendLayout?.isVisible = true
		binding?.favoriteLayout?.isVisible = false
		// A new adapter is built on each call; tapping add or remove only forwards the symbol to
		// the view model, which owns the selection.
		binding?.recommendList?.adapter = TickerSelectAdapter(
			favoritesViewModel.recommendedSymbols,
			object : TickerSelectAdapter.TickerActionListener<String> {
				override fun onItemAdd(item: String, position: Int) {
					favoritesViewModel.addFavorite(item)
				}

				override fun onItemRemove(item: String, position: Int) {
					favoritesViewModel.removeFavorite(item)
				}
			}
		)
		val parent = parentFragment
		// Switching views changes this fragment's content height, so a HomeFragment parent must
		// lay out again.
		if (parent is HomeFragment) parent.updateHeight()
	}

	override fun initView(
		view: View?,
		savedInstanceState: Bundle?
	) {
		// 初始化精选币种列表
		binding?.favoriteList?.apply {
			layoutManager = LinearLayoutManager(requireContext())
			isNestedScrollingEnabled = false
			setHasFixedSize(false)
			itemAnimator = null
			adapter = favoriteTickersAdapter
		}
		// The favorites list is not fixed size, so each insert or removal from submitList changes
		// its height; the parent is told both times.
		favoriteTickersAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
			override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
				// 插入了item，通知父级重新布局剩余高度
				val parent = parentFragment
				if (parent is HomeFragment) parent.updateHeight()
			}

			override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
				val parent = parentFragment
				if (parent is HomeFragment) parent.updateHeight()
			}
		})

		binding?.recommendList?.apply {
			// Recommended symbols appear two per row.
			layoutManager = GridLayoutManager(requireContext(), 2)
			addItemDecoration(GridSpacesDecoration(12, 13))
			isNestedScrollingEnabled = false
			setHasFixedSize(false)
		}

		binding?.moreButton?.setOnClickListener {
			EventTracker.track("home_ex_list")
			ActivityNavigator.start(
				requireContext(),
				TickerContainerActivity.createIntent(requireContext())
			)
		}

		binding?.confirmButton?.setOnClickListener {
			favoritesViewModel.confirmFavorites()
		}

		// 显示推荐还是精选
		if (symbols.isEmpty()) showRecommendView()
		else showFavoriteView()

		// 初始化数据收集
		favoritesViewModel.favoriteTickers.observe(viewLifecycleOwner) { tickers ->
			if (tickers.isNotEmpty()) {
				// Rebuilds symbols from the observed tickers so the more-button threshold in
				// showFavoriteView matches the list shown.
				symbols = favoritesViewModel.favoriteTickers.value!!.map {
					it.symbol
				}
				showFavoriteView()
			} else showRecommendView()
		}

		// 精选店币种数量是否为0，按钮是否可用
		favoritesViewModel.favoriteSymbols.observe(viewLifecycleOwner) { symbols ->
			binding?.confirmButton?.isEnabled = symbols.isNotEmpty()
		}

		// 收集消息并显示
		favoritesViewModel.message.observe(viewLifecycleOwner) { msg ->
			msg?.let {
				// Clearing the message after showing it stops a later observer, such as a
				// recreated view, from showing it again.
				show(it)
				favoritesViewModel.clearMessage()
			}
		}

		// 收集价格更新
		tickerViewModel.tickerFlows().forEach {
			// One coroutine per flow, tied to the view lifecycle; repeatOnLifecycle stops
			// collecting below STARTED and starts again on return.
			viewLifecycleOwner.lifecycleScope.launch {
				repeatOnLifecycle(Lifecycle.State.STARTED) {
					it.value.collect { tickers ->
						favoritesViewModel.saveSymbols(tickers)
					}
				}
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// With no symbols in the arguments, the empty default stays and the recommend view is
		// shown.
		arguments?.getStringArrayList(EXTRA_SYMBOLS)?.let {
			symbols = it
		}
	}

	override fun updateSymbols(symbols: List<String>) {
		this.symbols = symbols
		// Writes the new symbols back into the arguments so a recreated fragment starts from them,
		// not from the ones given to newInstance.
		arguments?.putStringArrayList(EXTRA_SYMBOLS, ArrayList(symbols))
		binding?.moreButton?.isVisible = symbols.size >= 6
		// Builds each row from the symbol alone; at most six rows, matching showFavoriteView.
		favoriteTickersAdapter.submitList(symbols.take(6).map {
			SimpleTicker(it)
		}.toMutableList())
	}
}
