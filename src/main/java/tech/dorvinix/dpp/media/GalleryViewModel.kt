/*
 * Exposes one property's gallery as a Load state that starts loading on construction, is refreshed
 * by a polling loop and can be restarted only after a failure. Each gallery the poll hands back
 * becomes Ready at once. A stalled poll or an ApiFailure becomes Failed only if nothing has been
 * shown yet.
 */
package tech.dorvinix.dpp.media

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import tech.dorvinix.dpp.DppClient
import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.capture.PollEnd
import tech.dorvinix.dpp.capture.poll
import tech.dorvinix.dpp.shownText

/** Loads gallery metadata only. */
class GalleryViewModel(
    private val client: DppClient,
    private val propertyId: String,
) : ViewModel() {
    private val loaded = MutableStateFlow<Load<Wire.Gallery>>(Load.Loading)
    val gallery: StateFlow<Load<Wire.Gallery>> = loaded.asStateFlow()

    init {
        load()
    }

    fun retry() {
        if (loaded.value is Load.Failed) {
            load()
        }
    }

    private fun load() {
        loaded.value = Load.Loading
        viewModelScope.launch {
            val failure: String? = try {
                when (poll({ client.gallery(propertyId) }, { it.retryAfterMs }, { loaded.value = Load.Ready(it) })) {
                    is PollEnd.Stalled -> "Нет связи с сервером. Проверьте интернет и повторите."
                    else -> null
                }
            } catch (failure: ApiFailure) {
                failure.shownText()
            }
            // An already shown gallery stays on screen when later polling stalls or fails, rather
            // than being replaced by an error.
            if (failure != null && loaded.value !is Load.Ready) {
                loaded.value = Load.Failed(failure)
            }
        }
    }
}
