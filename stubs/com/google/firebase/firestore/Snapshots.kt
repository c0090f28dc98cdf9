// Stand-in for com.google.firebase:firebase-firestore (snapshots, listener types, exception): in-memory,
// for running without the real service. Only the members that FirebaseRepository calls.
package com.google.firebase.firestore

/** One document; [data] is null when the document does not exist. */
data class DocumentSnapshot(val id: String, val data: Map<String, Any?>?)

data class QuerySnapshot(val documents: List<DocumentSnapshot>)

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String) : Exception(message)
