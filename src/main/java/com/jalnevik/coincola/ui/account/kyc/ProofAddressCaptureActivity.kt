/*
 * Shows a CameraX preview, takes a JPEG when the capture button is pressed, and passes the saved
 * image to ProofImagePreviewActivity for review. When that screen confirms, the image URI is
 * returned to the caller. onCreate prepares the capture executor and the output folder, then posts
 * initCamera so it runs once previewView is laid out. initCamera wires the button and requests the
 * camera provider; the listener runs on the main thread, stores the provider, picks a lens and
 * binds the preview and capture use cases. takePhoto does nothing until binding has set
 * imageCapture, and handleCropResult forwards the confirmed URI and finishes.
 */
package com.jalnevik.coincola.ui.account.kyc

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Surface
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import com.google.common.util.concurrent.ListenableFuture
import com.jalnevik.coincola.R
import com.jalnevik.coincola.lib.utils.PathManager
import com.jalnevik.coincola.lib.utils.SystemUtils
import com.jalnevik.coincola.sdk.ErrorReporter
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.support.base.BaseBindingActivity
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented
import com.jalnevik.coincola.databinding.ActivityProofAddressCaptureBinding
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class ProofAddressCaptureActivity : BaseBindingActivity<ActivityProofAddressCaptureBinding>() {
    /**
     * Starts as the back lens and is rewritten once the provider is ready; takePhoto also reads it
     * to decide whether to mirror the saved image.
     */
    private var lensFacing: Int = CameraSelector.LENS_FACING_BACK
    private var previewUseCase: Preview? = null
    /**
     * Stays null until bindCameraUseCases builds it, so a capture tap that comes earlier returns
     * without doing anything.
     */
    private var imageCapture: ImageCapture? = null
    /**
     * Assigned in onCreate before any capture can be requested, because takePhoto creates each
     * file in this folder.
     */
    private lateinit var outputDirectory: File

    /**
     * Single-threaded executor on which takePicture delivers its saved or error callbacks; it is
     * shut down in onDestroy.
     */
    private lateinit var cameraExecutor: ExecutorService
    private var camera: Camera? = null
    private var cameraProvider: ProcessCameraProvider? = null

    /**
     * Registered as a field initializer so registration happens during construction, before the
     * activity is started, as the Activity Result API requires.
     */
    private val resultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> handleCropResult(this, result) }

    /**
     * Taking max over min makes the result the same in portrait and landscape, and a tie picks
     * 4:3. For example, 1080x2400 gives 2.222, which is 0.889 from 4:3 and 0.444 from 16:9, so
     * 16:9 is chosen; 1536x2048 gives 1.333, so 4:3 is chosen.
     */
    private fun chooseAspectRatio(width: Int, height: Int): Int {
        val previewRatio = max(width, height) * 1.0 / min(width, height)
        return if (abs(previewRatio - ASPECT_RATIO_4_3) <= abs(previewRatio - ASPECT_RATIO_16_9)) {
            AspectRatio.RATIO_4_3
        } else {
            AspectRatio.RATIO_16_9
        }
    }
    /**
     * Needs cameraProvider to be set already; if it is not, the IllegalStateException below
     * propagates to the catch in onCameraProviderReady.
     */
    private fun bindCameraUseCases() {
        // 获取屏幕尺寸与计算预览宽高比，在比例上更好地渲染预览。
        val metrics = SystemUtils.getScreenDisplay(this)
        Log.d(TAG, "Screen metrics: ${metrics.first()} x ${metrics.last()}")

        val screenAspectRatio = chooseAspectRatio(metrics.first(), metrics.last())
        Log.d(TAG, "Preview aspect ratio: $screenAspectRatio")

        // display is null while the view is detached, so rotation falls back to ROTATION_0.
        val rotation = binding.previewView.display?.rotation ?: Surface.ROTATION_0

        // 我们需要至少一个相机实例才能初始化相机。
        val cameraProvider = cameraProvider ?: throw IllegalStateException("Camera initialization failed.")

        // 即使还有其他摄像头，CameraSelector 也必须在后置或前置之间进行选择。
        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(lensFacing)
            .build()

        // 在绑定新的用例组之前取消绑定任何用例。
        cameraProvider.unbindAll()

        // 预览
        previewUseCase = Preview.Builder()
            // 我们请求宽高比而不是特定的分辨率，以匹配屏幕显示
            .setTargetAspectRatio(screenAspectRatio)
            // 在与设备开始时相同的方向上设置初始目标旋转。
            .setTargetRotation(rotation)
            .build()

        // Binding failures, such as no camera matching the selector, are logged and reported
        // rather than rethrown, so the screen stays open without a live preview.
        try {
            // ImageCapture
            imageCapture = ImageCapture.Builder()
                // 我们请求宽高比而不是特定的分辨率，与预览一样，确保拍照的部分与预览看到的相同
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .setTargetAspectRatio(screenAspectRatio)
                .setJpegQuality(100)
                // 在与设备开始时相同的方向上设置初始目标旋转。
                .setTargetRotation(rotation)
                .build()

            // 在重新绑定用例之前取消所有以前的绑定。
            cameraProvider.unbindAll()
            // 带有生命周期所有者的绑定可用例
            camera = cameraProvider.bindToLifecycle(
                this,
                cameraSelector,
                previewUseCase!!,
                imageCapture!!
            )

            // 将预览用例附加到预览视图，使其在屏幕上可见。
            previewUseCase?.setSurfaceProvider(binding.previewView.surfaceProvider)

        } catch (e: Exception) {
            Log.e(TAG, "Use case binding failed", e)
            ErrorReporter.report(e)
        }
    }

    private fun hasBackCamera(): Boolean {
        return cameraProvider?.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) ?: false
    }

    private fun hasFrontCamera(): Boolean {
        return cameraProvider?.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) ?: false
    }

    /**
     * Only RESULT_OK with a non-null data URI closes this screen. After a retake or a back press
     * on the preview screen, the camera stays open for another shot. The URI is put in as a
     * Parcelable extra under EXTRA_MEDIA_FILE_PATH.
     */
    private fun handleCropResult(activity: ProofAddressCaptureActivity, result: ActivityResult) {
        if (result.resultCode == RESULT_OK) {
            result.data?.data?.let { uri ->
                activity.setResult(RESULT_OK, Intent().putExtra(EXTRA_MEDIA_FILE_PATH, uri))
                activity.finish()
            }
        }
    }

    @SensorsDataInstrumented
    private fun onBackClick(activity: ProofAddressCaptureActivity, it: View) {
        activity.finish()
        SensorsDataAutoTrackHelper.trackViewOnClick(it)
    }

    /**
     * The button is wired before the provider arrives; taps in that gap hit the null check in
     * takePhoto.
     */
    private fun initCamera(activity: ProofAddressCaptureActivity) {
        activity.setupCaptureButton()
        activity.requestCameraProvider()
    }

    private fun requestCameraProvider() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor because bindToLifecycle must be called on the
        // main thread.
        cameraProviderFuture.addListener(
            { onCameraProviderReady(this, cameraProviderFuture) },
            ContextCompat.getMainExecutor(this)
        )
    }

    private fun onCameraProviderReady(
        activity: ProofAddressCaptureActivity,
        cameraProviderFuture: ListenableFuture<ProcessCameraProvider>
    ) {
        try {
            // get() does not block here because the listener only fires after the future has
            // completed; any failure it rethrows is reported below.
            activity.cameraProvider = cameraProviderFuture.get()
            // Front is kept only if it was already selected and exists; otherwise back is used.
            // With neither lens available, the exception is reported and nothing is bound.
            activity.lensFacing = when {
                activity.lensFacing == CameraSelector.LENS_FACING_FRONT && activity.hasFrontCamera() -> CameraSelector.LENS_FACING_FRONT
                activity.hasBackCamera() -> CameraSelector.LENS_FACING_BACK
                else -> throw IllegalStateException("Back and front camera are unavailable")
            }
            activity.bindCameraUseCases()
        } catch (e: Exception) {
            ErrorReporter.report(e)
        }
    }

    private fun takePhoto() {
        val imageCapture = imageCapture ?: return
        // The name is the current time to the millisecond plus .jpg, formatted with Locale.US so
        // the digits stay ASCII whatever the device locale.
        val photoFile = createTimestampedFile(outputDirectory, FILE_NAME_PATTERN, JPG_EXTENSION)
        val metadata = ImageCapture.Metadata().apply {
            // Marks front-lens shots as horizontally reversed so the saved image matches the
            // mirrored preview.
            isReversedHorizontal = lensFacing == CameraSelector.LENS_FACING_FRONT
        }
        val outputOptions = ImageCapture.OutputFileOptions
            .Builder(photoFile)
            .setMetadata(metadata)
            .build()

        // Both callbacks run on cameraExecutor, not on the main thread.
        imageCapture.takePicture(
            outputOptions,
            cameraExecutor,
            object : ImageCapture.OnImageSavedCallback {
                override fun onError(exc: ImageCaptureException) {
                    Log.e(TAG, "Photo capture failed: ${exc.message}", exc)
                    ErrorReporter.report(exc)
                }

                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    // Falls back to a file URI built from photoFile when CameraX reports no
                    // savedUri.
                    val uri = output.savedUri ?: Uri.fromFile(photoFile)
                    Log.d(TAG, "Photo capture succeeded: $uri")
                    resultLauncher.launch(
                        ProofImagePreviewActivity.createIntent(
                            this@ProofAddressCaptureActivity,
                            uri
                        )
                    )
                }
            }
        )

        // The flash is scheduled independently of the save: white appears 100 ms after the tap and
        // clears 50 ms later, whether or not the capture succeeds.
        binding.root.postDelayed(
            { showCaptureFlash(this) },
            CAPTURE_FLASH_DELAY_MS
        )
    }

    private fun showCaptureFlash(activity: ProofAddressCaptureActivity) {
        // Setting the root's foreground paints white over the whole layout, including the preview.
        activity.binding.root.foreground = ColorDrawable(Color.WHITE)
        activity.binding.root.postDelayed(
            { hideCaptureFlash(activity) },
            FLASH_OFF_DELAY_MS
        )
    }

    private fun hideCaptureFlash(activity: ProofAddressCaptureActivity) {
        activity.binding.root.foreground = null
    }

    private fun setupCaptureButton() {
        binding.captureButton.setOnClickListener {
            onCaptureClick(this, it)
        }
    }

    @SensorsDataInstrumented
    private fun onCaptureClick(activity: ProofAddressCaptureActivity, it: View) {
        activity.takePhoto()
        SensorsDataAutoTrackHelper.trackViewOnClick(it)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The status bar colour is set before super.onCreate.
        SystemUtils.setStatusBarColor(this, resources.getColor(R.color.black))
        super.onCreate(savedInstanceState)
        cameraExecutor = Executors.newSingleThreadExecutor()
        outputDirectory = getOutputDirectory(this)
        binding.backButton.setOnClickListener { onBackClick(this, it) }
        // Posting to previewView defers camera setup until the view is attached, so its display
        // and rotation are available when binding.
        binding.previewView.post { initCamera(this) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdown stops new tasks but lets an already queued save callback run.
        cameraExecutor.shutdown()
        // Releases the camera; the provider is null if it never finished loading.
        cameraProvider?.unbindAll()
    }

    override fun onStart() {
        super.onStart()
        // Paired with trackPageEnd in onStop, so each visible period is timed as one page view.
        EventTracker.trackPageStart()
    }

    override fun onStop() {
        super.onStop()
        EventTracker.trackPageEnd("kyc_take_photo_page")
    }

    companion object {
        /**
         * Public so the launching screen can read the returned URI from the result intent.
         */
        const val EXTRA_MEDIA_FILE_PATH = "MediaFilePath"
        private const val TAG = "DocumentCaptureActivity"
        private const val ASPECT_RATIO_4_3 = 4.0 / 3.0
        private const val ASPECT_RATIO_16_9 = 16.0 / 9.0
        private const val FILE_NAME_PATTERN = "yyyy-MM-dd-HH-mm-ss-SSS"
        /**
         * Delay before the white flash appears; FLASH_OFF_DELAY_MS is how long it stays.
         */
        private const val CAPTURE_FLASH_DELAY_MS = 100L
        private const val FLASH_OFF_DELAY_MS = 50L
        private const val JPG_EXTENSION = ".jpg"

        /**
         * Creates a Camera folder under the photos path. If it still does not exist after mkdirs,
         * the app's internal files directory is used instead, so takePhoto always gets a
         * directory.
         */
        private fun getOutputDirectory(context: Context): File {
            val appContext = context.applicationContext
            PathManager.getCameraPath()
            val photoPath = PathManager.getExternalPathPhotos(appContext)
            val mediaDirectory = File(photoPath, "Camera").apply { mkdirs() }

            return if (mediaDirectory.exists()) mediaDirectory else appContext.filesDir
        }

        private fun createTimestampedFile(directory: File, pattern: String, extension: String): File {
            return File(
                directory,
                SimpleDateFormat(pattern, Locale.US).format(System.currentTimeMillis()) + extension
            )
        }

        fun createIntent(context: Context): Intent {
            return Intent(context, ProofAddressCaptureActivity::class.java)
        }
    }
}
