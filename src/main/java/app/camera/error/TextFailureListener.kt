/*
 * Forwards a failed text-recognition task to the Flowable as an error, after printing its stack
 * trace, unless downstream has already cancelled.
 */
package app.camera.error

import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.ml.vision.text.FirebaseVisionText
import io.reactivex.FlowableEmitter

internal class TextFailureListener(private val emitter: FlowableEmitter<FirebaseVisionText>) :
    OnFailureListener {
    override fun onFailure(e: Exception) {
        e.printStackTrace()
        if (!emitter.isCancelled) {
            emitter.tryOnError(e)
        }
    }
}
