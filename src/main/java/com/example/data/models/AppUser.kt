package com.example.data.models

/** The signed-in account, from the backend (UserDto.toAppUser) or the Firebase users collection. */
data class AppUser(
    val uid: String = "",
    val email: String = "",
    val fullName: String = "",
    val role: String = "pilgrim",
    val agencyId: String = "",
    val agencyName: String = "",
    val hajjiId: String = "",
    val invitationCode: String = "",
    val phone: String = "",
    val passportNo: String = "",
    val roomNo: String = "",
    val bloodType: String = ""
)
