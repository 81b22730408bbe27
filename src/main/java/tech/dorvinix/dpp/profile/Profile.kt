package tech.dorvinix.dpp.profile

import tech.dorvinix.dpp.api.model.Me
import tech.dorvinix.dpp.api.model.Property

/** The signed-in user and their properties. */
data class Profile(val me: Me, val properties: List<Property>)
