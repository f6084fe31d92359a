/*
 * Supplies shared setup for the Robolectric tests: a translation server run as its own process, a
 * back camera CameraX can bind, a loop that pumps the main looper until a condition holds,
 * teardown of the process-wide camera provider, and white photos with printed text.
 * startTranslationServer and addBackCamera must run before the code under test needs them, and
 * releaseCamera after each test that started the camera.
 */
package com.cylerex.translate.photo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.os.Looper
import android.util.Size
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.StreamConfigurationMapBuilder
import androidx.camera.lifecycle.ProcessCameraProvider
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration

/** Starts stubs/server/TranslationServer.java once on a free loopback port and points translate.url at it. */
fun startTranslationServer() {
    // The translate.url property doubles as the started flag, so only the first call in a JVM
    // starts a server; a caller that changes the property must restore it.
    if (System.getProperty("translate.url") != null) return
    // Binding port 0 and closing the socket yields a free port for the server to bind next.
    val port = ServerSocket(0).use { it.localPort }
    val java = File(System.getProperty("java.home"), "bin/java").path
    // The server runs on the tests' own Java installation and shares their output; the shutdown
    // hook stops it when the JVM exits.
    val server = ProcessBuilder(java, "stubs/server/TranslationServer.java", port.toString()).inheritIO().start()
    Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
    val deadline = System.currentTimeMillis() + 30_000
    // Polls every 100 ms until a connection succeeds; check throws if the process has died or 30
    // seconds have passed.
    while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
        check(server.isAlive && System.currentTimeMillis() < deadline) { "translation server did not start" }
        Thread.sleep(100)
    }
    System.setProperty("translate.url", "http://127.0.0.1:$port/v1/translate")
}

/** Gives the phone a back camera that CameraX can bind. */
fun addBackCamera() {
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    // Declares a back-facing, limited-level camera with a 640x480 active array; each of the three
    // listed formats gets the output sizes 640x480 and 320x240.
    shadowOf(characteristics).apply {
        set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK)
        set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 640, 480))
        val map = StreamConfigurationMapBuilder.newBuilder()
        for (format in intArrayOf(0x21, 0x23, 0x22)) {
            for (size in arrayOf(Size(640, 480), Size(320, 240))) map.addOutputSize(format, size)
        }
        set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
    }
    val cameraManager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)
    // Registered as camera "0" in the shadow CameraManager, where CameraX looks for cameras.
    Shadow.extract<ShadowCameraManager>(cameraManager).addCamera("0", characteristics)
}

/** Runs the main looper until the condition holds, as the phone's main thread would. */
fun idleUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 60_000
    while (true) {
        // Each pass runs 20 ms of main-looper time and then checks, so idleUntil { true } runs
        // exactly one pass; the real sleep lets background threads move on, and a condition still
        // false after 60 seconds throws IllegalStateException.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(20)
    }
}

/** Unbinds and shuts down the process-wide camera provider that CameraFragment set up. */
fun releaseCamera() {
    // Waits for the same provider future CameraFragment used, unbinds every use case and shuts the
    // provider down, so the next test starts with nothing bound.
    val provider = ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication())
    idleUntil { provider.isDone }
    provider.get().unbindAll()
    val shutdown = provider.get().shutdownAsync()
    idleUntil { shutdown.isDone }
}

/** A white photo with each line printed in black at its baseline. */
fun printedPhoto(width: Int, height: Int, vararg lines: Pair<String, Float>): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE)
    val paint = Paint().apply { color = Color.BLACK; textSize = 32f; isAntiAlias = true }
    // Each line starts at x=40 in 32-pixel black text; with no lines the photo stays plain white.
    for ((text, baseline) in lines) canvas.drawText(text, 40f, baseline, paint)
    return bitmap
}
