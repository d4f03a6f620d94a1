/*
 * Exchanges test data and question images with the FTP server named in the shared settings object.
 * Each function first checks that host, username and password are non-empty, then opens its own
 * FTPClient, logs in, works inside a test directory and disconnects. On any exception it prints
 * the trace, forces a disconnect if still connected, and returns an empty or error value instead
 * of throwing. ftpListOfTests walks the server's folders and calls ftpGetTestData for each test,
 * which opens a second connection while the listing one stays open.
 */
package net.obrirel.escv

import android.content.Context
import android.net.Uri

import it.sauronsoftware.ftp4j.FTPClient
import it.sauronsoftware.ftp4j.FTPFile

import java.io.File

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

@OptIn(ExperimentalSerializationApi::class)
fun ftpGetTestData(testDir: String): TestDataJson {
    val jsonFile = "TestData.json"
    val localPath = options.localDir + "/TestData.json"
    val noFTP = testDir == "" || settings.ftpHost == "" || settings.ftpUsername == ""
    // An empty TestDataJson() means "no data"; ftpListOfTests compares the result against a fresh
    // TestDataJson() to set the first TestInfo flag.
    if (settings.ftpPassword == "" || noFTP) return TestDataJson()
    val client = FTPClient()
    try {
        client.connect(settings.ftpHost)
        client.login(settings.ftpUsername, settings.ftpPassword)
        client.type = FTPClient.TYPE_TEXTUAL
        // testDir is used exactly as passed, without prefixing settings.ftpPath; ftpListOfTests
        // passes the server's current directory path.
        client.changeDirectory(testDir)
        //Scarichiamo il file
        val file = File(localPath)
        client.download(jsonFile, file)
        client.disconnect(true)
        //Recuperiamo i dati dei test (aggiunge imageUri vuoto se manca)
        val fileJson = file.readText()
        // When imageUri is absent it is inserted before the levels key, e.g. {"x":1,"levels":[]}
        // becomes {"x":1,"imageUri":"","levels":[]}. This only matches when "levels" follows a
        // comma with no whitespace.
        return if (fileJson.contains("imageUri")) { Json.decodeFromString(fileJson) }
        else { Json.decodeFromString(fileJson.replace(",\"levels\":", ",\"imageUri\":\"\",\"levels\":")) }
    }
    catch (e: Exception) { e.printStackTrace(); if (client.isConnected) client.disconnect(false) }
    return TestDataJson()
}

@OptIn(ExperimentalSerializationApi::class)
fun ftpListOfTests(): MutableList<TestInfo> {
    var result: MutableList<TestInfo> = mutableListOf()
    val noFTP = settings.ftpHost == "" || settings.ftpUsername == "" || settings.ftpPassword == ""
    if (noFTP) { return mutableListOf() }
    val client = FTPClient()
    try {
        client.connect(settings.ftpHost)
        client.login(settings.ftpUsername, settings.ftpPassword)
        // ftpPath is resolved relative to the directory the server gives after login.
        if (settings.ftpPath != "") { client.changeDirectory(settings.ftpPath) }
        val dirs = client.list()
        // The first level accepts any directory; its name is kept in tempDir because the inner
        // lambdas shadow it.
        dirs.forEach () {
            if (it.type == FTPFile.TYPE_DIRECTORY) {
                client.changeDirectory(it.name)
                val dirs2 = client.list()
                if (dirs2.isNotEmpty()) {
                    val tempDir = it.name
                    dirs2.forEach() {
                        // Only second-level folders whose names start with "ESCVtest " are treated
                        // as tests.
                        if (it.type == FTPFile.TYPE_DIRECTORY && it.name.startsWith("ESCVtest ")) {
                            client.changeDirectory(it.name)
                            val dirs3 = client.list()
                            if (dirs3.isNotEmpty()) {
                                dirs3.forEach() {
                                    // A non-empty test folder adds a TestInfo only if it lists
                                    // TestData.json; otherwise it contributes nothing.
                                    if (it.name == "TestData.json") {
                                        val path = client.currentDirectory()
                                        val testData = ftpGetTestData(client.currentDirectory())
                                        result.add(
                                            TestInfo(
                                                testData != TestDataJson(),
                                                tempDir,
                                                path,
                                                testData
                                            )
                                        )
                                    }
                                }
                            } else {
                                // An empty test folder still gets an entry flagged false, with its
                                // ID taken from the path.
                                val path = client.currentDirectory()
                                result.add(
                                    TestInfo(
                                        false,
                                        tempDir,
                                        path,
                                        TestDataJson(false, arrayOf(), testID(client.currentDirectory()), 0, "")
                                    )
                                )
                            }
                            // Each changeDirectory is paired with a changeDirectoryUp, so sibling
                            // names keep resolving relative to the parent.
                            client.changeDirectoryUp()
                        }
                    }
                }
                client.changeDirectoryUp()
            }
        }
        client.disconnect(true)
    }
    catch (e: Exception) {
        e.printStackTrace()
        if (client.isConnected) client.disconnect(false)
        // Any failure discards the partially built list.
        result = mutableListOf()
    }
    return result
}

