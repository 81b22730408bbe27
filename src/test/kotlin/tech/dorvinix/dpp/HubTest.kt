package tech.dorvinix.dpp

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HubTest {
    private val server = Stand.server()
    @get:Rule val app: AppRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun hubTabsAndTheirEntries() {
        app.signInWithProperty(server, "Дача у реки")
        app.waitFor("Снимите шильдик первого устройства")
        app.waitFor("Спросить о доме")
        app.tap("Память")
        app.waitFor("Всё, что записано о доме")
        app.tap("Места")
        app.waitFor("Мест пока нет")
        app.tap("Добавить")
        app.waitFor("Что положить в память дома")
        app.tap("Завести оборудование вручную")
        app.waitFor("Новая карточка")
        app.tap("Главная")
        app.waitFor("Дача у реки")
        app.tap("Пополнить память дома")
        app.waitFor("Что положить в память дома")
    }
}
