/*
 * Stand-in for the app's update server (unknown, and out of reach here): a local HTTP server
 * (okhttp's mockwebserver) on 127.0.0.1 that serves the files of one folder, the update manifest
 * (manifest.json: versionCode, versionName, notes, url, sha256) and the APK it names.
 * Point the app at it with -Daisd.update.manifest=http://127.0.0.1:PORT/manifest.json.
 * Start by hand: mvn -B -ntp test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=stubs.UpdateStandIn -Dstandin.folder=FOLDER -Dstandin.port=PORT
 */
package stubs

import java.io.File
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class UpdateStandIn(private val folder: File) : Dispatcher() {

    override fun dispatch(request: RecordedRequest): MockResponse {
        val name = request.requestUrl!!.pathSegments.lastOrNull().orEmpty()
        val file = File(folder, name)
        if (name.isBlank() || !file.isFile) return MockResponse().setResponseCode(404)
        return MockResponse().setBody(Buffer().write(file.readBytes()))
    }

    companion object {
        fun start(folder: File, port: Int = 0): MockWebServer =
            MockWebServer().apply { dispatcher = UpdateStandIn(folder); start(InetAddress.getByName("127.0.0.1"), port) }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(File(System.getProperty("standin.folder", ".")), System.getProperty("standin.port", "8090").toInt())
            println("update stand-in: ${server.url("/manifest.json")}")
            Thread.currentThread().join()
        }
    }
}
