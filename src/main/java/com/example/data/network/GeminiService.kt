/*
 * Answers a pilgrim's question by calling either a Gemini or an OpenAI endpoint over HTTP and
 * returning the reply text. When no online reply is usable, it returns a canned Turkish answer
 * picked by keywords. askHacAdvisor normalizes the optional AiConfig and resolves the key, then
 * hands off to callGemini or callOpenAI. Both build a JSON body around the same
 * SYSTEM_INSTRUCTION, post it with the shared OkHttpClient and extract the first answer text. An
 * empty result or a thrown exception from either call makes askHacAdvisor return
 * getOfflineKnowledgeResponse instead.
 */
package com.example.data.network

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Being an object, the client, base URLs and constants are shared process-wide; the base URL vars
 * are read each time a request is built, so a change applies to the next call from any caller.
 */
object GeminiService {
    /**
     * Used only when AiConfig.model is blank after trimming; the chosen name becomes part of the
     * Gemini request path.
     */
    private const val DEFAULT_GEMINI_MODEL = "gemini-3.5-flash"
    private const val DEFAULT_OPENAI_MODEL = "gpt-4o-mini"
    var GEMINI_BASE_URL = "https://generativelanguage.googleapis.com/v1beta/models" // settable: runs and tests point it at a local stand-in
    var OPENAI_BASE_URL = "https://api.openai.com/v1" // settable: runs and tests point it at a local stand-in

    /**
     * One client serves both providers so connections can be reused; each 30-second limit applies
     * separately to connect, read and write, and exceeding one makes execute() throw, which
     * askHacAdvisor turns into the offline answer.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    // System prompt sent to both providers
    private const val SYSTEM_INSTRUCTION = """
Sen "Mürşid AI" adında, Hac ve Umre ibadetini ifa eden hacılara rehberlik eden yüksek ilmi yetkinliğe sahip fıkhi ve pratik bir yapay zeka asistanısın.
Diyanet İşleri Başkanlığı ve 4 hak mezhep (Hanefi, Şafii, Maliki, Hanbeli) ölçülerinde güvenilir, net, anlaşılır, şefkatli ve pratik bilgiler verirsin.
Kullanıcıya her zaman hürmetkar ("Muhterem Hacım", "Aziz Kardeşim") hitap edersin.
Sorular şunlar olabilir: İhram yasakları, ceza/dem gerektiren durumlar, tavaf ve sa'y duaları ve adımları, Arafat vakfesi, Müzdelife ve Mina fıkhı, şeytan taşlama, Mekke ve Medine'deki tarihi ve mukaddes mekanlar, kaybolma anında sakin kalma ve acil yön bulma.
Cevaplarını maddeler halinde, okunması çok kolay ve net tut. Gerekli yerlerde kısa Arapça dua ve Türkçe anlamını ekle.
"""

    /**
     * provider is compared after trimming and lowercasing, so "OpenAI " selects OpenAI, while any
     * other value, blank or misspelled, selects Gemini; a blank model picks that provider's
     * default.
     */
    data class AiConfig(
        val provider: String = "gemini", // "gemini" or "openai"
        val model: String = "",
        val apiKey: String = ""
    )

