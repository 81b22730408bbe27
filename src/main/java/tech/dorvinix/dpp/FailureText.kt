/*
 * Turns an ApiFailure into the text the user sees and into whether offering a retry makes sense;
 * both read only fields of the failure itself.
 */
package tech.dorvinix.dpp

import tech.dorvinix.dpp.api.ApiFailure
import tech.dorvinix.dpp.api.ErrorCode

/**
 * The text a screen shows for a failure: the server's own [ApiFailure.detail] when it sent one,
 * else a plain sentence for the failure's code.
 */
fun ApiFailure.shownText(): String =
    detail?.takeIf { it.isNotBlank() } ?: when {
        // Cases are tried in order, so a 503 carrying ModelUnavailable gets the recognition
        // sentence rather than the generic server one further down.
        this is ApiFailure.Offline -> "Нет связи с сервером. Проверьте интернет."
        code == ErrorCode.Invalid -> "Проверьте поля формы."
        code == ErrorCode.NotFound -> "Такой записи уже нет."
        code == ErrorCode.Stale || code == ErrorCode.Conflict -> "Запись изменилась, пока вы её правили."
        code == ErrorCode.TooLarge -> "Файл слишком большой — сервер его не примет."
        code == ErrorCode.UnsupportedMedia -> "Такой файл сервер не принимает."
        code == ErrorCode.Throttled || code == ErrorCode.Limit -> "Слишком часто. Подождите немного."
        code == ErrorCode.QuotaExhausted -> "Лимит на сегодня исчерпан."
        code == ErrorCode.ModelUnavailable || code == ErrorCode.ModelNotConfigured ->
            "Распознавание сейчас недоступно."
        code == ErrorCode.Forbidden -> "Нет доступа."
        // Any 5xx left over after the specific codes lands here; anything else falls to the
        // server's title, or to a generic sentence when that is blank.
        status >= 500 || code == ErrorCode.Internal -> "Сервер не справился."
        else -> title.ifBlank { "Не получилось." }
    }

/** Whether trying the same call again can help: lost connection, a busy or failing server. */
fun ApiFailure.retryable(): Boolean =
    this is ApiFailure.Offline || status >= 500 || retryAfterMs != null ||
        code == ErrorCode.Throttled || code == ErrorCode.ModelUnavailable || code == ErrorCode.Internal
