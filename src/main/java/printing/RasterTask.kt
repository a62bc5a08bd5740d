/*
 * Turns PDF bytes into pixels: it copies them to a temporary cache file, opens it with
 * PdfRenderer, renders each chosen page into an ARGB bitmap and sends the raw pixels with their
 * size as onPageRasterized. After the last page it reports the end to the owner;
 * RasterErrorHandler reports an uncaught failure instead, with the exception's text.
 */
package printing

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import channels.CallChannel
import java.io.File
import java.nio.ByteBuffer

// Renders the listed pages of the PDF, all when pages is null, and sends each page's pixels
class RasterTask(
    val job: PrintSession,
    val bytes: ByteArray,
    val pages: ArrayList<Any>?,
    val scale: Double,
    val kind: Int,
) : Runnable {

    override fun run() {
        val file = File.createTempFile("raster", ".pdf", job.context.cacheDir)
        file.writeBytes(bytes)
        val renderer = PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))
        // Indexes from the caller must be Ints, or the cast below throws.
        val indexes: List<Any> = pages ?: (0 until renderer.pageCount).toList()
        for (index in indexes) {
            val page = renderer.openPage(index as Int)
            // scale multiplies the page size in points; a 612 by 792 page at scale 2 gives a 1224
            // by 1584 bitmap.
            val width = (page.width * scale).toInt()
            val height = (page.height * scale).toInt()
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
            page.close()
            // ARGB_8888 takes four bytes per pixel, so the buffer holds the whole bitmap row by
            // row.
            val pixels = ByteBuffer.allocate(bitmap.byteCount)
            bitmap.copyPixelsToBuffer(pixels)
            val arguments = HashMap<String, Any>()
            arguments["image"] = pixels.array()
            arguments["width"] = width
            arguments["height"] = height
            arguments["job"] = job.index
            (job.printing.secondary as CallChannel).invokeMethod("onPageRasterized", arguments, null)
        }
        renderer.close()
        file.delete()
        job.printing.onPageRasterEnd(job, null)
    }
}

class RasterErrorHandler(val job: PrintSession) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, e: Throwable) {
        job.printing.onPageRasterEnd(job, e.toString())
    }
}
