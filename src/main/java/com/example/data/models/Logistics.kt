/*
 * Value holders for flight, hotel, transfer and visa details. saveLogistics nests each one under
 * its own key, and listenLogistics maps each key back.
 */
package com.example.data.models

// Shared travel data of an agency, kept in one logistics document each.

data class FlightInfo(
    val airline: String = "",
    val flightNo: String = "",
    val departure: String = "",
    val arrival: String = "",
    val departureTime: String = "",
    val returnTime: String = ""
)

/**
 * The all-empty default is what listenLogistics passes when the hotel part is missing or
 * unreadable.
 */
data class HotelInfo(
    val makkahHotel: String = "",
    val madinahHotel: String = "",
    val checkIn: String = "",
    val checkOut: String = ""
)

data class TransferInfo(
    val company: String = "",
    val busNo: String = "",
    val pickupTime: String = "",
    val pickupPoint: String = ""
)

/**
 * Status and validUntil are free strings, and no format is checked here.
 */
data class VisaInfo(
    val visaNo: String = "",
    val status: String = "",
    val validUntil: String = ""
)