/**
 * Returns "OK", "errorFTPSettings", the localized file-not-found text, or the exception's text.
 */
fun ftpPutFrame(testDir: String, qID: Int, imageUri: String, context: Context): String {
    val noFTP = settings.ftpHost == "" || settings.ftpUsername == "" || settings.ftpPassword == ""
    if (noFTP) return "errorFTPSettings"
    val client = FTPClient()
    return try {
        client.connect(settings.ftpHost)
        client.login(settings.ftpUsername, settings.ftpPassword)
        client.type = FTPClient.TYPE_BINARY
        if (settings.ftpPath != "") { client.changeDirectory(settings.ftpPath) }
        client.changeDirectory(testDir)
        //Cancella il file precedente
        try { client.deleteFile("ID${qID.toString().padStart(3,'0')}.jpg") }
        catch (e: Exception) { e.printStackTrace() }
        val image =  imageUri
        val inputStream = context.contentResolver.openInputStream(Uri.parse(image))
        val result: String
        if (inputStream != null) {
            // use closes the content stream after the upload, even if the upload throws.
            inputStream.use { client.upload("ID${qID.toString().padStart(3,'0')}.jpg", it, 0, 0, null) }
            result = "OK"
        }
        else {  result = context.getString(R.string.txt_fileNotFound) }
        client.disconnect(true)
        result
    }
    catch (e: Exception) { e.printStackTrace(); if (client.isConnected) client.disconnect(false); e.toString() }
}

/**
 * Uploads TestData.Android.json, a different name from the TestData.json that ftpGetTestData
 * reads.
 */
fun ftpPutTestData(testDir: String): String {
    val noFTP = testDir == "" || settings.ftpHost == "" || settings.ftpUsername == ""
    if (settings.ftpPassword == "" || noFTP) return "errorFTPSettings"
    val client = FTPClient()
    return try {
        client.connect(settings.ftpHost)
        client.login(settings.ftpUsername, settings.ftpPassword)
        client.type = FTPClient.TYPE_TEXTUAL
        client.changeDirectory(testDir)
        //Cancella il file precedente
        try { client.deleteFile("TestData.Android.json") }
        catch (e: Exception) { e.printStackTrace() }
        // upload(File) stores the file under its own name in the current remote directory.
        client.upload(File("${options.localDir}/TestData.Android.json"))
        client.disconnect(true)
        "OK"
    }
    catch (e: Exception) { e.printStackTrace(); if (client.isConnected) client.disconnect(false); e.toString() }
}

//Estrae l'ID del test: la parte dopo l'ultimo "ESCVtest ", senza "/" finale
private fun testID(testPath: String): String {
    val dot = testPath.endsWith('/')
    val test = testPath.indexOf("ESCVtest ") >= 0
    // Example: "/a/b/ESCVtest 12/" starts after the marker and yields "12". If the path has no
    // marker or nothing follows it, the start index is 0 and the whole path is kept.
    val startTest = if( (testPath.length > testPath.lastIndexOf("ESCVtest ") + 9) && test) {
        testPath.lastIndexOf("ESCVtest ") + 9
    }
    else { 0 }
    return testPath.substring(startTest).dropLast(if (dot) 1 else 0)
}
