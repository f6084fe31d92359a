/*
 * Holds one translation request's languages, text and key, plus the result type that translate
 * returns for cached and network lookups.
 */
package app.translate.api

import android.content.Context
import com.google.android.gms.common.util.Base64Utils

class TranslationRequest(
    val context: Context,
    val sourceLanguage: String?,
    val targetLanguage: String,
    val text: String,
    val key: String
) {
    // Cache key for stored translations: Base64 of "source-target-text"
    val preferKey by lazy { Base64Utils.encode("$sourceLanguage-${targetLanguage}-${text}".toByteArray()) }


    /**
     * translation is null when the response had no result object; valueCode and valueMessage carry
     * the response's code and message, or code 1000 for cache hits.
     */
    data class TranslationResult(
        val sourceLanguage: String?,
        val targetLanguage: String,
        val text: String,
        val translation: String?,
        val valueCode: Int = 0,
        val valueMessage: String? = null,
        val isCache: Boolean = false
    ) {
        override fun toString(): String =
            "Result(sourceLanguage=$sourceLanguage, targetLanguage=$targetLanguage, text=$text, translation=$translation, valueCode=$valueCode, valueMessage=$valueMessage, isCache=$isCache)"
    }
}
