/*
 * Each title this function receives is passed unchanged to placeTitle on the wrapped actions.
 */
package tech.dorvinix.dpp.confirm

private class PlaceTitleAction(private val actions: ConfirmActions) : (String) -> Unit {
    override fun invoke(title: String) = actions.placeTitle(title)
}
