package app.camera.error

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.ml.vision.text.FirebaseVisionText
import io.reactivex.FlowableEmitter

internal class TextSuccessListener(private val emitter: FlowableEmitter<FirebaseVisionText>) :
    OnSuccessListener<FirebaseVisionText> {
    override fun onSuccess(visionText: FirebaseVisionText) {
        // Results that arrive after downstream cancels are dropped. A successful task yields at
        // most one item, then completes.
        if (!emitter.isCancelled) {
            // No recognized text counts as an error
            if (visionText.textBlocks.isEmpty()) {
                emitter.tryOnError(CameraException())
            } else {
                emitter.onNext(visionText)
                emitter.onComplete()
            }

        }
    }
}
