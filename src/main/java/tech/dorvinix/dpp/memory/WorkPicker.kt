package tech.dorvinix.dpp.memory

/** The pickers for choosing a work's kind or asset. */
enum class WorkPicker { Kind, Asset }
