package tech.dorvinix.dpp.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner

/**
 * Wrap a screen's content in [ScreenScope]; each screen gets its own ViewModelStore,
 * taken from [ScreenStores] by its key and kept across recompositions.
 */
@Composable
fun rememberStoreOwner(stores: ScreenStores, key: String): ViewModelStoreOwner =
    remember(stores, key) { ScreenStoreOwner(stores.storeFor(key)) }

/**
 * Calls to viewModel() inside content resolve against the store for key, not the outer owner, so
 * each key keeps its own view models.
 */
@Composable
fun ScreenScope(stores: ScreenStores, key: String, content: @Composable () -> Unit) {
    // The owner is rebuilt only when stores or key changes.
    val owner = rememberStoreOwner(stores, key)
    CompositionLocalProvider(
        LocalViewModelStoreOwner provides owner,
        content = content,
    )
}
