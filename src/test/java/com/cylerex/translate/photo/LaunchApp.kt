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

/**
 * Starts the app in its host (`mvn test -Dtest=LaunchApp`): the phone has a back camera and CAMERA
 * granted, the translation stand-in is up, and the launcher's intent starts CameraActivity. Prints
 * what started and saves the screen to target/launch.png.
 */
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
        println("CameraActivity started; CameraFragment bound the back camera (${fragment.camera}); " +
            "translations from ${System.getProperty("translate.url")}")

        val screen = controller.get().window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        FileOutputStream("target/launch.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to target/launch.png")
        controller.pause().stop().destroy()
        releaseCamera()
    }
}
