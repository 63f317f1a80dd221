/*
 * Each load method launches in viewModelScope and posts only successes to its LiveData, so a
 * failed request leaves the data unchanged. The assetType field is written by loadWithdrawInfo,
 * queryFee and loadOutgoing and read by loadTokenLimit, so the limit query follows whichever of
 * those ran last. The withdraw methods return cold flows that send nothing until collected. Each
 * run gets a ticket, sends the withdrawal and, on success, reloads the outgoing list.
 */
package com.jalnevik.coincola.ui.wallet.vm

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.wallet.OutGoingBean
import com.jalnevik.coincola.bean.wallet.WithdrawBean
import com.jalnevik.coincola.bean.wallet.WithdrawFeeInfoBean
import com.jalnevik.coincola.model.network.retrofit.ApiResponseException
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.response.ApiErrorResponse
import com.jalnevik.coincola.model.network.retrofit.response.ApiFailedResponse
import com.jalnevik.coincola.model.network.retrofit.response.ApiSuccessResponse
import com.jalnevik.coincola.model.network.retrofit.response.BaseResponse
import com.jalnevik.coincola.model.network.retrofit.response.FinishResponse
import com.jalnevik.coincola.model.network.retrofit.response.StartResponse
import com.jalnevik.coincola.model.network.retrofit.response.TicketIdApiResponse
import com.jalnevik.coincola.model.network.retrofit.response.otc.CryptoCurrencyPriceResponse
import com.jalnevik.coincola.model.network.retrofit.response.wallet.WithdrawLimitInfo
import com.jalnevik.coincola.model.repository.otc.OtcMarketRepository
import com.jalnevik.coincola.support.PasswordEncryptor
import java.math.BigDecimal
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

/**
 * The withdraw page's requests, on the OTC or the exchange account (assetType OTC or EXCHANGE): a
 * chain's fee info and limit, the fee to an address, the coin's fiat price, the withdrawals under
 * way, and the withdrawal itself (with the payment password or a biometric signature).
 */
class WithdrawViewModel(private val otcMarketRepository: OtcMarketRepository) : ViewModel() {

    /**
     * This is a getter, so each use reads RetrofitClient.instance.apiService at call time rather
     * than once at construction.
     */
    private val api get() = RetrofitClient.instance.apiService

    /** The account of the last request that named one; the limit query names none. */
    private var assetType = "OTC"

    private val feeInfoData = MutableLiveData<WithdrawFeeInfoBean>()
    private val feeData = MutableLiveData<BigDecimal>()
    private val outGoingData = MutableLiveData<List<OutGoingBean>>()
    private val priceData = MutableLiveData<CryptoCurrencyPriceResponse>()
    /**
     * Nullable because a limit list with neither the chain nor NONE posts null, which clears any
     * earlier limit.
     */
    private val limitData = MutableLiveData<WithdrawLimitInfo?>()

    fun withdrawFeeInfo(): LiveData<WithdrawFeeInfoBean> = feeInfoData

    fun feeAmount(): LiveData<BigDecimal> = feeData

    fun outGoingList(): LiveData<List<OutGoingBean>> = outGoingData

    fun cryptoPrice(): LiveData<CryptoCurrencyPriceResponse> = priceData

    fun limitInfo(): LiveData<WithdrawLimitInfo?> = limitData

    /** The chain's limit (one for token_type NONE counts for every chain); null when it has none. */
    fun loadTokenLimit(cryptoCurrency: String, tokenType: String?) {
        // Read before launching, so the account is the one set when the call is made, not when the
        // request runs.
        val exchange = assetType == "EXCHANGE"
        viewModelScope.launch {
            // With tokenType "ERC20", the list [NONE, ERC20] yields the ERC20 entry, [NONE] yields
            // NONE, and [TRC20] yields null.
            RetrofitClient.instance.request {
                if (exchange) getExchangeWithdrawLimitInfo(cryptoCurrency, tokenType)
                else getOtcWithdrawLimitInfo(cryptoCurrency, tokenType)
            }?.onSuccess { limits ->
                limitData.value = limits.orEmpty().firstOrNull { it.token_type == tokenType }
                    ?: limits.orEmpty().firstOrNull { it.token_type == "NONE" }
            }
        }
    }

    /** The chain's fee and least quantity. */
    fun loadWithdrawInfo(cryptoCurrency: String, assetType: String, tokenType: String?) {
        // Stored only so a later loadTokenLimit queries this account.
        this.assetType = assetType
        viewModelScope.launch {
            // The request names no account. When no entry matches tokenType the first entry is
            // used, e.g. null with [ERC20] gives ERC20. An empty list posts nothing.
            RetrofitClient.instance.request { getWithdrawFeeInfo(cryptoCurrency, tokenType) }
                ?.onSuccess { response ->
                    val infos = response.withdraw_fee_infos.orEmpty()
                    (infos.firstOrNull { it.token_type == tokenType } ?: infos.firstOrNull())
                        ?.let { feeInfoData.value = it }
                }
        }
    }

