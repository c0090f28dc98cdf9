package com.example.data.repository

import com.example.data.models.AppUser
import com.example.data.network.UserDto

/**
 * Null optional fields become empty strings; id, email, fullName and role pass through unchanged.
 */
fun UserDto.toAppUser(): AppUser = AppUser(
    id = id,
    email = email,
    fullName = fullName,
    role = role,
    agencyId = agencyId ?: "",
    agencyName = agencyName ?: "",
    hajjiId = hajjiId ?: "",
    invitationCode = invitationCode ?: "",
    phone = phone ?: "",
    passportNo = passportNo ?: "",
    roomNo = roomNo ?: "",
    bloodType = bloodType ?: ""
)
