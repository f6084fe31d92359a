/*
 * Handles a successfully produced bitmap by showing it in the fragment's crop view and ending the
 * busy state. It also re-enables and re-tints the control button and records the crop window's
 * current edges as the fragment's crop rectangle.
 */
package app.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import androidx.core.content.ContextCompat
import com.edmodo.cropper.cropwindow.edge.Edge
import com.cylerex.translate.photo.R
import io.reactivex.functions.Consumer

class CropImageLoader(private val fragment: CameraFragment, private val context: Context) : Consumer<Bitmap> {

    override fun accept(bitmap: Bitmap) {
        // With the safe call, a null cropImageView skips only the image; the remaining UI reset
        // still runs.
        fragment.cropImageView?.setImageBitmap(bitmap)
        fragment.hideProgress()
        fragment.controlButton.isClickable = true
        fragment.controlButton.backgroundTintList = ContextCompat.getColorStateList(context, R.color.color_camera_control)
        // The rectangle is copied from the Edge coordinates as they stand when this runs.
        fragment.cropRect = RectF(
                Edge.LEFT.coordinate,
                Edge.TOP.coordinate,
                Edge.RIGHT.coordinate,
                Edge.BOTTOM.coordinate)
    }
}
