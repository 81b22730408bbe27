package tech.dorvinix.dpp.memory

/** Which picker the form currently shows, if any. */
enum class NotePicker { Place, Asset }
