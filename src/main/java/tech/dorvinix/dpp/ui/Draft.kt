/*
 * Gives typed read, write and clear access to one key of a map that other Draft instances share.
 */
package tech.dorvinix.dpp.ui

class Draft<T : Any>(
    private val saved: MutableMap<String, Any>,
    private val key: String,
) {
    fun read(): T? = saved[key] as T?

    fun write(value: T) {
        saved[key] = value
    }

    fun clear() {
        saved.remove(key)
    }
}
