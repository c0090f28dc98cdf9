/*
 * Holds the app's fixed content and sends walkie-talkie clips through a three-step chain.
 * uploadWalkieMessage first uploads the audio file, then creates the message on the backend with
 * the returned URL, then saves the backend's copy to FirebaseRepository. Each step's result is
 * unwrapped with getOrThrow, so the first failure skips the steps after it and comes back as
 * Result.Error. The steps run in that order because each needs the one before it. The companion's
 * lists and prayer times can be read without an instance, while getInstance builds a fresh
 * repository, and so a fresh ApiRepository, on every call.
 */
package com.example.data.repository

import android.app.Application
import com.example.data.models.GuideStep
import com.example.data.models.HolySite
import com.example.data.models.PrayerTimes
import com.example.data.models.TasbihItem
import com.example.data.models.WalkieMessage
import com.example.ui.viewmodels.Result
import java.io.File

/**
 * The app's built-in content (prayer times until the first refresh, holy sites, Hajj guide,
 * tasbih) and the walkie-talkie send path.
 */
class HacRepository private constructor(app: Application) {

    /**
     * Each HacRepository owns its own ApiRepository, created from the same Application it was
     * given.
     */
    private val apiRepository = ApiRepository(app)

    /**
     * Uploads the clip through api/media/walkie, then saves the message with its audio URL on the
     * backend and in Firebase, so that listeners see it.
     */
    suspend fun uploadWalkieMessage(agencyId: String, msg: WalkieMessage, file: File): Result<WalkieMessage> {
        // One try covers all three steps, so an exception from any of them, including those
        // rethrown by getOrThrow, becomes the same Result.Error.
        return try {
            // getOrThrow turns a failed upload into an exception, so no message is created without
            // an audio URL.
            val url = apiRepository.uploadWalkieAudio(agencyId, file).getOrThrow()
            // copy leaves the caller's msg untouched and only replaces audioUrl. The message the
            // backend answers with, not the local copy, is what goes on to Firebase and back to
            // the caller.
            val saved = apiRepository.createWalkieMessage(msg.copy(audioUrl = url)).getOrThrow()
            // This runs after the backend has already stored the message. If only this step fails,
            // the method still returns Error even though the backend keeps the message.
            FirebaseRepository.saveWalkieMessage(agencyId, saved).getOrThrow()
            // Success carries the backend's version of the message.
            Result.Success(saved)
        } catch (e: Exception) {
            // The caught exception is returned as the error value rather than rethrown, so callers
            // only ever see a Result.
            Result.Error(e)
        }
    }

