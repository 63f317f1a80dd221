// Part of the identity-capture SDK stand-in (the SDK is not served by any registry): the screen that runs a flow.
// The device's camera app takes each document side (a photo) and the face (a short video); the captures are kept
// in the app's files under ixsafen/ and handed back to the app, which uploads them.
package com.ixsafen.android.sdk.capture

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.ixsafen.android.sdk.capture.component.active.video.capture.presentation.host.MotionHostFragment
import com.ixsafen.android.sdk.capture.ui.options.FlowStep
import com.ixsafen.android.sdk.capture.upload.Captures
import com.ixsafen.android.sdk.capture.upload.Document
import com.ixsafen.android.sdk.capture.upload.DocumentSide
import com.ixsafen.android.sdk.capture.upload.Face
import com.ixsafen.android.sdk.capture.upload.FaceCaptureVariant
import java.io.File
import java.io.IOException
import java.util.UUID

internal class IxsafenActivity : AppCompatActivity() {

    private lateinit var config: IxsafenConfig
    private var step = 0
    private val sides = ArrayList<String>()
    private var document: Document? = null
    private var face: Face? = null

    /** The camera app is in front: leaving for it is not leaving the flow. */
    private var capturing = false

    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        capturing = false
        if (bitmap == null) finish() else saveOrFail("jpg") { it.outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out) } }
            ?.let { id -> sides += id; next() }
    }

    private val recordVideo = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        capturing = false
        val uri = result.data?.data
        if (result.resultCode != RESULT_OK || uri == null) finish()
        else saveOrFail("mp4") { file -> contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } } }
            ?.let { id -> supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, MotionHostFragment.createInstance(captureFile(id, "mp4").path)).commit() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        config = intent.getParcelableExtra(EXTRA_CONFIG)!!
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            step = savedInstanceState.getInt(KEY_STEP)
            sides += savedInstanceState.getStringArrayList(KEY_SIDES)!!
            document = savedInstanceState.getParcelable(KEY_DOCUMENT)
            face = savedInstanceState.getParcelable(KEY_FACE)
        } else if (config.flowSteps.isEmpty()) {
            fail("The flow has no steps")
        } else {
            next()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_STEP, step)
        outState.putStringArrayList(KEY_SIDES, sides)
        outState.putParcelable(KEY_DOCUMENT, document)
        outState.putParcelable(KEY_FACE, face)
    }

    override fun onStop() {
        super.onStop()
        if (config.exitWhenSentToBackground && !capturing && !isChangingConfigurations && !isFinishing) finish()
    }

    /** Called by the motion flow's upload screen once the user has confirmed the face video. */
    fun onFaceCaptured(filePath: String) {
        face = Face(File(filePath).nameWithoutExtension, FaceCaptureVariant.MOTION)
        step++
        next()
    }

    /** Takes the current step's next capture, or moves on; after the last step hands the captures back. */
    private fun next() {
        val current = config.flowSteps.getOrNull(step)
        when {
            current == null -> {
                setResult(RESULT_OK, Intent().putExtra(EXTRA_CAPTURES, Captures(document, face)))
                finish()
            }
            current.kind == FlowStep.Kind.FACE_MOTION -> {
                capturing = true
                recordVideo.launch(Intent(MediaStore.ACTION_VIDEO_CAPTURE))
            }
            sides.size < current.documentType!!.sides -> {
                capturing = true
                takePicture.launch(null)
            }
            else -> {
                document = Document(DocumentSide(sides[0]), sides.getOrNull(1)?.let { DocumentSide(it) })
                sides.clear()
                step++
                next()
            }
        }
    }

    /** Writes a new capture; returns its id, or ends the flow with an error when it cannot be kept. */
    private fun saveOrFail(extension: String, write: (File) -> Unit): String? {
        val id = UUID.randomUUID().toString()
        return try {
            captureFile(id, extension).also { it.parentFile!!.mkdirs() }.let(write)
            id
        } catch (e: IOException) {
            fail("The capture could not be kept: ${e.message}")
            null
        }
    }

    private fun captureFile(id: String, extension: String) = File(filesDir, "ixsafen/$id.$extension")

    private fun fail(message: String) {
        setResult(RESULT_ERROR, Intent().putExtra(EXTRA_ERROR, message))
        finish()
    }

    companion object {
        const val EXTRA_CONFIG = "ixsafen_config"
        const val EXTRA_CAPTURES = "ixsafen_captures"
        const val EXTRA_ERROR = "ixsafen_error"
        const val RESULT_ERROR = RESULT_FIRST_USER
        private const val KEY_STEP = "step"
        private const val KEY_SIDES = "sides"
        private const val KEY_DOCUMENT = "document"
        private const val KEY_FACE = "face"
    }
}
