// Stand-in for the server's plain text handling shared by the part-2 areas: splitting Russian text
// into rough word stems for matching, reading dates, sums and repeat intervals out of free text,
// and checking the ids the forms send (cards, places) — no language model, only these rules.
package tech.dorvinix.dpp.stub

import java.time.LocalDate
import java.util.UUID
import tech.dorvinix.dpp.api.Wire
import tech.dorvinix.dpp.api.model.AssetRef
import tech.dorvinix.dpp.api.model.PlaceRef

private val stopWords = setOf(
    "что", "как", "где", "когда", "кто", "чем", "это", "эта", "этот", "эти", "для", "при", "про", "над", "под",
    "или", "если", "есть", "был", "была", "были", "было", "мне", "нам", "нас", "наш", "наша", "наше", "наши",
    "мой", "моя", "мое", "мои", "все", "всё", "уже", "еще", "ещё", "так", "там", "тут", "здесь", "надо", "нужно",
    "можно", "ли", "его", "она", "они", "оно", "кого", "чего", "сколько", "какой", "какая", "какое", "какие",
    "почему", "зачем", "дома", "доме", "дом", "the", "and", "for", "раз", "очень", "вот", "сам", "сама",
    "быть", "должно", "должен", "должна", "должны", "будет", "бывает", "нужен", "нужна", "сейчас", "который", "которая", "которое", "которые", "котором", "которой", "чтобы", "тоже", "нет", "без", "после",
)

/** The folded words of [text] (letters and digits), at least three characters long, without stop words. */
fun words(text: String?): List<String> =
    fold(text.orEmpty()).split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length >= 3 && it !in stopWords }

/**
 * Whether two folded words are forms of one word, roughly: they share a beginning of at least three
 * letters that leaves at most two letters of the shorter one and three of the longer («котел» / «котла»,
 * «фильтр» / «фильтра», but not «котел» / «котельной»).
 */
fun sameWord(a: String, b: String): Boolean {
    val cp = a.commonPrefixWith(b).length
    return cp >= 3 && cp >= minOf(a.length, b.length) - 2 && cp >= maxOf(a.length, b.length) - 3
}

/** How many of [tokens] the text [hay] names (each counted once). */
fun hits(tokens: List<String>, hay: String?): Int = weighed(tokens.associateWith { 1.0 }, hay).toInt()

/** The summed weights of the [weights]' tokens that the text [hay] names (each counted once). */
fun weighed(weights: Map<String, Double>, hay: String?): Double {
    if (hay.isNullOrBlank() || weights.isEmpty()) return 0.0
    val hayWords = words(hay).toSet()
    return weights.entries.filter { (t, _) -> hayWords.any { sameWord(t, it) } }.sumOf { it.value }
}

/** The words of [text] (as written) that are forms of [tokens], joined: the quote for a matched name. */
fun quoteOf(tokens: List<String>, text: String): String? =
    Regex("[\\p{L}\\p{N}]+").findAll(text).map { it.value }.filter { w -> tokens.any { sameWord(fold(w), it) } }
        .distinct().joinToString(" ").ifBlank { null }

/** The lines of [text] that name the [weights]' tokens, best first. */
fun matchingLines(weights: Map<String, Double>, text: String?, max: Int = 2): List<String> =
    text.orEmpty().lines().map { it.replace('\u000c', ' ').trim() }.filter { it.length >= 4 }
        .map { it to weighed(weights, it) }.filter { it.second > 0 }.sortedByDescending { it.second }
        .map { it.first.take(200) }.distinct().take(max)

fun matchingLines(tokens: List<String>, text: String?, max: Int = 2): List<String> =
    matchingLines(tokens.associateWith { 1.0 }, text, max)

// ── dates ────────────────────────────────────────────────────────────────────

/**
 * A partial date as the forms send it: "2019", "05.2019", "17.05.2019", ISO "2019-05-17" or a full
 * ISO date-time (its day is taken). Null when it is no real date.
 */
fun partialOf(s: String?): Pair<LocalDate, String>? {
    val t = s?.trim().orEmpty()
    if (t.isEmpty()) return null
    val iso = Regex("""(\d{4}-\d{2}-\d{2})T.*""").matchEntire(t)?.groupValues?.get(1)
    return parsePartial(iso ?: t)
}

