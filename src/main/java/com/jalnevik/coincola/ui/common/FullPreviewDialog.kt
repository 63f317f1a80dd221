/*
 * Shows one captured image or looping video full-screen and lets the user retake or accept it. The
 * media type and Uri travel in the arguments bundle built by newInstance and are read in
 * onViewCreated, which picks the image or video branch. Accepting dismisses the dialog and posts
 * the Uri under SOURCE_KEY as a fragment result keyed REQUEST_KEY, which the hosting activity
 * listens for; retaking only dismisses.
 */
package com.jalnevik.coincola.ui.common

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.setFragmentResult
import coil.imageLoader
import coil.request.ImageRequest
import com.jalnevik.coincola.R
import com.jalnevik.coincola.databinding.FragmentFullPreviewBinding
import kotlin.jvm.JvmStatic

/**
 * 图片全屏
 */
class FullPreviewDialog : DialogFragment() {

    /**
     * Assigned in onCreateView; every other use comes after that, in onViewCreated and the click
     * handlers.
     */
    lateinit var binding: FragmentFullPreviewBinding
    // 存储要显示的媒体文件的URI
    var source: Uri? = null
    // 表示媒体类型的变量，默认为图片类型
    var mediaType = IMAGE_MEDIA

    /**
     * Coil loads the Uri asynchronously, with the image view as the request's target.
     */
    private fun imageDataBinding() {
        // 设置使用图片按钮的文本
        binding.useButton.text = getString(R.string.common_use_picture)
        // 将图片视图设置为可见
        binding.imagePreview.visibility = View.VISIBLE
        // 将视频视图设置为不可见
        binding.videoPreview.visibility = View.GONE
        // 创建图片加载请求，将媒体数据源加载到指定的图片视图中
        val requestBuilder = ImageRequest.Builder(binding.imagePreview.context)
            .data(source) // 设置媒体数据源
            .target(binding.imagePreview) // 设置目标视图为指定的图片视图
        // 获取图片加载器实例，并加入图片加载队列
        binding.imagePreview.context.imageLoader.enqueue(requestBuilder.build())
    }

    private fun videoDataBinding() {
        // 设置使用视频按钮的文本
        binding.useButton.text = getString(R.string.common_use_video)
        // 将图片视图设置为不可见
        binding.imagePreview.visibility = View.GONE
        // 将视频视图设置为可见
        binding.videoPreview.visibility = View.VISIBLE
        // 设置视频视图的URI
        binding.videoPreview.setVideoURI(source)
        // 视频准备完成时循环播放并开始播放视频
        binding.videoPreview.setOnPreparedListener {
            it.isLooping = true
            it.start()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The style has to be set here, before the dialog is created, for the full-screen theme to
        // apply.
        setStyle(STYLE_NO_TITLE, R.style.AppTheme_Dialog_FullScreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentFullPreviewBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 获取 Fragment 参数中的媒体类型和源数据
        val bundle = arguments
        // Without arguments neither view is bound and source stays null, so the use button would
        // post a null Uri.
        if (bundle != null) {
            // A missing type falls back to IMAGE_MEDIA.
            mediaType = bundle.getInt(MEDIA_TYPE, IMAGE_MEDIA)
            source = bundle.getParcelable(MEDIA_SOURCE)
            // 根据媒体类型进行不同的数据绑定操作
            when (mediaType) {
                IMAGE_MEDIA -> {
                    imageDataBinding()
                }
                VIDEO_MEDIA -> {
                    videoDataBinding()
                }
                else -> {
                    // Any value other than the two media constants ends in an exception here.
                    throw IllegalArgumentException("$mediaType is not support MediaType")
                }
            }
        }

        // 设置重新拍摄按钮的点击事件
        binding.retakeButton.setOnClickListener {
            // 重新拍摄时直接关闭当前对话框
            dismiss()
        }
        // 设置使用文件按钮的点击事件
        binding.useButton.setOnClickListener {
            // 关闭当前对话框
            dismiss()
            // 发射一个带有源数据的结果，并通知监听器
            val result = bundleOf(SOURCE_KEY to source)
            // The result goes to the listener registered under REQUEST_KEY on the parent fragment
            // manager, which is CameraXActivity's supportFragmentManager when shown through
            // showFullPreview.
            setFragmentResult(REQUEST_KEY, result)
        }
    }

    companion object {
        // 定义请求键常量，用于标识请求
        const val REQUEST_KEY = "FullPreviewRequest"
        // 定义资源键常量，用于标识请求中的源数据
        const val SOURCE_KEY = "SourceKey"
        // 定义媒体类型常量
        private const val MEDIA_TYPE = "MediaType"
        // 定义媒体源常量
        private const val MEDIA_SOURCE = "MediaSource"
        // 定义图片媒体类型的常量
        const val IMAGE_MEDIA = 0x1
        // 定义视频媒体类型的常量
        const val VIDEO_MEDIA = 0x2

        /**
         * Values go into arguments rather than fields so they survive the fragment being
         * recreated; onViewCreated reads them back.
         */
        @JvmStatic
        fun newInstance(mediaType: Int, source: Uri): FullPreviewDialog {
            return FullPreviewDialog().apply {
                arguments = Bundle().apply {
                    putInt(MEDIA_TYPE, mediaType)
                    putParcelable(MEDIA_SOURCE, source)
                }
            }
        }
    }

}
