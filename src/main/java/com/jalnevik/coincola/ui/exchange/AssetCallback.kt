package com.jalnevik.coincola.ui.exchange

import com.jalnevik.coincola.model.repository.wallet.IAsset

/**
 * A trade page that shows the balances of its account, keyed by IAsset.getKey() (the coin on the
 * spot page, the pair on the margin page).
 */
interface AssetCallback<Asset : IAsset>
