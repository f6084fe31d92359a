package app.camera

import android.widget.TextView
import androidx.lifecycle.Observer
import java.util.Locale

class SourceLanguageObserver : Observer<String> {

    private val sourceLanguageView: TextView

    constructor(sourceLanguageView: TextView) {
        this.sourceLanguageView = sourceLanguageView
    }

    /**
     * info is a language tag such as "fr"; the view shows its name in the default locale, e.g.
     * "French".
     */
    override fun onChanged(info: String) {
        val locale = Locale.forLanguageTag(info)
        sourceLanguageView.text = locale.displayLanguage
    }
}
