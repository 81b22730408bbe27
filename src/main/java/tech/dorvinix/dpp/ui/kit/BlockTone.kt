package tech.dorvinix.dpp.ui.kit

/** What a [Block] is telling you, not what it looks like. */
enum class BlockTone { Subtle, Success, Warning, Danger }
