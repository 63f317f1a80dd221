/*
 * Row builders, request observers and choice listeners for the KYC level-2 screens. TextRowBuilder
 * reuses a recycled TextView or inflates the platform's single-line list row, and each subclass
 * supplies only the label, which is always the item's value. Level2Load ties a request's lifetime
 * to the Level2AdditionalFragment's loading dialog and messages, and its subclasses decide what
 * success does. ProofStepObserver instead forwards every callback to lambdas from the
 * proof-of-residence step, so that step handles its own dialog and errors.
 */
package com.jalnevik.coincola.ui.account.kyc.fragment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jalnevik.coincola.bean.kyc.EmployStatusBean
import com.jalnevik.coincola.bean.kyc.EmployStatusResponse
import com.jalnevik.coincola.bean.kyc.EntityBean
import com.jalnevik.coincola.bean.kyc.IndustryTypeBean
import com.jalnevik.coincola.bean.kyc.KycStateResponse
import com.jalnevik.coincola.bean.kyc.OccupationTypeBean
import com.jalnevik.coincola.bean.kyc.ResidenceProofBean
import com.jalnevik.coincola.bean.kyc.ResidenceProofResponse
import com.jalnevik.coincola.bean.kyc.SourceOfFundsBean
import com.jalnevik.coincola.bean.kyc.SourceOfFundsResponse
import com.jalnevik.coincola.model.network.retrofit.RequestCallback
import com.jalnevik.coincola.ui.account.kyc.KycLevel2Activity
import com.jalnevik.coincola.ui.account.kyc.dialog.BottomSingleListener
import com.jalnevik.coincola.ui.account.kyc.dialog.ChooseListDialog
import com.jalnevik.coincola.ui.account.kyc.dialog.ItemViewBuilder

/**
 * The KYC level-2 steps' list rows, request observers and choice listeners.
 */
abstract class TextRowBuilder<T> : ItemViewBuilder<T> {
    abstract fun label(item: T): String

    override fun buildView(position: Int, convertView: View?, context: Context, parent: ViewGroup, items: List<T>): View {
        // A convertView that is not a TextView is discarded and a fresh row is inflated. The cast
        // of the inflated view holds because the root of simple_list_item_1 is a TextView.
        val row = convertView as? TextView ?: LayoutInflater.from(context)
            .inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
        // position must lie inside items; the builder does no bounds check.
        row.text = label(items[position])
        return row
    }
}

class PepChooseHandler : TextRowBuilder<EntityBean>() {
    override fun label(item: EntityBean) = item.value
}

class IndustryChooseHandler : TextRowBuilder<IndustryTypeBean>() {
    override fun label(item: IndustryTypeBean) = item.value
}

class OccupationChooseHandler : TextRowBuilder<OccupationTypeBean>() {
    override fun label(item: OccupationTypeBean) = item.value
}

class EmployStatusChooseHandler : TextRowBuilder<EmployStatusBean>() {
    override fun label(item: EmployStatusBean) = item.value
}

class SourceFundsChooseHandler : TextRowBuilder<SourceOfFundsBean>() {
    override fun label(item: SourceOfFundsBean) = item.value
}

class ResidenceProofItemRenderer : TextRowBuilder<ResidenceProofBean>() {
    override fun label(item: ResidenceProofBean) = item.value
}

/**
 * A load of the additional step: the loading dialog over it, failures shown; the data handed on.
 */
abstract class Level2Load<T>(protected val fragment: Level2AdditionalFragment) : RequestCallback<T> {
    override fun onStart() = fragment.showLoadingDialog()
    override fun onFinish() = fragment.dismissLoadingDialog()
    override fun onFailure(code: Int, message: String, data: T?) = fragment.show(message)
    /**
     * Falls back to the exception's toString when it has no message.
     */
    override fun onError(e: Throwable) = fragment.show(e.message ?: e.toString())
}

/**
 * Next: once the server answers with its employment statuses, the answers stand and the proof of
 * residence follows.
 */
class EmployStatusHandler(
    fragment: Level2AdditionalFragment,
    owner: Level2AdditionalFragment,
    lifecycleScope: Level2AdditionalFragment,
    context: Level2AdditionalFragment,
    lifecycle: Level2AdditionalFragment,
    view: Level2AdditionalFragment
) : Level2Load<EmployStatusResponse>(fragment) {
    /**
     * The response body is not read; success alone moves the activity on. A host that is not a
     * KycLevel2Activity is left where it is.
     */
    override fun onSuccess(data: EmployStatusResponse) {
        (fragment.activity as? KycLevel2Activity)?.nextStep()
    }
}

