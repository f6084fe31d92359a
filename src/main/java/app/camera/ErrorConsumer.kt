/*
 * Handles a failed processing step by undoing the busy state that CropImageLoader otherwise ends.
 * It hides progress, shows a short "no content" message, and restores the control button's
 * clickability and tint.
 */
package app.camera

import android.content.Context
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.cylerex.translate.photo.R
import io.reactivex.functions.Consumer

class ErrorConsumer(private val fragment: CameraFragment, private val context: Context) : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        throwable.printStackTrace()
        fragment.hideProgress()
        // requireView() throws when the view is null, so this check keeps detached fragments from
        // crashing.
        if (fragment.view != null) {
            Snackbar.make(fragment.requireView(), R.string.no_content_identified, Snackbar.LENGTH_SHORT).show()
        }
        // The button is re-enabled even when no message could be shown.
        fragment.controlButton.isClickable = true
        fragment.controlButton.backgroundTintList = ContextCompat.getColorStateList(context, R.color.color_camera_control)
    }

}
