/*
 * An SOS record. createPanicAlert overwrites pilgrimUid with the caller's uid, resolvePanicAlert
 * sets isResolved, and listeners filter by agencyId. An unset alert has 0.0 coordinates and
 * batteryStatus 100.
 */
package com.example.data.models

data class PanicAlert(
    val id: String = "",
    val pilgrimUid: String = "",
    val pilgrimName: String = "",
    val pilgrimPhone: String = "",
    val pilgrimSaudiPhone: String = "",
    val pilgrimPassport: String = "",
    val agencyId: String = "",
    val agencyName: String = "",
    val groupDetails: String = "",
    val accommodationName: String = "",
    val bloodType: String = "",
    val locationName: String = "",
    val currentLat: Double = 0.0,
    val currentLng: Double = 0.0,
    val batteryStatus: Int = 100,
    val timestamp: String = "",
    val isResolved: Boolean = false
)
