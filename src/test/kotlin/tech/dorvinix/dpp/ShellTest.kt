/*
 * Drives the app's outer shell against the server from Stand: signing in by email code, creating a
 * property, signing out, sending feedback, and the gate that asks for a newer version. Each test
 * starts MainActivity through the rule and then reads the server's store under its lock to check
 * what arrived.
 */
package tech.dorvinix.dpp

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric's default window is used here, with no phone-sized qualifiers.
 */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private val server = Stand.server()
    @get:Rule val app: AppRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun signInWithEmailAndCode() {
        val email = Stand.email()
        app.type("Почта", email)
        app.tap("Получить код")
        app.waitFor("Попыток осталось: 5")
        // The code the server issued for this email, which lastCode reads back.
        val code = server.lastCode(email)!!
        app.type("Код", code.reversed().takeIf { it != code } ?: "00000000")
        app.tap("Войти")
        // A wrong code costs one of the five attempts and is refused.
        app.waitFor("Попыток осталось: 4")
        app.waitFor("Вход не выполнен")
        app.type("Код", code)
        app.tap("Войти")
        app.waitFor("Мои объекты")
    }

    @Test
    fun createAPropertyAndLandOnIt() {
        app.signIn(server)
        app.tap("Завести объект")
        app.tap("Завести объект")
        app.waitFor("Введите название")
        app.tap("Не выбрано")
        app.tap("Квартира")
        app.type("Название", "Квартира на Ленина")
        app.tap("Завести объект")
        app.waitFor("Главная")
        app.waitFor("Квартира на Ленина")
        // Back: the list read again shows it, and does not open it by itself again.
        app.back()
        app.waitFor("Квартира на Ленина")
        app.onNodeWithText("Мои объекты").assertExists()
    }

    @Test
    fun profileSignsOutHere() {
        val email = app.signIn(server)
        app.tap("Профиль")
        app.waitFor(email)
        app.tap("Выйти на этом устройстве")
        app.waitFor("Войти без пароля")
        // The store is read under its own lock, and the wait lasts until the server has dropped
        // every session for this email.
        app.waitUntil(5_000) { synchronized(server.store) { server.store.sessions.values.none { it.email == email } } }
    }

    @Test
    fun feedbackIsSent() {
        val email = app.signIn(server)
        app.tap("Профиль")
        app.tap("Отзыв")
        app.tap("Отправить")
        app.waitFor("Напишите")
        app.type("Что хотелось сделать?", "Не нашёл, где поменять адрес")
        app.tap("Отправить")
        app.waitFor("Спасибо, сообщение отправлено")
        // The newest feedback entry records the screen it came from, «profile».
        val sent = synchronized(server.store) { server.store.account(email).feedback.last() }
        assertEquals("profile", sent.screen)
    }

    @Test
    fun upgradeGateWhenTheServerDemandsANewerVersion() {
        // A server that demands version 2 or later has to stop sign-in with the upgrade gate.
        Stand.server(minVersion = 2)
        app.type("Почта", Stand.email())
        app.tap("Получить код")
        app.waitFor("Нужна новая версия")
        app.waitFor("Скачать")
        // Puts back a server without that minimum version.
        Stand.server()
    }
}
