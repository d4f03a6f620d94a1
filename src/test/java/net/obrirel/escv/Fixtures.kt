package net.obrirel.escv

import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import host.MediaStoreProvider
import java.io.File
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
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
}

/** Starts the manifest's launcher activity, as the launcher does. */
fun launchApp(): AppCompatActivity {
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
    val name = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
    @Suppress("UNCHECKED_CAST")
    val launcher = Class.forName(name) as Class<AppCompatActivity>
    return Robolectric.buildActivity(launcher, intent).setup().get()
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
    TestInfo(contents.isNotEmpty(), course, "/$course/ESCVtest $id",
        TestDataJson(false, arrayOf(*contents), "index.html", id, contents.firstOrNull()?.rightAnswers?.length ?: 0, title))

fun storeTests(vararg stored: TestInfo) =
    File(app.filesDir, "TestInfo.json").writeText(Json.encodeToString(stored.toList()))
