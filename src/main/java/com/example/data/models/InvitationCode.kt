/*
 * An agency's invitation code, stored under the code itself. redeemInvitationCode accepts it only
 * while isActive is true and usedCount is below maxUses.
 */
package com.example.data.models

data class InvitationCode(
    val code: String = "",
    val agencyId: String = "",
    val agencyName: String = "",
    val groupName: String = "",
    val hotelMakkah: String = "",
    val hotelMadinah: String = "",
    val maxUses: Int = 50,
    val usedCount: Int = 0,
    val expiryDate: String = "",
    val isActive: Boolean = true,
    val note: String = ""
)
