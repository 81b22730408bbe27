/*
 * Keeps a persisted record of the last release fetched from a URL and turns it into an observable
 * update state. Construction launches a load that reads the DataStore once and publishes it.
 * check() waits for that load, skips unless the interval since the stored check time has passed,
 * then fetches and writes the check time, the encoded release and any dismissed-marker cleanup in
 * one edit. dismiss() records the highest version code the user declined. The first publish and
 * every edit run under one mutex, so published states follow the order of completed edits.
 */
package tech.dorvinix.dpp.update

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import java.io.File
import java.io.IOException
import java.time.Duration
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerializationException

import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.AppRelease
import tech.dorvinix.dpp.api.apiJson

/**
 * The constructor is internal: outside this module, instances come from create(), which supplies
 * the file-backed store and the system clock.
 */
class UpdateChecker internal constructor(
    private val url: String,
    private val installedCode: Long,
    private val store: DataStore<Preferences>,
    private val fetch: suspend (String) -> AppRelease,
    private val now: () -> Instant,
    private val scope: CoroutineScope,
) {
    private val mutableState = MutableStateFlow(UpdateState())
    public val state: StateFlow<UpdateState> = mutableState.asStateFlow()
    /**
     * Claimed by check() before launching and cleared in the coroutine's finally, so only one
     * check coroutine runs at a time per instance.
     */
    private val running = AtomicBoolean(false)
    private val lock = Mutex()

    // Publishes the stored state once; publish() always runs under the lock.
    internal val loaded = scope.launch { lock.withLock { publish(read()) } }

    // Coalesced: overlapping calls return null. The 12 h gate makes most checks no-ops.
    public fun check(): Job? {
        // An empty url disables checking. compareAndSet tests and claims the flag in one step, so
        // a caller arriving during a check gets null without launching anything.
        if (url.isEmpty() || !running.compareAndSet(false, true)) return null
        return scope.launch {
            try {
                // Waits for the initial load, so this check's publish comes after it.
                loaded.join()
                // The gate reads the persisted check time, so it also holds across process
                // restarts.
                if (!due(read())) return@launch
                val release = try {
                    fetch(url)
                } catch (e: ApiFailure) {
                    // A failed fetch leaves CHECKED_AT unchanged, so the next check() is due at
                    // once rather than after the interval.
                    return@launch
                }

                update {
                    it[CHECKED_AT] = now().toEpochMilli()
                    it[RELEASE] = apiJson.encodeToString(AppRelease.serializer(), release)
                    // Once the installed version catches up, drop the dismissed marker.
                    if (release.versionCode <= installedCode) it.remove(DISMISSED_CODE)
                }
            } finally {
                running.set(false)
            }
        }
    }

    /**
     * This does not use the running flag; the mutex in update() orders it against a concurrent
     * check's edit.
     */
    public fun dismiss(code: Long): Job = scope.launch {
        // Keep the highest dismissed code.
        update { it[DISMISSED_CODE] = maxOf(it[DISMISSED_CODE] ?: 0L, code) }
    }

    private fun due(prefs: Preferences): Boolean {
        // With no stored time the app has never checked, so a check is due.
        val checked = prefs[CHECKED_AT]?.let(Instant::ofEpochMilli) ?: return true
        val current = now()
        // Clock rollback: re-check rather than wait out a phantom interval.
        if (current < checked) return true
        // Example: checked at 08:00 means due from 20:00 inclusive; at 19:59 this returns false.
        return current >= checked.plus(INTERVAL)
    }

    private suspend fun update(block: (MutablePreferences) -> Unit) = lock.withLock {
        // A failed write is dropped and the previously published state stays. Because CHECKED_AT
        // was not saved, the next check() runs again.
        try { publish(store.edit(block)) } catch (e: IOException) { }
    }

    private fun publish(prefs: Preferences) {
        // Re-evaluated at read: a stale write can never resurrect an installed release.
        val available = release(prefs)?.takeIf { it.versionCode > installedCode }
        val dismissed = prefs[DISMISSED_CODE] ?: 0L
        // Example: installed 10, stored release 12, dismissed 12 gives available = 12 with the
        // second field false; a later release 13 makes it true.
        mutableState.value = UpdateState(available, available != null && available.versionCode > dismissed)
    }

    // An undecodable stored release is treated as absent.
    private fun release(prefs: Preferences): AppRelease? {
        val encoded = prefs[RELEASE] ?: return null
        return try {
            apiJson.decodeFromString(AppRelease.serializer(), encoded)
        } catch (e: SerializationException) {
            null
        }
    }

    /**
     * Only IOException is absorbed; any other upstream error propagates to the caller of read().
     */
    private suspend fun read(): Preferences = store.data
        .catch {
            // Read failure as IOException: act as not-checked.
            if (it is IOException) emit(emptyPreferences()) else throw it
        }
        .first()

    public companion object {
        val INTERVAL: Duration = Duration.ofHours(12)
        private val CHECKED_AT = longPreferencesKey("checked_at")
        private val RELEASE = stringPreferencesKey("release")
        private val DISMISSED_CODE = longPreferencesKey("dismissed_code")

        // Defaults to its own IO scope.
        public fun create(
            context: Context,
            url: String,
            installedCode: Long,
            fetch: suspend (String) -> AppRelease,
            scope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob()),
        ): UpdateChecker {
            // The file is named "update" in the application context's DataStore directory.
            // DataStore allows only one active instance per file, so one create() per process is
            // expected.
            return UpdateChecker(
                url = url,
                installedCode = installedCode,
                store = store(scope) { context.applicationContext.preferencesDataStoreFile("update") },
                fetch = fetch,
                now = Instant::now,
                scope = scope,
            )
        }

        // Replaces a corrupt file with empty preferences.
        internal fun store(scope: CoroutineScope, file: () -> File): DataStore<Preferences> =
            PreferenceDataStoreFactory.create(
                corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
                scope = scope,
                produceFile = file,
            )
    }
}
