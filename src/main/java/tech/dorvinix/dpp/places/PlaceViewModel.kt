package tech.dorvinix.dpp.places

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import tech.dorvinix.dpp.DppClient
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.model.Place
import tech.dorvinix.dpp.shownText

/** View model for a single place. */
class PlaceViewModel(
    private val client: DppClient,
    private val propertyId: String,
    private val locationId: String,
) : ViewModel() {

    private val loaded = MutableStateFlow<Load<Place>>(Load.Loading)

    /** The loaded place, or whether it couldn't be shown. */
    val state = loaded.asStateFlow()

    init {
        load()
    }

    /** Refetch after a failure; never retries a load that already succeeded. */
    fun retry() {
        if (loaded.value is Load.Failed) load()
    }

    private fun load() {
        // Set before launching so that a retry() made during the fetch sees Loading, not Failed,
        // and starts no second request.
        loaded.value = Load.Loading
        viewModelScope.launch {
            loaded.value =
                try {
                    Load.Ready(client.place(propertyId, locationId))
                } catch (failure: ApiFailure) {
                    // Only ApiFailure becomes Failed; other exceptions are not caught here.
                    Load.Failed(failure.shownText())
                }
        }
    }
}
