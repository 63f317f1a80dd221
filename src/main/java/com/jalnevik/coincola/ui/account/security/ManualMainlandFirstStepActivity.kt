/*
 * Runs the first step of a manual identity upload with two photos, a front image and a back image,
 * each picked through SelectPicActivity. Each picker result is shown in its preview and stored in
 * a URI field, and the next button is enabled once both URIs are present. The action type and
 * action object come in through the extras written by newIntent. They are passed on, with both
 * URIs, to ManualLastStepActivity. A successful result from that step is handed back to this
 * activity's caller, and this screen then closes.
 */
package com.jalnevik.coincola.ui.account.security

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.jalnevik.coincola.R
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.support.base.BaseBindingActivity
import com.jalnevik.coincola.ui.account.pic.SelectPicActivity
import com.jalnevik.coincola.databinding.ActivityManualMainlandFirstStepBinding

/**
 * 手动上传大陆地区身份信息验证第一步
 */
class ManualMainlandFirstStepActivity : BaseBindingActivity<ActivityManualMainlandFirstStepBinding>() {

    /**
     * Each field stays null until its picker returns RESULT_OK with an "image_uri" extra. A later
     * successful pick replaces the value, so the last chosen image is the one passed on.
     */
    private var frontImageUri: Uri? = null
    private var backImageUri: Uri? = null
    /**
     * Assigned in onCreate before any click listener can read them. Since
     * getStringExtra(...).toString() always yields a String, the lateinit fields are always set,
     * even when an extra is absent.
     */
    private lateinit var actionType: String
    private lateinit var actionObject: String

    

