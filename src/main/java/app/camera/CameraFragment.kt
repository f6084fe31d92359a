/*
 * Drives a camera screen in two modes chosen by `photo`. While it is null, the CameraX preview
 * shows and the control button captures a still, turns it upright and hands it to showPhoto. Once
 * `photo` is set, the crop view shows it, and the button crops the photo to the crop window, runs
 * text recognition, and passes the result through BitmapOverlayMapper and BitmapMerger back to the
 * crop view. Every press first calls showProgress, which disables the button; showPreview cancels
 * running work, drops the photo and restores the button. A local broadcast receiver, live only
 * between onResume and onPause, maps volume down to a button press and Back to leaving the photo
 * or finishing.
 */
package app.camera

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.camera.error.BitmapOverlayMapper
import app.camera.error.BitmapTextTranslator
import app.camera.error.CameraException
import app.camera.error.TextRecognizerSource
import com.cylerex.translate.photo.R
import com.edmodo.cropper.CropImageView
import com.edmodo.cropper.cropwindow.edge.Edge
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Live preview until the control button takes a photo; then the photo in the crop view until the
 * control button translates the crop window, or Back returns to the preview.
 */
class CameraFragment : Fragment(), View.OnTouchListener {

    lateinit var previewView: PreviewView
    var cropImageView: CropImageView? = null
    lateinit var controlButton: Button
    private lateinit var progressBar: ProgressBar
    var imageCapture: ImageCapture = ImageCapture.Builder().build()
    /**
     * Null until binding succeeds; the safe calls in onTouch make taps before then do nothing.
     */
    var camera: Camera? = null
    var cropRect: RectF? = null

    /** Language tags; a null source lets the translation service detect it. */
    val sourceLanguage = MutableLiveData<String>()
    val targetLanguage = MutableLiveData<String>()

    /** The photo shown in the crop view; null while the preview shows. */
    private var photo: Bitmap? = null
    /**
     * Holds the translation subscription; clearing it in showPreview or onDestroyView disposes a
     * running chain so its result is not loaded into a crop view that was left or destroyed.
     */
    private val disposables = CompositeDisposable()

    private val keyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The key code travels as an int extra; a missing extra reads as 0, which matches
            // neither branch.
            when (intent.getIntExtra("key_event_extra", 0)) {
                // Volume down acts only while the button is clickable, so pressing it during a
                // capture or translation cannot start a second one.
                KeyEvent.KEYCODE_VOLUME_DOWN -> if (controlButton.isClickable) controlButton.performClick()
                KeyEvent.KEYCODE_BACK -> if (photo != null) showPreview() else requireActivity().finish()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View =
        inflater.inflate(R.layout.fragment_camera, container, false)

    override fun onViewCreated(view: View, bundle: Bundle?) {
        previewView = view.findViewById(R.id.preview_view)
        cropImageView = view.findViewById(R.id.crop_image_view)
        controlButton = view.findViewById(R.id.control_button)
        progressBar = view.findViewById(R.id.progress)
        // showProgress runs before either action, so further taps are refused until the button is
        // made clickable again; photo is copied to a local so it is read once and smart-cast.
        controlButton.setOnClickListener {
            showProgress()
            val shown = photo
            if (shown == null) takePhoto() else translate(shown)
        }

        val intent = requireActivity().intent
        // A missing source extra leaves sourceLanguage without a value, while the target falls
        // back to the device locale's language, e.g. "de" on a German-language phone.
        intent.getStringExtra("source_language")?.let { sourceLanguage.value = it }
        targetLanguage.value = intent.getStringExtra("target_language") ?: Locale.getDefault().language
        // Observers are tied to the view lifecycle, so they stop when the view goes even if the
        // fragment lives on.
        sourceLanguage.observe(viewLifecycleOwner, SourceLanguageObserver(view.findViewById(R.id.source_language)))
        targetLanguage.observe(viewLifecycleOwner, TargetLanguageObserver(view.findViewById(R.id.target_language)))

        val display = requireActivity().windowManager.defaultDisplay
        val metrics = DisplayMetrics().also { display.getRealMetrics(it) }
        // The ratio nearer the display's long side over its short side: 4:3 below 1.55, else 16:9.
        val ratio = max(metrics.widthPixels, metrics.heightPixels).toFloat() / min(metrics.widthPixels, metrics.heightPixels)
        // For example 2340x1080 gives 2.17 and so 16:9, while 1280x1024 gives 1.25 and so 4:3.
        val aspectRatio = if (ratio < 1.55f) AspectRatio.RATIO_4_3 else AspectRatio.RATIO_16_9
        val context = requireContext()
        // The provider arrives through a future; CameraBinder runs on the main executor once it
        // completes, getting this fragment, the aspect ratio, the display rotation and size, and
        // the back camera.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        cameraProviderFuture.addListener(
            CameraBinder(this, cameraProviderFuture, aspectRatio, display.rotation, previewView,
                metrics.widthPixels, metrics.heightPixels, CameraSelector.DEFAULT_BACK_CAMERA, context),
            ContextCompat.getMainExecutor(context))
    }

