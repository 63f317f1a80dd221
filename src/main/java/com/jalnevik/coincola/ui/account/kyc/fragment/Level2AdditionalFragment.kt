/*
 * Collects the extra KYC level-2 answers: birth country, industry, occupation, employment status,
 * source of funds, PEP status and a confirmation checkbox. Each answer is stored in the
 * activity-scoped KycLevel2ViewModel. The birth country comes back from CountryChooseActivity as
 * an activity result. The list options are loaded through the view model, handed to response
 * handlers, and shown in ChooseListDialog pickers; the PEP question uses a fixed yes/no list.
 * Every selection writes its view model field, updates its label and recomputes whether btnNext is
 * enabled through checkData, while onResume repaints the labels from the stored values.
 */
package com.jalnevik.coincola.ui.account.kyc.fragment

import android.app.Activity.RESULT_OK
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.activityViewModels
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.kyc.EmployStatusBean
import com.jalnevik.coincola.bean.kyc.EntityBean
import com.jalnevik.coincola.bean.kyc.IndustryTypeBean
import com.jalnevik.coincola.bean.kyc.OccupationTypeBean
import com.jalnevik.coincola.bean.kyc.SourceOfFundsBean
import com.jalnevik.coincola.bean.otc.advertise.CountryContainer
import com.jalnevik.coincola.support.base.ViewPagerBindingFragment
import com.jalnevik.coincola.ui.account.kyc.dialog.BottomSingleListener
import com.jalnevik.coincola.ui.account.kyc.dialog.ChooseListDialog
import com.jalnevik.coincola.ui.account.kyc.viewmodel.KycLevel2ViewModel
import com.jalnevik.coincola.ui.common.CountryChooseActivity
import com.jalnevik.coincola.databinding.AdditionalFragmentBinding

/**
 * KYC level2  补充信息
 */
class Level2AdditionalFragment : ViewPagerBindingFragment<AdditionalFragmentBinding>(), BackControl {

    /**
     * Because it is scoped to the activity, this view model is shared with the other fragments of
     * the same activity and outlives this fragment's view.
     */
    val kycLevel2ViewModel:KycLevel2ViewModel by activityViewModels()

    override fun initView(view: View, savedInstanceState: Bundle?) {

        binding.stepView.visibility = View.GONE

        // The residence-country row is hidden here, yet onResume still fills in its value;
        // checkData does not require it.
        binding.tvCountryResidence.visibility = View.GONE
        binding.tvCountryResidenceValue.visibility = View.GONE

        binding.btnNext.setOnClickListener {
            // Each tap on Next starts a new employment-status load and observes it with this
            // fragment as the lifecycle owner.
            kycLevel2ViewModel.loadEmployStatuses().observe(this, EmployStatusHandler(this,this,this,
            this,this,this))
        }

        binding.tvBirthCountryValue.setOnClickListener {
            // The chosen country comes back through birthCountryLauncher, not through this
            // listener.
            birthCountryLauncher.launch(CountryChooseActivity.createIntent(requireContext(), sceneType = "ALL", title = getString(R.string.kyc_select_birth_country_title)))
        }

        binding.tvIndustryValue.setOnClickListener {
            // Each tap starts a new load and attaches a new handler; on success
            // IndustryResponseHandler calls showIndustryChoose.
            kycLevel2ViewModel.loadIndustries().observe(this, IndustryResponseHandler(this,this,this,
       this,this))
        }

        binding.tvOccupationValue.setOnClickListener {
            // On success, OccupationResponseHandler passes the loaded list to
            // showOccupationChoose.
            kycLevel2ViewModel.loadOccupations()
                .observe(this, OccupationResponseHandler(this,this,this,
           this,this))
        }

        binding.tvEmploymentStatusValue.setOnClickListener {
            kycLevel2ViewModel.loadEmployStatusCategories()
                .observe(this, EmployStatusCategoryHandler(this,this,this,
           this,this))
        }

        binding.tvSourceFundsValue.setOnClickListener {
            kycLevel2ViewModel.loadSourceOfFunds().observe(this, SourceOfFundsResponseHandler(this,this,this,
           this,this))
        }

        binding.tvPepValue.setOnClickListener {
            showIsPepChoose()
        }

        // checkData requires the box to be checked, so every toggle re-evaluates whether Next is
        // enabled.
        binding.cbConfirm.setOnCheckedChangeListener { buttonView, isChecked ->
            binding.btnNext.isEnabled = checkData()

        }

    }

