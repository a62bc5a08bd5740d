/*
 * Drives the printing MultiHandler through a call channel, with a context whose print service
 * records each print request. Engine calls start jobs. The handler later calls back on the same
 * channel with onLayout, onCompleted, onPageRasterEnd or onHtmlRendered, which the tests read from
 * what was sent. The adapter taken from a recorded request is laid out and written as the spooler
 * would, and sharing is checked through the started chooser intent.
 */
package app.handler

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.CancellationSignal
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.print.IPrintManager
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.webkit.WebView
import channels.CallChannel
import messaging.EngineStandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import printing.HtmlPageClient
import printing.PrintSession
import java.io.File
import java.io.FileOutputStream
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class PrintingTest {

    private val engine = EngineStandIn()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    // The print spooler's part: a print service that keeps the arguments of each print request
    private val printed = ArrayList<Array<Any?>>()
    /**
     * A dynamic proxy implements IPrintManager; only print calls are recorded, and every method
     * returns null.
     */
    private val service = Proxy.newProxyInstance(IPrintManager::class.java.classLoader, arrayOf(IPrintManager::class.java)) { _, method, args ->
        if (method.name == "print") printed.add(args)
        null
    } as IPrintManager
    /**
     * Only the print service lookup is redirected to a PrintManager over the proxy; other services
     * come from the activity.
     */
    private val context = object : ContextWrapper(activity) {
        override fun getSystemService(name: String): Any? =
            if (name == PRINT_SERVICE) PrintManager(activity, service, 0, 0) else super.getSystemService(name)
    }
    private val channel = CallChannel(engine, "printing", codec, null)
    private val printing = MultiHandler(9, context, channel)
    private val pdf = byteArrayOf(37, 80, 68, 70)

    init {
        // The handler is built with the channel it sends back on, so it is registered on that
        // channel afterwards.
        channel.setHandler(printing)
    }

    /**
     * A sent call is a list of method name then argument map.
     */
    private fun arguments(call: Any?) = (call as List<*>)[1] as Map<*, *>

    @Test
    fun printingInfoAnswersBeforeAnySession() {
        // With no shared print manager, printingInfo still answers; savePdf answers
        // not-implemented, read as null.
        PrintSession.printManager = null
        val info = mapOf("directPrint" to false, "dynamicLayout" to true, "canPrint" to true, "canShare" to true, "canRaster" to true)
        assertEquals(listOf(info), engine.call("printing", "printingInfo", null))
        assertNull(engine.call("printing", "savePdf", null))
    }

    @Test
    fun printPdfPicksTheMediaSizeAndServesTheDocument() {
        // 612 by 792 points is portrait letter, 842 by 595 is landscape A4, and 500 by 400 matches
        // no named size, so an unknown landscape size is used.
        for ((width, height) in listOf(612.0 to 792.0, 842.0 to 595.0, 500.0 to 400.0)) {
            assertEquals(listOf(1), engine.call("printing", "printPdf", mapOf("name" to "doc", "width" to width, "height" to height, "job" to 1)))
        }
        val sizes = printed.map { (it[2] as PrintAttributes).mediaSize!! }
        assertEquals(listOf("NA_LETTER", "ISO_A4", "UNKNOWN_LANDSCAPE"), sizes.map { it.id })
        assertEquals(listOf(true, false, false), sizes.map { it.isPortrait })

        val delegate = printed[0][1]!!
        // Reflection pulls the adapter out of the recorded delegate so the test can call it
        // directly.
        val adapter = delegate.javaClass.getDeclaredField("mDocumentAdapter").apply { isAccessible = true }.get(delegate) as PrintDocumentAdapter
        engine.answers["printing"] = { codec.encodeSuccess(pdf) }
        // Margins are in mils: 500 thousandths of an inch times 72 gives the 36 points sent, and
        // letter goes as 612 by 792 points.
        val attributes = PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.NA_LETTER)
            .setMinMargins(PrintAttributes.Margins(500, 500, 500, 500)).build()
        val laidOut = ArrayList<String>()
        // Layout sends onLayout and finishes with the job name once the engine answers with the
        // pdf bytes.
        adapter.onLayout(null, attributes, null, object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
                laidOut.add(info.name)
            }
        }, null)
        assertEquals(listOf("doc"), laidOut)
        val layout = engine.sentOn("printing")[0] as List<*>
        assertEquals("onLayout", layout[0])
        assertEquals(mapOf("job" to 1, "width" to 612.0, "height" to 792.0, "marginLeft" to 36.0, "marginTop" to 36.0, "marginRight" to 36.0, "marginBottom" to 36.0), layout[1])

        val file = File(activity.cacheDir, "printed.pdf")
        val destination = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE)
        // Writing copies the answered bytes into the destination unchanged.
        adapter.onWrite(arrayOf(PageRange.ALL_PAGES), destination, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {})
        destination.close()
        assertArrayEquals(pdf, file.readBytes())
        adapter.onFinish()
        assertEquals(listOf("onCompleted", mapOf("completed" to true, "error" to null, "job" to 1)), engine.sentOn("printing")[1])
    }

    @Test
    fun cancelJobReportsNotCompleted() {
        // cancelJob answers 1 at once and reports the job as not completed.
        assertEquals(listOf(1), engine.call("printing", "cancelJob", mapOf("job" to 4)))
        assertEquals(listOf(listOf("onCompleted", mapOf("completed" to false, "error" to null, "job" to 4))), engine.sentOn("printing"))
    }

    @Test
    fun sharePdfOffersTheFileThroughTheProvider() {
        val share = mapOf("doc" to pdf, "name" to "a.pdf", "subject" to "s", "body" to "b", "emails" to listOf("x@example.com"))
        // The file is written under the cache share folder and offered in a chooser wrapping
        // ACTION_SEND, whose stream URI reads back the same bytes.
        assertEquals(listOf(1), engine.call("printing", "sharePdf", share))
        assertArrayEquals(pdf, File(activity.cacheDir, "share/a.pdf").readBytes())
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "application/pdf", send.action to send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertArrayEquals(pdf, activity.contentResolver.openInputStream(uri)!!.readBytes())

        // A name with a parent-directory step is refused with an error, and no file appears
        // outside the share folder.
        assertEquals(listOf("error", "Invalid file name", null), engine.call("printing", "sharePdf", share + ("name" to "../x")))
        assertFalse(File(activity.cacheDir, "x").exists())
    }

    @Test
    fun rasterPdfReportsTheRenderingError() {
        // The reply comes at once while rendering ends later, so the loop waits up to 100 times 50
        // milliseconds for something to be sent.
        assertEquals(listOf(1), engine.call("printing", "rasterPdf", mapOf("doc" to pdf, "pages" to null, "scale" to 1.0, "job" to 5)))
        for (wait in 1..100) {
            if (engine.sent.isNotEmpty()) break
            Thread.sleep(50)
        }
        val end = engine.sentOn("printing").last() as List<*>
        assertEquals("onPageRasterEnd", end[0])
        assertEquals(5, arguments(end)["job"])
        // These bytes fail to render here, so the end event carries job 5 and an error string.
        assertTrue(arguments(end)["error"] is String)
    }

    @Test
    fun convertHtmlSendsTheRenderedPdf() {
        val html = mapOf("width" to 612.0, "height" to 792.0, "marginLeft" to 36.0, "marginTop" to 36.0, "marginRight" to 36.0,
            "marginBottom" to 36.0, "html" to "<p>hi</p>", "baseUrl" to null, "job" to 6)
        assertEquals(listOf(1), engine.call("printing", "convertHtml", html))

        // The WebView's part: its print adapter writes the rendered page
        val view = object : WebView(activity) {
            override fun createPrintDocumentAdapter(name: String) = object : PrintDocumentAdapter() {
                override fun onLayout(old: PrintAttributes?, new: PrintAttributes, signal: CancellationSignal?, callback: LayoutResultCallback, extras: Bundle?) =
                    callback.onLayoutFinished(null, true)

                override fun onWrite(pages: Array<out PageRange>, destination: ParcelFileDescriptor, signal: CancellationSignal, callback: WriteResultCallback) {
                    FileOutputStream(destination.fileDescriptor).write(pdf)
                    callback.onWriteFinished(pages)
                }
            }
        }
        val margins = PrintAttributes.Margins(500, 500, 500, 500)
        // Finishing the page load makes the client lay out and write the view's adapter, then send
        // the written bytes as doc.
        HtmlPageClient(PrintSession(activity, printing, 6), PrintAttributes.MediaSize.NA_LETTER, margins, view).onPageFinished(view, null)
        val rendered = engine.sentOn("printing").last() as List<*>
        assertEquals("onHtmlRendered", rendered[0])
        assertArrayEquals(pdf, arguments(rendered)["doc"] as ByteArray)
    }
}
