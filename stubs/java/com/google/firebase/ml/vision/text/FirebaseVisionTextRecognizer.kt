/*
 * Stand-in for Firebase ML Vision's on-device text recognizer (firebase-ml-vision is not served
 * here). It hands on to Debian's tesseract: the image is written to a temporary PNG and read back as
 * `tesseract FILE stdout tsv`, whose word rows are grouped by block. The work runs off the calling
 * thread; a tesseract failure fails the Task.
 */
package com.google.firebase.ml.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

class FirebaseVisionTextRecognizer {

    private val executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }

    fun processImage(image: FirebaseVisionImage): Task<FirebaseVisionText> =
        Tasks.call(executor) { recognize(image.bitmap) }

    private fun recognize(bitmap: Bitmap): FirebaseVisionText {
        val file = File.createTempFile("vision", ".png")
        try {
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val process = ProcessBuilder("tesseract", file.path, "stdout", "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val rows = process.inputStream.bufferedReader().readLines()
            if (process.waitFor() != 0) {
                throw IOException("tesseract exited with ${process.exitValue()}")
            }
            return FirebaseVisionText(blocks(rows))
        } finally {
            file.delete()
        }
    }

    /** Word rows (level 5) of one block_num make a block; its lines are its (par_num, line_num). */
    private fun blocks(rows: List<String>): List<FirebaseVisionText.TextBlock> {
        val words = LinkedHashMap<String, MutableList<List<String>>>()
        for (row in rows.drop(1)) {
            val cells = row.split('\t')
            if (cells.size < 12 || cells[0] != "5" || cells[11].isBlank()) continue
            words.getOrPut(cells[2]) { ArrayList() }.add(cells)
        }
        return words.values.map { block ->
            val box = Rect()
            for (word in block) {
                val (left, top, width, height) = word.subList(6, 10).map { it.toInt() }
                box.union(left, top, left + width, top + height)
            }
            val text = block.groupBy { it[3] to it[4] }.values
                .joinToString("\n") { line -> line.joinToString(" ") { it[11] } }
            FirebaseVisionText.TextBlock(text, box)
        }
    }
}
