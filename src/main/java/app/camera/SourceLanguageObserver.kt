package app.camera

import android.widget.TextView
import androidx.lifecycle.Observer
import java.util.Locale

class SourceLanguageObserver(private val sourceLanguageView: TextView) : Observer<String> {

    /**
     * languageTag is a tag such as "fr"; the view shows its name in the default locale, e.g.
     * "French".
     */
    override fun onChanged(languageTag: String) {
        val locale = Locale.forLanguageTag(languageTag)
        sourceLanguageView.text = locale.displayLanguage
    }
}
