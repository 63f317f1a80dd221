package com.jalnevik.coincola.bean.common

import android.net.Uri

/** One gallery folder (MediaStore bucket): its name, cover image and the images in it. */
class BucketBean {
    var id: Long = 0
    var name: String? = null
    var cover: Uri? = null
    val materialList = ArrayList<MaterialBean>()
}
