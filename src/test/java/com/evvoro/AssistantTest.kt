package com.evvoro

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evvoro.engine.ScanEngine
import com.evvoro.ui.MainActivity
import com.evvoro.util.Prefs
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.CloudStandIn

/** J22–J25: the assistant, offline and against the cloud stand-in, link checks and history. */
@RunWith(RobolectricTestRunner::class)
class AssistantTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() = resetStatics()

    private fun page() = openTab(R.id.nav_assistant)

    private fun MainActivity.bubbles(): List<String> {
        val list = findViewById<RecyclerView>(R.id.recyclerChat)!!
        list.measure(1000, 4000); list.layout(0, 0, 1000, 4000)
        return (0 until list.adapter!!.itemCount).mapNotNull {
            list.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(R.id.tvBubble)?.text?.toString()
        }
    }

    /** Sends [q] and waits for the reply that replaces the thinking bubble. */
    private fun MainActivity.ask(q: String): String {
        val before = bubbles().size
        findViewById<EditText>(R.id.etInput)!!.setText(q)
        findViewById<Button>(R.id.btnSend)!!.performClick()
        waitUntil { bubbles().size == before + 2 && bubbles().last() != getString(R.string.assistant_thinking) &&
            Prefs(ctx).assistantHistory.contains(q) && Prefs(ctx).assistantHistory.split("\"ai\"").size > (before / 2) + 1 }
        return bubbles().last()
    }

    @Test fun offlineEngineAnswersWithTheLastScanSummary() {
        TestApps.installRisky(); TestApps.installPlain()
        runBlocking { ScanEngine(ctx, Prefs(ctx)).scan { _, _ -> } }
        Prefs(ctx).lastScanSummary = Prefs(ctx).buildScanSummary(com.evvoro.util.ScanStore.lastResults)
        val a = page()
        a.findViewById<Button>(R.id.btnAskScan)!!.performClick()
        waitUntil { a.bubbles().size == 2 && a.bubbles()[1] != a.getString(R.string.assistant_thinking) }
        assertTrue(a.bubbles()[1], a.bubbles()[1].contains("本地引擎") && a.bubbles()[1].contains("com.test.smsthief"))
    }

    private fun cloudAnswer(provider: String, path: String, server: MockWebServer, key: String = "k"): String {
        Prefs(ctx).apply { this.provider = provider; apiKey = key; endpoint = server.url(path).toString(); model = "m" }
        return page().ask("我的手机安全吗？")
    }

    @Test fun eachCloudProviderStreamsItsAnswerAndAFailureFallsBack() {
        val server = CloudStandIn.start("k")
        try {
            for ((provider, path) in listOf("openai" to "/v1/chat/completions", "anthropic" to "/v1/messages",
                    "gemini" to "/v1beta/models/m:generateContent")) {
                Prefs(ctx).assistantHistory = ""
                val reply = cloudAnswer(provider, path, server)
                assertTrue("$provider: $reply", reply.startsWith("云端答复：关于「我的手机安全吗？」"))
                assertTrue(server.takeRequest().headers["Accept"] == "text/event-stream")
            }
            Prefs(ctx).assistantHistory = ""
            val refused = cloudAnswer("openai", "/v1/chat/completions", server, key = "wrong")
            assertTrue(refused, refused.contains(ctx.getString(R.string.assistant_cloud_fail)) && refused.contains("401"))
        } finally { server.shutdown() }
    }

    @Test fun pastedLinksAreAnsweredFromTheThreatDataFirst() {
        val a = page()
        assertTrue(a.ask("http://fake-bank.invalid/app/bank-secure.apk").contains("banker"))
        assertTrue(a.ask("dropper-c2.invalid").contains("SpyNote"))
        assertTrue(a.ask("http://fake-bank.invalid:80/other.apk").contains("banker"))
        assertTrue(a.ask("dropper-c2.invalid:8080").contains("SpyNote"))
    }

    @Test fun aReplyThatArrivesAfterClearOrAfterLeavingTheScreenIsDropped() {
        val cloud = Gated(CloudStandIn("k"))
        val server = MockWebServer().apply { dispatcher = cloud; start() }
        Prefs(ctx).apply { provider = "openai"; apiKey = "k"; endpoint = server.url("/v1/chat/completions").toString(); model = "m" }
        fun MainActivity.sendPending(q: String) {
            val sent = server.requestCount
            findViewById<EditText>(R.id.etInput)!!.setText(q)
            findViewById<Button>(R.id.btnSend)!!.performClick()
            waitUntil { server.requestCount == sent + 1 }
        }
        try {
            assertNoCrash {
                val a = page()
                a.sendPending("第一个问题")
                a.findViewById<Button>(R.id.btnClear)!!.performClick()
                cloud.gate.release()
                waitUntil { Prefs(ctx).assistantHistory == "[]" }
                assertEquals(0, a.bubbles().size)

                a.sendPending("第二个问题")
                a.selectTab(R.id.nav_settings)
                cloud.gate.release()
                settle()
            }
        } finally { cloud.gate.release(10); server.shutdown() }
    }

    @Test fun historySurvivesARestartAndClearEmptiesIt() {
        page().ask("第一个问题")
        val again = page()
        assertEquals("第一个问题", again.bubbles()[0])
        assertEquals(2, again.bubbles().size)
        again.findViewById<Button>(R.id.btnClear)!!.performClick()
        assertEquals(0, again.bubbles().size)
        assertEquals("", Prefs(ctx).assistantHistory)
    }
}
