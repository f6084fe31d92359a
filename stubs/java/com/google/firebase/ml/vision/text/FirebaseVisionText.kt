/*
 * Stand-in for Firebase ML Vision's recognised text (firebase-ml-vision is not served here): the
 * blocks, each with its text, bounding box and corner points (top-left first, clockwise).
 */
package com.google.firebase.ml.vision.text

import android.graphics.Point
import android.graphics.Rect

class FirebaseVisionText(val textBlocks: List<TextBlock>) {

    class TextBlock(val text: String, val boundingBox: Rect?) {
        val cornerPoints: Array<Point>? = boundingBox?.let {
            arrayOf(Point(it.left, it.top), Point(it.right, it.top), Point(it.right, it.bottom), Point(it.left, it.bottom))
        }
    }
}
