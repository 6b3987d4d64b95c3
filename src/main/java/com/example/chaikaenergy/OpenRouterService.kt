/*
 * Sends a photo to vision models through OpenRouter's chat-completions endpoint and returns the
 * first readable analysis. analyze moves the work onto the IO dispatcher and calls runAnalysis,
 * which checks the key, encodes the bitmap as a JPEG data URL and tries the models one after
 * another through chat. chat builds the JSON request, waits for the OkHttp call through the
 * Call.await bridge, turns non-2xx statuses and error bodies into AiException kinds via httpError,
 * and pulls out the text, reasoning, model and cost. The only shared state is the single
 * OkHttpClient, which every request reuses.
 */
package com.example.chaikaenergy

import android.graphics.Bitmap
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Chat-completions client for OpenRouter.
 */
object OpenRouterService {

    /**
     * callTimeout limits each whole call to 170 seconds, while readTimeout only limits the wait
     * between reads, so a slow stream can still end at the call limit.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(150, TimeUnit.SECONDS)
        .callTimeout(170, TimeUnit.SECONDS)
        .build()

    /**
     * Read from BuildConfig on every access, so the key is fixed when the app is built; a key of
     * only whitespace counts as missing.
     */
    val hasKey: Boolean get() = BuildConfig.OPENROUTER_API_KEY.isNotBlank()

    /**
     * Called first in runAnalysis, so a missing key fails with NO_KEY before any image encoding or
     * network traffic happens.
     */
    internal fun requireKey() {
        if (!hasKey) {
            throw AiException(
                AiException.Kind.NO_KEY,
                "Не задан ключ OpenRouter. Добавьте в local.properties строку " +
                    "OPENROUTER_API_KEY=sk-or-... и пересоберите приложение."
            )
        }
    }

    // ── Facade ──────────────────────────────────────────────────────────────

    suspend fun analyze(
        photo: Bitmap,
        role: PhotoRole,
        prompt: String,
        allowPaid: Boolean,
        onModel: (String) -> Unit = {},
    ): AnalysisResult = withContext(Dispatchers.IO) {
        // onModel is invoked inside this IO context, so a caller that updates UI from it has to
        // switch threads itself.
        runAnalysis(photo, allowPaid, onModel, prompt)
    }

    /**
     * Vision models in the order they are tried; ":free" ones go first, the others only when paid
     * models are allowed.
     */
    private val VISION_MODELS = listOf(
        "google/gemma-3-27b-it:free",
        "qwen/qwen2.5-vl-72b-instruct:free",
        "google/gemini-2.5-flash",
        "openai/gpt-4o-mini",
    )
    /**
     * Sent as max_tokens on every analysis request.
     */
    private const val ANALYSIS_MAX_TOKENS = 1500

