/*
 * Holds an available release and a banner flag; both are off by default.
 */
package tech.dorvinix.dpp.update

import tech.dorvinix.dpp.api.AppRelease

data class UpdateState(val available: AppRelease? = null, val banner: Boolean = false)
