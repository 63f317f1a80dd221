/*
 * Collects the proof-of-residence part of KYC level 2: residence country, typed address, proof
 * document type and an uploaded PDF or image, all kept in the activity-scoped KycLevel2ViewModel.
 * A picked file is not stored directly; it is first sent to CheckProofAddressActivity, and only
 * the file that screen returns is saved as the proof. The proofUri observer then draws a preview
 * and restyles the upload button. Every input handler re-runs checkData to toggle the submit
 * button, and a successful submit result finishes the activity with RESULT_OK.
 */
package com.jalnevik.coincola.ui.account.kyc.fragment

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.view.View
import android.widget.ImageView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.kyc.ResidenceProofBean
import com.jalnevik.coincola.bean.otc.advertise.CountryContainer
import com.jalnevik.coincola.support.base.ViewPagerBindingFragment
import com.jalnevik.coincola.ui.account.kyc.CheckProofAddressActivity
import com.jalnevik.coincola.ui.account.kyc.dialog.ChooseListDialog
import com.jalnevik.coincola.ui.account.kyc.dialog.ChooseProofFileTypeDialog
import com.jalnevik.coincola.ui.account.kyc.dialog.BottomSingleListener
import com.jalnevik.coincola.ui.account.kyc.viewmodel.KycLevel2ViewModel
import com.jalnevik.coincola.ui.common.CountryChooseActivity
import com.jalnevik.coincola.view.textChangeWithAfter
import com.jalnevik.coincola.databinding.ProofResidenceBinding
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import com.jalnevik.coincola.support.pdfviewer.config.PdfQuality
import com.jalnevik.coincola.support.pdfviewer.decoder.PdfDecoder
import com.jalnevik.coincola.support.pdfviewer.renderer.PdfPageRenderer
import com.jalnevik.coincola.view.dialog.DialogUtils

