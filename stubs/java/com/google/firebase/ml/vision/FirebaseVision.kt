/*
 * Stand-in for Firebase ML Vision (firebase-ml-vision is not served here): the entry point, with
 * only the members this project calls. Recognition hands on to Debian's tesseract.
 */
package com.google.firebase.ml.vision

import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer

class FirebaseVision private constructor() {

    val onDeviceTextRecognizer = FirebaseVisionTextRecognizer()

    companion object {
        private val instance = FirebaseVision()

        @JvmStatic
        fun getInstance(): FirebaseVision = instance
    }
}
