/*
 * Acts as the print framework's document adapter for one job: on each layout it sends the page
 * size and margins to the caller as an onLayout call, keeps the returned bytes as the document,
 * and writes those bytes out unchanged when asked. When the job finishes or is cancelled,
 * completion goes back to the owning MultiHandler.
 */
package printing

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import app.handler.MultiHandler
import channels.CallChannel
import channels.CallResult
import java.io.FileOutputStream
import java.io.IOException

// One print job of a kind 9 MultiHandler. Its document comes from the caller over the channel.
class PrintSession(val context: Context, val printing: MultiHandler, val index: Int) : PrintDocumentAdapter() {

    companion object {
        // Null until the first session is made
        var printManager: PrintManager? = null
    }

    var documentName: String? = null

    var printJob: PrintJob? = null

    private var document: ByteArray? = null

    init {
        // Every new session overwrites the shared manager with the print service of its own
        // context.
        printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
    }

    // Asks the caller for the document at this page size and these margins, in points
    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes,
        cancellationSignal: CancellationSignal?,
        callback: LayoutResultCallback,
        extras: Bundle?,
    ) {
        // Throws if the new attributes lack a media size or margins.
        val size = newAttributes.mediaSize!!
        val margins = newAttributes.minMargins!!
        val arguments = HashMap<String, Any>()
        arguments["job"] = index
        // Mils are thousandths of an inch and a point is 1/72 inch, so an A4 width of 8268 mils
        // becomes about 595.3 points.
        arguments["width"] = size.widthMils * 72.0 / 1000.0
        arguments["height"] = size.heightMils * 72.0 / 1000.0
        arguments["marginLeft"] = margins.leftMils * 72.0 / 1000.0
        arguments["marginTop"] = margins.topMils * 72.0 / 1000.0
        arguments["marginRight"] = margins.rightMils * 72.0 / 1000.0
        arguments["marginBottom"] = margins.bottomMils * 72.0 / 1000.0
        (printing.secondary as CallChannel).invokeMethod("onLayout", arguments, object : CallResult {
            override fun success(result: Any?) {
                // The caller must answer with a ByteArray; it is kept for onWrite.
                document = result as ByteArray
                val info = PrintDocumentInfo.Builder(documentName ?: "document")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .build()
                // Reports the layout as changed on every call.
                callback.onLayoutFinished(info, true)
            }

            override fun error(code: String, message: String?, details: Any?) {
                callback.onLayoutFailed(message)
            }

            override fun notImplemented() {
                callback.onLayoutFailed("onLayout is not implemented")
            }
        })
    }

    override fun onWrite(
        pages: Array<out PageRange>?,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal?,
        callback: WriteResultCallback,
    ) {
        try {
            // Writes the whole document whatever pages were asked for, and reports all pages
            // written.
            FileOutputStream(destination.fileDescriptor).write(document)
            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        } catch (e: IOException) {
            callback.onWriteFailed(e.message)
        }
    }

    override fun onFinish() {
        // Success unless a job exists and was cancelled; a job not yet set counts as success.
        printing.onCompleted(this, printJob?.isCancelled != true, null)
    }

    fun cancelJob(error: String?) {
        printJob?.cancel()
        // Reports failure with error even when no job was set to cancel.
        printing.onCompleted(this, false, error)
    }
}
