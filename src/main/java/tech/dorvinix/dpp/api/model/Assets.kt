package tech.dorvinix.dpp.api.model

import kotlinx.serialization.Serializable

/** Список активов. */
@Serializable
data class Assets(val items: List<AssetRow>)
