/*
 * Turns a gallery or camera Uri into a Bitmap whose long side is at most about 2048 px, and
 * creates files for camera shots. load reads the source twice: first for the image bounds only,
 * then for the pixels at a power-of-two inSampleSize. Any unreadable source ends as null.
 */
package com.example.chaikaenergy

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File

/** Чтение фото из галереи или камеры и файлы для снимков камеры. */
object ImageUtils {
    // Long side of a loaded photo stays at most about this many pixels.
    private const val MAX_SIDE_PX = 2048

    /** Decodes the photo scaled down by inSampleSize; null when it can't be read. */
    fun load(context: Context, uri: Uri): Bitmap? = try {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode returns no bitmap and fills in only outWidth and outHeight. Because
        // it consumes the stream, a second stream is opened below.
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // Covers a null stream and undecodable data, since both leave the bounds unset.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            null
        } else {
            var sample = 1
            // Example: for 6000×4000, 6000/1 and 6000/2 both exceed 2048, while 6000/4 = 1500 does
            // not. So sample = 4, and the bitmap is about 1500×1000.
            while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE_PX) sample *= 2
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        }
    } catch (e: Exception) {
        // Any failure, such as a revoked permission or an I/O error, is reported only as null.
        null
    }

    /** New .jpg in cache/camera, the folder that res/xml/file_paths.xml shares. */
    fun newCameraFile(context: Context): File {
        // mkdirs does nothing when the folder already exists.
        val dir = File(context.cacheDir, "camera").apply { mkdirs() }
        // createTempFile adds a unique part to the name, so repeated shots never overwrite each
        // other.
        return File.createTempFile("photo_", ".jpg", dir)
    }
}
