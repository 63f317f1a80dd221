/*
 * Loads both configs from BackendStandIn's responses and checks the lookups the config classes
 * answer. RemoteConfig is loaded from a temp file that holds the remote config bean as JSON. The
 * platform config arrives as a zip whose first entry is unpacked to a temp file and loaded into
 * AppConfig's localConfig, after which tradeConfig, AppConfig2 and adConfigProvider answer from
 * it. setUp starts BackendStandIn and initialises Utils and PathManager before each test.
 */
package com.jalnevik.coincola.model.config

import com.jalnevik.coincola.bean.config.TokenType
import com.jalnevik.coincola.lib.utils.PathManager
import com.jalnevik.coincola.lib.utils.Utils
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.stub.server.BackendStandIn
import com.jalnevik.coincola.support.JsonUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.math.BigDecimal
import java.util.zip.ZipInputStream

/**
 * The rules the config views apply to the configs the backend stand-in serves.
 */
@RunWith(RobolectricTestRunner::class)
class ConfigRulesTest {

    @Before
    fun setUp() {
        BackendStandIn.start()
        Utils.init(RuntimeEnvironment.getApplication())
        PathManager.initCacheDir(RuntimeEnvironment.getApplication())
    }

    /**
     * Fetches the file through RetrofitClient's file service. nextEntry moves the stream to the
     * first zip entry, whose bytes are then copied into a new temp file, and any later entries are
     * ignored. A null body fails at !! with a NullPointerException.
     */
    private fun download(path: String): File {
        val body = RetrofitClient.instance.fileService().downloadFile(path).execute().body()!!
        val entry = ZipInputStream(body.byteStream()).apply { nextEntry }
        return File.createTempFile("config", ".json").apply { writeBytes(entry.readBytes()) }
    }

    @Test
    fun remoteConfigListsSymbolsNetworksAndScales() {
        val bean = RetrofitClient.instance.configService().getRemoteConfig().execute().body()!!
        // The bean is turned back into JSON in a file because RemoteConfig.load takes a file.
        val file = File.createTempFile("remote", ".json").apply { writeText(JsonUtils.toJson(bean)!!) }
        val config = RemoteConfig().apply { load(file) }

        assertEquals(listOf("BTC_USDT", "ETH_USDT", "ETH_BTC"), config.getSymbols())
        // Margin symbols are a subset of the symbols, and passing a quote such as USDT narrows
        // them to pairs with that quote.
        assertEquals(listOf("BTC_USDT", "ETH_BTC"), config.getMarginSymbols())
        assertEquals(listOf("BTC_USDT"), config.getMarginSymbols("USDT"))
        assertEquals(listOf("USDT", "BTC"), config.getMarginQuotes())
        // The quantity scale depends on the order type: on BTC_USDT it is 6 for LIMIT and 4 for
        // MARKET. The amount scale is 4 with no type and 2 for MARKET.
        assertEquals(6 to 4, config.getQtyScale("BTC_USDT", "LIMIT") to config.getQtyScale("BTC_USDT", "MARKET"))
        assertEquals(4 to 2, config.getAmountScale("BTC_USDT", null) to config.getAmountScale("BTC_USDT", "MARKET"))

        // A network without a chain name shows its token type.
        assertEquals(listOf(TokenType("ERC20", "Ethereum", false), TokenType("TRC20", "TRC20", true)),
            config.getTokenTypes("USDT"))
        // Only TRC20 needs a tag on USDT, and getTagName gives the label for it.
        assertTrue(config.hasTag("USDT", "TRC20"))
        assertFalse(config.hasTag("USDT", "ERC20"))
        assertEquals("Memo", config.getTagName("USDT", "TRC20"))
        assertEquals("0.00000001", config.getMinDepositUnit("BTC", "BTC"))
        // An unknown network falls back to the coin's precision.
        assertEquals(6, config.getDecimalScale("USDT", "OMNI"))
        assertEquals("https://explorer.example/tx/", config.getTxExplorerUrl("BTC", "BTC"))
    }

    @Test
    fun platformConfigGivesPaymentWindowsLimitsAndLinks() {
        val local = AppConfig.instance.localConfig
        local.load(download("conf/platform_global.zip"))
        assertEquals(1_700_000_000_000L, local.version)
        // Kept under its own name for the next start.
        assertTrue(File(PathManager.getDownloadPath(), local.name).isFile)

        val trade = AppConfig.instance.tradeConfig()
        // 900 and 1500 seconds per payment method make a 15 to 25 minute window.
        assertEquals(15 to 25, trade.minPaymentTime("GENERAL", "CNY") to trade.maxPaymentTime("GENERAL", "CNY"))
        // A payment method with no configured window gives 0, not a default.
        assertEquals(0, trade.maxPaymentTime("GIFT_CARD", "CNY"))

        assertEquals(100f, AppConfig2.getMinAmount("GENERAL", "CNY"))
        // AppConfig2.getMinAmount gives 0f for a method with no minimum.
        assertEquals(0f, AppConfig2.getMinAmount("GIFT_CARD", "CNY"))
        val limits = AppConfig.instance.adConfigProvider
        assertEquals(BigDecimal("200"), limits.getSingleMax("CNY"))
        // For a currency missing from the ad config, getMinAmount gives null rather than 0.
        assertEquals(null, limits.getMinAmount("EUR"))
        // The link is looked up by full locale tag and key.
        assertEquals("https://share.example/en", AppConfig2.getUrl("en-US", "h5_page"))
        assertFalse(AppConfig.instance.adConfig().isRedirectEnabled())
    }
}
