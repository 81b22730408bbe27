// Stand-in for the server's reminders: the list per property and per card with its state computed
// from the due date (overdue, soon = within 30 days, later, hidden while snoozed, done), creating,
// the form (with the work to record when it is done), snoozing, rescheduling against the values the
// form showed, disabling, the typical upkeep of a card's kind, and the residents condition that
// stretches or shortens filter-change intervals.
package tech.dorvinix.dpp.stub

import kotlin.math.roundToInt
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.ConditionsSet
import tech.dorvinix.dpp.api.model.Error
import tech.dorvinix.dpp.api.model.Option
import tech.dorvinix.dpp.api.model.ReminderConditions
import tech.dorvinix.dpp.api.model.ReminderCreate
import tech.dorvinix.dpp.api.model.ReminderDefaults
import tech.dorvinix.dpp.api.model.ReminderDefaultsApply
import tech.dorvinix.dpp.api.model.ReminderForm
import tech.dorvinix.dpp.api.model.ReminderReschedule
import tech.dorvinix.dpp.api.model.ReminderSnooze
import tech.dorvinix.dpp.api.model.WorkValues

/** Done one-off reminders stay on the list this long. */
private const val DONE_SHOWN_DAYS = 30L

private val residentOptions = listOf(
    Option("1", "Один человек"), Option("2", "Двое"), Option("3", "Трое"), Option("4", "Четверо"), Option("5", "Пятеро и больше"),
)

/** How much longer (or shorter) a filter lasts with this many residents than with two. */
private val residentFactor = mapOf("1" to 1.5, "2" to 1.0, "3" to 0.75, "4" to 0.5, "5" to 0.5)

/** Reminders whose interval depends on how much water or air goes through: filters, cartridges, anodes. */
private fun usageBound(title: String): Boolean = fold(title).let { t -> listOf("фильтр", "картридж", "анод", "накип").any { it in t } }

private val stateOrder = listOf("overdue", "soon", "later", "hidden", "done")

fun Prop.reminderRow(r: ReminderRec): Wire.Reminder {
    val base = reminderWire(r)
    val meta = if (!r.enabled) listOfNotNull(r.doneOn?.let { "Выполнено ${it.shown()}" }) + base.meta else base.meta
    return base.copy(basis = r.basis, meta = meta, asset = liveRef(r.assetId))
}

private fun Prop.missingDefaults(a: AssetRec): List<String> {
    val live = reminders.values.filter { it.assetId == a.id && it.enabled }.map { fold(it.title) }
    return kindBySlug(a.kind)?.defaults.orEmpty().filter { fold(defaultTitle(it)) !in live }
}

private fun Prop.conditionsFor(a: AssetRec): ReminderConditions? {
    val bound = reminders.values.any { it.assetId == a.id && it.enabled && usageBound(it.title) } ||
        kindBySlug(a.kind)?.defaults.orEmpty().any { usageBound(it) }
    return if (bound) ReminderConditions(residentOptions, residents[a.id]) else null
}

fun Prop.remindersWire(a: AssetRec?, notice: String? = null): Wire.Reminders {
    val today = today()
    val items = reminders.values
        .filter { a == null || it.assetId == a.id }
        .filter { it.enabled || (it.doneOn != null && !it.doneOn!!.isBefore(today.minusDays(DONE_SHOWN_DAYS))) }
        .sortedWith(compareBy<ReminderRec> { stateOrder.indexOf(it.state(today)) }.thenBy { it.due })
    return Wire.Reminders(
        items = items.map { reminderRow(it) },
        assetOptions = liveAssets().sortedBy { fold(it.title) }.map { Option(it.id.toString(), it.title) },
        snoozeOptions = snoozeOptions, intervalOptions = intervalOptions,
        defaults = a?.let { ReminderDefaults(missingDefaults(it).size) },
        conditions = a?.let { conditionsFor(it) }, notice = notice,
    )
}

