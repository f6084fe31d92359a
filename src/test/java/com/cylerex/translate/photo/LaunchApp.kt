/*
 * Starts the app the way a launcher would, with the translation server, a bindable back camera and
 * camera permission in place. It waits until the camera is bound, prints the binding and server
 * URL, saves a PNG of the drawn window, then tears down the activity and camera provider.
 */
package com.cylerex.translate.photo

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import app.camera.CameraFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.FileOutputStream

/** The app's start in its host, `mvn test -Dtest=LaunchApp` (see README). */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {

    @Test
    fun launch() {
        startTranslationServer()
        addBackCamera()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val controller = Robolectric.buildActivity(CameraActivity::class.java, launcher).setup()
        val fragment = controller.get().supportFragmentManager.findFragmentById(R.id.container) as CameraFragment
        idleUntil { fragment.camera != null }
        println("CameraActivity started; back camera bound: ${fragment.camera}; translate.url: ${System.getProperty("translate.url")}")

        val screen = controller.get().window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        // Drawing the decor view renders the whole window as setup laid it out.
        screen.draw(Canvas(bitmap))
        FileOutputStream("target/launch.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to target/launch.png")
        controller.pause().stop().destroy()
        // Releasing the provider leaves nothing bound for later tests in the same JVM.
        releaseCamera()
    }
}
