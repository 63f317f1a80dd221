package com.jalnevik.coincola.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.jalnevik.coincola.ActivityContentHelper
import com.jalnevik.coincola.R
import com.jalnevik.coincola.lib.utils.Utils
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.support.hybird.HybridModuleManager
import com.jalnevik.coincola.ui.MainActivity
import com.jalnevik.coincola.ui.account.login.LoginRegisterContainer
import com.jalnevik.coincola.ui.account.security.SecurityCenterActivity
import com.jalnevik.coincola.ui.common.WebActivity
import com.jalnevik.coincola.ui.coupons.CouponsContainerActivity
import com.jalnevik.coincola.ui.message.OrderDetailActivity
import com.jalnevik.coincola.ui.redpacket.RedPacketActivity
import com.jalnevik.coincola.ui.wallet.WalletOperatorActivity
import com.jalnevik.coincola.ui.zendesk.chat.ChatActivity
import session.UserSession

/**
 * The app's link router. A cc:// link names a screen by its path (the host is not looked at:
 * links are written with several hosts) and passes its query as parameters; an http(s) link is
 * a web page, opened in WebActivity.
 */
object UrlRouter {

    private const val TAG = "cc-router"

    const val SCHEME = "cc"
    const val HOST = "app.example"

    /**
     * Where a link leads.
     */
    sealed class Target {
        /** A screen of the app, by path ("/otc", "/wallet/deposit") with its query parameters. */
        data class Route(val path: String, val params: Map<String, String>) : Target()

        /** A web page. */
        data class Web(val url: String) : Target()
    }

    /**
     * The screens that cc:// paths open.
     */
    private val screens: Map<String, (Context, Map<String, String>) -> Unit> = mapOf(
        "/coupon" to { ctx, _ -> ActivityNavigator.start(ctx, Intent(ctx, CouponsContainerActivity::class.java)) },
        "/customerService" to { ctx, _ -> ActivityNavigator.start(ctx, Intent(ctx, ChatActivity::class.java)) },
        "/redpacket" to { ctx, _ -> ActivityNavigator.start(ctx, Intent(ctx, RedPacketActivity::class.java)) },
        "/inviteRedPacket" to { ctx, _ ->
            val activity = ctx as? Activity
            if (activity != null) HybridModuleManager.instance.openPage(activity, "hybrid", "/red-packet/invite", 1)
            else Logger.w(TAG, "no activity to open %s", "/inviteRedPacket")
        },
        "/invite" to { ctx, _ ->
            ActivityNavigator.start(ctx, WebActivity.newIntent(ctx, "", ActivityContentHelper.getWebBaseUrl() + "w/affiliate?utm_source=cc&utm_medium=app_mine"))
        },
        "/join_group" to { ctx, _ ->
            ActivityNavigator.start(ctx, WebActivity.newIntent(ctx, ctx.getString(R.string.group_add), ActivityContentHelper.getWebBaseUrl() + "w/join-community"))
        },
        "/home" to { ctx, _ -> ActivityNavigator.start(ctx, Intent(ctx, MainActivity::class.java).putExtra(MainActivity.EXTRA_PAGE_INDEX, MainActivity.TAB_HOME)) },
        "/exchange" to { ctx, _ -> ActivityNavigator.start(ctx, Intent(ctx, MainActivity::class.java).putExtra(MainActivity.EXTRA_PAGE_INDEX, MainActivity.TAB_EXCHANGE)) },
        "/wallet" to { ctx, _ ->
            ActivityNavigator.start(ctx, if (UserSession.getInstance().isLoggedIn()) {
                Intent(ctx, MainActivity::class.java).putExtra(MainActivity.EXTRA_PAGE_INDEX, MainActivity.TAB_WALLET)
            } else {
                LoginRegisterContainer.createIntent(ctx, "LOGIN")
            })
        },
        "/wallet/deposit" to { ctx, _ ->
            ActivityNavigator.start(ctx, if (UserSession.getInstance().isLoggedIn()) {
                WalletOperatorActivity.newIntentWithSymbol(ctx, "BTC", "OTC", 0)
            } else {
                LoginRegisterContainer.createIntent(ctx, "LOGIN")
            })
        },
        "/otc" to { ctx, p ->
            ActivityNavigator.start(ctx, Intent(ctx, MainActivity::class.java).putExtra(MainActivity.EXTRA_PAGE_INDEX, MainActivity.TAB_OTC)
                .apply { p.forEach { (name, value) -> putExtra(name, value) } })
        },
        "/otc/order" to { ctx, p ->
            ActivityNavigator.start(ctx, OrderDetailActivity.createChatIntent(ctx, p["chat_id"]).putExtra("fromUserId", p["fromUserId"]))
        },
        "/account/securityCenter" to { ctx, _ -> ActivityNavigator.start(ctx, Intent(ctx, SecurityCenterActivity::class.java)) },
        "/login" to { ctx, _ -> ActivityNavigator.start(ctx, LoginRegisterContainer.createIntent(ctx, "LOGIN")) },
        "/register" to { ctx, _ -> ActivityNavigator.start(ctx, LoginRegisterContainer.createIntent(ctx, "REGISTER")) },
    )

    /**
     * Opens the link. A cc:// path with no screen here goes to onLocalRoute when the caller
     * handles routes of its own ("/complain" in the order chat). A null context (a deep link
     * arriving with no activity in front) opens from the application context.
     */
    @JvmStatic
    @JvmOverloads
    fun open(ctx: Context?, url: String?, onLocalRoute: ((path: String) -> Unit)? = null) {
        val target = parse(url)
        if (target == null) {
            Logger.w(TAG, "not a link: %s", url)
            return
        }
        val context = ctx ?: Utils.getContext()
        when (target) {
            is Target.Route -> {
                val screen = screens[target.path]
                when {
                    screen != null -> screen(context, target.params)
                    onLocalRoute != null -> onLocalRoute(target.path)
                    else -> Logger.w(TAG, "no screen for %s", target.path)
                }
            }
            is Target.Web -> ActivityNavigator.start(context, WebActivity.newIntent(context, null, target.url))
        }
    }

    /**
     * The target of a link, or null for a blank link or another scheme. An empty cc:// path is
     * "/", and a trailing slash is dropped: "cc://app.example/otc/" is "/otc".
     */
    internal fun parse(url: String?): Target? {
        if (url.isNullOrBlank()) return null
        val uri = Uri.parse(url.trim())
        return when (uri.scheme?.lowercase()) {
            "http", "https" -> Target.Web(url.trim())
            SCHEME -> {
                val path = uri.path.orEmpty().trimEnd('/').ifEmpty { "/" }
                val params = LinkedHashMap<String, String>()
                for (name in uri.queryParameterNames) {
                    params[name] = uri.getQueryParameter(name).orEmpty()
                }
                Target.Route(path, params)
            }
            else -> null
        }
    }

    /**
     * Builds a cc:// link to a screen: cc://app.example/<path>?<params>. Null values are left
     * out.
     */
    class Builder {
        private val builder = Uri.Builder().scheme(SCHEME).authority(HOST)

        fun path(path: String): Builder = apply { builder.path(path) }

        fun param(key: String, value: String?): Builder = apply {
            if (value != null) builder.appendQueryParameter(key, value)
        }

        fun build(): Uri = builder.build()
    }
}
