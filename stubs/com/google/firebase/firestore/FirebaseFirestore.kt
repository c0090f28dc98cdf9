// Stand-in for com.google.firebase:firebase-firestore (FirebaseFirestore, CollectionReference, Query,
// DocumentReference): an in-memory, process-wide document store, for running without the real service.
// Only the members that FirebaseRepository calls; snapshot listeners fire once when registered and again,
// synchronously on the writer's thread, after every write to their collection that changes their result.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseFirestore private constructor() {
    /** Collection path -> document id -> fields, in insertion order. */
    private val collections = HashMap<String, LinkedHashMap<String, Map<String, Any?>>>()
    private val watchers = mutableListOf<Watcher<*>>()

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    @Synchronized
    internal fun read(collection: String): List<DocumentSnapshot> =
        collections[collection].orEmpty().map { (id, fields) -> DocumentSnapshot(id, fields) }

    @Synchronized
    internal fun read(collection: String, id: String) = DocumentSnapshot(id, collections[collection]?.get(id))

    /** Applies [change] to the document's fields (null = missing) and notifies the collection's listeners. */
    internal fun write(collection: String, id: String, change: (Map<String, Any?>?) -> Map<String, Any?>?) {
        synchronized(this) {
            val docs = collections.getOrPut(collection) { LinkedHashMap() }
            val updated = change(docs[id])
            if (updated == null) docs.remove(id) else docs[id] = updated
        }
        synchronized(this) { watchers.filter { it.collection == collection } }.forEach { it.check() }
    }

    internal fun <T : Any> watch(collection: String, read: () -> T, listener: EventListener<T>): ListenerRegistration {
        val watcher = Watcher(collection, read, listener)
        synchronized(this) { watchers += watcher }
        watcher.check()
        return watcher
    }

    /** A registered listener; delivers the result only when it differs from the last one delivered. */
    private inner class Watcher<T : Any>(
        val collection: String,
        private val read: () -> T,
        private val listener: EventListener<T>
    ) : ListenerRegistration {
        private var last: T? = null
        private var removed = false

        @Synchronized
        fun check() {
            val now = read()
            if (removed || now == last) return
            last = now
            listener.onEvent(now, null)
        }

        override fun remove() {
            synchronized(this) { removed = true }
            synchronized(this@FirebaseFirestore) { watchers -= this }
        }
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

/** Documents of one collection matching every equality filter. */
open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    private val filters: List<Pair<String, Any?>> = emptyList()
) {
    fun whereEqualTo(field: String, value: Any?): Query = Query(firestore, path, filters + (field to value))

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.watch(path, ::snapshot, listener)

    private fun snapshot() = QuerySnapshot(
        firestore.read(path).filter { doc -> filters.all { (field, value) -> doc.data?.get(field) == value } }
    )
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {
    /** A reference with a new random id. */
    fun document(): DocumentReference = document(UUID.randomUUID().toString().replace("-", "").take(20))

    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, path, documentPath)
}

class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    private val collection: String,
    val id: String
) {
    fun get(): Task<DocumentSnapshot> = Tasks.forResult(firestore.read(collection, id))

    fun set(data: Map<String, Any?>): Task<Void?> {
        firestore.write(collection, id) { data.toMap() }
        return Tasks.forResult(null)
    }

    /** Merges [data] into the existing document; fails when there is none. */
    fun update(data: Map<String, Any?>): Task<Void?> {
        var found = true
        firestore.write(collection, id) { old -> if (old == null) null.also { found = false } else old + data }
        return if (found) Tasks.forResult(null)
        else Tasks.forException(FirebaseFirestoreException("NOT_FOUND: No document to update: $collection/$id"))
    }

    fun delete(): Task<Void?> {
        firestore.write(collection, id) { null }
        return Tasks.forResult(null)
    }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        firestore.watch(collection, { firestore.read(collection, id) }, listener)
}
