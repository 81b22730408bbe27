/*
 * Flags and a message for profile actions, all empty by default.
 */
package tech.dorvinix.dpp.profile

data class ProfileActions(
    val saving: Boolean = false,
    val leaving: Boolean = false,
    val notice: String? = null,
)
