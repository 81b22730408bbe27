/*
 * Holds one map that every Draft slot it hands out reads and writes by key.
 */
package tech.dorvinix.dpp.ui

class Drafts {
    private val saved = mutableMapOf<String, Any>()

    fun <T : Any> slot(key: String): Draft<T> = Draft(saved, key)
}
