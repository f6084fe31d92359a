package app.camera

import android.widget.TextView
import androidx.lifecycle.Observer
import java.util.Locale

class TargetLanguageObserver(private val targetLanguageView: TextView) : Observer<String> {

    /**
     * languageTag is a tag such as "de"; the view shows its name in the default locale, e.g.
     * "German".
     */
    override fun onChanged(languageTag: String) {
        val locale = Locale.forLanguageTag(languageTag)
        targetLanguageView.text = locale.displayLanguage
    }
}