/** The message for a partial date that is missing, malformed or in the future; null when it is fine. */
fun partialError(s: String?, what: String): String? {
    if (s.isNullOrBlank()) return "Укажите, когда $what: 2019, 05.2019 или 17.05.2019"
    val p = partialOf(s) ?: return "Не понял дату. Введите 2019, 05.2019 или 17.05.2019"
    if (p.first.isAfter(today())) return "Эта дата ещё не наступила"
    if (p.first.year < 1900) return "Слишком давняя дата"
    return null
}

/** A partial date as typed back into a form: "2019", "05.2019" or "17.05.2019". */
fun partialText(day: LocalDate, precision: String): String = when (precision) {
    "year" -> day.year.toString()
    "month" -> "%02d.%d".format(day.monthValue, day.year)
    else -> day.shown()
}

fun partial(day: LocalDate, precision: String): Wire.PartialDate = partialWire(day, precision)

private val dateRegexInText = Regex(
    """(?<![\d.])(\d{1,2}\.\d{1,2}\.\d{4}|\d{4}-\d{2}-\d{2}|\d{1,2}\.\d{4}|(?:19|20)\d{2})(?![\d.]|\s*(?:₽|руб|р\.|р\b|rub))""",
)

/** A date named in free text: a written one, or «сегодня» / «вчера» / «позавчера»; with the fragment it came from. */
fun dateMentioned(text: String): Pair<String, String>? {
    dateRegexInText.findAll(text).forEach { m ->
        val v = m.groupValues[1]
        val p = partialOf(v)
        if (p != null && !p.first.isAfter(today())) return partialText(p.first, p.second) to v
    }
    val f = fold(text)
    val rel = listOf("позавчера" to 2L, "вчера" to 1L, "сегодня" to 0L).firstOrNull { Regex("(^|[^\\p{L}])${it.first}").containsMatchIn(f) }
    return rel?.let { (w, days) -> today().minusDays(days).shown() to w }
}

private val sumInText = Regex("""(\d[\d  ]*(?:[.,]\d{1,2})?)\s*(?:₽|руб(?:\.|лей|ля|ль)?|р\.|р\b|rub)""", RegexOption.IGNORE_CASE)

/** A sum named before ₽ / руб in free text, as digits ("8500" or "8500.50"); with the fragment it came from. */
fun sumMentioned(text: String): Pair<String, String>? = sumInText.find(text)?.let { m ->
    m.groupValues[1].replace(Regex("[  ]"), "").replace(',', '.') to m.value.trim()
}

private val amountRe = Regex("""\d{1,9}([.,]\d{1,2})?""")

/** A typed sum: digits with an optional kopeck part, spaces and ₽ allowed. */
fun amountOf(s: String?): String? {
    val t = s?.replace(Regex("[  ₽]|руб\\.?"), "")?.trim().orEmpty()
    return if (amountRe.matches(t)) t.replace(',', '.') else null
}

// ── intervals ────────────────────────────────────────────────────────────────

private val numberWords = mapOf(
    "один" to 1, "одн" to 1, "два" to 2, "две" to 2, "три" to 3, "четыре" to 4, "пять" to 5, "шесть" to 6,
    "восемь" to 8, "десять" to 10, "двенадцать" to 12, "полтора" to 18,
)

/**
 * The repeat interval in months a text names: «раз в год», «каждые 6 мес», «раз в 12 месяцев»,
 * «раз в три месяца», «раз в полгода», «ежегодно», «every 6 months»; with the phrase it came from.
 */
