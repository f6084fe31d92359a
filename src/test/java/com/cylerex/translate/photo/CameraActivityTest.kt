/*
 * Drives CameraActivity through Robolectric and checks its CameraFragment end to end: hand-off to
 * another camera app, permission refusal, camera error and binding, capture start, a translation
 * painted over a photo, the no-text case, Back, and language names. Each test launches through
 * launch or launchWithPhoto, and release tears down the activity and camera provider afterwards.
 * launchWithPhoto skips the capture by calling showPhoto directly, and background work is awaited
 * with idleUntil.
 */
package com.cylerex.translate.photo

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.camera.CameraFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** CameraActivity as the phone starts it, and the CameraFragment it shows. */
@RunWith(RobolectricTestRunner::class)
class CameraActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<CameraActivity>
    private val activity get() = controller.get()
    /**
     * Looked up again on every access, so it follows the activity current at that time.
     */
    private val fragment get() = activity.supportFragmentManager.findFragmentById(R.id.container) as CameraFragment

    @After
    fun release() {
        // Every test must have called launch, or reading the lateinit controller throws here.
        controller.pause().stop().destroy()
        releaseCamera()
    }

    private fun launch(grant: Boolean = true, intent: Intent? = null) {
        // Permission is granted before setup runs create, start and resume, so the activity sees
        // it from the start.
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        controller = Robolectric.buildActivity(CameraActivity::class.java, intent).setup()
    }

    private fun languages(source: String, target: String) =
        Intent(app, CameraActivity::class.java).putExtra("source_language", source).putExtra("target_language", target)

    /** Launches and shows the photo in the crop view, as a finished capture would. */
    private fun launchWithPhoto(photo: Bitmap = printedPhoto(300, 200), intent: Intent? = null) {
        launch(intent = intent)
        fragment.showPhoto(photo)
        // One looper pass lets the posted preview hiding and crop loading run.
        idleUntil { true }
    }

    /**
     * Only a down event is dispatched; one looper pass then lets the work it posts run.
     */
    private fun press(keyCode: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        idleUntil { true }
    }

    private fun shown(): Bitmap =
        (fragment.cropImageView!!.findViewById<ImageView>(com.edmodo.cropper.R.id.ImageView_image).drawable as BitmapDrawable).bitmap

    @Test
    fun handsOffToTranslateAppCameraAndFinishes() {
        // Registering an activity with a matching filter makes the hand-off intent resolvable; the
        // test then expects that action to be started and the activity to be finishing.
        val component = ComponentName("com.cylerex.translate", "com.cylerex.translate.Camera")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component,
            IntentFilter("com.cylerex.translate.CAMERA").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        launch()
        assertEquals("com.cylerex.translate.CAMERA", shadowOf(activity).nextStartedActivity.action)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun refusedCameraFinishes() {
        launch(grant = false)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())
        // Feeding a denial back for the recorded request must finish the activity.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun grantedCameraWithoutDeviceShowsFragmentAndCameraError() {
        // No camera was added, so binding fails, a toast starting with the camera_error text
        // appears and camera stays null.
        launch()
        idleUntil { ShadowToast.getLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.camera_error)))
        assertNull(fragment.camera)
    }

    @Test
    fun backCameraBindsTakesTapsAndStartsCapture() {
        addBackCamera()
        launch()
        idleUntil { fragment.camera != null }
        // A tap at (100, 100) must be consumed; the following click must disable the button and
        // show the progress bar.
        assertTrue(fragment.previewView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100f, 100f, 0)))
        fragment.controlButton.performClick()
        assertFalse(fragment.controlButton.isClickable)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progress).visibility)
    }

    @Test
    fun controlButtonPaintsTranslationOverPrintedWords() {
        startTranslationServer()
        val photo = printedPhoto(300, 200, "HELLO FRIEND" to 110f)
        launchWithPhoto(photo, languages("en", "fr"))
        fragment.controlButton.performClick()
        // Waits until the crop view holds a different bitmap object than the photo passed in.
        idleUntil { shown() !== photo }
        // Counts differing pixels in the 240x40 band x 30..269, y 80..119 around the printed line;
        // more than 200 of its 9600 pixels must change.
        val changed = (30 until 270).sumOf { x -> (80 until 120).count { y -> shown().getPixel(x, y) != photo.getPixel(x, y) } }
        assertTrue("changed pixels: $changed", changed > 200)
        assertTrue(fragment.controlButton.isClickable)
    }

    @Test
    fun volumeDownOnPhotoWithoutTextShowsNoContent() {
        // A blank photo goes through the whole translate path and must end in a snackbar with the
        // no_content_identified text, after which the button is clickable again.
        launchWithPhoto()
        press(KeyEvent.KEYCODE_VOLUME_DOWN)
        assertFalse(fragment.controlButton.isClickable)
        idleUntil {
            activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text == app.getString(R.string.no_content_identified)
        }
        assertTrue(fragment.controlButton.isClickable)
    }

    @Test
    fun backGoesFromPhotoToPreviewThenCloses() {
        launchWithPhoto()
        assertEquals(View.GONE, fragment.previewView.visibility)
        // The first Back swaps the crop view for the preview without finishing; the second
        // finishes.
        press(KeyEvent.KEYCODE_BACK)
        assertEquals(View.VISIBLE, fragment.previewView.visibility)
        assertEquals(View.GONE, fragment.cropImageView!!.visibility)
        assertFalse(activity.isFinishing)
        press(KeyEvent.KEYCODE_BACK)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun languageExtrasShowLanguageNames() {
        launch(intent = languages("fr", "de"))
        assertEquals("French", activity.findViewById<TextView>(R.id.source_language).text)
        assertEquals("German", activity.findViewById<TextView>(R.id.target_language).text)
    }
}