    /**
     * The launchers are registered as property initializers, so registration happens while the
     * activity is being constructed. The Activity Result API requires registration before the
     * activity reaches STARTED.
     */
    private val frontPicLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val imageUri = result.data?.getParcelableExtra<Uri>("image_uri")
            imageUri?.let {
                binding.frontImage.setImageURI(it)
                binding.laFrontUpload.visibility = View.GONE
                binding.tvFrontAgain.visibility = View.VISIBLE
                frontImageUri = imageUri
                // The button turns on only if the other side already has an image. For example,
                // picking the front first leaves the button off until the back arrives, and the
                // back callback then sets it by checking frontImageUri.
                binding.nextButton.isEnabled = backImageUri != null
            }
        }
    }

    private val backPicLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val imageUri = result.data?.getParcelableExtra<Uri>("image_uri")
            imageUri?.let {
                binding.backImage.setImageURI(it)
                binding.laBackUpload.visibility = View.GONE
                binding.tvBackAgain.visibility = View.VISIBLE
                backImageUri = imageUri
                binding.nextButton.isEnabled = frontImageUri != null
            }
        }
    }

    /**
     * A cancelled or failed last step leaves this screen open so the user can retry. On RESULT_OK
     * the last step's data is forwarded unchanged and this step finishes.
     */
    private val nextStepLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, result.data)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes the text "null" here rather than a null value.
        actionType = intent.getStringExtra(actionTypeKey).toString()
        actionObject = intent.getStringExtra(actionObjectKey).toString()

        // 设置正面上传区域背景
        binding.uploadFrontInternal.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // The GradientDrawable.setStroke overload takes width, color, dash width and dash gap.
            // It draws a dashed outline with dashes 4 and gaps 3, in units returned by
            // SystemUtils.dip2px.
            setStroke(
                SystemUtils.dip2px(1.5f),
                Color.parseColor("#33323b45"),
                SystemUtils.dip2px(4.0f).toFloat(),
                SystemUtils.dip2px(3.0f).toFloat()
            )
        }

        // 设置背面上传区域背景
        binding.uploadBackInternal.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setStroke(
                SystemUtils.dip2px(1.5f),
                Color.parseColor("#33323b45"),
                SystemUtils.dip2px(4.0f).toFloat(),
                SystemUtils.dip2px(3.0f).toFloat()
            )
        }

        // 设置正面"重新上传"背景
        val frontTopRadius = SystemUtils.dip2px(2.0f).toFloat()
        val frontBottomRadius = SystemUtils.dip2px(8.0f).toFloat()
        binding.tvFrontAgain.background = GradientDrawable().apply {
            setColor(Color.parseColor("#99000000"))
            shape = GradientDrawable.RECTANGLE
            // cornerRadii holds x/y pairs for top-left, top-right, bottom-right and bottom-left.
            // The first four values give both top corners the 2-unit radius, and the last four
            // give both bottom corners the 8-unit radius.
            cornerRadii = floatArrayOf(
                frontTopRadius, frontTopRadius, frontTopRadius, frontTopRadius,
                frontBottomRadius, frontBottomRadius, frontBottomRadius, frontBottomRadius
            )
        }

        // 设置背面"重新上传"背景
        val backTopRadius = SystemUtils.dip2px(2.0f).toFloat()
        val backBottomRadius = SystemUtils.dip2px(8.0f).toFloat()
        binding.tvBackAgain.background = GradientDrawable().apply {
            setColor(Color.parseColor("#99000000"))
            shape = GradientDrawable.RECTANGLE
            cornerRadii = floatArrayOf(
                backTopRadius, backTopRadius, backTopRadius, backTopRadius,
                backBottomRadius, backBottomRadius, backBottomRadius, backBottomRadius
            )
        }

        // 设置正面上传按钮点击
        binding.frontUploadButton.setOnClickListener {
            frontPicLauncher.launch(SelectPicActivity.newIntent(this))
        }

        // 设置背面上传按钮点击
        binding.backUploadButton.setOnClickListener {
            backPicLauncher.launch(SelectPicActivity.newIntent(this))
        }

        // The !! on both URIs relies on the button being enabled only after both pickers have set
        // their URIs.
        binding.nextButton.setOnClickListener {
            nextStepLauncher.launch(
                ManualLastStepActivity.createIntent(
                    this, actionType, actionObject,
                    frontImageUri!!, backImageUri!!
                )
            )
        }

        // 设置步骤指示器背景
        val laStep = binding.laStep
        val laStepColor = ContextCompat.getColor(this, R.color.grey_5)
        val laStepCornerRadiusDp = 3.5f
        val laStepDensity = resources.displayMetrics
        // applyDimension converts dp to pixels using the screen density. For example, 3.5 dp at
        // density 2.0 gives 7 px.
        val laStepCornerRadiusPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            laStepCornerRadiusDp,
            laStepDensity
        )

        val laStepDrawable = GradientDrawable().apply {
            setColor(laStepColor)
            shape = GradientDrawable.RECTANGLE
            cornerRadius = laStepCornerRadiusPx
        }
        laStep.background = laStepDrawable

        // 设置步骤指示器背景
        val step = binding.step
        val stepColor = ContextCompat.getColor(this, R.color.blue_primary)
        val stepCornerRadiusDp = 3.5f
        val stepDensity = resources.displayMetrics
        val stepCornerRadiusPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            stepCornerRadiusDp,
            stepDensity
        )

        val stepDrawable = GradientDrawable().apply {
            setColor(stepColor)
            shape = GradientDrawable.RECTANGLE
            cornerRadius = stepCornerRadiusPx
        }
        step.background = stepDrawable
        
    }

    private fun doNothing() {}

    companion object {

        /**
         * These keys are shared by newIntent, which writes the extras, and onCreate, which reads
         * them, so the two sides must stay in step.
         */
        private const val actionTypeKey = "action_type"
        private const val actionObjectKey = "action_object"

        /**
         * This is the entry point callers use to build the launch intent. Both strings are stored
         * under the companion keys, and onCreate reads them back.
         */
        @JvmStatic
        fun newIntent(context: Context, actionType: String, actionObj: String): Intent {
            return Intent(context, ManualMainlandFirstStepActivity::class.java).also {
                it.putExtra(actionTypeKey, actionType)
                it.putExtra(actionObjectKey, actionObj)
            }
        }
    }
}
