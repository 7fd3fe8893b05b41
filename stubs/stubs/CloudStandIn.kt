/*
 * Stand-in for the cloud model APIs the app calls (OpenAI-compatible chat completions, Anthropic
 * messages, Gemini generateContent), none of which this machine can reach. A local HTTP server
 * (okhttp's mockwebserver) on 127.0.0.1 takes each provider's request shape, refuses a wrong key
 * with 401, and answers plainly or as server-sent events. It has no language model: a chat reply
 * restates the question it was sent, and a request for CloudAnalyzer's JSON verdict gets one computed
 * from the app facts in the request.
 * Start by hand: mvn -B -ntp test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=stubs.CloudStandIn -Dstandin.key=KEY -Dstandin.port=PORT
 */
package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class CloudStandIn(private val key: String) : Dispatcher() {

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val body = runCatching { JsonParser.parseString(request.body.readUtf8()).asJsonObject }.getOrNull()
            ?: return MockResponse().setResponseCode(400)
        val path = url.encodedPath
        return when {
            path.endsWith("/chat/completions") ->
                if (request.getHeader("Authorization") != "Bearer $key") denied()
                else openAi(body)
            path.endsWith("/messages") ->
                if (request.getHeader("x-api-key") != key) denied()
                else anthropic(body)
            path.contains(":generateContent") || path.contains(":streamGenerateContent") ->
                if (url.queryParameter("key") != key) denied()
                else gemini(body, url.queryParameter("alt") == "sse")
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun denied() = MockResponse().setResponseCode(401).setBody("""{"error":"invalid api key"}""")

    private fun openAi(body: JsonObject): MockResponse {
        val messages = body.getAsJsonArray("messages").map { it.asJsonObject }
        val system = messages.firstOrNull { it["role"].asString == "system" }?.get("content")?.asString.orEmpty()
        val reply = reply(system, messages.last()["content"].asString)
        return if (body["stream"]?.asBoolean == true)
            sse(pieces(reply).map { """{"choices":[{"delta":{"content":${quote(it)}}}]}""" } + "[DONE]")
        else json("""{"choices":[{"message":{"role":"assistant","content":${quote(reply)}}}]}""")
    }

    private fun anthropic(body: JsonObject): MockResponse {
        val user = body.getAsJsonArray("messages").last().asJsonObject["content"].asString
        val reply = reply(body["system"]?.asString.orEmpty(), user)
        return if (body["stream"]?.asBoolean == true)
            sse(pieces(reply).map { """{"type":"content_block_delta","index":0,"delta":{"type":"text_delta","text":${quote(it)}}}""" })
        else json("""{"content":[{"type":"text","text":${quote(reply)}}]}""")
    }

    private fun gemini(body: JsonObject, stream: Boolean): MockResponse {
        fun text(o: JsonObject?) = o?.getAsJsonArray("parts")?.joinToString("") { it.asJsonObject["text"].asString }.orEmpty()
        val user = text(body.getAsJsonArray("contents").last().asJsonObject)
        val reply = reply(text(body.getAsJsonObject("systemInstruction")), user)
        fun event(t: String) = """{"candidates":[{"content":{"role":"model","parts":[{"text":${quote(t)}}]}}]}"""
        return if (stream) sse(pieces(reply).map(::event)) else json(event(reply))
    }

    /** CloudAnalyzer asks for a JSON verdict; every other prompt is a chat question. */
    private fun reply(system: String, user: String): String {
        if (system.contains("JSON")) return verdict(user)
        val question = user.lineSequence().lastOrNull { it.startsWith("用户问题：") }?.removePrefix("用户问题：") ?: user.lines().last()
        val summary = user.substringAfter("【本机扫描摘要】\n", "").lineSequence().firstOrNull().orEmpty()
        return "云端答复：关于「$question」。" + if (summary.isNotBlank()) "依据扫描摘要：$summary" else ""
    }

    /** A verdict from the facts CloudAnalyzer sends: the score picks the level, the evidence the reason. */
    private fun verdict(context: String): String {
        fun fact(name: String) = context.lineSequence().firstOrNull { it.startsWith("$name：") }?.substringAfter("：").orEmpty()
        val score = fact("本机综合风险分").takeWhile { it.isDigit() }.toIntOrNull() ?: 0
        val risk = when { score >= 72 -> "高风险"; score >= 45 -> "中风险"; score >= 20 -> "低风险"; else -> "安全" }
        val advice = if (score >= 45) "建议卸载或隔离该应用" else "可继续使用，留意权限变化"
        return """{"risk":"$risk","verdict":${quote("${fact("应用名称")} 综合风险分 $score，判定为$risk")},""" +
            """"reason":${quote(fact("本机实锤依据"))},"advice":"$advice"}"""
    }

    private fun pieces(text: String) = text.chunked(8)
    private fun quote(s: String) = com.google.gson.JsonPrimitive(s).toString()
    private fun json(s: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(s)
    private fun sse(events: List<String>) = MockResponse().setHeader("Content-Type", "text/event-stream")
        .setBody(events.joinToString("") { "data: $it\n\n" })

    companion object {
        fun start(key: String, port: Int = 0): MockWebServer =
            MockWebServer().apply { dispatcher = CloudStandIn(key); start(InetAddress.getByName("127.0.0.1"), port) }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(System.getProperty("standin.key", "test-key"), System.getProperty("standin.port", "8089").toInt())
            println("cloud stand-in: ${server.url("/v1/chat/completions")} (also /v1/messages, /v1beta/models/m:generateContent)")
            Thread.currentThread().join()
        }
    }
}
