/*
 * Tests BitmapTextTranslator against the local translation server: a first translation goes over
 * HTTP and a repeat is answered from its cache, while a refused request throws and stores nothing
 * under its preference key.
 */
package app.camera.error

import android.content.Context
import android.graphics.Bitmap
import app.translate.api.TranslationRequest
import com.cylerex.translate.photo.startTranslationServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BitmapTextTranslatorTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)

    init {
        // JUnit makes one instance per test, so this runs before each test; after the first call
        // it returns at once.
        startTranslationServer()
    }

    @Test
    fun translatesThenAnswersFromCacheWithoutRequest() {
        val translator = BitmapTextTranslator(context, bitmap, "fr", "en")
        val first = translator.translate("Bonjour le monde")
        assertEquals(listOf("Hello the world", 200, false), listOf(first.translation, first.valueCode, first.isCache))

        // Pointing the URL at loopback port 1, where nothing listens, means the second answer can
        // only come from the cache; the old value is restored so later tests reach the server
        // again.
        val url = System.setProperty("translate.url", "http://127.0.0.1:1/v1/translate")
        try {
            val second = translator.translate("Bonjour le monde")
            assertEquals(listOf("Hello the world", 1000, true), listOf(second.translation, second.valueCode, second.isCache))
        } finally {
            System.setProperty("translate.url", url)
        }
    }

    @Test
    fun refusedRequestThrowsAndCachesNothing() {
        // An empty target makes the server answer HTTP 400.
        assertThrows(Exception::class.java) { BitmapTextTranslator(context, bitmap, "fr", "").translate("Bonjour") }
        // The key is built from the same arguments, so the check looks at the entry the refused
        // call would have written.
        val key = TranslationRequest(context, "fr", "", "Bonjour", "YOUR_API_KEY").preferKey
        assertNull(context.getSharedPreferences("prefer_translator_data", Context.MODE_PRIVATE).getString(key, null))
    }
}
