/*
 * Turns a recognized-text result into a Flowable that, once subscribed, emits the image's bitmap
 * with translated text painted over each recognized block.
 */
package app.camera.error

import android.content.Context
import android.graphics.Bitmap
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.text.FirebaseVisionText
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.functions.Function
import org.reactivestreams.Publisher

class BitmapOverlayMapper(
    private val renderer: BitmapTextTranslator,
    private val context: Context,
    private val image: FirebaseVisionImage
) : Function<FirebaseVisionText, Publisher<Bitmap>> {
    @Throws(Exception::class)
    override fun apply(visionText: FirebaseVisionText): Publisher<Bitmap> {
        // Nothing is drawn here; BitmapOverlaySubscriber does the work on subscription, and BUFFER
        // holds its single bitmap until it is requested.
        return Flowable.create(
            BitmapOverlaySubscriber(renderer, context, visionText, image.bitmap),
            BackpressureStrategy.BUFFER
        )
    }

}
