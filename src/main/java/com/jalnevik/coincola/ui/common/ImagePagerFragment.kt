/*
 * One page of the image pager. It reads its image bean from the arguments set by newInstance,
 * loads the bean's originUri into the root view with Coil, and closes the host activity when the
 * image is tapped.
 */
package com.jalnevik.coincola.ui.common

import android.os.Bundle
import android.view.View
import coil.imageLoader
import coil.request.ImageRequest
import com.jalnevik.coincola.bean.common.ImageBrowserBean
import com.jalnevik.coincola.support.base.BaseBindingFragment
import com.jalnevik.coincola.databinding.FragmentImagePagerBinding

/**
 * 通用图片查看
 */
class ImagePagerFragment : BaseBindingFragment<FragmentImagePagerBinding>() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Nothing is loaded when the arguments carry no bean, and the thumbnail URI is not used
        // here.
        arguments?.getParcelable<ImageBrowserBean>(EXTRA_IMAGE_BEAN)?.let { image ->
            binding.root.context.imageLoader.enqueue(
                ImageRequest.Builder(binding.root.context)
                    .data(image.originUri)
                    .target(binding.root)
                    .build()
            )
        }

        binding.root.setOnViewTapListener { view, x, y ->
            activity?.finish()
        }
    }

    companion object {
        private const val EXTRA_IMAGE_BEAN = "image_bean"

        @JvmStatic
        fun newInstance(bean: ImageBrowserBean): ImagePagerFragment {
            return ImagePagerFragment().apply {
                // The bean is kept in the arguments bundle, which the fragment manager restores
                // when it recreates the fragment.
                arguments = Bundle().apply {
                    putParcelable(EXTRA_IMAGE_BEAN, bean)
                }
            }
        }
    }
}
