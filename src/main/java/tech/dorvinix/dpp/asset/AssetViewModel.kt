package tech.dorvinix.dpp.asset

/** Asset field key of the manual offer. */
private const val FIELD_MANUAL_OFFER = "manual_offer"
