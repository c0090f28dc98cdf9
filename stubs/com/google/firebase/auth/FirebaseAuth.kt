// Stand-in for com.google.firebase:firebase-auth (FirebaseAuth, FirebaseUser, AuthResult): in-memory,
// process-wide e-mail/password accounts and a current user, for running without the real service.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuth private constructor() {
    /** Lower-cased e-mail -> (password, user). */
    private val accounts = HashMap<String, Pair<String, FirebaseUser>>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    @Synchronized
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val (stored, user) = accounts[email.lowercase()]
            ?: return Tasks.forException(FirebaseAuthException("There is no user record corresponding to this identifier."))
        if (stored != password) return Tasks.forException(FirebaseAuthException("The password is invalid."))
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    /** Creates the account and signs it in; an e-mail already in use is refused. */
    @Synchronized
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val key = email.lowercase()
        if (key in accounts) {
            return Tasks.forException(FirebaseAuthException("The email address is already in use by another account."))
        }
        val user = FirebaseUser(UUID.randomUUID().toString().replace("-", "").take(28))
        accounts[key] = password to user
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser internal constructor(val uid: String)

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseAuthException(message: String) : Exception(message)
