package tech.dorvinix.dpp.api

/**
 * ManualState — состояние ручного пути: Offer = предложение, DownloadFailed =
 * скачать не вышло. Незнакомое значение разбирается в Unknown.
 */
enum class ManualState(override val wire: String) : WireEnum {
    /**
     * Two-word states travel in snake_case, for example download_failed.
     */
    Offer("offer"),
    DownloadFailed("download_failed"),
    /**
     * Fallback for parse.
     */
    Unknown("");

    companion object {
        fun parse(raw: String): ManualState = parseWire(raw, entries, Unknown)
    }
}
