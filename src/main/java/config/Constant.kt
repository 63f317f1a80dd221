package config

import com.jalnevik.coincola.ActivityContentHelper

/**
 * Pages of the app's web site that screens open by a fixed path.
 */
object Constant {
    /** How buying through an ad works (AdvertiseHelpActivity, role BUYER). */
    val URL_HELP_BUY: String get() = ActivityContentHelper.getWebBaseUrl() + "w/help/buy"

    /** How selling through an ad works (AdvertiseHelpActivity, any other role). */
    val URL_HELP_SELL: String get() = ActivityContentHelper.getWebBaseUrl() + "w/help/sell"
}
