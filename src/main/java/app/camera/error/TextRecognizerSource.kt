/*
 * Runs on-device text recognition on one image when subscribed; the listeners then push the single
 * result or an error into the emitter.
 */
package app.camera.error

import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.text.FirebaseVisionText
import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

class TextRecognizerSource(
    private val image: FirebaseVisionImage
) : FlowableOnSubscribe<FirebaseVisionText> {
    override fun subscribe(emitter: FlowableEmitter<FirebaseVisionText>) {
        val detector = FirebaseVision.getInstance().onDeviceTextRecognizer
        // processImage returns at once; emission happens later, in the listeners.
        detector.processImage(image)
            .addOnSuccessListener(TextSuccessListener(emitter))
            .addOnFailureListener(TextFailureListener(emitter))
    }
}
