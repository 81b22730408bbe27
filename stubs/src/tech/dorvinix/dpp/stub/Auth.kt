// Stand-in for the sign-in service (one-time codes by e-mail, sessions), the profile (`me`) and the
// app update feed (`/app/latest.json`). The "mail" is the server's stdout plus the in-memory outbox.
package tech.dorvinix.dpp.stub

import java.security.SecureRandom
import java.util.Base64
import tech.dorvinix.dpp.api.AppRelease
import tech.dorvinix.dpp.api.model.EmailSuggestion
import tech.dorvinix.dpp.api.model.Error
import tech.dorvinix.dpp.api.model.LoginAccepted
import tech.dorvinix.dpp.api.model.LoginComplete
import tech.dorvinix.dpp.api.model.LoginRequest
import tech.dorvinix.dpp.api.model.Me
import tech.dorvinix.dpp.api.model.MePatch
import tech.dorvinix.dpp.api.model.Session

private val random = SecureRandom()
private const val ATTEMPTS = 5

/** Common mail domains and the typos people make in them. */
private val domainTypos = mapOf(
    "gmail.com" to listOf("gmial.com", "gmal.com", "gmaill.com", "gmail.co", "gmail.cm", "gamil.com", "gnail.com", "gmail.ru"),
    "yandex.ru" to listOf("yandex.ry", "yandx.ru", "yadex.ru", "yandex.r", "yandeks.ru", "ya.ry"),
    "mail.ru" to listOf("mail.ry", "mali.ru", "maill.ru", "mail.r", "mai.ru"),
    "ya.ru" to listOf("ya.ry"),
    "outlook.com" to listOf("outlok.com", "outloo.com", "outlook.co"),
    "icloud.com" to listOf("iclod.com", "icloud.co", "icoud.com"),
    "rambler.ru" to listOf("rambler.ry", "ramber.ru"),
    "hotmail.com" to listOf("hotmial.com", "hotmal.com"),
)
private val typoFix: Map<String, String> = domainTypos.flatMap { (good, bad) -> bad.map { it to good } }.toMap()

private fun emailError(email: String): String? = when {
    email.isEmpty() -> "Введите почту"
    !Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""").matches(email) -> "Похоже, в адресе ошибка: нужен вид name@example.ru"
    else -> null
}

fun Routes.auth() {
    post("login", auth = false) {
        val req = json<LoginRequest>()
        val email = req.email.trim()
        emailError(email)?.let { invalid(mapOf("email" to it)) }
        val domain = email.substringAfterLast('@').lowercase()
        val fixed = typoFix[domain]
        if (fixed != null && req.confirmEmail != true) {
            val suggested = email.substringBeforeLast('@') + "@" + fixed
            throw Fail(
                422, Error.Code.invalid, "Проверьте адрес", detail = "Возможно, вы имели в виду $suggested",
                fields = mapOf("email" to "Возможно, вы имели в виду $suggested"),
                suggestion = EmailSuggestion(suggested, confirmable = true),
            )
        }
        val code = (1..8).joinToString("") { random.nextInt(10).toString() }
        val rec = LoginRec(newId(), email, code, now().plusMinutes(15))
        store.logins[rec.id] = rec
        store.outbox[fold(email)] = code
        println("[mail] to $email: код для входа $code")
        ok(LoginAccepted(rec.id, rec.expiresAt))
    }

    post("login/complete", auth = false) {
        val req = json<LoginComplete>()
        val rec = store.logins[req.requestId]
            ?: throw Fail(422, Error.Code.login_failed, "Код устарел", detail = "Запросите новый код",
                fields = mapOf("code" to "Запросите новый код"))
        if (rec.attempts >= ATTEMPTS || rec.expiresAt.isBefore(now())) {
            store.logins.remove(rec.id)
            throw Fail(422, Error.Code.login_failed, "Код больше не действует", detail = "Запросите новый код",
                fields = mapOf("code" to "Запросите новый код"))
        }
        if (req.code.trim() != rec.code) {
            rec.attempts++
            val left = ATTEMPTS - rec.attempts
            if (left <= 0) store.logins.remove(rec.id)
            val msg = if (left > 0) "Неверный код. Попыток осталось: $left" else "Попытки кончились — запросите новый код"
            throw Fail(422, Error.Code.login_failed, "Неверный код", detail = msg, fields = mapOf("code" to msg))
        }
        store.logins.remove(rec.id)
        store.account(rec.email)
        val bytes = ByteArray(32).also { random.nextBytes(it) }
        val s = SessionRec(Base64.getUrlEncoder().withoutPadding().encodeToString(bytes), rec.email, now().plusDays(30))
        store.sessions[s.token] = s
        ok(Session(s.token, s.expiresAt))
    }

    post("logout") {
        store.sessions.remove(token)
        noContent()
    }

    post("logout/all") {
        val mine = fold(account.email)
        store.sessions.values.removeIf { fold(it.email) == mine }
        noContent()
    }

    get("me") { ok(account.me()) }

    patch("me") {
        json<MePatch>().reminderEmails?.let { account.reminderEmails = it }
        ok(account.me())
    }

    get("/app/latest.json", auth = false) {
        ok(AppRelease(versionName = server.latestName, versionCode = server.latestCode, downloadUrl = server.downloadUrl))
    }
}

private fun Account.me() = Me(
    email = email,
    reminderEmails = reminderEmails,
    reminderEmailsNote = if (reminderEmails) "Пришлём письмо, когда подойдёт срок напоминания."
    else "Письма о напоминаниях отключены — сроки видны только в приложении.",
    speechEnabled = true,
)
