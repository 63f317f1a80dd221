/*
 * Shows the introduction of one coin, taken from the trading symbol that newInstance stores in the
 * arguments. Once the view exists, it derives the currency code from the symbol and requests its
 * introduction in a coroutine tied to the fragment's lifecycle. On success it fills the text
 * fields and turns the block explorer, website and white paper fields into underlined links that
 * open the server-provided address. Every view access goes through the nullable binding, so a
 * response that arrives after the view is gone changes nothing.
 */
package com.jalnevik.coincola.ui.exchange.kline

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.databinding.ExchangeKlineIntroductionBinding
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.support.base.BaseBindingFragmentDelegate
import kotlinx.coroutines.launch

class IntroductionFragment : BaseBindingFragmentDelegate<ExchangeKlineIntroductionBinding>() {

    lateinit var cryptoCurrency: String

    private var isNeedLoading = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The argument must be present, and newInstance always sets it. For example, "BTC_USDT"
        // gives "BTC", while a symbol with no underscore is used whole.
        val symbol = requireArguments().getString("symbol")!!
        // Currency is the part of the symbol before the first "_"
        this.cryptoCurrency = symbol
            .split("_".toRegex())
            .dropLastWhile { it.isEmpty() }
            .toTypedArray()
            .first()
        isNeedLoading = true
        lifecycleScope.launch {
            isNeedLoading = false
            // Because of the safe-call chain, a null result from request runs neither the success
            // branch nor the failure branch.
            RetrofitClient
                .instance.request { getCryptoCurrencyIntroduction(cryptoCurrency) }
                ?.onSuccess {
                    isNeedLoading = false
                    binding?.tvTitle?.text = it.title
                    binding?.tvIssueTime?.text = it.issue_time
                    binding?.tvTotalAmount?.text = it.total_amount
                    binding?.tvCirculation?.text = it.circulation
                    binding?.tvBlockExplorer?.run {
                        text = it.block_explorer
                        // Setting flags replaces every paint flag, which clears anti-aliasing as
                        // well. That is why the next line turns anti-aliasing back on.
                        paint.flags = Paint.UNDERLINE_TEXT_FLAG
                        paint.isAntiAlias = true
                        // The listener captures the response object, so a tap opens the address
                        // from the response that filled this view.
                        setOnClickListener { v ->
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(it.block_explorer))
                            // The server string is opened as it is. If no app handles the URI,
                            // the tap does nothing.
                            try { startActivity(intent) } catch (e: ActivityNotFoundException) { }
                        }
                    }
                    // The website link follows the same underline-and-open pattern as the block
                    // explorer link.
                    binding?.tvWebsite?.run {
                        text = it.website
                        paint.flags = Paint.UNDERLINE_TEXT_FLAG
                        paint.isAntiAlias = true
                        setOnClickListener { v ->
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(it.website))
                            try { startActivity(intent) } catch (e: ActivityNotFoundException) { }
                        }
                    }
                    // The white paper link is built the same way, from the white paper field.
                    binding?.tvWhitePaper?.run {
                        text = it.white_paper
                        paint.flags = Paint.UNDERLINE_TEXT_FLAG
                        paint.isAntiAlias = true
                        setOnClickListener { v ->
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(it.white_paper))
                            try { startActivity(intent) } catch (e: ActivityNotFoundException) { }
                        }
                    }
                    // The introduction body is plain text, with no link handling.
                    binding?.tvIntroduction?.text = it.introduction
                }
                ?.onFailure {
                    isNeedLoading = true
                }
        }
    }

    override val bindingInflater: (LayoutInflater, ViewGroup?, Boolean) -> ExchangeKlineIntroductionBinding = ExchangeKlineIntroductionBinding::inflate

    companion object {
        @JvmStatic
        fun newInstance(symbol: String): IntroductionFragment {
            val fragment = IntroductionFragment()
            val args = Bundle()
            args.putString("symbol", symbol)
            fragment.arguments = args
            return fragment
        }
    }
}