class EmployStatusCategoryHandler(
    fragment: Level2AdditionalFragment,
    owner: Level2AdditionalFragment,
    lifecycleScope: Level2AdditionalFragment,
    context: Level2AdditionalFragment,
    lifecycle: Level2AdditionalFragment
) : Level2Load<EmployStatusResponse>(fragment) {
    override fun onSuccess(data: EmployStatusResponse) {
        // A null list opens no chooser. Otherwise the list is copied into an ArrayList before it
        // is handed to the fragment.
        data.employ_status?.let { fragment.showEmploymentStatusChoose(ArrayList(it)) }
    }
}

class SourceOfFundsResponseHandler(
    fragment: Level2AdditionalFragment,
    owner: Level2AdditionalFragment,
    lifecycleScope: Level2AdditionalFragment,
    context: Level2AdditionalFragment,
    lifecycle: Level2AdditionalFragment
) : Level2Load<SourceOfFundsResponse>(fragment) {
    override fun onSuccess(data: SourceOfFundsResponse) {
        // A null list opens no chooser. Otherwise a copy of the list goes to the fragment.
        data.source_of_funds?.let { fragment.showSourceFundsChoose(ArrayList(it)) }
    }
}

/**
 * An occupation the service does not support is kept and shown, but keeps Next off.
 */
class OccupationChooseListener(
    private val occupations: List<OccupationTypeBean>,
    private val fragment: Level2AdditionalFragment
) : BottomSingleListener<OccupationTypeBean> {
    override fun onItemClick(position: Int, view: View?, dialog: ChooseListDialog<OccupationTypeBean>) {
        // position indexes this listener's own list, which must match the list the dialog shows.
        val occupation = occupations[position]
        fragment.kycLevel2ViewModel.occupation = occupation
        fragment.binding.tvOccupationValue.text = occupation.value
        // Next is rechecked against the whole form through checkData after each choice.
        fragment.binding.btnNext.isEnabled = fragment.checkData()
        dialog.dismiss()
    }
}

/**
 * A request of the proof step, its course passed to the step's callbacks.
 */
open class ProofStepObserver<T>(
    private val fragment: ProofResidenceFragment,
    private val onEmptyData: () -> Unit,
    private val onFailed: (String) -> Unit,
    private val onStarted: () -> Unit,
    private val onFinished: () -> Unit
) : RequestCallback<T> {
    /**
     * By default the data is ignored; subclasses decide what success means.
     */
    override fun onSuccess(data: T) {}
    /**
     * An empty answer goes to its own callback rather than to onFailed.
     */
    override fun onEmpty() = onEmptyData()
    override fun onFailure(code: Int, message: String, data: T?) = onFailed(message)
    /**
     * Uses the exception's toString when it has no message, so onFailed always receives text.
     */
    override fun onError(e: Throwable) = onFailed(e.message ?: e.toString())
    override fun onStart() = onStarted()
    override fun onFinish() = onFinished()
}

class ResidenceProofObserver(
    fragment: ProofResidenceFragment,
    private val onLoaded: (ArrayList<ResidenceProofBean>) -> Unit,
    onEmpty: () -> Unit,
    onError: (String) -> Unit,
    onStart: () -> Unit,
    onFinish: () -> Unit
) : ProofStepObserver<ResidenceProofResponse>(fragment, onEmpty, onError, onStart, onFinish) {
    override fun onSuccess(data: ResidenceProofResponse) {
        // A missing list becomes an empty one, so onLoaded always receives a list, possibly with
        // no rows.
        onLoaded(ArrayList(data.residence_proof_types.orEmpty()))
    }
}

class SubmitResultObserver(
    fragment: ProofResidenceFragment,
    private val onSubmitted: () -> Unit,
    onEmpty: () -> Unit,
    onError: (String) -> Unit,
    onStart: () -> Unit,
    onFinish: () -> Unit
) : ProofStepObserver<KycStateResponse>(fragment, onEmpty, onError, onStart, onFinish) {
    /**
     * The new state in the response is not read; only the fact of success is passed on.
     */
    override fun onSuccess(data: KycStateResponse) = onSubmitted()
}
