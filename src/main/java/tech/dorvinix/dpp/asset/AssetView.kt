package tech.dorvinix.dpp.asset

import tech.dorvinix.dpp.Load
import tech.dorvinix.dpp.api.Wire

/**
 * The loaded asset plus the states of its manual, schedule and undo actions.
 */
internal class AssetView(
    val state: Load<Wire.Asset>,
    val manual: ManualAction,
    val schedule: ManualAction,
    val undo: UndoAction,
)
