/*
 * Six surfaces, each with a wire string; not a WireEnum, so no parse.
 */
package tech.dorvinix.dpp.api

enum class Surface(val wire: String) {
    Ask("ask"),
    Problem("problem"),
    Work("work"),
    Incident("incident"),
    Note("note"),
    Search("search")
}