    override fun onResume() {
        super.onResume()
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(keyReceiver, IntentFilter("key_event_action"))
    }

    override fun onPause() {
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(keyReceiver)
        super.onPause()
    }

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    /** A tap on the preview focuses and meters at the tapped point. */
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        // Only ACTION_UP starts focusing, so one tap gives one request; returning true for every
        // action keeps the whole gesture coming to this listener.
        if (event.action == MotionEvent.ACTION_UP) {
            // The factory maps view coordinates into camera space, so the tap point needs no
            // conversion here.
            val point = previewView.meteringPointFactory.createPoint(event.x, event.y)
            camera?.cameraControl?.startFocusAndMetering(FocusMeteringAction.Builder(point).build())
            view.performClick()
        }
        return true
    }

    private fun takePhoto() {
        val context = requireContext()
        // Callbacks run on the main executor, so showPhoto and the error path are called on the UI
        // thread.
        imageCapture.takePicture(ContextCompat.getMainExecutor(context), object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                val bitmap = image.toBitmap()
                // Rotating by rotationDegrees turns the frame upright, e.g. 90 turns a 640x480
                // frame into a 480x640 photo; the bitmap is taken before close() releases the
                // image.
                val matrix = Matrix().apply { postRotate(image.imageInfo.rotationDegrees.toFloat()) }
                image.close()
                showPhoto(Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true))
            }

            override fun onError(exc: ImageCaptureException) {
                ErrorConsumer(this@CameraFragment, context).accept(exc)
            }
        })
    }

    /** Hides the preview and shows the photo in the crop view. */
    fun showPhoto(bitmap: Bitmap) {
        // photo is set first, so from here on the button and Back act in photo mode.
        photo = bitmap
        // Hiding goes through runOnUiThread, so showPhoto may be called from any thread.
        requireActivity().runOnUiThread(PreviewHider(previewView))
        cropImageView?.visibility = View.VISIBLE
        CropImageLoader(this, requireContext()).accept(bitmap)
    }

    /** Translates the photo inside the crop window and paints the translations over it. */
    private fun translate(photo: Bitmap) {
        val context = requireContext()
        val window = Rect(Edge.LEFT.coordinate.toInt(), Edge.TOP.coordinate.toInt(), Edge.RIGHT.coordinate.toInt(), Edge.BOTTOM.coordinate.toInt())
        // intersect clips the window to the photo in place and returns false when they do not
        // overlap, e.g. a window from x=400 to 500 on a 300-wide photo, which is reported as a
        // CameraException.
        if (!window.intersect(0, 0, photo.width, photo.height)) {
            ErrorConsumer(this, context).accept(CameraException())
            return
        }
        // The clipped window keeps the crop inside the photo: a window from x=20 to 400 on a
        // 300-wide photo crops 280 pixels starting at 20.
        val crop = Bitmap.createBitmap(photo, window.left, window.top, window.width(), window.height())
        val image = FirebaseVisionImage.fromBitmap(crop)
        // The languages are read once, at the press; later changes do not affect this run.
        val translator = BitmapTextTranslator(context, crop, sourceLanguage.value, targetLanguage.value)
        // observeOn moves overlay building and merging onto the io scheduler; results return to
        // the main thread for CropImageLoader, or ErrorConsumer reports a failure. The merge uses
        // the whole photo, not the crop.
        disposables.add(Flowable.create(TextRecognizerSource(image), BackpressureStrategy.BUFFER)
            .observeOn(Schedulers.io())
            .flatMap(BitmapOverlayMapper(translator, context, image))
            .map(BitmapMerger(this, photo))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(CropImageLoader(this, context), ErrorConsumer(this, context)))
    }

    private fun showPreview() {
        // Disposing first keeps a late translation result from appearing after the switch back.
        disposables.clear()
        photo = null
        cropImageView?.visibility = View.GONE
        previewView.visibility = View.VISIBLE
        hideProgress()
        controlButton.isClickable = true
        // Restores the tint from the color resource that showProgress replaced with gray.
        controlButton.backgroundTintList = ContextCompat.getColorStateList(requireContext(), R.color.color_camera_control)
    }

    private fun showProgress() {
        progressBar.visibility = View.VISIBLE
        controlButton.isClickable = false
        controlButton.backgroundTintList = ColorStateList.valueOf(Color.GRAY)
    }

    fun hideProgress() {
        // Only hides the spinner; the button's clickability and tint stay as they are.
        progressBar.visibility = View.GONE
    }

    /** Tells the user that the camera could not start. */
    fun showCameraError(context: Context, exc: Exception) {
        Toast.makeText(context, context.getString(R.string.camera_error) + ": " + exc.message, Toast.LENGTH_LONG).show()
    }
}
