/*
 * Shows the about screen: the action bar title and version text are filled from build config, and
 * the read-me button opens a bundled PDF through a content URI. A marquee line of thanks first
 * shows a placeholder. A background thread then downloads the thanks list, turns its lines into
 * one comma-separated sentence, pads and repeats it, and posts the result back on the UI thread.
 * If the download fails or is empty, the placeholder stays.
 */
package net.obrirel.escv

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.net.URL
import net.obrirel.escv.databinding.ActivityAboutBinding

class AboutActivity : AppCompatActivity() {
    private lateinit var binding: ActivityAboutBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAboutBinding.inflate(layoutInflater)
        setContentView(binding.root)
        supportActionBar?.title =
            "${getString(R.string.ui_about)}${BuildConfig.VERSION_NAME} ${getString(R.string.app_by)}"
        binding.txtVersion.text =
            getString(R.string.txt_version).replace("#.#.#", BuildConfig.VERSION_NAME)
        binding.cmdReadMe.setOnClickListener() {
            val intent = Intent(Intent.ACTION_VIEW)
            // The PDF name comes from a string resource, and the read-URI flag lets the viewing
            // app read it through the provider.
            intent.setDataAndType(
                Uri.parse("content://net.obrirel.escv.provider/${getString(R.string.ass_readMe)}"),
                "application/pdf"
            )
            intent.flags =
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }
        // A marquee TextView only scrolls while it is selected.
        findViewById<TextView>(R.id.txtThanks).isSelected = true
        binding.txtThanks.text = "${getString(R.string.txt_thanks)}${getString(R.string.ui_na)}"
        Thread {
            var strThanks = ""
            try {
                val url = URL("https://www.escv-home.example/ESCV.Thanks.txt")
                strThanks = url.readText().replace("\n", ", ")
                // Example: "A\nB\n" becomes "A, B, "; substring(0, lastIndex - 1) drops the
                // trailing comma and space, giving "A, B", and the next line appends "." to make
                // "A, B.".
                if (strThanks.endsWith(", ")) strThanks = strThanks.substring(0, strThanks.lastIndex - 1)
                if (!strThanks.endsWith(".")) strThanks += "."
            } catch (e: Exception) {
                e.printStackTrace()
                strThanks = ""
            }
            // An empty result, either from a failure or from an empty file, leaves the placeholder
            // set on the UI thread earlier.
            if (strThanks.length > 0) {
                // With 42 spaces on each side, the text starts and ends off screen; six doublings
                // then make 64 copies.
                strThanks = " ".repeat(42) +
                        getString(R.string.txt_thanks) +
                        strThanks +
                        " ".repeat(42)
                // Double the text several times so the scrolling line stays long
                for (i in 1..6) strThanks += strThanks
                // Views may only be touched on the UI thread, so the finished text is posted
                // there.
                runOnUiThread {
                    binding.txtThanks.text = strThanks
                }
            }
        }.start()
    }
}
