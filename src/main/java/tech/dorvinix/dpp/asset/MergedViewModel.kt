/*
 * Runs the un-merge request for one asset and publishes its progress as a read-only state flow.
 * Each run moves the state to busy, then back to idle with the restored asset passed to
 * onRestored, or to a failure message when the client throws ApiFailure.
 */
package tech.dorvinix.dpp.asset

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import tech.dorvinix.dpp.DppClient
import tech.dorvinix.dpp.shownText
import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.Wire

/**
 * One-tap un-merge of a merged card.
 */
class MergedViewModel(
  private val client: DppClient,
  private val propertyId: String,
  private val assetId: String,
  /** Called with the restored asset once the undo succeeds. */
  private val onRestored: (Wire.Restored) -> Unit,
) : ViewModel() {
  private val undoing = MutableStateFlow(UndoAction())
  val undo: StateFlow<UndoAction> = undoing.asStateFlow()

  fun undoMerge() {
    // A tap while a request is pending returns here, so only one request runs at a time.
    if (undoing.value.busy != null) return
    undoing.value = UndoAction(busy = assetId)
    viewModelScope.launch {
      try {
        val restored = client.undoMerge(propertyId, assetId)
        undoing.value = UndoAction()
        onRestored(restored)
      } catch (failure: ApiFailure) {
        // Prefers the failure's own detail and falls back to shownText when detail is null.
        undoing.value = UndoAction(failure = failure.detail ?: failure.shownText())
      }
    }
  }
}
