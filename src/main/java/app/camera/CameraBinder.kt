/*
 * Sets up the CameraX pipeline for CameraFragment when it is run as a Runnable. It gets the camera
 * provider from the future and builds preview, image capture and image analysis use cases that
 * share the same rotation. It clears any earlier bindings, then binds the new ones to the
 * fragment's lifecycle. The camera and imageCapture results are written back onto the fragment,
 * and failures are passed to the fragment's error display.
 */
package app.camera

import android.content.Context
import android.util.Log
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import com.google.common.util.concurrent.ListenableFuture

class CameraBinder(
        private val fragment: CameraFragment,
        private val cameraProviderFuture : ListenableFuture<ProcessCameraProvider>,
        private val aspectRatio : Int,
        private val rotation : Int,
        private val previewView: PreviewView,
        private val width :Int,
        private val height :Int,
        private val cameraSelector : CameraSelector,
        private val context: Context) : Runnable {
    /**
     * Future.get() blocks until the provider is ready, so the calling thread waits here; every use
     * case below needs this provider.
     */
    override fun run() {
        // CameraProvider
        val cameraProvider = cameraProviderFuture.get()

        // Preview
        val preview = Preview.Builder()
                .setTargetAspectRatio(aspectRatio)
                .setTargetRotation(rotation)
                .build()
        // Preview frames are drawn onto the fragment's PreviewView surface.
        preview.setSurfaceProvider(previewView.surfaceProvider)
        // ImageCapture
        fragment.imageCapture = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .setTargetRotation(rotation)
                .setTargetResolution(Size(width, height))
                .build()

        // ImageAnalysis
        val imageAnalysis = ImageAnalysis.Builder()
                .setTargetAspectRatio(aspectRatio)
                .setTargetRotation(rotation)
                .build()

        // clear
        cameraProvider.unbindAll()

        // Binding
        try {
            // unbindAll just above removes use cases from any earlier run, so this call replaces
            // them rather than adding to them.
            fragment.camera = cameraProvider.bindToLifecycle(
                    fragment, cameraSelector, preview, fragment.imageCapture, imageAnalysis)
            // The touch listener is attached only when binding succeeds, so touches are not
            // handled without a bound camera.
            fragment.previewView.setOnTouchListener(fragment)
        } catch (exc: Exception) {
            Log.e("CameraFragment", "Use case binding failed", exc)
            // Both the log entry and the user-facing error are produced only on this failure path.
            fragment.showCameraError(context, exc)
        }
    }

}
