/*
 * Grades a questionnaire's answer string and renders it as HTML. It also moves test data between
 * the device and a remote side over FTP and a plain TCP socket. Every FTP helper reads host, user
 * and password from the shared settings, opens its own connection, and for downloads stores the
 * file under options.localDir before reading it back. ftpListOfTests walks the server's course and
 * test folders and calls ftpGetAverages, ftpGetTestData, ftpGetTestName and testID for each. Those
 * helpers open a second connection while the listing one stays in its folder. Results and errors
 * come back as values, not exceptions: empty strings or lists, a default TestDataJson, "OK", or
 * the exception text.
 */
package net.obrirel.escv

import android.content.Context
import android.net.Uri
import android.view.View
import it.sauronsoftware.ftp4j.FTPClient
import it.sauronsoftware.ftp4j.FTPFile
import java.io.File
import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/*
    Store the given answers in qc and assess them question by question against the right ones
 */
fun assessPoints(givenAnswers: String, qc: QuestionnaireContentsJson, test: TestInfo) {
    // Every counter and total is reset first, so calling again on the same qc replaces the
    // previous result instead of adding to it.
    qc.givenAnswers = givenAnswers
    qc.numberOfAnswersOK = 0
    qc.numberOfAnswersEmpty = 0
    qc.numberOfAnswersNO = 0
    qc.points = 0
    qc.pointsMax = 0
    // One position per right answer, with givenAnswers read at the same index. Example with
    // assessLevel true, levels [1,2], right "AB", given "A_": pointsMax 3, points 1 plus
    // pointsEmpty, one answer OK and one empty.
    for (q in qc.rightAnswers.indices) {
        // Without level assessment every question weighs 1, so pointsMax equals the number of
        // questions.
        val weight = if (test.testData.assessLevel) qc.levels[q] else 1
        qc.pointsMax += weight
        // Branches are tried in order, so '_' counts as empty even where the right answer is
        // itself '_'.
        when (givenAnswers[q]) {
            '_' -> {
                // An empty answer adds the fixed pointsEmpty rather than the question weight; a
                // wrong answer adds nothing.
                qc.numberOfAnswersEmpty++
                qc.points += qc.pointsEmpty
            }
            qc.rightAnswers[q] -> {
                qc.numberOfAnswersOK++
                qc.points += weight
            }
            else -> qc.numberOfAnswersNO++
        }
    }
}

/*
    Highlight correct and wrong answer exploiting correction text
 */
fun colourAnswers(given: String, correct: String): String {
    // Returned empty when the two strings differ in length.
    var result = ""
    // k indexes correct, which has no separators, while i walks the formatted string, which does.
    var k = 0
    if (given.length == correct.length) {
        val formatted = formatAnswers(given)
        for (i in formatted.indices) {
            result += when {
                // Separators pass through without markup.
                formatted[i] == '.' -> formatted[i].toString()
                formatted[i] == '|' -> formatted[i].toString()
                // A '0' answer is shown as the × entity after the T.HTML_R prefix and is never
                // compared with the right answer.
                formatted[i] == '0' -> "${T.HTML_R}&#x00D7;</span>"
                formatted[i] == '_' -> "${T.HTML_B}${formatted[i]}</span>"
                // Example: given "AB", correct "AC" gives A after T.HTML_G and B after T.HTML_R,
                // each closed by a span tag.
                formatted[i] == correct[k] -> "${T.HTML_G}${formatted[i]}</span>"
                else -> "${T.HTML_R}${formatted[i]}</span>"
            }
            // Advance in correct only on answer characters, so k stays on the question behind
            // formatted[i].
            if (formatted[i] != '.' && formatted[i] != '|') k++
        }
    }
    return result
}

/*
    Format answers in strips of 5
 */
fun formatAnswers(unformatted: String): String {
    var result = ""
    // Rows run from 0 to (length-1)/5. Example: "ABCDEFGHIJKL" gives rows 0..2 and the result
    // "ABCDE.FGHIJ|KL". For an empty string, (-1)/5 truncates to 0, giving one empty row and an
    // empty result.
    for (row in 0..(unformatted.length - 1) / 5) {
        // minOf keeps the last, shorter row inside the string.
        result += unformatted.substring(row * 5, minOf((row + 1) * 5, unformatted.length))
        // No separator follows the last row; before that, "." follows even rows and "|" odd ones,
        // so the strips alternate.
        if (row < (unformatted.length - 1) / 5)
            result += if (row % 2 == 0) "." else "|"
    }
    return result
}

