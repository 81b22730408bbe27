/*
 * Keeps one ViewModelStore per screen key inside a ViewModel, so each screen's ViewModels survive
 * recomposition. A store is cleared when its key is dropped, when keepOnly prunes it, or when this
 * holder is cleared. ScreenScope provides the key's store to its content as
 * LocalViewModelStoreOwner.
 */
package tech.dorvinix.dpp.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner

class ScreenStores : ViewModel() {
    private val stores = mutableMapOf<String, ViewModelStore>()

    val drafts = Drafts()

    /**
     * Repeated calls with the same key return the same store.
     */
    fun storeFor(key: String) = stores.getOrPut(key) { ViewModelStore() }

    fun drop(key: String) {
        stores.remove(key)?.clear()
    }

    /**
     * Clears every store whose key is not in the set; for example, keeping {a} from a, b and c
     * clears b and c.
     */
    fun keepOnly(keys: Set<String>) {
        (stores.keys - keys).forEach { stores.remove(it)?.clear() }
    }

    override fun onCleared() {
        stores.values.forEach { it.clear() }
        stores.clear()
    }
}

/**
 * Wrap a screen's content in [ScreenScope]; each screen gets its own ViewModelStore,
 * taken from [ScreenStores] by its key and kept across recompositions.
 */
@Composable
fun rememberStoreOwner(stores: ScreenStores, key: String): ViewModelStoreOwner =
    remember(stores, key) { ScreenStoreOwner(stores.storeFor(key)) }

@Composable
fun ScreenScope(stores: ScreenStores, key: String, content: @Composable () -> Unit) {
    val owner = rememberStoreOwner(stores, key)
    CompositionLocalProvider(
        LocalViewModelStoreOwner provides owner,
        content = content,
    )
}
