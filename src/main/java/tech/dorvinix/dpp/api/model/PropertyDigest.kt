package tech.dorvinix.dpp.api.model

import kotlinx.serialization.Serializable

/**
 * Сводка по объекту — три экрана вкладок: home, memory, add.
 */
@Serializable
data class PropertyDigest(
    val home: DigestScreen,
    val memory: DigestScreen,
    val add: DigestScreen,
)
