package tech.dorvinix.dpp.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import tech.dorvinix.dpp.DppClient
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.model.Property
import tech.dorvinix.dpp.shownText

/**
 * Состояние экрана списка объектов. Если объект единственный, его id сразу уходит в onSingle.
 */
class PropertiesViewModel(
    private val client: DppClient,
    private val onSingle: (String) -> Unit,
) : ViewModel() {

    private val current = MutableStateFlow<Load<List<Property>>>(Load.Loading)
    val state: StateFlow<Load<List<Property>>> = current.asStateFlow()

    init {
        load()
    }

    /** Повтор загрузки после ошибки. */
    fun retry() {
        // Reloads only after a failure, so a tap while loading or after success starts no second
        // request.
        if (current.value is Load.Failed) load()
    }

    /** Reads the list again when it is shown once more, keeping it on screen meanwhile. */
    fun refresh() {
        if (current.value is Load.Ready) load(shown = true)
    }

    private fun load(shown: Boolean = false) {
        if (!shown) current.value = Load.Loading
        viewModelScope.launch {
            current.value = try {
                val items = client.properties().items
                // Called before the state becomes Ready, and only when exactly one item comes
                // back; an empty list or several items leave navigation to the user. A list read
                // again opens nothing, so Back from the hub stays on the list.
                if (!shown) items.singleOrNull()?.let { onSingle(it.id.toString()) }
                Load.Ready(items)
            } catch (e: ApiFailure) {
                Load.Failed(e.shownText())
            }
        }
    }

}
