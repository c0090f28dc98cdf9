package com.example.ui.viewmodels

/** Outcome of a repository call that the view model matches on (see stopWalkieRecordingAndSend). */
sealed class Result<out T> {
    data class Success<out T>(val data: T) : Result<T>()
    data class Error(val exception: Exception) : Result<Nothing>()
    object Loading : Result<Nothing>()
}
