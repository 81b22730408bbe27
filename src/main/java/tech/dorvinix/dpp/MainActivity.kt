/*
 * Builds AppViewModel through a factory from the application's graph, passing session, fatal
 * events and both logout calls, then renders AppRoot inside DppTheme. The same graph is passed to
 * AppRoot, and edge-to-edge is enabled before content is set.
 */
package tech.dorvinix.dpp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import tech.dorvinix.dpp.ui.AppRoot
import tech.dorvinix.dpp.ui.theme.DppTheme

class MainActivity : ComponentActivity() {
    private val viewModel: AppViewModel by viewModels {
        viewModelFactory {
            initializer {
                // Runs only when no stored AppViewModel exists, so the graph is read once per
                // view-model lifetime.
                val graph = (application as DppApplication).graph
                AppViewModel(graph.session, graph.fatal.events, graph.client::logout, graph.client::logoutAll)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            DppTheme {
                AppRoot(viewModel, (application as DppApplication).graph)
            }
        }
    }
}