    /**
     * Sends the photo to each model in turn until one gives a readable analysis. NO_KEY, AUTH and
     * NETWORK end the run at once; any other failure moves on, and the last one is thrown.
     */
    internal suspend fun runAnalysis(
        photo: Bitmap,
        allowPaid: Boolean,
        onModel: (String) -> Unit,
        prompt: String,
    ): AnalysisResult {
        requireKey()
        // The whole JPEG, at quality 85, is held in memory and then base64-encoded, which adds
        // about a third to its size.
        val jpeg = ByteArrayOutputStream().also { photo.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        // NO_WRAP keeps the base64 text on one line, because line breaks would corrupt the data
        // URL.
        val url = "data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP)
        // partition keeps the list order within each group: free is gemma then qwen, and paid is
        // gemini then gpt-4o-mini.
        val (free, paid) = VISION_MODELS.partition { it.endsWith(":free") }
        // Thrown only if no model gets tried at all; any attempt replaces it.
        var last = AiException(AiException.Kind.BAD_RESPONSE, "Нет доступных моделей для анализа фото.")
        // With allowPaid false, two models are tried; with it true, all four are tried, free ones
        // first.
        for (model in if (allowPaid) free + paid else free) {
            onModel(model)
            try {
                val reply = chat(model, prompt, listOf(url), ANALYSIS_MAX_TOKENS)
                // A null from parseAnalysis counts as an unreadable reply. The model name reported
                // by the server takes precedence over the requested one.
                parseAnalysis(reply.text, reply.model ?: model)?.let { return AnalysisResult(it) }
                last = AiException(AiException.Kind.BAD_RESPONSE, "Модель ${shortName(model)} вернула неразборчивый ответ.")
            } catch (e: AiException) {
                when (e.kind) {
                    // A missing or rejected key and a lost connection affect every model the same
                    // way, so trying the next one could not help.
                    AiException.Kind.NO_KEY, AiException.Kind.AUTH, AiException.Kind.NETWORK -> throw e
                    else -> last = e
                }
            }
        }
        // Reached only after every model has failed. For example, a 429 from gemma followed by an
        // unreadable reply from qwen throws qwen's BAD_RESPONSE.
        throw last
    }

    // ── Shared chat-completions request ─────────────────────────────────────

    /**
     * Результат одного вызова chat/completions.
     */
    internal data class ChatReply(
        val text: String,
        val reasoning: String?,
        val model: String?,
        val costUsd: Double?,
    )

    /**
     * Нестриминговый вызов chat/completions с произвольным набором image-частей.
     */
    internal suspend fun chat(
        model: String,
        prompt: String,
        imageUrls: List<String>,
        maxTokens: Int?,
    ): ChatReply {
        /**
         * The text part comes first, then one image_url part for each URL in the given order; an
         * empty list sends a text-only message.
         */
        val content = JSONArray().apply {
            put(JSONObject().put("type", "text").put("text", prompt))
            imageUrls.forEach { url ->
                put(
                    JSONObject().put("type", "image_url").put(
                        "image_url", JSONObject().put("url", url),
                    ),
                )
            }
        }
        val body = JSONObject().apply {
            put("model", model)
            put("messages", JSONArray().put(
                JSONObject().put("role", "user").put("content", content),
            ))
            // When maxTokens is null, the field is left out and the server's default applies.
            if (maxTokens != null) put("max_tokens", maxTokens)
        }
        /**
         * trimEnd stops a base URL that ends in a slash from producing a double slash before the
         * path.
         */
        val request = Request.Builder()
            .url(BuildConfig.OPENROUTER_BASE_URL.trimEnd('/') + "/chat/completions")
            .header("Authorization", "Bearer ${BuildConfig.OPENROUTER_API_KEY}")
            .header("HTTP-Referer", "https://solar-calculator.example")
            .header("X-Title", "Solar Calculator")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()

        val (code, raw) = try {
            // The body is read in full inside use, so the response is closed before parsing
            // starts; a missing body becomes an empty string.
            client.newCall(request).await().use { it.code to (it.body?.string().orEmpty()) }
        } catch (e: SocketTimeoutException) {
            // This catch must come before IOException, which it extends. Mapping it to SERVER lets
            // runAnalysis move on to the next model, whereas other I/O failures become NETWORK and
            // end the run.
            throw AiException(AiException.Kind.SERVER, "Модель ${shortName(model)} долго не отвечает.")
        } catch (e: IOException) {
            throw AiException(
                AiException.Kind.NETWORK,
                "Нет связи с OpenRouter (${e.javaClass.simpleName}). Проверьте интернет; если сервис недоступен из вашей сети — включите VPN."
            )
        }
        if (code !in 200..299) throw httpError(code, raw, model)

        /**
         * A 2xx body that is not JSON is a BAD_RESPONSE, so runAnalysis tries the next model.
         */
        val json = try { JSONObject(raw) } catch (e: Exception) {
            throw AiException(AiException.Kind.BAD_RESPONSE, "Сервис вернул неразборчивый ответ.")
        }
        /**
         * An error object inside a 2xx body is handled like an HTTP error; without a code it falls
         * to 502, which maps to SERVER.
         */
        json.optJSONObject("error")?.let { err ->
            throw httpError(err.optInt("code", 502), raw, model)
        }
        /**
         * Only the first choice is read; a missing or empty choices array throws.
         */
        val choice = json.optJSONArray("choices")
            ?.optJSONObject(0)
            ?: throw AiException(AiException.Kind.BAD_RESPONSE, "Сервер не вернул вариантов ответа.")
        val message = choice.optJSONObject("message")
            ?: throw AiException(AiException.Kind.BAD_RESPONSE, "Пустой ответ модели.")

        /**
         * content may be a plain string or an array of parts whose non-empty text fields are
         * joined together; any other shape yields empty text, which parseAnalysis then judges.
         */
        val text = buildString {
            val contentNode = message.opt("content")
            when (contentNode) {
                is String -> append(contentNode)
                is JSONArray -> for (i in 0 until contentNode.length()) {
                    contentNode.optJSONObject(i)?.optString("text")
                        ?.takeIf { it.isNotEmpty() }?.let { append(it) }
                }
            }
        }
        /**
         * cost is null when usage is absent or has no cost field.
         */
        val cost = json.optJSONObject("usage")
            ?.takeIf { it.has("cost") }?.optDouble("cost")
        /**
         * Blank reasoning or model strings become null, so callers only need to check for null.
         */
        return ChatReply(
            text = text,
            reasoning = message.optString("reasoning", "").takeIf { it.isNotBlank() },
            model = json.optString("model", "").takeIf { it.isNotBlank() },
            costUsd = cost,
        )
    }

    // ── Error mapping ───────────────────────────────────────────────────────

    private fun httpError(code: Int, raw: String, model: String): AiException {
        // The API message is empty when the body is not JSON or has no error.message. Only the
        // fallback branch uses it, cut to 160 characters.
        val apiMessage = try {
            JSONObject(raw).optJSONObject("error")?.optString("message").orEmpty()
        } catch (e: Exception) { "" }
        val name = shortName(model)
        // Of these kinds, only AUTH stops runAnalysis. NO_CREDITS, ACCESS, RATE_LIMIT and SERVER
        // let it try the next model; for example, 503 gives SERVER, and 400 gives SERVER with the
        // API message.
        return when {
            code == 401 -> AiException(
                AiException.Kind.AUTH,
                "OpenRouter не принял ключ (401). Проверьте OPENROUTER_API_KEY в local.properties."
            )
            code == 402 -> AiException(
                AiException.Kind.NO_CREDITS,
                "Недостаточно средств на балансе OpenRouter для модели $name."
            )
            code == 403 -> AiException(
                AiException.Kind.ACCESS,
                "Модель $name недоступна для вашего аккаунта или региона (403)."
            )
            code == 404 -> AiException(
                AiException.Kind.SERVER,
                "Модель $name сейчас не найдена или отключена (404)."
            )
            code == 408 -> AiException(
                AiException.Kind.SERVER,
                "Модель $name не успела ответить (408)."
            )
            code == 429 -> AiException(
                AiException.Kind.RATE_LIMIT,
                "Модель $name перегружена или исчерпан лимит бесплатных запросов (429)."
            )
            code in 500..599 -> AiException(
                AiException.Kind.SERVER,
                "Сбой на стороне сервиса модели $name ($code)."
            )
            else -> AiException(
                AiException.Kind.SERVER,
                "Ошибка OpenRouter ($code) для модели $name: ${apiMessage.take(160)}"
            )
        }
    }

    /**
     * "google/gemma-3-27b-it:free" becomes "gemma-3-27b-it"; a name without a slash stays whole
     * apart from the suffix.
     */
    internal fun shortName(model: String): String =
        model.substringAfter('/').removeSuffix(":free")

    // ── OkHttp async → suspend ──────────────────────────────────────────────

    @OptIn(ExperimentalCoroutinesApi::class)
    private suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { cancel() }
        // enqueue runs the call on OkHttp's own threads, so the coroutine suspends instead of
        // blocking, and cancelling the coroutine cancels the call through invokeOnCancellation.
        enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // After cancellation, this failure is the result of cancel() itself, so it is not
                // passed on.
                if (cont.isCancelled) return
                cont.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // The response is handed over unclosed. The caller's use block reads the body and
                // closes it; if the coroutine was cancelled meanwhile, it is closed here.
                cont.resume(response) { response.close() }
            }
        })
    }
}
