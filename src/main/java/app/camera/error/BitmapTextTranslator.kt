/*
 * Translates recognized text blocks and paints the results onto a copy of a bitmap.
 * drawTranslations walks the blocks, calls translate on each block's text, renders the result in
 * an inflated text view sized to the block and draws it onto the copy. translate checks a
 * SharedPreferences cache keyed by preferKey, POSTs JSON only on a miss, and caches any non-empty
 * answer. Blocks with no box, corner point or translation keep their original pixels.
 */
package app.camera.error

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import app.translate.api.TranslationRequest
import com.google.firebase.ml.vision.text.FirebaseVisionText
import com.cylerex.translate.photo.R
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class BitmapTextTranslator(
    private val context: Context,
    private val bitmap: Bitmap,
    private val sourceLanguage: String?,
    private val targetLanguage: String?
) {

    /**
     * Throws NullPointerException when targetLanguage or text is null; network and JSON errors
     * also propagate, and drawTranslations then skips the block.
     */
    fun translate(text: String?): TranslationRequest.TranslationResult {
        if (null == targetLanguage) {
            throw NullPointerException("targetLanguage can`t null.")
        }
        if (null == text) {
            throw NullPointerException("text can`t null.")
        }
        val request = TranslationRequest(
            context,
            sourceLanguage,
            targetLanguage,
            text,
            "YOUR_API_KEY"
        )
        val sharedPreferences = context.getSharedPreferences("prefer_translator_data", Context.MODE_PRIVATE)

        val preferKey = request.preferKey
        val preferVal = sharedPreferences.getString(preferKey, null)

        // Serve from the local cache when this text was translated before
        if (!TextUtils.isEmpty(preferVal)) {
            // Cache hits are reported with code 1000 and isCache set, so callers can tell them
            // from network results.
            return TranslationRequest.TranslationResult(
                request.sourceLanguage, request.targetLanguage, request.text, preferVal, 1000, null, true
            )
        } else {
            // The endpoint can be overridden through the translate.url system property.
            val url = URL(System.getProperty("translate.url", "https://translation.example/v1/translate"))
            val conn = url.openConnection() as HttpURLConnection
            conn.run {
                requestMethod = "POST"
                setRequestProperty("content-type", "application/json")
                // Connecting and reading may each wait up to 6 seconds.
                connectTimeout = 6 * 1000
                readTimeout = 6 * 1000
                defaultUseCaches = true
                doOutput = true
            }
            val result = try {
                val outputStream = conn.outputStream
                JSONObject().also {
                    it.put("to", request.targetLanguage)
                    it.put("text", request.text)
                    it.put("k", request.key)
                    // from is sent only when a source language is given; otherwise the field is
                    // left out.
                    if (null != request.sourceLanguage) {
                        it.put("from", request.sourceLanguage)
                    }
                }.toString().also {
                    outputStream.write(it.toByteArray())
                    outputStream.flush()
                    outputStream.close()
                }
                // For HTTP error statuses, getInputStream throws, so those failures surface as
                // exceptions rather than as a result.
                val inputStream = conn.inputStream
                val jsonStr = inputStream.use { String(it.readBytes()) }
                var code = 0
                var message: String? = null
                var resultObj: JSONObject? = null
                // Fields missing from the response keep their defaults: code 0, a null message and
                // a null translation.
                JSONObject(jsonStr).also {
                    if (it.has("code")) {
                        code = it.getInt("code")
                    }
                    if (it.has("message")) {
                        message = it.getString("message")
                    }
                    if (it.has("result")) {
                        resultObj = it.getJSONObject("result")
                    }
                }
                // If result is present but has no text field, getString throws a JSONException.
                TranslationRequest.TranslationResult(
                    request.sourceLanguage, request.targetLanguage, request.text, resultObj?.getString("text"), code,
                    message, false
                )
            } finally {
                conn.disconnect()
            }
            // Only non-empty translations are stored, so blank or failed answers are requested
            // again next time.
            if (!TextUtils.isEmpty(result.translation)) {
                sharedPreferences.edit().putString(preferKey, result.translation).apply()
            }
            return result
        }
    }

    fun drawTranslations(
        context: Context, text: FirebaseVisionText, bitmap: Bitmap
    ): Bitmap {
        // Draws into a new bitmap of the same size and config, so the caller's bitmap is not
        // changed.
        val resultBitmap =
            Bitmap.createBitmap(bitmap.width, bitmap.height, bitmap.config)
        val canvas = Canvas(resultBitmap)
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        val paintText = Paint()
        paintText.color = Color.BLUE
        val paintRect = Paint()
        paintRect.color = Color.BLACK
        for (block in text.textBlocks) {
            val rect = block.boundingBox ?: continue
            val blockText = block.text

            val point = block.cornerPoints?.get(0) ?: continue
            // A failed or null translation skips the block.
            val translatedString = try {
                translate(blockText).translation
            } catch (e: Exception) {
                e.printStackTrace()
                null
            } ?: continue

            // Render the translation into a text view sized like the block, then paint it over the block
            val tv = LayoutInflater.from(context).inflate(R.layout.layout_text, null) as AppCompatTextView
            // Laying the view out by hand lets it draw without being attached to a window.
            tv.layout(rect.left, rect.top, rect.right, rect.bottom)
            tv.width = rect.width()
            tv.height = rect.height()
            tv.layoutParams = ViewGroup.LayoutParams(rect.width(), rect.height())
            tv.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            tv.setBackgroundColor(Color.WHITE)

            tv.text = translatedString
            // Zero-width or zero-height blocks make createBitmap throw, which ends the whole draw
            // with an error.
            val bitmapCell = Bitmap.createBitmap(
                rect.width(),
                rect.height(),
                Bitmap.Config.ARGB_8888
            )
            val cellCanvas = Canvas(bitmapCell)
            tv.draw(cellCanvas)

            canvas.drawBitmap(
                bitmapCell,
                point.x.toFloat(),
                point.y.toFloat(),
                Paint()
            )
        }
        canvas.save()
        canvas.restore()
        return resultBitmap
    }
}
