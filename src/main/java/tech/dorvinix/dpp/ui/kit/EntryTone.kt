package tech.dorvinix.dpp.ui.kit

/** What an [EntryCard] is telling you, not what it looks like. */
enum class EntryTone { Plain, Attention }
