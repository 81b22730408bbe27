package tech.dorvinix.dpp.api

/**
 * Значение со строковым кодом в ответе сервера. Неизвестный код разбирается
 * в значение Unknown, а не в исключение.
 */
interface WireEnum {
    /**
     * Unknown entries use an empty wire, which parseWire never matches directly.
     */
    val wire: String
}
