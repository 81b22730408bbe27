package tech.dorvinix.dpp.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore

class ScreenStores : ViewModel() {
    private val stores = mutableMapOf<String, ViewModelStore>()

    val drafts = Drafts()

    fun storeFor(key: String) = stores.getOrPut(key) { ViewModelStore() }

    fun drop(key: String) {
        // clear() runs onCleared on the ViewModels inside the dropped store.
        stores.remove(key)?.clear()
    }

    fun keepOnly(keys: Set<String>) {
        (stores.keys - keys).forEach { stores.remove(it)?.clear() }
    }

    /**
     * Clears every screen's store when this ViewModel goes.
     */
    override fun onCleared() {
        stores.values.forEach { it.clear() }
        stores.clear()
    }
}