fun intervalIn(text: String): Pair<Int, String>? {
    val f = fold(text)
    val num = """(\d{1,3}|(?:${numberWords.keys.joinToString("|")})\p{L}*)"""
    Regex("""(?:каждые|каждый|каждую|раз в|1 раз в|один раз в|через каждые)\s+$num\s+(мес\p{L}*|год\p{L}*|лет|нед\p{L}*)""").find(f)?.let { m ->
        val raw = m.groupValues[1]
        val n = raw.toIntOrNull() ?: numberWords.entries.firstOrNull { raw.startsWith(it.key) }?.value ?: return@let
        val unit = m.groupValues[2]
        val months = when {
            unit.startsWith("мес") -> n
            unit.startsWith("нед") -> maxOf(1, n / 4)
            else -> n * 12
        }
        return months to m.value
    }
    val fixed = listOf(
        Regex("""раз в пол ?года|каждые пол ?года|раз в шесть месяцев""") to 6,
        Regex("""раз в квартал|ежеквартально|quarterly""") to 3,
        Regex("""раз в месяц|ежемесячно|каждый месяц|monthly""") to 1,
        Regex("""раз в год|ежегодно|каждый год|раз в сезон|annually|yearly|once a year""") to 12,
        Regex("""раз в два года|каждые два года""") to 24,
    )
    for ((re, months) in fixed) re.find(f)?.let { return months to it.value }
    Regex("""every\s+(\d{1,2})\s+months?""").find(f)?.let { return it.groupValues[1].toInt() to it.value }
    Regex("""every\s+(\d{1,2})\s+years?""").find(f)?.let { return it.groupValues[1].toInt() * 12 to it.value }
    return null
}

/** [line] without the interval phrase and the dashes around it: «Замена фильтра — раз в год» → «Замена фильтра». */
fun withoutInterval(line: String, phrase: String): String {
    val i = fold(line).indexOf(phrase)
    val cut = if (i < 0) line else line.removeRange(i, minOf(line.length, i + phrase.length))
    return cut.replace(Regex("""\s+"""), " ").trim().trim('—', '-', '–', ':', ',', ';', '.', ' ').trim()
        .replaceFirstChar { it.uppercase() }.ifBlank { line.trim() }
}

// ── ids sent by the forms ────────────────────────────────────────────────────

/** A card id typed into a form field [key]: blank is none, anything else must be a live card. */
fun Prop.assetField(raw: String?, key: String, errors: MutableMap<String, String>): AssetRec? {
    val t = raw?.trim().orEmpty().removePrefix("asset:")
    if (t.isEmpty()) return null
    val a = uuidOrNull(t)?.let { assets[it] }
    if (a == null) { errors[key] = "Такого оборудования нет — обновите список"; return null }
    var target: AssetRec = a
    while (target.mergedInto != null) target = assets.getValue(target.mergedInto!!)
    return target
}

/** A place id typed into a form field [key]: blank is none, anything else must be a place of the property. */
fun Prop.placeField(raw: String?, key: String, errors: MutableMap<String, String>): PlaceRec? {
    val t = raw?.trim().orEmpty()
    if (t.isEmpty()) return null
    return uuidOrNull(t)?.let { places[it] } ?: run { errors[key] = "Такого места нет — обновите список"; null }
}

fun Prop.placeRef(id: UUID?): PlaceRef? = id?.let { places[it] }?.let { PlaceRef(it.id, it.title) }

/** The asset reference shown on a record, if the card still exists (a merged card shows its survivor). */
fun Prop.liveRef(id: UUID?): AssetRef? {
    var a = id?.let { assets[it] } ?: return null
    while (a.mergedInto != null) a = assets[a.mergedInto!!] ?: return null
    return AssetRef(a.id, a.title)
}

/** The card `{a}` of a scoped list ("assets/{a}/works"), or null for the property-wide list. */
fun Call.scopeAsset(prop: Prop): AssetRec? = params["a"]?.let { liveAsset(prop, id("a")) }

/** Throws the collected field errors, if any. */
fun check(errors: Map<String, String>) {
    if (errors.isNotEmpty()) invalid(errors)
}

/** A text field's length check. */
fun MutableMap<String, String>.limit(key: String, value: String?, max: Int) {
    if (value != null && value.trim().length > max) put(key, "Не длиннее $max знаков")
}

/** The thing named in [text] among [candidates] by their names, best match first (null when none). */
fun <T> named(text: String, candidates: List<T>, names: (T) -> List<String?>): T? {
    val tokens = words(text)
    return candidates.map { c ->
        c to names(c).filterNotNull().maxOfOrNull { name ->
            val nameWords = words(name)
            if (nameWords.isEmpty()) 0 else hits(nameWords, text).let { h -> if (h == nameWords.size) h * 2 else h }
        }.let { it ?: 0 }
    }.filter { it.second > 0 && tokens.isNotEmpty() }.maxByOrNull { it.second }?.first
}
