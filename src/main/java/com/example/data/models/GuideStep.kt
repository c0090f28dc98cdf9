/*
 * Only dua has a default; id, order, title and description must be given.
 */
package com.example.data.models

data class GuideStep(
    val id: String,
    val order: Int,
    val title: String,
    val description: String,
    val dua: String = ""
)
