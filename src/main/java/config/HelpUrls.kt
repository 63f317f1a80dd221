package config

/**
 * The help center's OTC trading guides, opened from the order screen's "more" menu for the
 * buyer's or the seller's side of a trade.
 */
object HelpUrls {
    const val BUYER = "https://support-center.example/hc/en-us/sections/otc-buyer"
    const val SELLER = "https://support-center.example/hc/en-us/sections/otc-seller"
}
