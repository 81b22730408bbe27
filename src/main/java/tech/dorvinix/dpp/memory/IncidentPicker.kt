package tech.dorvinix.dpp.memory

/** Which catalogue the open picker is choosing from. */
enum class IncidentPicker { Place, Asset }
