package com.example.ui.viewmodels

/** The tabs of the app, each with the Turkish title that the bars and the hub show. */
enum class AppNavTab(val title: String) {
    HOME("Ana Sayfa"),
    AI_ASSISTANT("Mürşid AI"),
    MAP("Kutsal Mekanlar"),
    WALKIE_TALKIE("Telsiz"),
    GUIDE("Hac Rehberi"),
    TASBIH("Zikirmatik"),
    ID_CARD("Hacı Kimliği"),
    LOGISTICS("Uçuş & Otel"),
    WALLET_NOTES("Cüzdan & Notlar"),
    ANNOUNCEMENTS("Duyurular"),
    ADMIN("Yönetim"),
    FAMILY_PORTAL("Aile Portalı"),
    SETTINGS("Ayarlar")
}
