package tech.dorvinix.dpp.reminders

/** Which option sheet a picker field opened. */
enum class ReminderPicker { Interval, Asset }