    /**
     * Queries the configured AI provider (provider/model/API key).
     * Falls back to the offline response when the key is blank, the call fails or the answer is empty.
     */
    suspend fun askHacAdvisor(prompt: String, config: AiConfig? = null): String = withContext(Dispatchers.IO) {
        /**
         * The blocking execute() calls below run on the IO dispatcher, so this may be called from
         * the main thread; a null config means Gemini, the default model and an empty configured
         * key.
         */
        val provider = config?.provider?.trim()?.lowercase() ?: "gemini"
        val model = config?.model?.trim() ?: ""
        val configuredKey = config?.apiKey?.trim() ?: ""

        val realKey = resolveApiKey(configuredKey)
        val hasValidKey = realKey.isNotBlank()

        if (!hasValidKey) {
            return@withContext getOfflineKnowledgeResponse(prompt)
        }

        /**
         * I/O errors, timeouts and JSONExceptions from parsing a malformed body are all caught
         * here, so callers receive text rather than an exception for these failures.
         */
        return@withContext try {
            // Example: config("openai", "", "k") sends "k" as a bearer token to
            // OPENAI_BASE_URL/chat/completions with gpt-4o-mini; config(" Gemini ", "m", "k")
            // posts to GEMINI_BASE_URL/m:generateContent.
            val responseText = if (provider == "openai") {
                callOpenAI(model.ifBlank { DEFAULT_OPENAI_MODEL }, realKey, prompt)
            } else {
                callGemini(model.ifBlank { DEFAULT_GEMINI_MODEL }, realKey, prompt)
            }

            // Both callers return "" for a non-success status, a missing body or missing fields,
            // and they trim the text, so a whitespace-only reply also gets the offline answer.
            if (responseText.isNotBlank()) {
                responseText
            } else {
                getOfflineKnowledgeResponse(prompt)
            }
        } catch (e: Exception) {
            // On any error, fall back to the offline response
            getOfflineKnowledgeResponse(prompt)
        }
    }

    /**
     * Returns the trimmed configured key unless it is blank or equals one of the two fixed
     * strings; in those cases it returns the Gemini string instead, whichever provider was chosen.
     */
    private fun resolveApiKey(configuredKey: String): String {
        if (configuredKey.isNotBlank() && configuredKey != "MY_GEMINI_API_KEY" && configuredKey != "MY_OPENAI_API_KEY") {
            return configuredKey
        }
        return "MY_GEMINI_API_KEY"
    }