/*
    Take the Averages.html file in the selected course directory and return its content
 */
fun ftpGetAverages(courseDir: String): String {
    // The download always lands in this one local file, replacing any earlier copy.
    val lAverages = options.localDir + "/Averages.html"

    // Missing course or credentials return "" without connecting, the same value as a failed
    // download.
    if (courseDir == "" || settings.ftpHost == "" || settings.ftpUsername == "" || settings.ftpPassword == "") return ""

    var ftpClient = FTPClient()
    try {
        ftpClient.connect(settings.ftpHost)
        ftpClient.login(settings.ftpUsername, settings.ftpPassword)
        ftpClient.setType(FTPClient.TYPE_TEXTUAL)
        ftpClient.changeDirectory(courseDir)
        ftpClient.download("Averages.html", File(lAverages))
        // true sends QUIT before closing; the error path passes false to drop the connection
        // without it.
        ftpClient.disconnect(true)
        // The local copy is read only after the connection is closed.
        return File(lAverages).bufferedReader().use { it.readText() }
    } catch (e: Exception) {
        e.printStackTrace()
        // Disconnect only if connected, since a failed connect leaves nothing open.
        if (ftpClient.isConnected) ftpClient.disconnect(false)
    }
    return ""
}

/**
 * Downloads a test folder's TestData.json, patches two known gaps in its text and decodes it.
 * Missing settings or any failure give the default TestDataJson(), which ftpListOfTests compares
 * against to decide on a retry.
 */
@ExperimentalSerializationApi
fun ftpGetTestData(testDir: String): TestDataJson {
    val lTestData = options.localDir + "/TestData.json"

    if (testDir == "" || settings.ftpHost == "" || settings.ftpUsername == "" || settings.ftpPassword == "") return TestDataJson()

    var ftpClient = FTPClient()
    try {
        ftpClient.connect(settings.ftpHost)
        ftpClient.login(settings.ftpUsername, settings.ftpPassword)
        ftpClient.setType(FTPClient.TYPE_TEXTUAL)
        ftpClient.changeDirectory(testDir)
        ftpClient.download("TestData.json", File(lTestData))
        ftpClient.disconnect(true)
        var content = File(lTestData).bufferedReader().use { it.readText() }
        // Inserts an empty imageUri before "levels"; this takes effect only when the text holds
        // the exact sequence ,"levels":.
        if (!content.contains("imageUri"))
            // add the missing imageUri field
            content = content.replace(",\"levels\":", ",\"imageUri\":\"\",\"levels\":")
        // Any text not ending in } gets one appended before decoding.
        if (!content.endsWith("}"))
            // add the missing end bracket
            content += "}"
        // Decoding errors fall to the catch and also yield the default object.
        return Json.decodeFromString<TestDataJson>(content)
    } catch (e: Exception) {
        e.printStackTrace()
        if (ftpClient.isConnected) ftpClient.disconnect(false)
    }
    return TestDataJson()
}

/**
 * Reads a test title from TestData.xml for folders without TestData.json. It returns the ui_noData
 * string on missing settings, a missing file, missing tags or any error.
 */
fun ftpGetTestName(testDir: String): String {
    val lTestData = options.localDir + "/TestData.xml"

    if (testDir == "" || settings.ftpHost == "" || settings.ftpUsername == "" || settings.ftpPassword == "")
        return App.instance!!.applicationContext.getString(R.string.ui_noData)

    var ftpClient = FTPClient()
    try {
        ftpClient.connect(settings.ftpHost)
        ftpClient.login(settings.ftpUsername, settings.ftpPassword)
        ftpClient.setType(FTPClient.TYPE_TEXTUAL)
        ftpClient.changeDirectory(testDir)
        ftpClient.download("TestData.xml", File(lTestData))
        ftpClient.disconnect(true)
        val content = File(lTestData).bufferedReader().use { it.readText() }
        // Takes the text between the first <Title> and the first </Title>: "<Title>Quiz 1</Title>"
        // gives "Quiz 1". If </Title> comes first, substring throws and the catch returns
        // ui_noData.
        return if (content.contains("<Title>") && content.contains("</Title>"))
            content.substring(content.indexOf("<Title>") + "<Title>".length, content.indexOf("</Title>"))
        else
            App.instance!!.applicationContext.getString(R.string.ui_noData)
    } catch (e: Exception) {
        e.printStackTrace()
        if (ftpClient.isConnected) ftpClient.disconnect(false)
    }
    return App.instance!!.applicationContext.getString(R.string.ui_noData)
}

