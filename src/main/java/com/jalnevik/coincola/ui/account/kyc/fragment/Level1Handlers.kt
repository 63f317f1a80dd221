/*
 * Request callbacks and a choice listener for the level-1 additional-answers screen, all working
 * on an AdditionalFragment. Each observer shows the fragment's loading dialog from onStart to
 * onFinish. On failure it shows the server message or the exception text. On success it passes a
 * copy of the returned list to the fragment's matching chooser. OccupationSelectListener handles
 * the other half: it stores the tapped occupation in the fragment's level-1 view model, updates
 * the label and Submit, then closes the dialog.
 */
package com.jalnevik.coincola.ui.account.kyc.fragment

import android.view.View
import com.jalnevik.coincola.bean.kyc.EmployStatusResponse
import com.jalnevik.coincola.bean.kyc.IndustryTypeResponse
import com.jalnevik.coincola.bean.kyc.OccupationTypeBean
import com.jalnevik.coincola.bean.kyc.OccupationTypeResponse
import com.jalnevik.coincola.bean.kyc.SourceOfFundsResponse
import com.jalnevik.coincola.model.network.retrofit.RequestCallback
import com.jalnevik.coincola.ui.account.kyc.dialog.BottomSingleListener
import com.jalnevik.coincola.ui.account.kyc.dialog.ChooseListDialog

/**
 * The KYC level-1 additional step's list loads: the loading dialog over each, failures shown, the
 * list offered to choose from.
 */
abstract class Level1ListObserver<T>(protected val fragment: AdditionalFragment) : RequestCallback<T> {
    override fun onStart() = fragment.showLoadingDialog()
    override fun onFinish() = fragment.dismissLoadingDialog()
    override fun onFailure(code: Int, message: String, data: T?) = fragment.show(message)
    /**
     * Falls back to the exception's toString when it has no message, so some text is always shown.
     */
    override fun onError(e: Throwable) = fragment.show(e.message ?: e.toString())
}

class IndustryListObserver(fragment: AdditionalFragment) : Level1ListObserver<IndustryTypeResponse>(fragment) {
    override fun onSuccess(data: IndustryTypeResponse) {
        // A null list opens no chooser and shows no message. An empty list is still passed on.
        data.industries?.let { fragment.showIndustryChoose(ArrayList(it)) }
    }
}

class OccupationListObserver(fragment: AdditionalFragment) : Level1ListObserver<OccupationTypeResponse>(fragment) {
    override fun onSuccess(data: OccupationTypeResponse) {
        data.occupations?.let { fragment.showOccupationChoose(ArrayList(it)) }
    }
}

class EmploymentListObserver(fragment: AdditionalFragment) : Level1ListObserver<EmployStatusResponse>(fragment) {
    override fun onSuccess(data: EmployStatusResponse) {
        data.employ_status?.let { fragment.showEmploymentStatusChoose(ArrayList(it)) }
    }
}

class SourceFundsListObserver(fragment: AdditionalFragment) : Level1ListObserver<SourceOfFundsResponse>(fragment) {
    override fun onSuccess(data: SourceOfFundsResponse) {
        data.source_of_funds?.let { fragment.showSourceFundsChoose(ArrayList(it)) }
    }
}

/**
 * An occupation the service does not support is kept and shown, but keeps Submit off.
 */
class OccupationSelectListener(
    private val occupations: List<OccupationTypeBean>,
    private val fragment: AdditionalFragment
) : BottomSingleListener<OccupationTypeBean> {
    override fun onItemClick(position: Int, view: View?, dialog: ChooseListDialog<OccupationTypeBean>) {
        // position indexes this listener's own list, so the dialog must have been built from the
        // same list in the same order.
        val occupation = occupations[position]
        fragment.kycLevel1ViewModel.occupation = occupation
        fragment.binding.tvOccupation.text = occupation.value
        // Submit is rechecked against the whole form through checkData after every choice, not
        // only against this field.
        fragment.binding.btnSubmit.isEnabled = fragment.checkData()
        dialog.dismiss()
    }
}
