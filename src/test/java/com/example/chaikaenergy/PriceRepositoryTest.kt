/*
 * Checks PriceRepository.load against a MockWebServer standing in for the sheet URL in
 * BuildConfig. A good reply comes back as LIVE and is saved. Later failures return the saved copy
 * as CACHE. With nothing saved, the built-in list comes back. load queues one response and runs a
 * single load.
 */
package com.example.chaikaenergy

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PriceRepositoryTest {
    private val server = MockWebServer()
    private val oldUrl = BuildConfig.PRICE_CSV_URL
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        server.start()
        BuildConfig.PRICE_CSV_URL = server.url("/sheet.csv").toString()
    }

    @After
    fun tearDown() {
        BuildConfig.PRICE_CSV_URL = oldUrl
        server.shutdown()
    }

    private fun load(response: MockResponse) = runBlocking {
        server.enqueue(response)
        PriceRepository.load(context)
    }

    @Test
    fun liveLoadIsSavedAndServedWhenLaterLoadsFail() {
        val csv = "\"Наименование\",\"Цена\",\"Описание\"\n\"АККУМУЛЯТОРЫ\",\"\",\"\"\n" +
            "\"LFP 51.2-100\",\"99 000 ₽\",\"\"\n\"LFP 51.2-200\",\"180 500 ₽\",\"\"\n"
        val before = System.currentTimeMillis()
        val live = load(MockResponse().setBody(csv))
        assertEquals(PriceSource.LIVE, live.source)
        // The АККУМУЛЯТОРЫ row has no price and yields no item, which leaves only the two
        // batteries.
        assertEquals(listOf("LFP 51.2-100" to 99000L, "LFP 51.2-200" to 180500L), live.items.map { it.name to it.price })
        assertTrue(live.timestampMs!! in before..System.currentTimeMillis())
        // The request asks caches to be bypassed with no-cache.
        assertEquals("no-cache", server.takeRequest().getHeader("Cache-Control"))

        // An HTTP error and a 200 whose body parses to no items both fall back to the saved copy.
        for (failure in listOf(MockResponse().setResponseCode(500), MockResponse().setBody("\"Наименование\",\"Цена\"\n"))) {
            // The saved copy keeps the live items and the live timestamp; only the source changes.
            assertEquals(live.copy(source = PriceSource.CACHE), load(failure))
        }
    }

    @Test
    fun failureWithoutSavedCopyGivesBuiltInPrice() {
        val result = load(MockResponse().setResponseCode(500))
        // Nothing was saved in this test, so the result is the parsed built-in CSV with no
        // timestamp.
        assertEquals(PriceLoadResult(PriceParser.parseItems(BuiltInPrice.CSV), PriceSource.BUILT_IN, null), result)
    }
}
