package tech.dorvinix.dpp.ui

import tech.dorvinix.dpp.AppGraph
import tech.dorvinix.dpp.voice.speechOf

/**
 * Asks the client whether speech is available and publishes the answer
 * to the graph. A null answer leaves the current value untouched.
 */
suspend fun refreshSpeech(graph: AppGraph) {
    val client = graph.client
    val enabled = speechOf(client)
    if (enabled != null) {
        // This function never writes null into graph.speech, so it cannot clear a value set
        // earlier.
        graph.speech.value = enabled
    }
}
