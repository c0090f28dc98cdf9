/*
 * Holds one agency's record as an immutable value: contact details, hotels, pilgrim quota and
 * count, feature switches and subscription data, with defaults for settings.
 */
package com.example.data.models

/**
 * As a data class, equality compares every constructor field, and copy() gives a changed record.
 */
data class Agency(
    val id: String,
    val name: String,
    val licenseNo: String,
    val managerName: String,
    val contactPhone: String,
    val saudiPhone: String,
    val makkahHotel: String,
    val madinahHotel: String,
    val quota: Int = 100, // Target quota of pilgrims
    val registeredPilgrimsCount: Int = 0,
    val isActive: Boolean = true,
    val isAiAssistantEnabled: Boolean = true,
    val aiProvider: String = "gemini",
    val aiModel: String = "",
    val aiApiKey: String = "",
    val isWalkieEnabled: Boolean = true,
    val isVideoCallEnabled: Boolean = true,
    val videoCallStartHour: Int = 0,
    val videoCallEndHour: Int = 24,
    val subscriptionPlan: String = "Enterprise Pro",
    val createdAt: String = "10.01.2026"
)
