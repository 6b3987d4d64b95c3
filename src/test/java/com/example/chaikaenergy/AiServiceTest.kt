/*
 * Runs OpenRouterService and ImageUtils against a MockWebServer. setUp points the mutable
 * BuildConfig base URL and key at the server, and tearDown restores them. analyze() sends a blank
 * 40×30 bitmap through runAnalysis and records in seen each model name the callback reports, so
 * tests can check the order in which models are tried. chatFails queues one response and returns
 * the kind of AiException that chat throws. The server answers requests from its queue in order.
 */
package com.example.chaikaenergy

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AiServiceTest {
    private val server = MockWebServer()
    private val oldUrl = BuildConfig.OPENROUTER_BASE_URL
    private val oldKey = BuildConfig.OPENROUTER_API_KEY
    private val seen = mutableListOf<String>()

    @Before
    fun setUp() {
        // An unexpected extra request gets a quick 404 instead of hanging until the read timeout.
        (server.dispatcher as QueueDispatcher).setFailFast(true)
        server.start()
        BuildConfig.OPENROUTER_BASE_URL = server.url("/api/v1").toString()
        BuildConfig.OPENROUTER_API_KEY = "test-key"
    }

    @After
    fun tearDown() {
        BuildConfig.OPENROUTER_BASE_URL = oldUrl
        BuildConfig.OPENROUTER_API_KEY = oldKey
        server.shutdown()
    }

    private fun analyze() = runBlocking {
        OpenRouterService.runAnalysis(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), true, { seen += it }, "p")
    }

    private fun chatFails(response: MockResponse): AiException.Kind {
        server.enqueue(response)
        return assertThrows(AiException::class.java) {
            runBlocking { OpenRouterService.chat("m", "p", emptyList(), null) }
        }.kind
    }

    @Test
    fun rateLimitedModelFallsThroughToTheNext() {
        // A 429 on the first model makes runAnalysis move on to the second model, and the second
        // reply is the one used.
        server.enqueue(MockResponse().setResponseCode(429))
        server.enqueue(MockResponse().setBody("""{"model":"x/second","choices":[{"message":{"content":""" +
            """"{\"suitable\":true,\"summary\":\"Крыша подходит\",\"zone\":{\"tl\":[0.1,0.1],\"tr\":[0.9,0.1],\"br\":[0.9,0.9],\"bl\":[0.1,0.9]}}"}}]}"""))
        val analysis = analyze().analysis
        // modelUsed comes from the reply's model field, not from the name that was requested.
        assertEquals("Крыша подходит" to "x/second", analysis.summary to analysis.modelUsed)
        assertEquals(listOf("google/gemma-3-27b-it:free", "qwen/qwen2.5-vl-72b-instruct:free"), seen)

        // takeRequest returns the first request made, the one sent to the first model.
        val request = server.takeRequest()
        assertEquals("/api/v1/chat/completions" to "Bearer test-key", request.path to request.getHeader("Authorization"))
        val body = JSONObject(request.body.readUtf8())
        assertEquals(seen[0], body.getString("model"))
        // The photo is the second content part of the first message and is sent inline as a base64
        // JPEG data URL.
        val image = body.getJSONArray("messages").getJSONObject(0).getJSONArray("content").getJSONObject(1)
        assertTrue(image.getJSONObject("image_url").getString("url").startsWith("data:image/jpeg;base64,"))
    }

    @Test
    fun missingOrRejectedKeyStopsTheRun() {
        server.enqueue(MockResponse().setResponseCode(401))
        // A 401 is not retried on the next model: the run throws AUTH after a single request.
        assertEquals(AiException.Kind.AUTH, assertThrows(AiException::class.java) { analyze() }.kind)
        assertEquals(1, server.requestCount)

        BuildConfig.OPENROUTER_API_KEY = ""
        // An empty key fails with NO_KEY before any request is sent, so the request count stays at
        // 1.
        assertEquals(AiException.Kind.NO_KEY, assertThrows(AiException::class.java) { analyze() }.kind)
        assertEquals(1, server.requestCount)
    }

    @Test
    fun chatMapsFailuresAndJoinsContentParts() {
        assertEquals(AiException.Kind.NO_CREDITS, chatFails(MockResponse().setResponseCode(402)))
        assertEquals(AiException.Kind.SERVER, chatFails(MockResponse().setResponseCode(503)))
        // A 200 reply whose body carries an error object is still mapped by the error's code.
        assertEquals(AiException.Kind.RATE_LIMIT, chatFails(MockResponse().setBody("""{"error":{"code":429,"message":"busy"}}""")))

        val parts = """[{"type":"text","text":"Hello, "},{"type":"text","text":"world"}]"""
        server.enqueue(MockResponse().setBody("""{"choices":[{"message":{"content":$parts}}]}"""))
        // Content given as an array of text parts is joined in order, with no separator added.
        assertEquals("Hello, world", runBlocking { OpenRouterService.chat("m", "p", emptyList(), null) }.text)
    }

    @Test
    fun imageLoadSubsamplesLargePhotosAndGivesNullForMissingOnes() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val file = File(context.cacheDir, "big.png")
        file.outputStream().use { Bitmap.createBitmap(5000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val bitmap = ImageUtils.load(context, Uri.fromFile(file))!!
        // A 5000 × 1000 image comes back as 1250 × 250, a quarter of each side.
        assertEquals(1250 to 250, bitmap.width to bitmap.height)

        // A file that does not exist gives null rather than throwing an exception.
        assertNull(ImageUtils.load(context, Uri.fromFile(File(context.cacheDir, "none.png"))))
    }
}
