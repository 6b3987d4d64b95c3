package com.example.chaikaenergy

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Фото: исходный [Bitmap], готовый [ImageBitmap] и соотношение сторон. */
class LoadedPhoto(
    val bitmap: Bitmap,
) {
    val image: ImageBitmap = bitmap.asImageBitmap()
    /**
     * A zero-height bitmap makes this Infinity or NaN instead of throwing. Example: 4000×3000
     * gives 1.333.
     */
    val aspect: Float = bitmap.width.toFloat() / bitmap.height
}
