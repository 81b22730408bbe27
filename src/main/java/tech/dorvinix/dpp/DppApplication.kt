package tech.dorvinix.dpp

import android.app.Application

/**
 * lazy uses its default synchronized mode, so threads racing on first access share one graph.
 */
class DppApplication : Application() {
    /** The one object graph for the process, created on first use. */
    val graph: AppGraph by lazy { AppGraph(this) }
}
