package net.obrirel.escv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View.MeasureSpec
import android.widget.ListView
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start (not part of the test run): boots the app under Robolectric as Android does, lists
 * the stored tests and draws the main screen into target/start.png. With -Dfiles=DIR, the app's
 * files dir starts as a copy of DIR and is copied back at the end, as a device keeps it. See the README.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        freshStart()
        val files = System.getProperty("files")?.let { File(it) }
        files?.takeIf { it.exists() }?.copyRecursively(app.filesDir, overwrite = true)
        val main = launchApp()
        val list = main.findViewById<ListView>(R.id.lstTests)
        println("${main.supportActionBar?.title}: ${main.findViewById<TextView>(R.id.txtTests).text}")
        for (i in 0 until list.adapter.count) {
            val t = list.adapter.getItem(i) as TestInfo
            println("  ${t.courseName} | ${t.testData.id} | ${t.testData.contents.size} questionnaires | ${t.testData.title}")
        }
        val root = main.window.decorView
        root.measure(exactly(root.width), exactly(root.height))
        root.layout(0, 0, root.width, root.height)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: target/start.png")
        files?.let { app.filesDir.copyRecursively(it, overwrite = true) }
    }
}

private fun exactly(size: Int) = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
