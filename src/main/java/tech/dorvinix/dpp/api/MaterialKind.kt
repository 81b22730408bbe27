package tech.dorvinix.dpp.api

/**
 * MaterialKind — вид материала: текст, фото, выбор объекта, выбор места,
 * снятие закрепа. Незнакомое значение разбирается в Unknown.
 */
enum class MaterialKind(override val wire: String) : WireEnum {
    /**
     * Pick and unpin kinds travel in snake_case, such as pick_asset.
     */
    Text("text"), Photo("photo"), PickAsset("pick_asset"), PickPlace("pick_place"), Unpin("unpin"), Unknown("");

    companion object {
        fun parse(raw: String): MaterialKind = parseWire(raw, entries, Unknown)
    }
}
