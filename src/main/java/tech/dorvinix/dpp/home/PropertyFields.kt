package tech.dorvinix.dpp.home

/** Введённые в форму значения. */
data class PropertyFields(val title: String = "", val address: String = "", val kind: String = "")
