package com.example.chaikaenergy

import android.content.Context
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Загрузка актуального прайса.
 *  1) тянет публичный Google Sheets как CSV по прямой ссылке;
 *  2) сохраняет удачную загрузку в кэш (SharedPreferences);
 *  3) загрузка не удалась -> берёт последнюю сохранённую копию;
 *  4) копии нет -> вшитый прайс.
 */
object PriceRepository {

    // Used when local.properties gives no PRICE_CSV_URL.
    private const val SHEET_ID = "SHEET_ID_PLACEHOLDER"
    const val CSV_URL =
        "https://docs.google.com/spreadsheets/d/$SHEET_ID/gviz/tq?tqx=out:csv&gid=0"
    private const val PREFS = "price_cache"

    /**
     * callTimeout caps the whole call at 30 s, including the connect and read phases.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build()

    suspend fun load(context: Context): PriceLoadResult = withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Попытка 1: скачать свежий прайс с сайта
        try {
            // no-cache asks intermediaries for a fresh copy of the sheet.
            val req = Request.Builder().url(BuildConfig.PRICE_CSV_URL.ifEmpty { CSV_URL }).header("Cache-Control", "no-cache").build()
            // use closes the response on every path, including the throws.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
                val body = resp.body?.string().orEmpty()
                val items = PriceParser.parseItems(body)
                // An unparseable body counts as a failure, so it never overwrites the cached copy.
                if (items.isEmpty()) throw IllegalStateException("пустой прайс")
                val now = System.currentTimeMillis()
                // apply writes asynchronously; the body and timestamp are stored together.
                prefs.edit().putString("csv", body).putLong("ts", now).apply()
                return@withContext PriceLoadResult(items, PriceSource.LIVE, now)
            }
        } catch (e: Exception) {
            // молча переходим к кэшу
        }
        // Попытка 2: последняя сохранённая копия
        val cached = prefs.getString("csv", null)
        if (cached != null) {
            val items = PriceParser.parseItems(cached)
            if (items.isNotEmpty()) {
                val ts = prefs.getLong("ts", 0L)
                // A timestamp of 0 means none was stored, so the time is reported as null.
                return@withContext PriceLoadResult(items, PriceSource.CACHE, if (ts > 0) ts else null)
            }
        }
        // Попытка 3: вшитый прайс
        PriceLoadResult(PriceParser.parseItems(BuiltInPrice.CSV), PriceSource.BUILT_IN, null)
    }
}
