/*
 * Renders a loaded web page to PDF and reports over the print channel: onPageFinished builds print
 * attributes, lays out the WebView's print adapter, writes all pages to a temporary file in the
 * cache folder, then sends the bytes as onHtmlRendered or the failure text as onHtmlError. Every
 * message carries the job's index so the caller can match it.
 */
package printing

import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.webkit.WebView
import android.webkit.WebViewClient
import channels.CallChannel
import java.io.File

// Once the page has loaded, prints it to a PDF file with the WebView's print adapter and sends the
// bytes to the caller, or the error
class HtmlPageClient(
    val job: PrintSession,
    val mediaSize: PrintAttributes.MediaSize,
    val margins: PrintAttributes.Margins,
    val view: WebView,
) : WebViewClient() {

    override fun onPageFinished(loaded: WebView?, url: String?) {
        // The resolution id and label are both "pdf", at 600 by 600 dots per inch.
        val attributes = PrintAttributes.Builder()
            .setMediaSize(mediaSize)
            .setResolution(PrintAttributes.Resolution("pdf", "pdf", 600, 600))
            .setMinMargins(margins)
            .build()
        // Falls back to "document" when the job has no name.
        val adapter = view.createPrintDocumentAdapter(job.documentName ?: "document")
        // Layout runs with a null cancellation signal and null extras; writing starts only once
        // layout finishes.
        adapter.onLayout(null, attributes, null, object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo?, changed: Boolean) {
                val file = File.createTempFile("printing", ".pdf", job.context.cacheDir)
                val destination = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
                adapter.onWrite(arrayOf(PageRange.ALL_PAGES), destination, CancellationSignal(),
                    object : PrintDocumentAdapter.WriteResultCallback() {
                        override fun onWriteFinished(pages: Array<out PageRange>?) {
                            destination.close()
                            // The temporary file is removed after its bytes are sent, and on
                            // failure before the error is sent.
                            send("onHtmlRendered", "doc", file.readBytes())
                            file.delete()
                        }

                        override fun onWriteFailed(error: CharSequence?) {
                            destination.close()
                            file.delete()
                            send("onHtmlError", "error", error.toString())
                        }
                    })
            }

            override fun onLayoutFailed(error: CharSequence?) {
                send("onHtmlError", "error", error.toString())
            }
        }, null)
    }

    /**
     * Invokes method with no callback, so any answer from the caller is ignored.
     */
    private fun send(method: String, key: String, value: Any) {
        val arguments = HashMap<String, Any>()
        arguments[key] = value
        arguments["job"] = job.index
        (job.printing.secondary as CallChannel).invokeMethod(method, arguments, null)
    }
}
