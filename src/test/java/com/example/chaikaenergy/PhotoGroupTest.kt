/*
 * Drives the photo part of the AI tab through MainActivity. setUp opens the tab, writes a blank
 * 400×300 PNG to the cache, answers the gallery picker with that file's Uri, and waits until the
 * view model holds the panels photo. pressAndAnswer completes whatever activity a button launches
 * by returning RESULT_OK through the Robolectric shadow. vm is looked up from the activity's
 * ViewModelProvider on every use, so it is the same instance the screen writes to.
 */
package com.example.chaikaenergy

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhotoGroupTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val server = MockWebServer()
    private val oldKey = BuildConfig.OPENROUTER_API_KEY
    private val oldUrl = BuildConfig.OPENROUTER_BASE_URL
    private val vm get() = ViewModelProvider(rule.activity)[AiCalcViewModel::class.java]

    @Before
    fun setUp() {
        // The key and base URL are set before any analysis runs, so the AI request goes to the
        // mock server.
        BuildConfig.OPENROUTER_API_KEY = "test-key"
        BuildConfig.OPENROUTER_BASE_URL = server.url("/api/v1").toString()
        rule.onNodeWithText("ИИ-Расчёт").performClick()
        val png = File(rule.activity.cacheDir, "roof.png")
        ImageIO.write(BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", png)
        pressAndAnswer("Из галереи") { Intent().setData(Uri.fromFile(png)) }
        // The photo does not load at once, so the test waits up to 10 s for it.
        rule.waitUntil(10_000) { vm.panelsPhoto != null }
    }

    @After
    fun tearDown() {
        BuildConfig.OPENROUTER_API_KEY = oldKey
        BuildConfig.OPENROUTER_BASE_URL = oldUrl
        server.shutdown()
    }

    /** Presses the first button with this label and answers the activity it starts with RESULT_OK. */
    private fun pressAndAnswer(label: String, answer: (Intent) -> Intent?) {
        rule.onAllNodesWithText(label)[0].performScrollTo().performClick()
        rule.runOnIdle {
            val shadow = shadowOf(rule.activity)
            // The intent the button started is both matched with the result and passed to answer,
            // so the answer can read its extras.
            val request = shadow.nextStartedActivityForResult.intent
            shadow.receiveResult(request, Activity.RESULT_OK, answer(request))
        }
    }

    @Test
    fun cameraShotThroughTheFileProviderIsLoaded() {
        // The panels card already holds the gallery photo; «Снять» is the equipment card's.
        pressAndAnswer("Снять") { request ->
            val uri = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            rule.activity.contentResolver.openOutputStream(uri)!!.use {
                ImageIO.write(BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", it)
            }
            null
        }
        rule.waitUntil(10_000) { vm.inverterPhoto != null }
        rule.onAllNodesWithContentDescription("Фото объекта").assertCountEquals(2)
    }

    @Test
    fun analysisShowsSummaryAndTakesTheModelsZone() {
        val content = """{"suitable":true,"surface":"скатная крыша","summary":"Южный скат подходит",""" +
            """"zone":{"tl":[0.1,0.2],"tr":[0.9,0.2],"br":[0.9,0.8],"bl":[0.1,0.8]}}"""
        // JSONObject.quote escapes the model's JSON so it can sit as the string content of the
        // reply.
        server.enqueue(MockResponse().setBody("""{"model":"vendor/vision:free","choices":[{"message":{"content":${org.json.JSONObject.quote(content)}}}]}"""))
        rule.onNodeWithContentDescription("Фото объекта").assertExists()
        rule.onNodeWithText("ИИ-анализ фото").performScrollTo().performClick()
        rule.waitUntil(10_000) { vm.panelsAnalysis != null }
        rule.onNodeWithText("Южный скат подходит").assertExists()
        // The card joins the suitable verdict with the reported surface.
        rule.onNodeWithText("Место подходит · скатная крыша").assertExists()
        // The zone the model returned becomes the panels zone unchanged.
        assertEquals(Quad(Pt(0.1f, 0.2f), Pt(0.9f, 0.2f), Pt(0.9f, 0.8f), Pt(0.1f, 0.8f)), vm.panelsZone)
    }

    @Test
    fun draggingNearACornerMovesOnlyThatCorner() {
        val before = vm.panelsZone
        var size = Offset.Zero
        val photo = rule.onNodeWithContentDescription("Фото объекта").performScrollTo()
        // Far from every corner: nothing moves.
        photo.performTouchInput { down(center); moveBy(Offset(30f, 20f)); up() }
        assertEquals(before, vm.panelsZone)
        photo.performTouchInput {
            // The 400×300 photo keeps its aspect; the visible height may be clipped by the scroll.
            size = Offset(width.toFloat(), width * 0.75f)
            // Pressing 3 px from the top-left corner counts as grabbing that corner.
            down(Offset(before.tl.x * size.x + 3f, before.tl.y * size.y + 3f))
            moveBy(Offset(30f, 20f))
            up()
        }
        val after = vm.panelsZone
        // A 30 × 20 px drag moves the corner by 30/width and 20/height in the zone's 0..1
        // coordinates.
        assertEquals(before.tl.x + 30f / size.x, after.tl.x, 1e-3f)
        assertEquals(before.tl.y + 20f / size.y, after.tl.y, 1e-3f)
        assertEquals(before.copy(tl = after.tl), after)
    }
}
