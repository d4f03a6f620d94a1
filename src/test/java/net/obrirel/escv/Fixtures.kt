package net.obrirel.escv

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.ortiz.touchview.TouchImageView
import host.MediaStoreProvider
import java.io.File
import java.io.FileNotFoundException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared by the tests and the start: the app as Android starts it, and tests as the desktop program writes them. */

val app: App get() = RuntimeEnvironment.getApplication() as App

/** Clears what a former run left in the app's globals, as a new process would, and provides the host's media store. */
fun freshStart() {
    tests = mutableListOf()
    averages = mutableListOf()
    settings = PermanentSettings()
    options = TemporaryOptions()
    Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
    // Android finds no provider for an empty uri (no image); Robolectric would hand out a stream
    shadowOf(app.contentResolver).registerInputStreamSupplier(Uri.parse("")) { throw FileNotFoundException("No content provider: ") }
}

/** Starts the manifest's launcher activity, as the launcher does, and waits until its list of tests is loaded. */
fun launchApp(): AppCompatActivity {
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
    val name = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
    @Suppress("UNCHECKED_CAST")
    val launcher = Class.forName(name) as Class<AppCompatActivity>
    val main = Robolectric.buildActivity(launcher, intent).setup().get()
    waitUntil("the list") { main.findViewById<View>(R.id.lstTests).isEnabled }
    return main
}

/** Taps [image] at a point of its bitmap. */
fun tap(image: TouchImageView, x: Float, y: Float) {
    val p = floatArrayOf(x, y)
    image.imageMatrix.mapPoints(p)
    val t = SystemClock.uptimeMillis()
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, action, p[0] + image.paddingLeft, p[1] + image.paddingTop, 0))
}

/** Starts the activity that [from] asked for last. */
fun <A : AppCompatActivity> follow(from: AppCompatActivity, type: Class<A>): A {
    val intent = shadowOf(from).nextStartedActivity!!
    check(intent.component!!.className == type.name) { "started ${intent.component}" }
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** Runs the main looper until [done] holds (the app works on its own threads and posts back). */
fun waitUntil(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

fun questionnaire(qID: Int, right: String = "ABCDEABCDE", status: Int = 0, given: String = "") =
    QuestionnaireContentsJson(0, given, "", List(right.length) { 1 + it % 3 }, 0, 0, 0, 0, 0, right.length,
        List(right.length) { 5 }, qID, right, status, "Rossi", "Anna")

fun testInfo(course: String, id: String, title: String, vararg contents: QuestionnaireContentsJson) =
    TestInfo(contents.isNotEmpty(), course, "/school/$course/ESCVtest $id",
        TestDataJson(false, arrayOf(*contents), "index.html", id, contents.firstOrNull()?.rightAnswers?.length ?: 0, title))

fun storeTests(vararg stored: TestInfo) =
    File(app.filesDir, "TestInfo.json").writeText(Json.encodeToString(stored.toList()))

/** A real FTP server on this machine, on FTP's standard port as the app connects, serving [home] to teacher/secret. */
fun startFtpServer(home: File): FtpServer {
    val users = PropertiesUserManagerFactory().createUserManager()
    users.save(BaseUser().apply {
        name = "teacher"
        password = "secret"
        homeDirectory = home.absolutePath
        authorities = listOf(WritePermission())
    })
    val factory = FtpServerFactory()
    factory.userManager = users
    factory.addListener("default", ListenerFactory().apply { serverAddress = "127.0.0.1"; port = 21 }.createListener())
    return factory.createServer().also { it.start() }
}

/** Stores ESCV.ini for FTP to that server, with [path] as ftpPath. */
fun storeFtpSettings(path: String = "") =
    File(app.filesDir, "ESCV.ini").writeText(Json.encodeToString(
        PermanentSettings(ftpHost = "127.0.0.1", ftpUsername = "teacher", ftpPassword = "secret", ftpPath = path, useTCP = false)))

/** Writes [text] into [name] under [dir], making the folders. */
fun put(dir: File, name: String, text: String) = File(dir, name).apply { parentFile.mkdirs(); writeText(text) }

/** The dialog on top, as androidx's AlertDialog. */
fun latestDialog() = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog

/** Presses [button] of the dialog on top and lets its handler run. */
fun press(button: Int = android.content.DialogInterface.BUTTON_POSITIVE) {
    latestDialog().getButton(button).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