    /** The fee of a withdrawal to address (and tag). */
    fun queryFee(address: String, cryptoCurrency: String, assetType: String, tag: String?, tokenType: String?) {
        this.assetType = assetType
        viewModelScope.launch {
            RetrofitClient.instance.request {
                // Any assetType other than "EXCHANGE" goes to the OTC endpoint.
                if (assetType == "EXCHANGE") getWithdrawFeeByExchange(address, tokenType, tag, cryptoCurrency)
                else getWithdrawFeeByOtc(address, tokenType, tag, cryptoCurrency)
            }?.onSuccess { feeData.value = it.fee }
        }
    }

    fun queryPrice(cryptoCurrency: String, currency: String) {
        viewModelScope.launch {
            // The repository call is wrapped in runCatching, so a thrown failure leaves priceData
            // unchanged.
            runCatching { otcMarketRepository.getCryptoCurrencyPrice(cryptoCurrency, currency) }
                .onSuccess { priceData.value = it }
        }
    }

    /** The account's withdrawals of the coin still under way, newest first. */
    fun loadOutgoing(assetType: String, cryptoCurrency: String) {
        // withdrawFlow calls this after a successful withdrawal, so assetType then matches the
        // withdrawal's account.
        this.assetType = assetType
        viewModelScope.launch {
            RetrofitClient.instance.request {
                if (assetType == "EXCHANGE") getExchangeOutgoingTransaction(cryptoCurrency, 20, 0)
                else getOtcOutgoingTransaction(cryptoCurrency, 20, 0)
            }?.onSuccess { outGoingData.value = it.txs.orEmpty() }
        }
    }

    /** Withdraws with the payment password (sent encrypted), under a fresh ticket. */
    fun withdraw(
        address: String, quantity: String, cryptoCurrency: String, remark: String, password: String,
        assetType: String, tag: String?, tokenType: String?
    ): Flow<BaseResponse<WithdrawBean>> = withdrawFlow(assetType, cryptoCurrency) { ticketId ->
        val encrypted = PasswordEncryptor.encrypt(password.toCharArray())
        // Both branches pass the same resource ids and flag; only the endpoint differs by account.
        if (assetType == "EXCHANGE") {
            api.withdrawByExchange(
                address, tokenType, tag, cryptoCurrency, quantity, remark, encrypted, ticketId,
                R.string.wallet_withdraw_code_desc, true, R.string.auth_face_challenge_before_operator_withdraw
            )
        } else {
            api.withdrawByOtc(
                address, tokenType, tag, cryptoCurrency, quantity, remark, encrypted, ticketId,
                R.string.wallet_withdraw_code_desc, true, R.string.auth_face_challenge_before_operator_withdraw
            )
        }
    }

    /** Withdraws with identifier's signature of the server's nonce, under a fresh ticket. */
    fun withdrawWithBio(
        address: String, quantity: String, cryptoCurrency: String, remark: String, assetType: String,
        tag: String?, tokenType: String?, identifier: String, signData: String
    ): Flow<BaseResponse<WithdrawBean>> = withdrawFlow(assetType, cryptoCurrency) { ticketId ->
        if (assetType == "EXCHANGE") {
            // No password is sent here; identifier and signData go as given.
            api.withdrawByExchangeFromBio(address, tokenType, tag, cryptoCurrency, quantity, remark, ticketId, identifier, signData)
        } else {
            api.withdrawByOtcFromBio(address, tokenType, tag, cryptoCurrency, quantity, remark, ticketId, identifier, signData)
        }
    }

    /**
     * StartResponse, the answer (ApiSuccessResponse, ApiFailedResponse, or ApiErrorResponse when
     * a request fails), FinishResponse. After a withdrawal the list under way is reloaded.
     */
    private fun withdrawFlow(
        assetType: String,
        cryptoCurrency: String,
        send: suspend (ticketId: String) -> TicketIdApiResponse<WithdrawBean>
    ): Flow<BaseResponse<WithdrawBean>> = flow {
        // Emitted before any network call, so a collector can show progress first.
        emit(StartResponse())
        val result = try {
            val ticket = api.getTicketId()
            // A ticket failure is thrown here and caught below, so it arrives as ApiErrorResponse,
            // not ApiFailedResponse.
            if (!ticket.success) throw ApiResponseException(ticket)
            // If a successful ticket answer has no data, the !! throws, and that exception also
            // ends up as ApiErrorResponse.
            val response = send(ticket.data!!.ticket_id)
            if (response.success) {
                // loadOutgoing launches its own coroutine, so the result is emitted without
                // waiting for the list.
                loadOutgoing(assetType, cryptoCurrency)
                // A success without data still emits a success, carrying an empty WithdrawBean.
                ApiSuccessResponse(response.data ?: WithdrawBean())
            } else {
                ApiFailedResponse(response.code, response.message, response.data)
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the collecting scope stops; otherwise a cancelled
            // collection would emit an ApiErrorResponse.
            if (e is kotlinx.coroutines.CancellationException) throw e
            ApiErrorResponse(e)
        }
        // Exactly one result comes between StartResponse and FinishResponse; a rethrown
        // cancellation skips both emits.
        emit(result)
        emit(FinishResponse())
    }
}
