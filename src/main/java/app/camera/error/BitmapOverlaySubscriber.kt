/*
 * Emits a single bitmap with translations drawn over the recognized text, or an error, to whoever
 * subscribes to the Flowable it backs.
 */
package app.camera.error

import android.content.Context
import android.graphics.Bitmap
import com.google.firebase.ml.vision.text.FirebaseVisionText
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

class BitmapOverlaySubscriber(
    private val renderer: BitmapTextTranslator,
    private val context: Context,
    private val text: FirebaseVisionText,
    private val bitmap: Bitmap
) : FlowableOnSubscribe<Bitmap> {

    @Throws(Exception::class)
    override fun subscribe(emitter: FlowableEmitter<Bitmap>) {
        try {
            // Runs synchronously on the subscribing thread, including the blocking network calls
            // that translate makes for each block.
            val bitmapResult = renderer.drawTranslations(context, text, bitmap)
            if (!emitter.isCancelled) {
                emitter.onNext(bitmapResult)
                emitter.onComplete()
            }
        } catch (ex: Exception) {
            if (!emitter.isCancelled) {
                // tryOnError reports the failure only if the stream can still take it, instead of
                // passing it to the global error handler.
                emitter.tryOnError(ex)
            }
        }
    }
}
