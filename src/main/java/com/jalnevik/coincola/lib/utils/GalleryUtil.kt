/*
 * Writes image bytes into the shared MediaStore images collection so they show up in the system
 * gallery, and reads a video's name, duration and size from its content Uri. The Bitmap and File
 * overloads turn their input into a byte array and pass it to the ByteArray overload, which does
 * all the MediaStore work. That overload inserts a row, writes the bytes through a file descriptor
 * opened on the new Uri, and on Android Q and later then clears the pending flag. If any step
 * fails, it deletes the row and returns null.
 */
package com.jalnevik.coincola.lib.utils

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.annotation.WorkerThread
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

object GalleryUtil {

    /**
     * Encodes the bitmap as lossless PNG, so the ByteArray overload detects the PNG signature and
     * stores the MIME type image/png. Any exception during encoding or insertion is printed and
     * turns into null.
     */
    @WorkerThread
    @JvmStatic
    fun insertImageToGallery(context: Context, name: String, image: Bitmap): Uri? {
        val stream = ByteArrayOutputStream()
        return try {
            image.compress(Bitmap.CompressFormat.PNG, 100, stream)
            insertImageToGallery(context, name, stream.toByteArray())
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } finally {
            stream.close()
            // The bitmap is recycled on success and on failure alike, so the caller must not draw
            // or reuse it after this call.
            image.recycle()
        }
    }

    /**
     * Asks only for display name, duration and size, and builds a VideoInfo from the first row.
     * Returns null when the resolver gives no cursor or the cursor has no rows.
     */
    @SuppressLint("Range")
    @JvmStatic
    fun queryVideoInfo(context: Context, videoUri: Uri): VideoInfo? {
        val cr: ContentResolver = context.contentResolver
        val cursor: Cursor? = cr.query(
            videoUri, arrayOf(
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE
            ), null, null, null
        )
        try {
            if (cursor != null && cursor.moveToFirst()) {
                val name: String = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME))
                val duration: Int = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.DURATION))
                val size: Int = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.SIZE))
                return VideoInfo(videoUri, name, duration, size)
            }
        } finally {
            // Runs even after the return inside the try, so the cursor is closed on every path.
            cursor?.close()
        }
        return null
    }

    /**
     * Reads the whole file into memory before inserting it.
     */
    @WorkerThread
    @JvmStatic
    fun insertImageToGallery(context: Context, name: String, image: File): Uri? {
        return insertImageToGallery(context, name, image.readBytes())
    }

    /**
     * 将保存在应用的临时缓存文件夹中的文件，保存至公共的照片文件夹Pictures中。
     * 使得我们art的照片出现在系统的图库中
     * @param name 在相册中显示的名字
     * @param image 要插入相册的图片数据
     * @return 返回的是该图片在相册中的uri
     */
    @WorkerThread
    @JvmStatic
    fun insertImageToGallery(context: Context, name: String, image: ByteArray): Uri? {
        //设置保存参数到ContentValues中
        val contentValues = ContentValues()
        // 设置文件名
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        // 兼容Android Q和以下版本
        val imageUri: Uri?

        val contentResolver: ContentResolver = context.contentResolver
        // From Q on, the primary external volume is addressed explicitly; older versions use the
        // legacy external content Uri.
        val mediaStoreUri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }


        // 设置文件类型
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, if (isPng(image)) "image/png" else "image/jpeg")
        // 适配Android 10
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            // 设置文件存放路径
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, PathManager.GALLERY_DIRECTORY_PICTURES)

            // 设置文件处于Pending状态
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1)

            contentValues.put(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME, "CoinCola")

            // The row is created first. With IS_PENDING set to 1, the item stays hidden from other
            // apps until the flag is reset after the write.
            imageUri = contentResolver.insert(mediaStoreUri, contentValues)


            try {
                // 执行insert操作
                when{
                    // A null Uri and a descriptor that cannot be opened both become IOException,
                    // so the single catch handles them.
                    imageUri == null -> throw IOException("Failed to create new MediaStore record")
                    // 获取uri对应的fileDescriptor，写入数据到对应的文件中，写完以后关闭fileDescriptor
                    else -> contentResolver.openFileDescriptor(imageUri, "w", null)?.use {
                        // use closes the descriptor once the bytes are written.
                        ParcelFileDescriptor.AutoCloseOutputStream(it).write(image)
                    } ?: throw IOException("Failed to create new MediaStore record")
                }


                // The values are cleared so the update changes only IS_PENDING and does not
                // rewrite the name, type or path.
                contentValues.clear()
                //更新IS_PENDING状态为0
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
                contentResolver.update(imageUri, contentValues, null, null)
            } catch (e: IOException) {
                // Deleting the row keeps a failed write from leaving an empty gallery entry.
                // imageUri is null only when the insert itself failed.
                if (imageUri != null) {
                    contentResolver.delete(imageUri, null, null)
                }
                return null
            }

        }else {
            // Before Q there is no pending flag or relative path, so the row holds only name and
            // MIME type and is visible as soon as it is inserted.
            imageUri = contentResolver.insert(mediaStoreUri, contentValues)


            try {

                when{
                    imageUri == null -> throw IOException("Failed to create new MediaStore record")
                    // 获取uri对应的fileDescriptor，写入数据到对应的文件中，写完以后关闭fileDescriptor
                    else -> contentResolver.openFileDescriptor(imageUri, "w", null)?.use {
                        ParcelFileDescriptor.AutoCloseOutputStream(it).write(image)
                    } ?: throw IOException("Failed to create new MediaStore record")
                }



            } catch (e: IOException) {
                if (imageUri != null) {
                    contentResolver.delete(imageUri, null, null)
                }
                return null
            }
        }
        // The content Uri of the new gallery item.
        return imageUri
    }

    /**
     * True only when the data starts with the four-byte PNG signature. Shorter or different data
     * is labelled image/jpeg by the caller.
     */
    private fun isPng(data: ByteArray): Boolean =
        data.size >= 4 && data[0] == 0x89.toByte() && data[1] == 0x50.toByte() &&
            data[2] == 0x4E.toByte() && data[3] == 0x47.toByte()


}
