package app.camera

import android.widget.TextView
import androidx.lifecycle.Observer
import java.util.Locale

class TargetLanguageObserver : Observer<String> {

    private val targetLanguageView: TextView

    constructor(targetLanguageView: TextView) {
        this.targetLanguageView = targetLanguageView
    }

    /**
     * info is a language tag such as "de"; the view shows its name in the default locale, e.g.
     * "German".
     */
    override fun onChanged(info: String) {
        val locale = Locale.forLanguageTag(info)
        targetLanguageView.text = locale.displayLanguage
    }
}
