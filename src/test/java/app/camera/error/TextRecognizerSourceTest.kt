/*
 * Tests TextRecognizerSource on printed photos: two lines come back as separate blocks with boxes
 * where they were drawn, and a photo with no text ends the Flowable with CameraException.
 */
package app.camera.error

import com.cylerex.translate.photo.idleUntil
import com.cylerex.translate.photo.printedPhoto
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.text.FirebaseVisionText
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextRecognizerSourceTest {

    /**
     * Subscribes a test subscriber and pumps the main looper until one value or one error has
     * arrived.
     */
    private fun recognize(image: FirebaseVisionImage) =
        Flowable.create(TextRecognizerSource(image), BackpressureStrategy.BUFFER).test()
            .also { subscriber -> idleUntil { subscriber.valueCount() + subscriber.errorCount() > 0 } }

    @Test
    fun twoSeparateLinesBecomeBlocksWherePrinted() {
        // Baselines 80 and 420 with 32-pixel text starting at x=40: the first box should sit
        // roughly between 40 and 100 vertically, and the second should start near x=40, as the
        // ranges allow.
        val photo = printedPhoto(600, 500, "HELLO WORLD" to 80f, "OPEN BOOK" to 420f)
        val text: FirebaseVisionText = recognize(FirebaseVisionImage.fromBitmap(photo)).assertComplete().values().single()

        val hello = text.textBlocks.single { it.text.contains("HELLO WORLD") }
        val open = text.textBlocks.single { it.text.contains("OPEN BOOK") }
        assertTrue(hello.boundingBox.toString(), hello.boundingBox!!.top in 40..80 && hello.boundingBox!!.bottom in 60..100)
        assertTrue(open.boundingBox.toString(), open.boundingBox!!.top in 380..420 && open.boundingBox!!.left in 30..50)
        // The first corner point must be the box's top-left.
        assertEquals(hello.boundingBox!!.left, hello.cornerPoints!![0].x)
    }

    @Test
    fun blankImageEndsInCameraException() {
        val blank = printedPhoto(300, 200)
        recognize(FirebaseVisionImage.fromBitmap(blank)).assertError(CameraException::class.java)
    }
}
