/*
 * A site with coordinates, a radius and dua texts. Only imageUrl, visitDate, visitTime, isCustom
 * and agencyId have defaults, so every other field must be given.
 */
package com.example.data.models

data class HolySite(
    val id: String,
    val name: String,
    val arabicName: String,
    val category: String,
    val lat: Double,
    val lng: Double,
    val radius: Int,
    val shortDescription: String,
    val description: String,
    val dua: String,
    val duaTranslit: String,
    val duaMeaning: String,
    val imageUrl: String = "",
    val visitDate: String = "",
    val visitTime: String = "",
    val isCustom: Boolean = false,
    val agencyId: String = ""
)
