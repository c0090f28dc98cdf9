/*
 * An expense with its amount as a Double; addExpense stores it under the owner's uid.
 */
package com.example.data.models

data class ExpenseItem(
    val id: String = "",
    val title: String = "",
    val amountSar: Double = 0.0,
    val category: String = "",
    val date: String = ""
)