/** Months as the forms send them ("12"); null when blank; an error when it is no interval. */
private fun intervalField(raw: String?, key: String, errors: MutableMap<String, String>): Int? {
    val t = raw?.trim().orEmpty()
    if (t.isEmpty()) return null
    return t.toIntOrNull()?.takeIf { it in 1..120 } ?: run { errors[key] = "Выберите, как часто повторять"; null }
}

/** Applies the residents' factor to the usage-bound reminders of [a]; returns what changed, for the notice. */
private fun Prop.adjustForResidents(a: AssetRec): List<String> {
    val n = residents[a.id] ?: return emptyList()
    val factor = residentFactor[n] ?: 1.0
    val label = residentOptions.first { it.value == n }.label.lowercase()
    val changed = mutableListOf<String>()
    reminders.values.filter { it.assetId == a.id && it.enabled && usageBound(it.title) && it.intervalMonths != null }.forEach { r ->
        val base = r.baseInterval ?: r.intervalMonths!!
        val next = maxOf(1, (base * factor).roundToInt())
        r.baseInterval = base
        r.basis = if (next == base) "Обычный срок: в доме $label" else "С поправкой на жильцов ($label): обычно ${fold(intervalLabel(base))}"
        if (next != r.intervalMonths) {
            val old = r.intervalMonths!!
            var due = r.due.plusMonths((next - old).toLong())
            if (due.isBefore(today())) due = today()
            r.due = due
            r.intervalMonths = next
            changed += "«${r.title}» — ${fold(intervalLabel(next))}, до ${due.shown()}"
        }
    }
    return changed
}

private fun Call.reminderOf(prop: Prop): ReminderRec = prop.reminders[id("r")] ?: notFound("Напоминание не найдено")

