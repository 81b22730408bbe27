/*
 * Maps the kinds of digest entries to their wire strings. parse hands the raw text, every entry
 * and Unknown to parseWire. Kinds made of several words use snake_case wire names, such as
 * add_document for AddDocument.
 */
package tech.dorvinix.dpp.api

enum class DigestKind(override val wire: String) : WireEnum {
    Continue("continue"),
    Attention("attention"),
    Ask("ask"),
    Problem("problem"),
    Memory("memory"),
    Invite("invite"),
    Assets("assets"),
    Locations("locations"),
    Works("works"),
    Incidents("incidents"),
    Reminders("reminders"),
    Notes("notes"),
    Documents("documents"),
    Media("media"),
    Photos("photos"),
    Recognize("recognize"),
    AddDocument("add_document"),
    AddWork("add_work"),
    AddIncident("add_incident"),
    Nameplate("nameplate"),
    AssetNew("asset_new"),
    Unknown("");

    companion object {
        fun parse(raw: String): DigestKind = parseWire(raw, entries, Unknown)
    }
}
