package com.example.ui.viewmodels

import com.example.data.repository.FirebaseRepository

// Resolves each open alert through the API first, then in Firebase; results of both calls are ignored.
internal suspend fun HacViewModel.resolvePanic(openAlertIds: List<String>) {
    // Alerts are resolved one by one in list order; an empty list makes no calls.
    openAlertIds.forEach { id ->
        apiRepository.resolvePanicAlert(id)
        FirebaseRepository.resolvePanicAlert(id)
    }
}
