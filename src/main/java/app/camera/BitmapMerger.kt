package app.camera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import com.edmodo.cropper.cropwindow.edge.Edge
import io.reactivex.functions.Function

/**
 * Draws the translated bitmap over a copy of the base bitmap, at the crop window's left and top
 * edge coordinates.
 */
class BitmapMerger(private val fragment: CameraFragment, private val baseBitmap: Bitmap) : Function<Bitmap, Bitmap> {
    override fun apply(translationBitmap: Bitmap): Bitmap {

        // create a bitmap to save combined images
        val combinedBitmap = Bitmap.createBitmap(baseBitmap.width, baseBitmap.height, baseBitmap.config)

        // create a new canvas and previous image and merge bitmap
        val canvas = Canvas(combinedBitmap)
        canvas.drawBitmap(baseBitmap, 0f, 0f, null)
        // The output keeps the base size, so any part of the overlay beyond it is clipped.
        canvas.drawBitmap(translationBitmap, Edge.LEFT.coordinate, Edge.TOP.coordinate, Paint())
        canvas.save()
        canvas.restore()
        return combinedBitmap
    }
}