fun Routes.reminders() {
    for (path in listOf("properties/{p}/reminders", "properties/{p}/assets/{a}/reminders")) get(path) {
        val prop = property
        ok(prop.remindersWire(scopeAsset(prop)))
    }

    post("properties/{p}/reminders") {
        val prop = property
        val req = json<ReminderCreate>()
        once(req.clientEventId) {
            val errors = mutableMapOf<String, String>()
            if (req.reminderTitle.isBlank()) errors["reminder_title"] = "Напишите, что сделать"
            errors.limit("reminder_title", req.reminderTitle, 120)
            val due = parseDay(req.reminderDue)
            if (due == null) errors["reminder_due"] = "Такой даты нет. Введите ДД.ММ.ГГГГ."
            else if (due.isBefore(today().minusYears(1))) errors["reminder_due"] = "Срок больше года назад — укажите ближайший"
            val interval = intervalField(req.reminderInterval, "reminder_interval", errors)
            val asset = prop.assetField(req.reminderAsset, "reminder_asset", errors)
            check(errors)
            prop.reminders.values.firstOrNull { it.enabled && it.assetId == asset?.id && fold(it.title) == fold(req.reminderTitle) }?.let {
                throw Fail(409, Error.Code.duplicate, "Такое напоминание уже есть", detail = "Напоминание «${it.title}» уже стоит на ${it.due.shown()}.",
                    fields = mapOf("reminder_title" to "Такое напоминание уже есть — на ${it.due.shown()}"))
            }
            val r = ReminderRec(newId(), req.reminderTitle.trim(), due!!, interval, asset?.id)
            prop.reminders[r.id] = r
            asset?.let { prop.adjustForResidents(it) }
            ok(prop.reminderRow(r), 201)
        }
    }

    get("properties/{p}/reminders/{r}/form") {
        val prop = property
        val r = reminderOf(prop)
        if (!r.enabled) notFound("Напоминание уже выполнено")
        val interval = r.intervalMonths?.toString().orEmpty()
        val lastWork = r.assetId?.let { a -> prop.works.values.filter { it.assetId == a }.maxByOrNull { it.performed } }
        val done = WorkValues(
            workKind = workKindIn(r.title)?.first ?: "service", performed = today().shown(),
            workAsset = r.assetId?.toString().orEmpty(), contractor = lastWork?.contractor.orEmpty(), cost = "",
            description = r.title, reminderId = r.id.toString(),
        )
        ok(ReminderForm(interval, r.due.toString(), interval, r.due.toString(), today().toString(), done))
    }

    post("properties/{p}/reminders/{r}/snooze") {
        val prop = property
        val r = reminderOf(prop)
        val req = json<ReminderSnooze>()
        once(req.clientEventId) {
            if (!r.enabled) conflict(Error.Code.stale, "Напоминание уже выполнено", "Это напоминание уже выполнено — список обновлён.")
            if (req.days !in 1..90) invalid(mapOf("days" to "Отложить можно на срок от дня до трёх месяцев"))
            r.snoozedUntil = today().plusDays(req.days.toLong())
            ok(prop.reminderRow(r))
        }
    }

    post("properties/{p}/reminders/{r}/reschedule") {
        val prop = property
        val r = reminderOf(prop)
        val req = json<ReminderReschedule>()
        once(req.clientEventId) {
            if (!r.enabled || req.expectedDue != r.due.toString() || req.expectedInterval.orEmpty() != r.intervalMonths?.toString().orEmpty())
                conflict(Error.Code.stale, "Срок уже изменили", "Срок этого напоминания успели изменить — вот текущий, поправьте и сохраните ещё раз.")
            val errors = mutableMapOf<String, String>()
            val due = parseDay(req.reminderDue)
            if (due == null) errors["reminder_due"] = "Такой даты нет. Введите ДД.ММ.ГГГГ."
            else if (due.isBefore(today().minusYears(1))) errors["reminder_due"] = "Срок больше года назад — укажите ближайший"
            val interval = intervalField(req.reminderInterval, "reminder_interval", errors)
            check(errors)
            if (interval != r.intervalMonths) { r.baseInterval = null; r.basis = "Интервал задан вручную" }
            r.due = due!!
            r.intervalMonths = interval
            r.snoozedUntil = null
            ok(prop.reminderRow(r))
        }
    }

    delete("properties/{p}/reminders/{r}") {
        val prop = property
        prop.reminders.remove(id("r")) ?: notFound("Напоминание не найдено")
        noContent()
    }

    post("properties/{p}/assets/{a}/reminders/defaults") {
        val prop = property
        val a = liveAsset(prop)
        val req = json<ReminderDefaultsApply>()
        once(req.clientEventId) {
            val missing = prop.missingDefaults(a)
            if (missing.isEmpty()) conflict(Error.Code.stale, "Уже добавлено", "Типовой регламент для «${a.title}» уже стоит.")
            val kind = kindTitle(a.kind)
            missing.forEach { line ->
                val months = intervalIn(line)?.first
                val r = ReminderRec(newId(), defaultTitle(line), today().plusMonths((months ?: 1).toLong()), months, a.id, source = "Типовой регламент")
                r.basis = "Типовой регламент для вида «$kind»: $line"
                prop.reminders[r.id] = r
            }
            val adjusted = prop.adjustForResidents(a)
            val notice = "Добавлено напоминаний: ${missing.size}." + if (adjusted.isNotEmpty()) " С поправкой на жильцов: ${adjusted.joinToString("; ")}." else ""
            ok(prop.remindersWire(a, notice))
        }
    }

    post("properties/{p}/assets/{a}/conditions") {
        val prop = property
        val a = liveAsset(prop)
        val req = json<ConditionsSet>()
        once(req.clientEventId) {
            if (residentOptions.none { it.value == req.residents }) invalid(mapOf("residents" to "Выберите из списка, сколько человек живёт"))
            if (prop.conditionsFor(a) == null) invalid(mapOf("residents" to "Для «${a.title}» число жильцов на сроки не влияет"))
            prop.residents[a.id] = req.residents
            val changed = prop.adjustForResidents(a)
            val notice = if (changed.isEmpty()) "Сроки под этих жильцов менять не нужно."
            else "Пересчитали под жильцов: ${changed.joinToString("; ")}."
            ok(prop.remindersWire(a, notice))
        }
    }
}
