/*
 * Four purposes with their wire strings; no parse or Unknown fallback here.
 */
package tech.dorvinix.dpp.api

enum class Purpose(val wire: String) {
    Photo("photo"),
    Nameplate("nameplate"),
    Problem("problem"),
    Document("document")
}