/**
 * Builds the test list by walking the FTP tree: courses are folders under ftpPath, and tests are
 * their subfolders carrying the "ESCVtest " prefix. Along the way it collects each course's
 * Averages.html into the shared averages and saves them. Missing settings or any error during the
 * walk give an empty list.
 */
@ExperimentalSerializationApi
fun ftpListOfTests(): MutableList<TestInfo> {
    // Pairs of course name and Averages.html text.
    var lAverages = mutableListOf<Pair<String, String>>()
    var lListOfTests = mutableListOf<TestInfo>()
    val prefixFilter = "ESCVtest "

    if (settings.ftpHost == "" || settings.ftpUsername == "" || settings.ftpPassword == "")
        return mutableListOf()

    var ftpClient = FTPClient()
    try {
        ftpClient.connect(settings.ftpHost)
        ftpClient.login(settings.ftpUsername, settings.ftpPassword)
        // With an empty ftpPath the login directory is listed.
        if (settings.ftpPath != "")
            ftpClient.changeDirectory(settings.ftpPath)
        ftpClient.list().forEach { course ->
            if (course.type == FTPFile.TYPE_DIRECTORY) {
                // Each course folder entered here is left by the changeDirectoryUp after the inner
                // loop, so the next entry is resolved at course level.
                ftpClient.changeDirectory(course.name)
                val filesInCourse = ftpClient.list()
                if (filesInCourse.isEmpty()) {
                    //ignore
                } else {
                    filesInCourse.forEach { test ->
                        if (test.name == "Averages.html") {
                            // Fetched on a separate connection using the absolute current path, so
                            // this connection keeps its position.
                            var average = ftpGetAverages(ftpClient.currentDirectory())
                            // An empty result, from missing settings or a failed download, is not
                            // stored.
                            if (average.length > 0)
                                lAverages.add(Pair(course.name, average))
                        }
                        // Only folders whose names start with the prefix count as tests, e.g.
                        // "ESCVtest 12".
                        if (test.type == FTPFile.TYPE_DIRECTORY && test.name.startsWith(prefixFilter)) {
                            ftpClient.changeDirectory(test.name)
                            val filesInTest = ftpClient.list()
                            if (filesInTest.isEmpty()) {
                                // An empty test folder is recorded with false as TestInfo's first
                                // argument and a placeholder TestDataJson holding the folder's
                                // testID and the ui_noData text.
                                lListOfTests.add(
                                    TestInfo(
                                        false,
                                        courseName = course.name,
                                        path = ftpClient.currentDirectory(),
                                        testData =
                                        TestDataJson(
                                            false,
                                            arrayOf(),
                                            "",
                                            testID(ftpClient.currentDirectory()),
                                            0,
                                            App.instance!!.applicationContext.getString(R.string.ui_noData)
                                        )
                                    )
                                )
                            } else {
                                // Search for a well done TestData.json
                                var withData = false
                                // Only a TestData.json entry decides the outcome; other files in
                                // the folder are ignored.
                                filesInTest.forEach {
                                    if (it.name == "TestData.json") {
                                        // Read up to 3 times
                                        var testData = ftpGetTestData(ftpClient.currentDirectory())
                                        // TestDataJson() is ftpGetTestData's failure value, so
                                        // equality with it triggers another attempt; a file that
                                        // decodes to exactly the defaults is handled the same way.
                                        if (testData == TestDataJson())
                                            testData = ftpGetTestData(ftpClient.currentDirectory())
                                        if (testData == TestDataJson())
                                            testData = ftpGetTestData(ftpClient.currentDirectory())

                                        // After three failed reads the test gets the same
                                        // placeholder as an empty folder.
                                        if (testData == TestDataJson()) {
                                            // after three attempts, I give up
                                            lListOfTests.add(
                                                TestInfo(
                                                    false,
                                                    courseName = course.name,
                                                    path = ftpClient.currentDirectory(),
                                                    testData = TestDataJson(
                                                        false,
                                                        arrayOf(),
                                                        "",
                                                        testID(ftpClient.currentDirectory()),
                                                        0,
                                                        App.instance!!.applicationContext.getString(
                                                            R.string.ui_noData
                                                        )
                                                    )
                                                )
                                            )
                                        }
                                        else lListOfTests.add(
                                            TestInfo(
                                                true,
                                                courseName = course.name,
                                                path = ftpClient.currentDirectory(),
                                                testData = testData
                                            )
                                        )
                                        // Set even after failed reads, so the TestData.xml
                                        // fallback below runs only when no TestData.json exists.
                                        withData = true
                                    }
                                }
                                // Without TestData.json, the placeholder carries the title from
                                // ftpGetTestName instead of ui_noData.
                                if (!withData)
                                    lListOfTests.add(
                                        TestInfo(
                                            false,
                                            courseName = course.name,
                                            path = ftpClient.currentDirectory(),
                                            testData = TestDataJson(
                                                false,
                                                arrayOf(),
                                                "",
                                                testID(ftpClient.currentDirectory()),
                                                0,
                                                ftpGetTestName(ftpClient.currentDirectory())
                                            )
                                        )
                                    )
                            }
                            // Back to the course folder before the next entry.
                            ftpClient.changeDirectoryUp()
                        }
                    }
                }
                // go back: cd..
                ftpClient.changeDirectoryUp()
            }
        }
        ftpClient.disconnect(true)
        // Averages are replaced and saved only when the walk found something; otherwise the
        // earlier averages stay.
        if (lAverages.isNotEmpty() || lListOfTests.isNotEmpty()) {
            val jsonString = Json.encodeToString(lAverages)
            // The JSON round trip gives the shared averages a new list built from the collected
            // pairs.
            averages = Json.decodeFromString<MutableList<Pair<String, String>>>(jsonString)
            try {
                val writer = OutputStreamWriter(
                    App.instance!!.applicationContext.openFileOutput(
                        "Averages",
                        Context.MODE_PRIVATE
                    )
                )
                // A failure writing the private Averages file is only logged and does not discard
                // the test list.
                writer.use { it.write(Json.encodeToString(averages)) }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        if (ftpClient.isConnected) ftpClient.disconnect(false)
        // Any error during the walk discards the tests gathered so far.
        lListOfTests = mutableListOf()
    }
    return lListOfTests
}

/**
 * Uploads the image behind imageUri as the question's picture in the test folder. It returns "OK",
 * "errorFTPSettings", the txt_fileNotFound string when the resolver gives no stream, or the
 * exception text.
 */
fun ftpPutFrame(testDir: String, qID: Int, imageUri: String, context: Context): String {
    var result = ""
    if (settings.ftpHost == "" || settings.ftpUsername == "" || settings.ftpPassword == "")
        return "errorFTPSettings"

    var ftpClient = FTPClient()
    try {
        ftpClient.connect(settings.ftpHost)
        ftpClient.login(settings.ftpUsername, settings.ftpPassword)
        // Binary mode so the image bytes are sent unchanged.
        ftpClient.setType(FTPClient.TYPE_BINARY)
        if (settings.ftpPath != "")
            ftpClient.changeDirectory(settings.ftpPath)
        // testDir is entered after ftpPath, so a relative testDir resolves beneath it.
        ftpClient.changeDirectory(testDir)
        try {
            // The name is ID plus qID padded to three digits: 7 gives ID007.jpg, and 1234 gives
            // ID1234.jpg because padStart never truncates. Deletion errors, such as a missing
            // earlier file, are only logged.
            ftpClient.deleteFile("ID${qID.toString().padStart(3, '0')}.jpg")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val inputStream = context.contentResolver.openInputStream(Uri.parse(imageUri))
        if (inputStream != null) {
            // Upload starts at offset 0 with no progress listener; use closes the stream
            // afterwards.
            inputStream.use { ftpClient.upload("ID${qID.toString().padStart(3, '0')}.jpg", it, 0, 0, null) }
            result = "OK"
        } else {
            result = context.getString(R.string.txt_fileNotFound)
        }

        ftpClient.disconnect(true)
    } catch (e: Exception) {
        e.printStackTrace()
        if (ftpClient.isConnected) ftpClient.disconnect(false)
        // The exception text becomes the return value for the caller to show.
        result = e.toString()
    }
    return result
}

/*
    Upload the local file localName of the files dir as the test's TestData.Android.json
 */
fun ftpPutTestData(testDir: String, localName: String): String {
    var result = ""

    // Unlike ftpPutFrame, an empty testDir is refused too, and ftpPath is not entered first.
    if (testDir == "" || settings.ftpHost == "" || settings.ftpUsername == "" || settings.ftpPassword == "") return "errorFTPSettings"

    var ftpClient = FTPClient()
    try {
        ftpClient.connect(settings.ftpHost)
        ftpClient.login(settings.ftpUsername, settings.ftpPassword)
        ftpClient.setType(FTPClient.TYPE_TEXTUAL)
        ftpClient.changeDirectory(testDir)
        try {
            ftpClient.deleteFile("TestData.Android.json")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The source comes from options.localDir; a missing local file throws, and its text is
        // returned.
        File(options.localDir + "/" + localName).inputStream().use { ftpClient.upload("TestData.Android.json", it, 0, 0, null) }
        ftpClient.disconnect(true)
        result = "OK"
    } catch (e: Exception) {
        e.printStackTrace()
        if (ftpClient.isConnected) ftpClient.disconnect(false)
        result = e.toString()
    }
    return result
}

/**
 * Writes the shared settings as JSON to the private file ESCV.ini, replacing its content, and
 * returns "OK" or the exception text.
 */
fun savePermanentSettings(): String {
    try {
        val writer = OutputStreamWriter(
            App.instance!!.applicationContext.openFileOutput(
                "ESCV.ini",
                Context.MODE_PRIVATE
            )
        )
        writer.use { it.write(Json.encodeToString(settings)) }
        return "OK"
    } catch (e: Exception) {
        e.printStackTrace()
        return e.toString()
    }

}

/**
 * Writes the shared tests as JSON to TestInfo.json, replacing its content, and returns "OK" or the
 * exception text. An empty list writes nothing and still returns "OK", so an earlier saved file is
 * kept.
 */
fun saveTestInfo(): String {
    if (tests.isEmpty()) return "OK"
    try {
        val writer = OutputStreamWriter(
            App.instance!!.applicationContext.openFileOutput(
                "TestInfo.json",
                Context.MODE_PRIVATE
            )
        )
        writer.use { it.write(Json.encodeToString(tests)) }
        return "OK"
    } catch (e: Exception) {
        e.printStackTrace()
        return e.toString()
    }
}

/*
    Enable or disable a view, drawing a disabled one faded
 */
fun setEnabledDisabled(view: View, enabled: Boolean) {
    view.isEnabled = enabled
    view.alpha = if (enabled) 1f else T.DISABLED_ALPHA
}

/*
    Socket connected to the desktop program, reads timing out like the connection
 */
private fun tcpConnect(): Socket = Socket().apply {
    // options.tcpTimeout, in milliseconds, serves as both connect and read timeout; for a Socket,
    // 0 means waiting without limit.
    connect(InetSocketAddress(settings.tcpAddress, settings.tcpPort), options.tcpTimeout)
    soTimeout = options.tcpTimeout
}

/*
    Connect to the desktop program and close: "OK" or the error
 */
fun tcpCheck(): String {
    try {
        // Connects and closes only; nothing is sent or read.
        tcpConnect().close()
        return "OK"
    } catch (e: Exception) {
        e.printStackTrace()
        // The "Error: " prefix lets callers tell a failure from "OK".
        return "Error: ${e.message}"
    }
}

/*
    Read the list of tests that the desktop program sends on connection
 */
@ExperimentalSerializationApi
fun tcpListOfTests(): MutableList<TestInfo> {
    try {
        tcpConnect().use { socket ->
            val content = socket.getInputStream().bufferedReader(Charsets.UTF_8).readText()
            // Malformed JSON also ends in the empty list.
            return Json.decodeFromString<MutableList<TestInfo>>(content)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return mutableListOf()
}

/**
 * True only when the content resolver opens a stream for uri; the stream is closed at once. Any
 * exception, such as a missing file, gives false.
 */
fun uriExists(uri: String, context: Context): Boolean {
    try {
        val inputStream: InputStream? = context.contentResolver.openInputStream(Uri.parse(uri))
        val result = inputStream != null
        inputStream?.close()
        return result
    } catch (e: Exception) {
        // ignore exception
    }
    return false
}

/**
 * Extracts a test ID from a folder path: the text after the last "ESCVtest ", minus one trailing
 * slash. "/Course/ESCVtest 12/" gives "12". Without the prefix, or with nothing after it, the
 * whole path is used, still losing a trailing slash: "/a/b/" gives "/a/b".
 */
private fun testID(testPath: String): String {
    var path = testPath
    val strFilter = "ESCVtest "
    val strFilterLen = strFilter.length
    var slash = 0
    if (testPath.endsWith("/")) slash = 1
    val prefixIndex = testPath.lastIndexOf(strFilter)
    if (prefixIndex >= 0 && testPath.length > prefixIndex + strFilterLen) path = testPath.substring(prefixIndex + strFilterLen)
    return path.dropLast(slash)
}
