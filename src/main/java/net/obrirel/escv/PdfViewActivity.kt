/*
 * Displays a PDF bundled in the app's assets and reports any page that fails to render.
 */
package net.obrirel.escv

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.github.barteksc.pdfviewer.PDFView

class PdfViewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_view)
        val pdfView = findViewById<PDFView>(R.id.pdfView)
        // The asset name comes from a string resource. A failing page shows the error text with
        // the page value appended, and load() is called only after the callback is attached.
        pdfView.fromAsset(getString(R.string.ass_readMe))
            .onPageError{page, t ->
                Toast.makeText(this,getString(R.string.ui_pdfError) + page.toString(),Toast.LENGTH_LONG).show()}
            .load() }
}
