package tech.dorvinix.dpp.home

/** Поля формы объекта --- ключи для [PropertyFields] и `errors`. */
object PropertyField {
    /**
     * These strings are the keys of the form's errors map.
     */
    const val TITLE = "title"
    const val ADDRESS = "address"
    const val KIND = "kind"
}