    /**
     * Each label is overwritten only when its view model value is non-null, so fields that are not
     * yet chosen keep the layout's text.
     */
    override fun onResume() {
        super.onResume()

        //出生国家
        kycLevel2ViewModel.birthCountry?.let {
            binding.tvBirthCountryValue.text = it.name
        }

        //行业
        kycLevel2ViewModel.industry?.let {
            binding.tvIndustryValue.text = it.value
        }

        //职业
        kycLevel2ViewModel.occupation?.let {
            binding.tvOccupationValue.text = it.value
        }

        //就业状况
        kycLevel2ViewModel.employStatus?.let {
            binding.tvEmploymentStatusValue.text = it.value
        }

        //来源
        kycLevel2ViewModel.sourceOfFunds?.let {
            binding.tvSourceFundsValue.text = it.value
        }

        //居住国家
        kycLevel2ViewModel.residenceCountry?.let {
            binding.tvCountryResidenceValue.text = it.name
        }

        //是否是pep
        kycLevel2ViewModel.pep?.let {
            binding.tvPepValue.setText(getString(if (it) R.string.kyc_yes else R.string.kyc_no))
            // Restoring a stored PEP answer also reapplies the warning's visibility.
            setPepError(it)
        }
    }

    /**
     * The warning shows only for a "yes" answer, and that same answer makes checkData return
     * false.
     */
    private fun setPepError(isPep:Boolean){
        if (isPep){

               binding.tvPepError.visibility = View.VISIBLE
        }else{
            binding.tvPepError.visibility = View.GONE
        }
    }

    //选择是否是pep
    private fun showIsPepChoose(){
        // The keys are strings that the click handler turns into booleans: position 0 is "No"
        // (false) and position 1 is "Yes" (true).
        val data = arrayListOf(
            EntityBean("false",getString(R.string.kyc_no)),
            EntityBean("true",getString(R.string.kyc_yes)))
        val dialog = ChooseListDialog(requireContext(),data,PepChooseHandler())
        dialog.setCanceledOnTouchOutside(true)
        dialog.setOnBottomSingleDialogListener(object :
            BottomSingleListener<EntityBean> {
            override fun onItemClick(position: Int, itemView: View?, dialog: ChooseListDialog<EntityBean>) {

                // String.toBoolean returns true only for "true" (ignoring case), so tapping
                // position 1 stores true and position 0 stores false.
                kycLevel2ViewModel.pep = data[position].key.toBoolean()

                binding.tvPepValue.text = data[position].value

                binding.btnNext.isEnabled = checkData()

                // pep is nullable, so it is compared with == true rather than passed in directly.
                setPepError(kycLevel2ViewModel.pep == true)

                dialog.dismiss()
            }
        })

        dialog.show(parentFragmentManager,"ChoosePepDialog")
    }