    /**
     * Everything here is shared by all instances, because companion members exist once per class.
     */
    companion object {
        /** Holds no state of its own (ApiRepository reads the process-wide ApiClient), so a new one is cheap. */
        fun getInstance(app: Application): HacRepository = HacRepository(app)

        /** Makkah's times, shown until the Aladhan refresh answers. */
        val initialPrayerTimes = PrayerTimes(
            imsak = "04:12",
            gunes = "05:35",
            ogle = "12:21",
            ikindi = "15:45",
            aksam = "19:04",
            yatsi = "20:34"
        )

        /**
         * Five sites: three in the Mekke category besides Mina's neighbour Müzdelife, and one in
         * Medine. Each has a centre in lat/lng and a radius, which is 500 for the two mosques and
         * 1500 or 2000 for the open areas.
         */
        val holySites = listOf(
            HolySite(
                id = "kabe",
                name = "Kâbe ve Mescid-i Haram",
                arabicName = "المسجد الحرام",
                category = "Mekke",
                lat = 21.4225,
                lng = 39.8262,
                radius = 500,
                shortDescription = "İslam'ın en kutsal mabedi.",
                description = "Kâbe, Mescid-i Haram'ın ortasında yer alan kıblemizdir. Tavaf burada yapılır.",
                dua = "اللهم زد هذا البيت تشريفا وتعظيما",
                duaTranslit = "Allahümme zid hâze'l-beyte teşrîfen ve ta'zîmâ",
                duaMeaning = "Allah'ım, bu Beyt'in şerefini ve azametini artır."
            ),
            HolySite(
                id = "arafat",
                name = "Arafat ve Cebel-i Rahme",
                arabicName = "عرفات",
                category = "Mekke",
                lat = 21.3549,
                lng = 39.9842,
                radius = 2000,
                shortDescription = "Vakfe yapılan mübarek ova.",
                description = "Zilhicce'nin 9. günü vakfe burada yapılır; Hac'cın en önemli rüknüdür.",
                dua = "لا إله إلا الله وحده لا شريك له",
                duaTranslit = "Lâ ilâhe illallâhu vahdehû lâ şerîke leh",
                duaMeaning = "Allah'tan başka ilah yoktur, O tektir, ortağı yoktur."
            ),
            HolySite(
                id = "mina",
                name = "Mina",
                arabicName = "منى",
                category = "Mekke",
                lat = 21.4133,
                lng = 39.8933,
                radius = 1500,
                shortDescription = "Şeytan taşlamanın yapıldığı vadi.",
                description = "Bayram günlerinde Mina'da kalınır ve Cemerât'ta şeytan taşlanır.",
                dua = "بسم الله والله أكبر",
                duaTranslit = "Bismillâhi vallâhu ekber",
                duaMeaning = "Allah'ın adıyla, Allah en büyüktür."
            ),
            HolySite(
                id = "muzdelife",
                name = "Müzdelife",
                arabicName = "مزدلفة",
                category = "Mekke",
                lat = 21.3833,
                lng = 39.9361,
                radius = 1500,
                shortDescription = "Arafat'tan sonra gecelenen yer.",
                description = "Bayram gecesi burada vakfe yapılır ve taşlar toplanır.",
                dua = "ربنا آتنا في الدنيا حسنة وفي الآخرة حسنة",
                duaTranslit = "Rabbenâ âtinâ fi'd-dünyâ haseneten ve fi'l-âhirati haseneh",
                duaMeaning = "Rabbimiz, bize dünyada da ahirette de iyilik ver."
            ),
            HolySite(
                id = "nebevi",
                name = "Mescid-i Nebevi",
                arabicName = "المسجد النبوي",
                category = "Medine",
                lat = 24.4672,
                lng = 39.6111,
                radius = 500,
                shortDescription = "Peygamber Efendimizin mescidi.",
                description = "Medine'de, Ravza-i Mutahhara'nın bulunduğu mübarek mescit.",
                dua = "السلام عليك يا رسول الله",
                duaTranslit = "Es-selâmü aleyke yâ Rasûlallah",
                duaMeaning = "Selam sana ey Allah'ın Resulü."
            )
        )

        /**
         * The arguments are positional: id, step number, title, description and an optional text.
         * The Müzdelife, Kurban and Veda steps leave out the last argument, so GuideStep must give
         * it a default. The step numbers 1 to 8 follow list order.
         */
        val guideSteps = listOf(
            GuideStep("ihram", 1, "İhram", "Mikat sınırında niyet edilip ihrama girilir ve telbiye okunur.",
                "Lebbeyk Allahümme lebbeyk"),
            GuideStep("tavaf", 2, "Tavaf", "Kâbe, Hacerü'l-Esved hizasından başlanarak yedi şavt dolaşılır.",
                "Rabbenâ âtinâ fi'd-dünyâ haseneten ve fi'l-âhirati haseneh"),
            GuideStep("say", 3, "Sa'y", "Safa ile Merve arasında yedi kez gidip gelinir.",
                "İnne's-Safâ ve'l-Mervete min şeâirillâh"),
            GuideStep("arafat", 4, "Arafat Vakfesi", "Arefe günü öğleden sonra Arafat'ta dua ile vakfe yapılır.",
                "Lâ ilâhe illallâhu vahdehû lâ şerîke leh"),
            GuideStep("muzdelife", 5, "Müzdelife", "Bayram gecesi Müzdelife'de kalınır, taşlar toplanır."),
            GuideStep("seytan", 6, "Şeytan Taşlama", "Mina'da Cemerât'a yedişer taş atılır.",
                "Bismillâhi Allâhu ekber"),
            GuideStep("kurban", 7, "Kurban", "Kurban kesilir, ardından tıraş olunup ihramdan çıkılır."),
            GuideStep("veda", 8, "Veda Tavafı", "Mekke'den ayrılmadan önce son tavaf yapılır.")
        )

        /**
         * Three items, each with id, display name, Arabic text and meaning, in the same order.
         */
        val initialTasbihItems = listOf(
            TasbihItem("subhanallah", "Sübhanallah", "سبحان الله", "Allah her türlü noksanlıktan münezzehtir."),
            TasbihItem("elhamdulillah", "Elhamdülillah", "الحمد لله", "Hamd Allah'a mahsustur."),
            TasbihItem("allahuekber", "Allahu Ekber", "الله أكبر", "Allah en büyüktür.")
        )
    }
}
