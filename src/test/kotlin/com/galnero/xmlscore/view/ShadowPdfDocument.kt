/*
 * Robolectric routes PdfDocument's native calls here. nativeStartPage records a bitmap per page in
 * the static pages list and binds the page canvas to it. nativeWriteTo turns the recorded sizes
 * into a minimal PDF, and a new document clears the list, so tests read it after an export.
 */
package com.galnero.xmlscore.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.OutputStream

/**
 * Test stand-in for the host's PDF engine, which Robolectric lacks: a page's canvas draws on a
 * bitmap, and writeTo writes a PDF with one blank page of the same size per page started. More
 * than 100 pages are taken as a runaway export.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    @Implementation
    protected fun nativeCreateDocument(): Long {
        pages.clear()
        return 1
    }

    @Implementation
    protected fun nativeFinishPage(document: Long) {}

    @Implementation
    protected fun nativeClose(document: Long) {}

    @Implementation
    protected fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) {
        // Object 1 is the catalog, 2 the page tree, and page i is object i + 3. For example, two
        // pages give Kids [3 0 R 4 0 R] and Count 2.
        val objects = listOf("<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${it + 3} 0 R" }}] /Count ${pages.size} >>") +
            pages.map { "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${it.width} ${it.height}] >>" }
        val pdf = StringBuilder("%PDF-1.4\n")
        // Each offset is taken before its object is appended. The text is ASCII only, so string
        // length equals byte position.
        val offsets = objects.mapIndexed { i, o -> pdf.length.also { pdf.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = pdf.length
        // Entry 0 is the free-list head that a PDF cross-reference table starts with, which is why
        // Size is the object count plus 1.
        pdf.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        // Every xref line is exactly 20 bytes: a ten-digit offset, a space, a five-digit
        // generation, a space, n, a space and a newline.
        offsets.forEach { pdf.append("%010d 00000 n \n".format(it)) }
        pdf.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        out.write(pdf.toString().toByteArray(Charsets.US_ASCII))
    }

    companion object {
        val pages = mutableListOf<Bitmap>()

        @JvmStatic
        @Implementation
        protected fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long {
            check(pages.size < 100) { "runaway export" }
            val page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            pages += page
            // The returned handle becomes the page's canvas, bound to the page bitmap through
            // Canvas's hidden nInitRaster.
            return ReflectionHelpers.callStaticMethod(Canvas::class.java, "nInitRaster",
                ClassParameter.from(Long::class.javaPrimitiveType, page.nativeInstance))
        }
    }
}
