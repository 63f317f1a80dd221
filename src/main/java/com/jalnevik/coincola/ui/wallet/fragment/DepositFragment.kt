/*
 * Shows the deposit page for one cryptocurrency and asset type: a row of chain buttons from remote
 * config, the deposit address and optional tag with copy and QR actions, numbered deposit tips, a
 * reminder whose confirm button is timed, and the list of incoming transactions. initView builds
 * the chain buttons, wires the click flows and fires the first address and incoming requests. A
 * chain switch goes through onTokenTypeCheckedChanged, which reuses addressMap or triggers a
 * fetch. bindData writes an address or the retry hint into the view. The selected TokenType,
 * addressMap, tag and limit are shared by these paths.
 */
package com.jalnevik.coincola.ui.wallet.fragment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.config.TokenType
import com.jalnevik.coincola.bean.wallet.DepositAddressBean
import com.jalnevik.coincola.bean.wallet.IncomingBean
import com.jalnevik.coincola.bean.wallet.TransferHistoryItemBean
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.model.config.AppConfig
import com.jalnevik.coincola.model.config.RemoteConfig
import com.jalnevik.coincola.model.datastore.UserDataStore
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.response.wallet.TransactionIncomingResponse
import com.jalnevik.coincola.support.LocaleUtils
import com.jalnevik.coincola.support.base.BaseActivity
import com.jalnevik.coincola.support.base.ViewPagerBindingFragmentKT
import com.jalnevik.coincola.ui.wallet.RefreshListener
import com.jalnevik.coincola.ui.wallet.TransferHistoryDetailsActivity
import com.jalnevik.coincola.ui.wallet.adapter.IncomingAdapter
import com.jalnevik.coincola.utils.AdPublishNavigator
import com.jalnevik.coincola.utils.UrlRouter
import com.jalnevik.coincola.view.clicks
import com.jalnevik.coincola.view.pop.AlertPopup
import com.jalnevik.coincola.databinding.FragmentDepositBinding
import com.jalnevik.coincola.databinding.ItemTokenTypeBinding
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlin.jvm.JvmStatic

/**
 * 存款
 */