    /**
     * No separate system field is sent to Gemini: the instruction and the labelled question are
     * joined into the single text part of one contents entry.
     */
    private fun callGemini(model: String, apiKey: String, prompt: String): String {
        val jsonBody = JSONObject()
        val contentsArray = JSONArray()
        val contentObj = JSONObject()
        
        val partsArray = JSONArray()
        partsArray.put(JSONObject().put("text", "$SYSTEM_INSTRUCTION\n\nHacı Sorusu: $prompt"))
        
        contentObj.put("parts", partsArray)
        contentsArray.put(contentObj)
        jsonBody.put("contents", contentsArray)

        val mediaType = "application/json; charset=utf-8".toMediaType()
        val requestBody = jsonBody.toString().toRequestBody(mediaType)

        // The key goes in the x-goog-api-key header, and the model name is part of the path, so
        // model "m" with the default base URL yields .../models/m:generateContent.
        val request = Request.Builder()
            .url("$GEMINI_BASE_URL/$model:generateContent")
            .header("x-goog-api-key", apiKey)
            .post(requestBody)
            .build()

        // use closes the response on every exit, including the early returns and a JSONException
        // from the parser.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                return ""
            }
            val bodyString = response.body?.string() ?: return ""
            val json = JSONObject(bodyString)
            // Only the first candidate and its first part are read; later ones are ignored, and a
            // reply lacking candidates, content or parts yields "".
            val candidates = json.optJSONArray("candidates") ?: return ""
            if (candidates.length() > 0) {
                val firstCandidate = candidates.getJSONObject(0)
                val content = firstCandidate.optJSONObject("content")
                val parts = content?.optJSONArray("parts")
                if (parts != null && parts.length() > 0) {
                    return parts.getJSONObject(0).optString("text", "").trim()
                }
            }
        }
        return ""
    }

    private fun callOpenAI(model: String, apiKey: String, prompt: String): String {
        val jsonBody = JSONObject()
        jsonBody.put("model", model)
        
        val messagesArray = JSONArray()
        // Unlike the Gemini body, the instruction goes as its own system-role message ahead of the
        // user's prompt, which is sent unchanged without the question label.
        messagesArray.put(JSONObject().put("role", "system").put("content", SYSTEM_INSTRUCTION))
        messagesArray.put(JSONObject().put("role", "user").put("content", prompt))
        
        jsonBody.put("messages", messagesArray)
        // 0.7 is sent on every OpenAI call; the Gemini body sets no sampling options.
        jsonBody.put("temperature", 0.7)

        val mediaType = "application/json; charset=utf-8".toMediaType()
        val requestBody = jsonBody.toString().toRequestBody(mediaType)

        val request = Request.Builder()
            .url("$OPENAI_BASE_URL/chat/completions")
            .header("Authorization", "Bearer $apiKey")
            .post(requestBody)
            .build()

        // Same rules as the Gemini call: a non-success status or missing body returns "", and
        // invalid JSON throws up to askHacAdvisor.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                return ""
            }
            val bodyString = response.body?.string() ?: return ""
            val json = JSONObject(bodyString)
            val choices = json.optJSONArray("choices") ?: return ""
            if (choices.length() > 0) {
                // Reads choices[0].message.content; a missing message object gives "", and further
                // choices are ignored.
                val message = choices.getJSONObject(0).optJSONObject("message")
                return message?.optString("content", "")?.trim() ?: ""
            }
        }
        return ""
    }

    /**
     * Keyword-based offline answers, used when no online response is available.
     */
    private fun getOfflineKnowledgeResponse(prompt: String): String {
        // lowercase() uses the invariant locale, not Turkish rules: "I" becomes "i", and dotted "İ"
        // would become "i" followed by a combining dot, so it is turned into "i" first.
        val lowerPrompt = prompt.replace('İ', 'i').lowercase()
        // Branches are tested top to bottom and the first match wins, so order settles overlaps:
        // "tavaf sonrası otele yol" gets the tavaf answer, not the directions one.
        return when {
            // Needs "ihram" together with one of the three words: "ihram cezası" matches, while
            // "ihram nedir" matches no branch and reaches the general answer.
            lowerPrompt.contains("ihram") && (lowerPrompt.contains("yasak") || lowerPrompt.contains("ceza") || lowerPrompt.contains("bozar")) -> {
                """
                🕋 **İhram Yasakları ve Fıkhi Hükümler:**

                Muhterem Hacım, ihramlıyken şu hususlara dikkat edilmelidir:

                1. **Giyim Kuşam (Erkekler İçin):**
                   • Dikişli elbise, gömlek, pantolon, iç çamaşırı giyilmez.
                   • Başı ve yüzü örtmek, takke/sarık takmak yasaktır.
                   • Ayak üstünü ve topukları örten kapalı ayakkabı giyilmez (terlik giyilir).
                   *(Kadınlar normal tesettür elbiselerini giyer, sadece yüzlerini örtmezler).*

                2. **Beden Bakımı:**
                   • Saç, sakal, bıyık veya vücuttan kıl koparmak/kesmek yasaktır.
                   • Tırnak kesmek yasaktır.
                   • Kokulu sabun, parfüm, kolonya veya kokulu krem kullanmak yasaktır (Kokusuz hac sabunu kullanılmalıdır).

                3. **Çevre ve Av Yasakları:**
                   • Harem bölgesinde yeşil bitki/dal koparmak yasaktır.
                   • Kara avı hayvanlarını avlamak veya eziyet etmek yasaktır.

                4. **Davranış:**
                   • Eşle cinsi münasebet veya buna götüren sözler, kavga, cedelleşme ve kötü söz kesinlikle haramdır.

                💡 **Ceza (Dem/Fidye):** İstemeden yapılan hafif kusurlarda sadaka (sadaka-i fıtır miktarı), kasten yapılan ihlallerde ise koyun/keçi kurbanı (dem) gerekir.
                """.trimIndent()
            }
            lowerPrompt.contains("tavaf") || lowerPrompt.contains("şavt") || lowerPrompt.contains("hacer") -> {
                """
                🕋 **Tavaf İbadeti ve Şavt Rehberi:**

                Aziz Hacım, Kâbe-i Muazzama tavafı 7 şavttan (dönüşten) oluşur:

                • **Başlangıç:** Hacerü'l-Esved hizasındaki kahverengi mermer çizgisinden niyet edilerek başlanır.
                • **İstilam:** Kâbe'ye dönülüp eller omuz hizasına kaldırılır: *"Bismillâhi Allâhü Ekber"* denilerek selamlanır.
                • **Yön:** Kâbe sol omuz tarafına alınarak saat yönünün tersine dönülür.
                • **Rükn-i Yemani:** Rükn-i Yemani ile Hacerü'l-Esved arasında şu dua çokça okunur:
                  *«Rabbenâ âtinâ fi'd-dünyâ haseneten ve fi'l-âhirati haseneten ve kınâ azâbe'n-nâr.»*
                  *(Rabbimiz! Bize dünyada da iyilik ver, ahirette de iyilik ver ve bizi cehennem azabından koru.)*

                • **Tavaf Namazı:** 7 şavt tamamlandıktan sonra Makam-ı İbrahim arkasında (veya Harem'in müsait bir yerinde) 2 rekat Tavaf Namazı kılınır ve doya doya Zemzem içilir.
                """.trimIndent()
            }
            // "rahmet" also routes here, so any prompt containing it and none of the earlier
            // keywords gets the Arafat answer.
            lowerPrompt.contains("arafat") || lowerPrompt.contains("vakfe") || lowerPrompt.contains("rahmet") -> {
                """
                ⛰️ **Arafat Vakfesi ve Mahşer Provası:**

                Peygamber Efendimiz (s.a.v.) buyurmuştur: **"Hac Arafat'tır."**

                1. **Vakfe Vakti:** Arefe günü zeval vaktinden (öğle ezanı) Kurban Bayramı sabahı tan yeri ağarıncaya kadardır.
                2. **Cem-i Takdim:** Öğle vaktinde Öğle ile İkindi namazları birleştirilerek kılınır.
                3. **Dua ve Zikir:** Arefe günü Arafat'ta yapılan dualar asla geri çevrilmez. En faziletli zikir:
                   *«Lâ ilâhe illallâhü vahdehû lâ şerîke leh, lehü'l-mülkü ve lehü'l-hamdü ve hüve alâ külli şey'in kadîr.»*
                4. **Müzdelife'ye Hareket:** Güneş batınca akşam namazı kılınmadan sükunetle Müzdelife'ye intikal edilir.
                """.trimIndent()
            }
            // These are plain substring checks, so any word containing "yol" or "otel" selects
            // this answer when no earlier branch matched.
            lowerPrompt.contains("kayb") || lowerPrompt.contains("otel") || lowerPrompt.contains("yol") || lowerPrompt.contains("harita") -> {
                """
                📍 **Kaybolma ve Yön Bulma Acil Rehberi:**

                Muhterem Hacım, lütfen sakin olunuz:

                1. **Olduğunuz Yerde Durun:** En yakın belirgin kapı numarasını (Örn: Kral Abdulaziz Kapısı No:1, Fetih Kapısı No:79 vb.) tespit ediniz.
                2. **Uygulamadaki Acil Butonu:** Uygulamanın altındaki kırmızı **SOS Butonuna** basınız; canlı GPS konumunuz ve otel oda bilgileriniz anında Kafile Başkanınıza ve Süper Admine iletilir.
                3. **Telsiz:** Telsiz sekmesinden "Kafile Kanalı" üzerinden sesli çağrı yapınız.
                4. **Otel Bilgisi:** Kartvizitiniz ve Hacı Kimlik Kartınız telefonunuzdaki "Kimlik" sekmesinde yer almaktadır.
                """.trimIndent()
            }
            else -> {
                """
                ✨ **Mürşid AI Hac & Umre Rehberi:**

                Sorunuzu aldım aziz Hacım. Hac ve Umre fıkhında şu temel esaslara dikkat etmeniz tavsiye olunur:

                • **Niyet ve İhlas:** Her adımda ibadetin sadece Allah rızası için yapıldığını tefekkür ediniz.
                • **Sabır ve Güzel Ahlak:** Kalabalıkta kimseye eziyet etmemek, sabırlı olmak ve kardeşlerimize tebessüm etmek haccın kabul olmasının en büyük alametidir.
                • **Sürekli Zikir:** Boş vakitlerde bol bol Telbiye, istiğfar ve salavat-ı şerife getiriniz.

                ❓ *Bana ihram yasakları, tavaf duaları, sa'y şavtları, kurban fıkhı veya Mekke-Medine ziyaret yerleri hakkında dilediğiniz soruyu sorabilirsiniz.*
                """.trimIndent()
            }
        }
    }
}
