/*
 * Keeps the sign-in token in a preferences DataStore and mirrors it in a volatile field that
 * token() reads without suspending. load fills that field at start-up. save writes the file before
 * updating memory, while clear empties memory first, so requests stop carrying the token at once
 * even before the file changes.
 */
package tech.dorvinix.dpp.session

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import tech.dorvinix.dpp.api.model.Session

/**
 * The signed-in session's token, kept across restarts in the DataStore file "session".
 * [token] answers from memory, so it serves the request interceptor without blocking.
 */
class SessionStore(private val store: DataStore<Preferences>) {
    /**
     * Volatile because it is read from other threads than the coroutines that write it.
     */
    @Volatile private var current: String? = null

    /** Reads the stored token; null when nobody is signed in. */
    suspend fun load(): String? = store.data.first()[TOKEN].also { current = it }

    fun token(): String? = current

    suspend fun save(session: Session) {
        store.edit { it[TOKEN] = session.token }
        current = session.token
    }

    suspend fun clear() {
        current = null
        store.edit { it.remove(TOKEN) }
    }

    companion object {
        private val TOKEN = stringPreferencesKey("token")

        /**
         * Without a given scope, the DataStore runs on an IO scope of its own whose SupervisorJob
         * is never cancelled. A corrupt file is replaced with empty preferences, which reads as
         * signed out.
         */
        fun create(
            context: Context,
            scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob()),
        ): SessionStore = SessionStore(
            PreferenceDataStoreFactory.create(
                corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
                scope = scope,
                produceFile = { context.applicationContext.preferencesDataStoreFile("session") },
            ),
        )
    }
}