class DepositFragment : ViewPagerBindingFragmentKT<FragmentDepositBinding>(),
	RefreshListener {

	/**
	 * Set in initView from the arguments or the saved state, so it must not be read before
	 * initView runs.
	 */
	lateinit var cryptoCurrency: String
	lateinit var assetType: String
	/**
	 * Ten-second wait on the reminder's confirm button; it is set to null once it finishes, so
	 * later calls through ?. do nothing.
	 */
	private var reminderCountDown: CountDownTimer? = null

	/**
	 * 页面可见时显示, 然后清空
	 */
	var errorMessage: String? = null

	private lateinit var remoteConfig: RemoteConfig
	private lateinit var tokenTypes: List<TokenType>
	/**
	 * Changed only by initView and onTokenTypeCheckedChanged; tokenType and tokenTypeName read
	 * through it, so both throw before initView.
	 */
	private lateinit var selectedTokenType: TokenType
	val tokenType: String
		get() = selectedTokenType.key
	private val tokenTypeName: String
		get() = selectedTokenType.chainName

	/**
	 * Addresses keyed by TokenType.key, so switching back to a chain already loaded needs no
	 * request.
	 */
	val addressMap = mutableMapOf<String, DepositAddressBean>()

	var offset = 0
	/**
	 * Grows past the server's total in requestIncomingTransaction, so one later request can cover
	 * every incoming transaction.
	 */
	var limit = 20
	@JvmField
	var tag: String? = null
	/**
	 * Hash of the reminder text last shown; matching the stored hash means the user has already
	 * sat through the countdown for this text.
	 */
	var depositReminderHash: Int? = null

	/**
	 * Null means no QR code is loaded, and showQrCode then opens nothing.
	 */
	var bmpQrCode: Bitmap? = null

	private var incomingAdapter: IncomingAdapter? = null

	/**
	 * A null bean leaves any earlier entry for the key in place.
	 */
	fun addAddressToCache(addressBean: DepositAddressBean?, tokenType: String) {
		if (addressBean != null) {
			addressMap[tokenType] = addressBean
		}
	}

	/**
	 * Also resets bmpQrCode, so tapping the QR image cannot reopen the previous chain's code.
	 */
	private fun clearAddressView() {
		binding?.layoutAddress?.tvAddress?.text = null
		bmpQrCode = null
		binding?.layoutAddress?.ivQrCode?.setImageBitmap(null)
	}

	/**
	 * Searches from the end of each match, so matches never overlap; each hit gets the same
	 * ClickableSpan with start inclusive and end exclusive.
	 */
	private fun generateSp(text: String, linkText: String, onClick: ClickableSpan): SpannableString {
		val sp = SpannableString(text)

		var idx = 0

		while (true) {
			idx = text.indexOf(linkText, idx)

			if (idx > -1) {
				val end = idx + linkText.length

				sp.setSpan(onClick, idx, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
				idx = end
			} else {
				break
			}
		}

		return sp
	}

	/**
	 * Fetches the full record by id before opening the details screen, and closes the loading
	 * dialog on both success and failure.
	 */
	private fun gotoTransferHistoryDetails(c: IncomingBean) {
		viewLifecycleOwner.lifecycleScope.launch {
			showLoadingDialog()
			RetrofitClient.instance.request {
				TransferHistoryDetailRequest(this@DepositFragment, c.id)(this)
			}?.onSuccess { bean: TransferHistoryItemBean ->
				dismissLoadingDialog()
				startActivity(TransferHistoryDetailsActivity.newIntent(requireContext(), bean, assetType))
			}?.onFailure {
				dismissLoadingDialog()
				show(it.message)
			}
		}
	}

	private fun getAddressFromCache(tokenType: String): DepositAddressBean? {
		return addressMap[tokenType]
	}

	/**
	 * Shows the reminder; the confirm button stays disabled for ten seconds unless this exact text
	 * was already acknowledged for the asset type, crypto and token.
	 */
	fun initReminderView(depositReminder: String, crypto: String, token: String) {
		binding?.llReminder?.visibility = View.VISIBLE

		depositReminderHash = depositReminder.hashCode()

		//$注意, 空指针的时候怎么处理
		binding?.tvReminder?.run {
			// The parsed HTML is cast to Spannable so applySpannable can work on it before it
			// reaches the TextView.
			val tempSp = HtmlCompat.fromHtml(depositReminder, HtmlCompat.FROM_HTML_MODE_COMPACT or HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM or HtmlCompat.FROM_HTML_MODE_LEGACY) as Spannable

			AdPublishNavigator.applySpannable(binding?.root?.context, binding?.tvReminder, tempSp)
		}

		reminderCountDown = object : CountDownTimer(10000, 1000) {
			override fun onFinish() {
				// The hash is saved only after the full countdown, so closing the page early means
				// the user waits again next time.
				binding?.btnReminderUnderstand?.text = getString(R.string.deposit_reminder_understand, "")
				binding?.btnReminderUnderstand?.isEnabled = true
				reminderCountDown = null

				lifecycleScope.launch {
					UserDataStore.saveReminderHash(assetType, crypto, token, this@DepositFragment.depositReminderHash!!)
				}
			}

			override fun onTick(millisUntilFinished: Long) {
				// Whole seconds left, rounded down: 9990 ms gives 9, and under a second gives 0,
				// which shows empty brackets.
				val count = (millisUntilFinished / 1000).toInt()

				binding?.btnReminderUnderstand?.text = getString(R.string.deposit_reminder_understand, "（${if (count > 0) count.toString() else ""}）")
			}
		}

		binding?.btnReminderUnderstand?.run {
			text = getString(R.string.deposit_reminder_understand, "")
			setOnClickListener {
				binding?.llReminder?.visibility = View.GONE
			}
		}

		lifecycleScope.launch {
			// Enabled only when the stored hash equals the current one; any change to the reminder
			// text changes its hash and brings back the wait.
			binding?.btnReminderUnderstand?.isEnabled = UserDataStore.getReminderHash(assetType, crypto, token) == depositReminderHash

			if (!binding!!.btnReminderUnderstand.isEnabled) {
				reminderCountDown!!.start()
			}
		}
	}

	/**
	 * Tapping either the tag text or its copy button emits the tag text as it reads at the moment
	 * of the tap; the result is null when either click flow or the binding is missing.
	 */
	private fun onClickAddressTagText(): Flow<String>? {
		binding?.layoutAddress?.run {
			val page1 = tvTag.clicks()
			val page2 = btnCopyTag.clicks()

			if (page1 != null && page2 != null) {
				return listOf(page1, page2).merge().map {
					binding?.layoutAddress?.tvTag?.text.toString().trim()
				}
			}
		}

		return null
	}

	/**
	 * Same as the tag flow but for the address; initView uses the emitted text to choose between
	 * copying and fetching.
	 */
	private fun onClickAddressText(): Flow<String>? {
		binding?.layoutAddress?.run {
			val page1 = tvAddress.clicks()
			val page2 = btnCopyAddress.clicks()

			if (page1 != null && page2 != null) {
				return listOf(page1, page2).merge().map {
					binding?.layoutAddress?.tvAddress?.text.toString().trim()
				}
			}
		}

		return null
	}

	/**
	 * Runs only for user-driven changes, because the listener is attached after the initial check
	 * in initView.
	 */
	private fun onTokenTypeCheckedChanged(tokenType: TokenType) {
		selectedTokenType = tokenType
		clearAddressView()

		val cachedAddress = getAddressFromCache(tokenType.key)

		if (cachedAddress != null) {
			bindData(cachedAddress, tokenType.key)
		} else {
			// After clearAddressView the address text is empty, so this click reaches the handler
			// in initView as a fetch request rather than a copy.
			binding?.layoutAddress?.tvAddress?.performClick()
		}

		binding?.layoutAddress?.tvAddressTitle?.text = getString(R.string.wallet_deposit_address, "$cryptoCurrency-${tokenType.chainName}")
		// Tag rows and tips depend on the chain, so they are rebuilt on every switch.
		if (remoteConfig.hasTag(cryptoCurrency, tokenType.key)) showAddressWithTag() else showAddress()

		setMinDepositTips(tokenType.key)
		setOtherDepositTips(tokenType.key)
	}

	private fun requestDepositAddress(showLoading: Boolean) {
		viewLifecycleOwner.lifecycleScope.launch {
			RequestDepositAddress(showLoading, this@DepositFragment)()
		}
	}

	private fun requestIncomingTransaction() {
		viewLifecycleOwner.lifecycleScope.launch {
			// Every asset type other than "EXCHANGE" uses the OTC request.
			val response = if (assetType != "EXCHANGE") {
				RetrofitClient.instance.request {
					OtcIncomingTransactionRequest(this@DepositFragment)(this)
				}
			} else {
				RetrofitClient.instance.request {
					ExchangeIncomingTransactionRequest(this@DepositFragment)(this)
				}
			}

			response?.onSuccess { data: TransactionIncomingResponse ->
				if (limit < data.total) {
					limit = data.total + 5
					requestIncomingTransaction()
				}

				setIncomingData(data.txs)
			}?.onFailure {
				Logger.w("cc-wallet", it.stackTraceToString())
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Read once per fragment instance; every tip, tag and token type lookup uses this copy.
		remoteConfig = AppConfig.instance.remoteConfig
	}

	override val bindingInflater: (android.view.LayoutInflater, ViewGroup?, Boolean) -> FragmentDepositBinding = FragmentDepositBinding::inflate

	override fun initView(view: View?, savedInstanceState: Bundle?) {
		//恢复存储的数据
		if (savedInstanceState == null) {
			// Both arguments are required; a missing one throws here.
			cryptoCurrency = requireArguments().getString(EXTRA_CRYPTO_CURRENCY)!!
			assetType = requireArguments().getString(EXTRA_ASSET_TYPE)!!
		} else {
			cryptoCurrency = savedInstanceState.getString(EXTRA_CRYPTO_CURRENCY)!!
			assetType = savedInstanceState.getString(EXTRA_ASSET_TYPE)!!
		}

		tokenTypes = remoteConfig.getTokenTypes(cryptoCurrency)
		// getTokenTypes must return at least one entry, because first() throws on an empty list;
		// without a default the first chain is selected.
		selectedTokenType = tokenTypes.find { it.isDefault == true } ?: tokenTypes.first()

		var defaultTokenTypeId: Int? = null
		binding?.rgTokenType?.removeAllViews()

		for ((i, type) in tokenTypes.withIndex()) {
			val tokenBinding = ItemTokenTypeBinding.inflate(layoutInflater, binding!!.rgTokenType, false)

			tokenBinding.root.run {
				text = type.chainName
				isChecked = false
				tag = type
			}

			// Only buttons after the first get the 20dp left margin, so the row starts flush.
			if (i != 0){
				val params = tokenBinding.root.layoutParams as ViewGroup.MarginLayoutParams
				params.leftMargin = SystemUtils.dip2px(20f)
				tokenBinding.root.layoutParams = params

				binding!!.rgTokenType.addView(tokenBinding.root)
			}else {
				binding?.rgTokenType?.addView(tokenBinding.root)
			}

			if (type.isDefault == true) {
				defaultTokenTypeId = tokenBinding.root.id
			}
		}

		// The default is checked before the listener is attached, so this does not run
		// onTokenTypeCheckedChanged; the lines below set up the first chain directly.
		binding?.rgTokenType?.check(defaultTokenTypeId ?: binding!!.rgTokenType.getChildAt(0).id)
		binding?.rgTokenType?.setOnCheckedChangeListener { _, checkedId ->
			val tokenType = binding!!.rgTokenType.findViewById<View>(checkedId).tag as TokenType
			onTokenTypeCheckedChanged(tokenType)
		}

		binding?.ivTokenTypeTips?.setOnClickListener {
			showTips(it, getString(R.string.warm_tips), getString(R.string.wallet_prompt_token_type))
		}

		if (remoteConfig.hasTag(cryptoCurrency, selectedTokenType.key)) {
			//需要tag的显示
			showAddressWithTag()
		} else {
			//不需要tag的显示
			showAddress()
		}

		setMinDepositTips(selectedTokenType.key)
		setOtherDepositTips(selectedTokenType.key)

		// With no chain name the title shows only the currency; otherwise it reads currency-chain.
		if (TextUtils.isEmpty(selectedTokenType.chainName)) {
			binding?.layoutAddress?.tvAddressTitle?.text = getString(R.string.wallet_deposit_address, cryptoCurrency)
		} else {
			binding?.layoutAddress?.tvAddressTitle?.text = getString(R.string.wallet_deposit_address, "${cryptoCurrency}-${selectedTokenType.chainName}")
		}

		binding?.layoutAddress?.ivQrCode?.setOnClickListener {
			if (rootView != null) {
				showQrCode(rootView!!, bmpQrCode)
			}
		}

		onClickAddressText()?.onEach {
			// Empty text or the retry hint means no address is loaded yet, so a click fetches it
			// instead of copying.
			if (it.isEmpty() || it == getString(R.string.wallet_hint_retry_get_deposit_address)) {
				// Shows the loading dialog because the user asked for it.
				requestDepositAddress(true)
			} else {
				//复制
				val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
				if (clipboard != null) {
					// Copies the trimmed text with no label.
					val clip = ClipData.newPlainText(null, it)
					clipboard.setPrimaryClip(clip)
					show(resources.getString(R.string.copied_to_clipboard))
				}
			}
		}?.launchIn(viewLifecycleOwner.lifecycleScope)

		onClickAddressTagText()?.onEach {
			// Same rule as the address: an empty tag or the retry hint triggers a fetch.
			if (it.isEmpty() || it == getString(R.string.wallet_hint_retry_get_deposit_address)) {
				requestDepositAddress(true)
			} else {
				//复制
				val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
				if (clipboard != null) {
					val clip = ClipData.newPlainText(null, it)
					clipboard.setPrimaryClip(clip)
					show(resources.getString(R.string.copied_to_clipboard))
				}
			}
		}?.launchIn(viewLifecycleOwner.lifecycleScope)

		binding?.ivDepositPromptDetail?.setOnClickListener {
			val tmpTokenType = tokenType
			val minDepositUnit = remoteConfig.getMinDepositUnit(cryptoCurrency, tmpTokenType)
			val minDeposit = remoteConfig.getMinDeposit(cryptoCurrency, tmpTokenType)
			val template = getString(R.string.wallet_deposit_prompt_detail, minDepositUnit, minDeposit)
			// Every literal "BTC" in the localised template becomes the current currency, e.g.
			// "USDT" when cryptoCurrency is USDT.
			val desc = template.replace("BTC", cryptoCurrency)

			showTips(it, getString(R.string.warm_tips), desc)
		}

		binding?.ivRefreshIncoming?.setOnClickListener {
			requestIncomingTransaction()
		}

		binding?.lvIncoming?.setOnItemClickListener { _, _, position, _ ->
			val c = incomingAdapter!!.getItem(position)

			gotoTransferHistoryDetails(c)
		}

		//请求收款交易
		requestIncomingTransaction()
		//请求地址
		requestDepositAddress(true)
	}

	/**
	 * Cancelling stops onTick and onFinish from writing to a released binding. Clearing the
	 * adapter means the next view gets a fresh adapter set on its new ListView.
	 */
	override fun onDestroyView() {
		super.onDestroyView()

		reminderCountDown?.cancel()
		incomingAdapter = null
	}

	override fun onRefresh() {
		// Pull-to-refresh reloads only the address, without the loading dialog.
		requestDepositAddress(false)
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)

		// Same keys as the arguments, so initView can read either bundle.
		outState.putString(EXTRA_CRYPTO_CURRENCY, cryptoCurrency)
		outState.putString(EXTRA_ASSET_TYPE, assetType)
	}

	override fun onVisibleChanged(isVisible: Boolean) {
		super.onVisibleChanged(isVisible)

		if (isVisible) {
			lifecycleScope.launch {
				// Any countdown that is still set is started again from the full ten seconds while
				// the reminder is visible and not yet acknowledged; hiding the page cancels it, so
				// leaving resets the wait.
				val depositReminderHash = UserDataStore.getReminderHash(assetType, cryptoCurrency, tokenType)

				if (depositReminderHash != this@DepositFragment.depositReminderHash && binding!!.llReminder.visibility == View.VISIBLE) {
					reminderCountDown?.start()
				}
			}

			// Puts back the last bound address tag on the tag view.
			if (tag != null) {
				binding?.layoutAddress?.tvTag!!.text = tag
			}

			// Shown once: the message is cleared right after it is displayed.
			if (!TextUtils.isEmpty(errorMessage)) {
				show(errorMessage)
				errorMessage = null
			}
		} else {
			reminderCountDown?.cancel()
		}
	}

	private fun setIncomingData(incomingData: List<IncomingBean?>?) {
		// Null or empty hides the whole incoming section.
		if (incomingData.isNullOrEmpty()) {
			binding?.llIncoming?.visibility = View.GONE
			return
		}

		binding?.llIncoming?.visibility = View.VISIBLE

		// The adapter is created once per view and updated afterwards.
		if (incomingAdapter == null) {
			incomingAdapter = IncomingAdapter(activity as BaseActivity?, incomingData, cryptoCurrency)
			binding?.lvIncoming?.adapter = incomingAdapter
		} else {
			incomingAdapter!!.update(incomingData)
		}
	}

	private fun setMinDepositTips(tokenType: String) {
		binding?.tvMinDeposit?.text = HtmlCompat.fromHtml(
			getString(
				R.string.wallet_deposit_prompt_least_qty,
				remoteConfig.getMinDeposit(cryptoCurrency, tokenType),
				cryptoCurrency
			), HtmlCompat.FROM_HTML_MODE_LEGACY
		)

		binding?.tvMinDepositTips?.movementMethod = LinkMovementMethod.getInstance()
		// Only the link text inside the tip is clickable and drawn in the primary blue.
		binding?.tvMinDepositTips?.text = generateSp(
			getString(R.string.wallet_deposit_prompt_least_qty_tips),
			getString(R.string.wallet_withdraw_prompt_link_text),
			object : ClickableSpan() {
				override fun onClick(view: View) {
					UrlRouter.open(requireContext(), "https://support.example/hc/en-us/articles/33943136305561-Minimum-Requirements-for-Cryptocurrency-Deposits")
				}

				override fun updateDrawState(ds: TextPaint) {
					super.updateDrawState(ds)

					ds.color = ContextCompat.getColor(requireContext(), R.color.blue_primary)
				}
			}
		)
	}

	private fun setOtherDepositTips(tokenType: String) {
		val desc = SpannableStringBuilder()

		// The count picks the plural form and is also the format argument, e.g. 12 gives the form
		// for 12 confirmations.
		remoteConfig.getConfirmations(cryptoCurrency, tokenType).let {
			desc.append("2. ").append(resources.getQuantityString(R.plurals.wallet_deposit_prompt_network_confirm, it, it))
		}
		desc.append("\n3. ").append(getString(R.string.wallet_deposit_prompt_jurisdictions))

		val hasTag = remoteConfig.hasTag(cryptoCurrency, tokenType)
		val tagName = remoteConfig.getTagName(cryptoCurrency, tokenType)

		val unsupportedContract = remoteConfig.isContractUnsupported(cryptoCurrency, tokenType)
		// Items 2 and 3 are fixed, so the optional items start at 4.
		var seq = 4

		// With a tag: 4 is the tag warning, 5 the address and chain warning, 6 the contract
		// warning if any. Without a tag: 4 is the address warning and 5 the contract warning.
		if (hasTag) {
			desc.append("\n$seq. ")
			seq++

			desc.append(getString(R.string.wallet_deposit_prompt_tag, tagName, cryptoCurrency))
			desc.append("\n$seq. ")
			seq++
			desc.append(getString(R.string.wallet_deposit_prompt_address, tokenTypeName, cryptoCurrency))

			if (unsupportedContract) {
				desc.append("\n$seq. ")
				desc.append(getString(R.string.wallet_deposit_prompt_smart_contract_unsupported))
			}
		} else {
			desc.append("\n$seq. ")
			desc.append(getString(R.string.wallet_deposit_prompt_address, tokenTypeName, cryptoCurrency))

			if (unsupportedContract) {
				seq++
				desc.append("\n$seq. ")
				desc.append(getString(R.string.wallet_deposit_prompt_smart_contract_unsupported))
			}
		}

		binding?.tvOtherDepositTips?.movementMethod = LinkMovementMethod.getInstance()
		binding?.tvOtherDepositTips?.text = generateSp(
			desc.toString(),
			getString(R.string.wallet_withdraw_prompt_link_text),
			object : ClickableSpan() {
				override fun onClick(view: View) {
					// Opens one of two help articles, depending on whether the app language is
					// "hk".
					if (LocaleUtils.getLanguage(requireContext()) == "hk")
						UrlRouter.open(requireContext(), "https://support.example/hc/zh-tw/articles/30701990279065")
					else
						UrlRouter.open(requireContext(), "https://support.example/hc/en-us/articles/30701990279065")
				}

				override fun updateDrawState(ds: TextPaint) {
					super.updateDrawState(ds)

					ds.setColor(ContextCompat.getColor(requireContext(), R.color.blue_primary))
				}
			}
		)
	}

	/**
	 * 不需要tag的显示
	 */
	private fun showAddress() {
		binding?.layoutAddress?.llTag?.visibility = View.GONE
	}

	/**
	 * 需要tag的显示
	 */
	private fun showAddressWithTag() {
		// The tag's label and notice come from remote config for the selected chain.
		binding?.layoutAddress?.llTag?.visibility = View.VISIBLE

		val tagName = remoteConfig.getTagName(cryptoCurrency, selectedTokenType.key)

		binding?.layoutAddress?.tvTagName?.text = tagName
		binding?.layoutAddress?.tvTagNotice?.text = getString(R.string.wallet_deposit_prompt_extra_tag, tagName, cryptoCurrency)
	}

	private fun showQrCode(view: View, bitmap: Bitmap?) {
		// No bitmap means no popup.
		if (bitmap == null) return

		val mContext = view.context
		// Fills the screen; a tap anywhere on it or outside it closes the popup.
		val popupView = View.inflate(mContext, R.layout.wallet_address_qr_code, null)
		val qr: ImageView = popupView.findViewById(R.id.iv_qr_code)

		qr.setImageBitmap(bitmap)

		// 实例化一个PopupWindow对象;params分别是, 布局View对象,宽,高,是否获取焦点
		val popupWindow = PopupWindow(
			popupView,
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT, true
		).apply {
			setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.color.transparent_0))
			isFocusable = true // 是否获取焦点
			isOutsideTouchable = true // 是否点击window外的区域可以直接让window消失
		}

		// 警告框消失的监听器
		popupView.setOnClickListener {
			popupWindow.dismiss() // 让警告框消失
		}

		if (popupWindow.isShowing) return

		// 根据View显示
		popupWindow.showAtLocation(
			view, Gravity.NO_GRAVITY, 0, 0
		)
	}

	private fun showTips(rootView: View, title: String, content: String) {
		AlertPopup.show(activity, rootView, title, content, -10)
	}

	fun bindData(addressBean: DepositAddressBean?, tokenType: String) {
		// Also taken when the reply belongs to a chain other than the one now selected: the user
		// switched while it loaded, so the retry hint is shown instead of a stale address.
		if (addressBean == null || tokenType != this@DepositFragment.tokenType) {
			clearAddressView()

			binding?.layoutAddress?.tvAddress?.let{
				// Showing the retry hint in red makes the next tap on either field fetch the
				// address again, through the click flows in initView.
				it.setText(R.string.wallet_hint_retry_get_deposit_address)
				it.setTextColor(ContextCompat.getColor(rootView!!.context, R.color.red_primary))
			}

			binding?.layoutAddress?.tvTag?.let{
				it.setText(R.string.wallet_hint_retry_get_deposit_address)
				it.setTextColor(ContextCompat.getColor(rootView!!.context, R.color.red_primary))
			}

			return
		}

		binding?.layoutAddress?.tvAddress?.let{
			it.text = addressBean.address
			it.setTextColor(ContextCompat.getColor(rootView!!.context, R.color.dark_primary))
		}

		binding?.layoutAddress?.tvTag?.let{
			it.setTextColor(ContextCompat.getColor(rootView!!.context, R.color.dark_primary))
		}

		viewLifecycleOwner.lifecycleScope.launch {
			BindAddressTag(addressBean, this@DepositFragment)()
		}
		// Kept so onVisibleChanged can put the tag back; a null tag leaves the tag view unchanged.
		tag = addressBean.tag

		tag?.let{
			binding?.layoutAddress?.tvTag?.text = it
		}
	}

	companion object {
		private const val EXTRA_CRYPTO_CURRENCY = "crypto_currency"
		private const val EXTRA_ASSET_TYPE = "asset_type"

		@JvmStatic
		fun newInstance(cryptoCurrency: String, assetType: String): DepositFragment {
			// The currency and asset type go in as arguments; initView requires both.
			val fragment = DepositFragment()
			val args = Bundle()
			args.putString(EXTRA_CRYPTO_CURRENCY, cryptoCurrency)
			args.putString(EXTRA_ASSET_TYPE, assetType)
			fragment.arguments = args
			return fragment
		}
	}
}