    /**
     * The launcher is registered in a property initializer, while the fragment is being
     * constructed, which registerForActivityResult requires.
     */
    private val birthCountryLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()){
        // A cancelled result, or one without a "country" extra, leaves the current choice and
        // label unchanged.
        if (it.resultCode == RESULT_OK){
            it.data?.let {data ->
                val country = data.getParcelableExtra<CountryContainer>("country")
                country?.let {

                    kycLevel2ViewModel.birthCountry = country
                    binding.tvBirthCountryValue.text = country.name

                    binding.btnNext.isEnabled = checkData()
                }
            }

        }
    }

    /**
     * Called from IndustryResponseHandler. The clicked position indexes into the same list the
     * dialog displays, so the two must stay the same object.
     */
    fun showIndustryChoose(industries:ArrayList<IndustryTypeBean>){
        val dialog = ChooseListDialog(requireContext(),industries,IndustryChooseHandler())
        dialog.setCanceledOnTouchOutside(true)
        dialog.setOnBottomSingleDialogListener(object :
            BottomSingleListener<IndustryTypeBean> {

            override fun onItemClick(
                position: Int,
                itemView: View?,
                dialog: ChooseListDialog<IndustryTypeBean>
            ) {

                kycLevel2ViewModel.industry = industries[position]

                binding.tvIndustryValue.text = industries[position].value

                binding.btnNext.isEnabled = checkData()

                dialog.dismiss()

            }
        })
        dialog.show(parentFragmentManager,"ChooseIndustryDialog")
    }

    fun showOccupationChoose(occupationData:ArrayList<OccupationTypeBean>){
        val dialog = ChooseListDialog(requireContext(),occupationData,OccupationChooseHandler())
        dialog.setCanceledOnTouchOutside(true)

        // Occupation clicks are handled by OccupationChooseListener, which receives the list and
        // this fragment, rather than by an inline listener.
        dialog.setOnBottomSingleDialogListener(OccupationChooseListener(occupationData,this))

        dialog.show(parentFragmentManager,"ChooseOccupationDialog")
    }

    fun showEmploymentStatusChoose(data:ArrayList<EmployStatusBean>){

        // Employment-status clicks store the chosen bean, update the label and recheck Next,
        // following the same pattern as industry.
        val dialog = ChooseListDialog(requireContext(),data,EmployStatusChooseHandler())
        dialog.setCanceledOnTouchOutside(true)
        dialog.setOnBottomSingleDialogListener(object :
            BottomSingleListener<EmployStatusBean> {
            override fun onItemClick(position: Int, itemView: View?, dialog: ChooseListDialog<EmployStatusBean>) {
                kycLevel2ViewModel.employStatus = data[position]
                binding.tvEmploymentStatusValue.text = data[position].value
                binding.btnNext.isEnabled = checkData()
                dialog.dismiss()
            }
        })
        dialog.show(parentFragmentManager,"ChooseEmploymentStatusDialog")
    }

    fun showSourceFundsChoose(data:ArrayList<SourceOfFundsBean>){

        // Source-of-funds clicks follow the same store, label and recheck steps as the other
        // pickers.
        val dialog = ChooseListDialog(requireContext(),data,SourceFundsChooseHandler())
        dialog.setCanceledOnTouchOutside(true)
        dialog.setOnBottomSingleDialogListener(object :
            BottomSingleListener<SourceOfFundsBean> {
            override fun onItemClick(position: Int, itemView: View?, dialog: ChooseListDialog<SourceOfFundsBean>) {
                kycLevel2ViewModel.sourceOfFunds = data[position]
                binding.tvSourceFundsValue.text = data[position].value
                binding.btnNext.isEnabled = checkData()
                dialog.dismiss()
            }
        })
        dialog.show(parentFragmentManager,"ChooseSourceFundsDialog")
    }


    /**
     * Returns true only when pep is explicitly false, so an unanswered (null) pep also fails.
     * Every other selection must be set, the chosen occupation's supported flag must be true, and
     * the checkbox must be checked. For example, with everything set except an occupation whose
     * supported is false, the result is false and Next stays disabled.
     */
    fun checkData():Boolean{
        if (kycLevel2ViewModel.pep==false
            && kycLevel2ViewModel.birthCountry != null
            && kycLevel2ViewModel.industry != null
            && kycLevel2ViewModel.occupation != null
            && kycLevel2ViewModel.occupation!!.supported //职业在支持列表
            && kycLevel2ViewModel.sourceOfFunds != null
            && kycLevel2ViewModel.employStatus != null
           && binding.cbConfirm.isChecked
        ){
            return true
        }
        return false

    }

    /**
     * Always returns false to callers of BackControl.
     */
    override fun canBack(): Boolean {
        return false
    }
}
