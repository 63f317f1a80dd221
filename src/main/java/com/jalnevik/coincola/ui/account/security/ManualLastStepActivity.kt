/*
 * Runs the last step of a manual review: it takes an action type, an action object and two image
 * URIs from its launch intent, lets the user pick one more image, checks that image for faces with
 * ML Kit, and submits everything as one review request. Control flows from the pick button through
 * SelectPicActivity into onPickImageResult, which stores selectedImage and enables upload. The
 * upload click then goes through detectFaceInImage to onFaceCheckComplete. That either calls
 * uploadInfo directly or first shows a confirm sheet, and uploadInfo ends in a success sheet or
 * finishes the activity. The face detector is opened in onCreate and closed in onDestroy, and one
 * reviewRequest instance is shared by every submit attempt.
 */
package com.jalnevik.coincola.ui.account.security

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import coil.ImageLoader
import coil.request.ImageRequest
import coil.target.Target
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.jalnevik.coincola.R
import com.jalnevik.coincola.bean.security.ReviewResultsBean
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.model.network.retrofit.api.ValidateApi
import com.jalnevik.coincola.model.network.retrofit.request.MainlandReviewRequest
import com.jalnevik.coincola.model.network.retrofit.response.Response
import com.jalnevik.coincola.support.base.BaseBindingActivity
import com.jalnevik.coincola.ui.account.pic.SelectPicActivity
import com.jalnevik.coincola.view.dialog.ConfirmBottomSheet
import com.jalnevik.coincola.view.dialog.PromptBottomSheet
import com.jalnevik.coincola.databinding.ActivityManualLastStepBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ManualLastStepActivity : BaseBindingActivity<ActivityManualLastStepBinding>() {

    companion object {
        private const val FRONT_IMAGE_KEY = "front_image"
        private const val BACK_IMAGE_KEY = "back_image"
        private const val ACTION_TYPE_KEY = "action_type"
        private const val ACTION_OBJECT_KEY = "action_object"
        /**
         * Public because the caller reads the ReviewResultsBean back from the result intent under
         * this key after showUploadSuccessSheet finishes the activity.
         */
        const val REVIEW_STATUS_BEAN_KEY = "review_status_bean"

        /**
         * All four extras are required: onCreate reads each one with !!, so an intent built any
         * other way crashes on start with a NullPointerException.
         */
        @JvmStatic
        fun createIntent(
            context: Context,
            actionType : String,
            actionObj : String,
            frontImage : Uri,
            backImage: Uri
            ): Intent {
            val intent = Intent(context, ManualLastStepActivity::class.java)
            intent.putExtra(ACTION_TYPE_KEY, actionType)
            intent.putExtra(ACTION_OBJECT_KEY, actionObj)
            intent.putExtra(FRONT_IMAGE_KEY, frontImage)
            intent.putExtra(BACK_IMAGE_KEY, backImage)
            return intent
        }
    }

    private lateinit var frontImage : Uri
    private lateinit var backImage: Uri
    private var selectedImage : Uri ? = null
    private lateinit var actionType : String
    private lateinit var actionObj : String
    private lateinit var faceDetector: FaceDetector
    /**
     * Reused across retries; onFaceCheckComplete overwrites all five fields before every submit,
     * so a later attempt always carries the latest picked image.
     */
    private val reviewRequest : MainlandReviewRequest by lazy { MainlandReviewRequest() }
    private val validateApi : ValidateApi by lazy { RetrofitClient.instance.validateApi }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        frontImage = intent.getParcelableExtra(FRONT_IMAGE_KEY)!!
        backImage = intent.getParcelableExtra(BACK_IMAGE_KEY)!!
        actionType = intent.getStringExtra(ACTION_TYPE_KEY)!!
        actionObj = intent.getStringExtra(ACTION_OBJECT_KEY)!!

        // Default detector options are enough here because only the count of detected faces
        // matters, not landmarks or classification.
        val faceDetectOption = FaceDetectorOptions.Builder().build()
        faceDetector = FaceDetection.getClient(faceDetectOption)

        // Dashed rectangular border around the upload area
        binding.uploadInternal.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setStroke(
                SystemUtils.dip2px(1.5f),
                Color.parseColor("#33323b45"),
                SystemUtils.dip2px(4f).toFloat(),
                SystemUtils.dip2px(3f).toFloat()
            )
        }
        binding.btnPick.setOnClickListener { onPickImageClick(it) }
        binding.btnUpload.setOnClickListener { onUploadClick(it) }
        binding.tvRequireContent.background = GradientDrawable().apply {
            setColor(Color.parseColor("#80eef3f8"))
            shape = GradientDrawable.RECTANGLE
            cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics)
        }
        binding.laStep.background = GradientDrawable().apply {
            setColor(ContextCompat.getColor(this@ManualLastStepActivity, R.color.grey_5))
            shape = GradientDrawable.RECTANGLE
            cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.5f, resources.displayMetrics)
        }
        binding.step.background = GradientDrawable().apply {
            setColor(ContextCompat.getColor(this@ManualLastStepActivity, R.color.blue_primary))
            shape = GradientDrawable.RECTANGLE
            cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.5f, resources.displayMetrics)
        }
    }

    override fun onDestroy() {
        // Closed before super.onDestroy so the detector's resources are released with the activity
        // that created it.
        faceDetector.close()
        super.onDestroy()
    }

    /**
     * Loads the image through Coil, scaled to 360x480 so detection runs on a small bitmap.
     * Hardware bitmaps are disabled so the result is a software BitmapDrawable whose pixels ML Kit
     * can read. A load error reports a canceled task to the same listener, so callers get exactly
     * one completion per request.
     */
    private fun detectFaceInImage(activity: Context, file: Uri, onCompleteListener: OnCompleteListener<MutableList<Face>>){
        ImageLoader(activity).enqueue(
            ImageRequest.Builder(activity)
                .data(file)
                .size(360, 480)
                .allowHardware(false)
                .target(object : Target{
                    override fun onStart(placeholder: Drawable?) {
                        doNothing()
                    }

                    override fun onError(error: Drawable?) {
                        onCompleteListener.onComplete(Tasks.forCanceled())
                    }

                    override fun onSuccess(result: Drawable) {
                        // Rotation 0 is passed, so the bitmap is analysed exactly as Coil decoded
                        // it.
                        val image = InputImage.fromBitmap((result as BitmapDrawable).bitmap, 0)
                        val result = faceDetector.process(image)
                        result.addOnCompleteListener(onCompleteListener)
                    }
                })
                .build()
        )
    }

    /**
     * Registered as a property initializer because registerForActivityResult must be called before
     * the activity reaches STARTED; registering inside a click handler would throw.
     */
    @Suppress("ConvertObjectToLambda")
    private val pickImageLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onPickImageResult(result)
        }

    /**
     * Empty body that satisfies the Target.onStart override, since no placeholder is shown while
     * the image loads.
     */
    private fun doNothing(){}

    private fun onPickImageClick(view : View){
        pickImageLauncher.launch(SelectPicActivity.newIntent(this))
    }

    private fun onUploadClick(view : View){
        // Nothing happens when no image has been picked yet; btnUpload is only enabled once
        // onPickImageResult has set selectedImage.
        selectedImage?.let {selected ->
            detectFaceInImage(this, selected){ onFaceCheckComplete(selected, it) }
        }
    }

    /**
     * The task is either ML Kit's detection task or the canceled task from a Coil load error, and
     * both cases arrive here.
     */
    private fun onFaceCheckComplete(selected: Uri, it: Task<MutableList<Face>>) {
        reviewRequest.apply {
            actionType = this@ManualLastStepActivity.actionType
            email = this@ManualLastStepActivity.actionObj
            back = this@ManualLastStepActivity.backImage
            front = this@ManualLastStepActivity.frontImage
            holdCert = selected
        }

        // Upload directly only when a face was found in the selfie; otherwise ask the user first
        if (it.isSuccessful && !it.result.isNullOrEmpty()) {
            uploadInfo(reviewRequest)
        } else {
            dismissLoadingDialog()
            showUploadErrorSheet(reviewRequest)
        }
    }

    private fun showUploadErrorSheet(request: MainlandReviewRequest) {
        // Skips showing the sheet if one with this tag is already attached, so repeated upload
        // taps don't stack duplicate sheets.
        supportFragmentManager.findFragmentByTag("UploadErrorBottomSheet")?.let {
            if (it is DialogFragment)
                return
        }

        ConfirmBottomSheet.newInstance(
            getString(R.string.kyc_holding_selfie_wrong_title),
            getString(R.string.kyc_holding_selfie_wrong_content)
        ).run {
            // The negative button submits the same request anyway, while the positive button only
            // dismisses the sheet so the user can pick a different image and tap upload again.
            setNegativeButton(this@ManualLastStepActivity.getString(R.string.security_continue_commit)){ dialog, _, ->
                dialog.dismiss()
                uploadInfo(request)
            }
            setPositiveButton(this@ManualLastStepActivity.getString(R.string.common_upload_again)){ dialog, _, ->
                dialog.dismiss()
            }
            show(supportFragmentManager, "UploadErrorBottomSheet")
        }
    }

    private fun showUploadSuccessSheet(data : ReviewResultsBean?){
        // Same tag guard as the error sheet, so a second successful submit can't open another
        // prompt on top of the first.
        supportFragmentManager.findFragmentByTag("UploadSuccessBottomSheet")?.let { if (it is DialogFragment) return }

        PromptBottomSheet.newInstance(
            getString(R.string.security_submit_success),
            if (actionType == "BINDING_EMAIL") getString(R.string.security_submit_success_desc)
            else getString(R.string.security_rebind_submit_success_desc)
        ).run {
            // Dismissing returns the server's bean to the caller with RESULT_OK, and the bean may
            // be null.
            setPositiveButton(this@ManualLastStepActivity.getString(R.string.i_know)){ dialog, _ ->
                dialog.dismiss()
                val intent = Intent()
                intent.putExtra(REVIEW_STATUS_BEAN_KEY, data)
                setResult(RESULT_OK, intent)
                finish()
            }
            show(supportFragmentManager, "UploadSuccessBottomSheet")
        }
    }

    private fun uploadInfo(request: MainlandReviewRequest) {
        showLoadingDialog()
        // The network call and request-body building run off the main thread, and each UI update
        // switches back to Dispatchers.Main.
        lifecycleScope.launch(Dispatchers.Default){
            // Stays null when the call throws, so the later main-thread block only dismisses the
            // loading dialog after the exception toast.
            var response : Response<ReviewResultsBean?>? = null
            try {
                response = validateApi.commitManualReview(
                    request.buildRequestBody(this@ManualLastStepActivity)
                )
            }catch (e : Exception){
                withContext(Dispatchers.Main){
                    dismissLoadingDialog()
                    showToast(e.message)
                }
            }
            withContext(Dispatchers.Main){
                dismissLoadingDialog()
                response?.run {
                    if (success){
                        showUploadSuccessSheet(data)
                    }else{
                        showToast(message)
                        val intent = Intent()
                        setResult(RESULT_OK, intent)
                        finish()
                    }
                }
            }
        }
    }

    private fun onPickImageResult(activityResult: ActivityResult){
        // A canceled pick, or a result without an "image_uri" extra, leaves the previous selection
        // and button state unchanged.
        if (activityResult.resultCode == RESULT_OK){
            activityResult.data?.run {
                getParcelableExtra<Uri>("image_uri")?.let {
                    binding.laSelected.visibility = View.VISIBLE
                    binding.laNotSelected.visibility = View.INVISIBLE
                    binding.ivSelected.setImageURI(it)
                    selectedImage = it
                    // The button changes here so the user can re-pick: its style and label switch
                    // to the re-upload variant after the first choice.
                    binding.btnUpload.isEnabled = true
                    binding.btnPick.setBackgroundResource(R.drawable.shape_middle_round_stroke_blue)
                    binding.btnPick.setTextColor(ContextCompat.getColor(this@ManualLastStepActivity, R.color.blue_primary))
                    binding.btnPick.text = getString(R.string.kyc_re_upload)
                }
            }
        }
    }
}