class ProofResidenceFragment : ViewPagerBindingFragment<ProofResidenceBinding>(),
    BackControl {
    /**
     * Scoped to the host activity, so values entered here are shared with the other fragments of
     * the same activity.
     */
    val kycLevel2ViewModel: KycLevel2ViewModel by activityViewModels<KycLevel2ViewModel>()

    /**
     * Returns false whatever has been entered.
     */
    override fun canBack(): Boolean {
        return false
    }

    /**
     * GetContent gives null when the picker is cancelled, so nothing is launched then. The image
     * Uri goes to the check screen tagged "IMAGE", together with the current name and address.
     */
    private val proofImageLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent()) { result ->
            if (result != null) {
                // proofPdfLauncher is declared further down, but this lambda only runs when a
                // result arrives, after every launcher property has been initialised.
                proofPdfLauncher.launch(
                    CheckProofAddressActivity.createIntent(
                        requireContext(),
                        result,
                        "IMAGE",
                        kycLevel2ViewModel.customerName,
                        kycLevel2ViewModel.residentialAddress,
                    )
                )
            }
        }

    /**
     * Result of the ACTION_OPEN_DOCUMENT picker. Only the presence of data is checked, not the
     * result code. A cancel normally comes back without data.
     */
    private val pdfLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.data != null) {
            // Get Uri of PDF
            val pdfUri: Uri? = result.data!!.data
            if (pdfUri != null) {
                // Sends the PDF to the same check screen as images, tagged "PDF"; its answer is
                // handled by proofPdfLauncher.
                proofPdfLauncher.launch(
                    CheckProofAddressActivity.createIntent(
                        requireContext(),
                        pdfUri,
                        "PDF",
                        kycLevel2ViewModel.customerName,
                        kycLevel2ViewModel.residentialAddress,
                    )
                )
            }
        }
    }


    /**
     * Receives the confirmed file from the check screen for both PDFs and images. Cancel, or a
     * result without data, leaves the earlier proof unchanged.
     */
    private val proofPdfLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode != Activity.RESULT_OK || result.data == null) {
            // 处理错误或取消情况
            return@registerForActivityResult
        }
        // With RESULT_OK the check screen must supply both "file_uri" and "file_type"; the !!
        // throw if either is missing.
        val fileUri = result.data!!.getParcelableExtra<Uri>("file_uri")!!
        val fileType = result.data!!.getStringExtra("file_type")!!
        kycLevel2ViewModel.setProofFile(fileUri, fileType)

        // Re-evaluated because the proof file is one of the four required inputs.
        binding.btnSubmit.isEnabled = checkData()
    }

    private val residenceCountryLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != Activity.RESULT_OK || result.data == null) {
                // 处理错误或取消情况
                return@registerForActivityResult
            }
            // A null country, for example when the extra is absent, is ignored and the displayed
            // country is kept.
            val residenceCountry =
                result.data!!.getParcelableExtra<CountryContainer>("country")
            if (residenceCountry != null) {
                kycLevel2ViewModel.setResidenceCountry(residenceCountry)
                binding.tvResidenceCountry.text = residenceCountry.name
                binding.btnSubmit.isEnabled = checkData()
            }
        }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        binding.tvResidenceCountry.setOnClickListener { v: View? ->
            residenceCountryLauncher.launch(
                CountryChooseActivity.createIntent(
                    requireContext(),
                    "ALL",
                    title = getString(R.string.kyc_select_residence_country_title)
                )
            )
        }
        // Each text change stores the whole current text. An empty field is stored as "" and then
        // fails the isNullOrEmpty check in checkData.
        binding.etResidentialAddress.textChangeWithAfter(lifecycleScope) {
            if (it != null) {
                kycLevel2ViewModel.setResidentialAddress(it.toString())
                binding.btnSubmit.isEnabled = checkData()
            }
        }

        // Each click attaches an observer to residenceProofList. A loaded list opens
        // showResidenceProofChoose, errors go to showErrorDialog, and loading state drives the
        // loading dialog.
        binding.tvResidenceProof.setOnClickListener { view ->
            kycLevel2ViewModel.residenceProofList.observe(
                this,
                ResidenceProofObserver(
                    this,
                    ::showResidenceProofChoose,
                    { },
                    { showErrorDialog(it) },
                    { showLoadingDialog() },
                    { dismissLoadingDialog() })
            )

        }

        // On success the observer calls nextKyc, which closes the screen. Errors are shown in a
        // dialog.
        binding.btnSubmit.setOnClickListener { view: View? ->
            kycLevel2ViewModel.submitResult.observe(
                this,
                SubmitResultObserver(this, { nextKyc() },
                    { },
                    { showErrorDialog(it) },
                    { showLoadingDialog() },
                    { dismissLoadingDialog() }
                )
            )
        }

        //上传文件 或上传照片
        binding.btnUpload.setOnClickListener { view: View? ->

            val dialog = ChooseProofFileTypeDialog.newInstance(arrayListOf("PDF", "IMAGE"))

            // The dialog reports the chosen type as one of the strings offered above, "PDF" or
            // "IMAGE".
            dialog.onItemSelectedListener = { type ->
                pickAddressProofFile(type)
            }

            dialog.show(parentFragmentManager, "ChooseProofFileTypeDialog")
        }



        // A non-null Uri shows a preview and "re-upload" styling; null restores the empty upload
        // state.
        kycLevel2ViewModel.proofUri.observe(this) { uri ->
                if (uri != null) {
                    // 根据类型处理显示逻辑
                    if (kycLevel2ViewModel.proofFileType == "PDF") {
                        // PDF rendering is suspending, so it runs in lifecycleScope and is
                        // cancelled when the fragment is destroyed.
                        lifecycleScope.launch { proofPdfPreview(binding.ivProofPreview, uri) }
                    } else {
                        binding.ivProofPreview.setImageURI(uri)
                    }
                    binding.ivProofPreview.setBackgroundResource(R.drawable.doc_upload_image_bg)
                    binding.btnUpload.text = getString(R.string.kyc_re_upload)
                    binding.btnUpload.setBackgroundResource(R.drawable.selector_btn_middle_round_stroke_blue)
                    binding.btnUpload.setTextColor(
                        ContextCompat.getColorStateList(
                            requireContext(),
                            R.color.selector_btn_text_blue_to_white
                        )
                    )
                } else {
                    // Clears the old bitmap so that a removed proof leaves no stale preview.
                    binding.ivProofPreview.setImageDrawable(null)
                    binding.ivProofPreview.setBackgroundResource(R.drawable.residence_document_bg)
                    binding.btnUpload.text = getString(R.string.kyc_upload_document)
                    binding.btnUpload.setBackgroundResource(R.drawable.selector_btn_middle_round_solid_blue_gradient)
                    binding.btnUpload.setTextColor(
                        ContextCompat.getColorStateList(
                            requireContext(),
                            R.color.selector_btn_text_white_to_grey
                        )
                    )
                }
            }
        }


    /**
     * All four inputs are required. Example: country and proof type are chosen and a file is
     * confirmed, but the address is "", so the result is false and submit stays disabled.
     */
    private fun checkData(): Boolean {
        return kycLevel2ViewModel.proofUri.value != null
                && kycLevel2ViewModel.residenceCountry != null
                && kycLevel2ViewModel.residenceProof != null
                && !kycLevel2ViewModel.residentialAddress.isNullOrEmpty()
    }

    private fun pickAddressProofFile(fileType: String) {
        // Any value other than "PDF" falls through to the image picker.
        if (fileType == "PDF") {
            // 选择PDF文件
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.setType("application/pdf")
            // Suggests the public Downloads directory as the picker's starting location. The
            // picker may ignore this hint.
            intent.putExtra(
                DocumentsContract.EXTRA_INITIAL_URI,
                Uri.parse(
                    "content://" +
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                                .getPath()
                )
            )
            // The result arrives in pdfLauncher.
            pdfLauncher.launch(intent)
        } else {
            // 选择图片
            proofImageLauncher.launch("image/*")
        }
    }

    /**
     * Shows the proof document types in a list dialog. A tap stores the chosen bean, shows its
     * value and re-checks the submit button.
     */
    private fun showResidenceProofChoose(residenceProofList: ArrayList<ResidenceProofBean>) {
        val dialog = ChooseListDialog<ResidenceProofBean>(
            requireContext(), residenceProofList, ResidenceProofItemRenderer()
        )
        dialog.setCanceledOnTouchOutside(true)
        dialog.setOnBottomSingleDialogListener(object : BottomSingleListener<ResidenceProofBean> {
            override fun onItemClick(
                position: Int,
                itemView: View?,
                dialog: ChooseListDialog<ResidenceProofBean>
            ) {
                // position indexes the same list that was handed to the dialog.
                val residenceProofBean = residenceProofList[position]
                kycLevel2ViewModel.setResidenceProof(residenceProofBean)
                binding.tvResidenceProof.text = residenceProofBean.value
                binding.btnSubmit.isEnabled = checkData()
                dialog.dismiss()
            }
        })
        dialog.show(parentFragmentManager, "ChooseResidenceProofDialog")
    }

    private fun showErrorDialog(message: String) {
        DialogUtils.showMessageDialog(context, message)
    }

    /**
     * Level 2 is submitted: the screen closes with RESULT_OK, and the overview reloads the state.
     */
    private fun nextKyc() {
        // Finishing with RESULT_OK lets the calling screen know that level 2 was submitted.
        requireActivity().setResult(Activity.RESULT_OK)
        requireActivity().finish()
    }

    /**
     * Shows the PDF's first page; nothing when it cannot be rendered.
     */
    private suspend fun proofPdfPreview(view: ImageView, uri: Uri) {
        // Renders only page 0 at PdfQuality.QUALITY_1080 on Dispatchers.IO. A failed render is
        // ignored because only onSuccess is handled, so the view keeps whatever image it already
        // had.
        val pdfFile = PdfDecoder.decode(requireContext(), uri)
        PdfPageRenderer(pdfFile = pdfFile, quality = PdfQuality.QUALITY_1080, dispatcher = Dispatchers.IO)
            .render(0).onSuccess { view.setImageBitmap(it) }
    }

    override fun onResume() {
        super.onResume()
        // Sets the title again on every resume so the activity shows this page's title.
        activity?.setTitle(getString(R.string.kyc_input_profile))
    }
}
