/*
 * Two help actions, each holding the Russian label to display.
 */
package tech.dorvinix.dpp.talk

enum class AskHelpAction(val label: String) {
    Confirm("Проверить загруженное"),
    Add("Добавить в память"),
}
