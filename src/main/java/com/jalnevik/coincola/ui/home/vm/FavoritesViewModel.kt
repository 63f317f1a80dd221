package com.jalnevik.coincola.ui.home.vm

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalnevik.coincola.bean.exchange.ExchangeCategory
import com.jalnevik.coincola.bean.exchange.SimpleTicker
import com.jalnevik.coincola.bean.exchange.TickerBean
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import kotlinx.coroutines.launch

/**
 * The user's favourite tickers on the home screen. The Application creates it at start so that
 * every screen shares one; the home screen's part gives it its data.
 * The favourites are the server's (exchange/market/favorites), in its order. While the user has
 * none, the recommended symbols are offered: the ones picked (favoriteSymbols) are added together
 * by confirmFavorites.
 */
class FavoritesViewModel : ViewModel() {

    private val _favorites = MutableLiveData<List<String>>(emptyList())
    private val _favoriteTickers = MutableLiveData<List<SimpleTicker>>(emptyList())
    private val _favoriteSymbols = MutableLiveData<List<String>>(emptyList())
    private val _message = MutableLiveData<String?>()
    private val categories = MutableLiveData<List<ExchangeCategory>>()

    /** The favourite symbols. */
    val favorites: LiveData<List<String>> = _favorites

    /** The favourites, each the latest ticker saved for it (saveSymbols) or its symbol alone. */
    val favoriteTickers: LiveData<List<SimpleTicker>> = _favoriteTickers

    /** The recommended symbols picked so far. */
    val favoriteSymbols: LiveData<List<String>> = _favoriteSymbols

    /** A failure to show, until clearMessage. */
    val message: LiveData<String?> = _message

    /** The recommendations of the last load. */
    var recommendedSymbols: List<String> = emptyList()
        private set

    init {
        loadFavorites()
    }

    fun getCategories(): LiveData<List<ExchangeCategory>> = categories

    fun isFavorite(symbol: String): Boolean = _favorites.value.orEmpty().contains(symbol)

    /** Loads the home screen's ticker categories (the favourites one among them). */
    fun loadCategories() {
        viewModelScope.launch {
            RetrofitClient.instance.request { getHomeExchangeCategory() }?.onSuccess { categories.value = it.orEmpty() }
        }
    }

    /** Loads the recommendations, then the favourites. */
    fun loadFavorites() {
        viewModelScope.launch {
            RetrofitClient.instance.request { getRecommendFavorites() }?.onSuccess { list ->
                recommendedSymbols = list.orEmpty().map { it.symbol }
            }
            RetrofitClient.instance.request { getFavorites() }
                ?.onSuccess { list -> setFavorites(list.orEmpty().map { it.symbol }) }
                ?.onFailure { _message.value = it.message }
        }
    }

    private fun setFavorites(symbols: List<String>) {
        val known = _favoriteTickers.value.orEmpty().associateBy { it.symbol }
        _favorites.value = symbols
        _favoriteTickers.value = symbols.map { known[it] ?: SimpleTicker(it) }
    }

    /** Keeps the favourites' tickers among tickers as their latest. */
    fun saveSymbols(tickers: List<TickerBean>) {
        val fresh = tickers.associateBy { it.symbol }
        val current = _favoriteTickers.value.orEmpty()
        if (current.none { fresh.containsKey(it.symbol) }) return
        _favoriteTickers.value = current.map { fresh[it.symbol] ?: it }
    }

    /** Picks a recommended symbol. */
    fun addFavorite(symbol: String) {
        val picked = _favoriteSymbols.value.orEmpty()
        if (symbol !in picked) _favoriteSymbols.value = picked + symbol
    }

    /** Unpicks a recommended symbol. */
    fun removeFavorite(symbol: String) {
        _favoriteSymbols.value = _favoriteSymbols.value.orEmpty() - symbol
    }

    /** Adds the picked recommendations to the favourites. */
    fun confirmFavorites() {
        val picked = _favoriteSymbols.value.orEmpty()
        if (picked.isEmpty()) return
        put(picked) { _favoriteSymbols.value = emptyList() }
    }

    /** Takes a favourite out of the favourites; any other symbol is picked or unpicked. */
    fun toggleFavorite(symbol: String) {
        if (!isFavorite(symbol)) {
            if (symbol in _favoriteSymbols.value.orEmpty()) removeFavorite(symbol) else addFavorite(symbol)
            return
        }
        setFavorite(symbol, false)
    }

    /** Adds symbol to the favourites (last) or takes it out. */
    fun setFavorite(symbol: String, favorite: Boolean) {
        viewModelScope.launch {
            try {
                saveFavorite(symbol, favorite)
            } catch (e: Exception) {
                _message.value = e.message
            }
        }
    }

    /** Adds symbol to the favourites (last) or takes it out; a failure is thrown. */
    suspend fun saveFavorite(symbol: String, favorite: Boolean) {
        RetrofitClient.instance.request { if (favorite) addFavorite(symbol) else deleteFavorite(symbol) }?.getOrThrow() ?: return
        setFavorites(_favorites.value.orEmpty().minus(symbol).let { if (favorite) it + symbol else it })
    }

    /** Puts a favourite first. */
    fun moveToTop(symbol: String) = put(listOf(symbol)) {}

    /** The server puts symbols first, in their order; the favourites are then loaded again. */
    private fun put(symbols: List<String>, done: () -> Unit) {
        viewModelScope.launch {
            RetrofitClient.instance.request { addFavorites(symbols) }
                ?.onSuccess {
                    done()
                    setFavorites(symbols + (_favorites.value.orEmpty() - symbols.toSet()))
                }
                ?.onFailure { _message.value = it.message }
        }
    }

    fun clearMessage() {
        _message.value = null
    }
}
