// Stand-in for the server's reference data: the fixed dictionaries of property kinds, equipment kinds
// (with the words that name them on a nameplate and their typical upkeep), document types and work kinds.
package tech.dorvinix.dpp.stub

import tech.dorvinix.dpp.api.model.Option

class Kind(val slug: String, val title: String, val words: List<String>, val defaults: List<String> = emptyList())

val propertyKinds = listOf(
    Option("apartment", "Квартира"), Option("house", "Частный дом"), Option("dacha", "Дача"),
    Option("townhouse", "Таунхаус"), Option("other", "Другое"),
)

val assetKinds = listOf(
    Kind("boiler", "Котёл", listOf("котел", "boiler", "gas boiler", "газовый"), listOf("Обслуживание котла — раз в год перед отопительным сезоном", "Проверка давления в системе — раз в месяц")),
    Kind("water_heater", "Водонагреватель", listOf("водонагреватель", "бойлер", "water heater"), listOf("Замена магниевого анода — раз в год", "Чистка бака от накипи — раз в год")),
    Kind("air_conditioner", "Кондиционер", listOf("кондиционер", "сплит", "air conditioner", "split"), listOf("Чистка фильтров — раз в месяц в сезон", "Сервис с дозаправкой — раз в год")),
    Kind("washing_machine", "Стиральная машина", listOf("стиральная", "washing machine", "washer"), listOf("Чистка фильтра слива — раз в три месяца")),
    Kind("dishwasher", "Посудомоечная машина", listOf("посудомоечная", "dishwasher"), listOf("Чистка фильтра — раз в месяц")),
    Kind("fridge", "Холодильник", listOf("холодильник", "refrigerator", "fridge"), listOf("Чистка конденсатора — раз в год")),
    Kind("oven", "Духовой шкаф", listOf("духов", "oven")),
    Kind("hob", "Варочная панель", listOf("варочная", "hob", "cooktop")),
    Kind("hood", "Вытяжка", listOf("вытяжка", "hood"), listOf("Замена жирового фильтра — раз в три месяца")),
    Kind("pump", "Насос", listOf("насос", "pump"), listOf("Осмотр насоса — раз в год")),
    Kind("water_filter", "Фильтр для воды", listOf("фильтр", "filter"), listOf("Замена картриджей — раз в полгода")),
    Kind("meter", "Счётчик", listOf("счетчик", "meter")),
    Kind("radiator", "Радиатор", listOf("радиатор", "radiator")),
    Kind("ventilation", "Вентиляция", listOf("вентиляц", "рекуператор", "ventilation", "recuperator"), listOf("Замена фильтров — раз в полгода")),
    Kind("electric_panel", "Электрощит", listOf("электрощит", "щит", "автомат", "panel")),
    Kind("septic", "Септик", listOf("септик", "septic"), listOf("Откачка — раз в год")),
    Kind("generator", "Генератор", listOf("генератор", "generator"), listOf("Замена масла — раз в год")),
    Kind("other", "Другое", emptyList()),
)

fun kindTitle(kind: String?): String? = kind?.let { k -> assetKinds.firstOrNull { it.slug == k }?.title ?: k }
fun kindBySlug(kind: String?): Kind? = assetKinds.firstOrNull { it.slug == kind }

val documentTypes = listOf(
    Option("manual", "Инструкция"), Option("warranty", "Гарантийный талон"), Option("receipt", "Чек"),
    Option("invoice", "Счёт"), Option("contract", "Договор"), Option("act", "Акт работ"),
    Option("passport", "Паспорт изделия"), Option("other", "Другое"),
)

fun documentTypeTitle(type: String): String = documentTypes.firstOrNull { it.value == type }?.label ?: type

val workKinds = listOf(
    Option("service", "Обслуживание"), Option("repair", "Ремонт"), Option("install", "Установка"),
    Option("replace", "Замена"), Option("inspection", "Осмотр"), Option("cleaning", "Чистка"), Option("other", "Другое"),
)

fun workKindTitle(kind: String): String = workKinds.firstOrNull { it.value == kind }?.label ?: kind

/** Repeat intervals (months) offered for reminders and schedules. */
val intervalOptions = listOf(
    Option("1", "Раз в месяц"), Option("3", "Раз в три месяца"), Option("6", "Раз в полгода"),
    Option("12", "Раз в год"), Option("24", "Раз в два года"),
)

val snoozeOptions = listOf(Option("1", "На день"), Option("7", "На неделю"), Option("30", "На месяц"))

/** Makers the nameplate reader knows by name. */
val brands = listOf(
    "Bosch", "Buderus", "Vaillant", "Viessmann", "Baxi", "Ariston", "Electrolux", "Thermex", "Protherm", "Navien",
    "Kentatsu", "Daikin", "Mitsubishi", "LG", "Samsung", "Haier", "Gorenje", "Grundfos", "Wilo", "Siemens", "Indesit",
    "Beko", "Candy", "Zanussi", "AEG", "Miele", "Midea", "Ballu", "Stiebel Eltron", "Atlantic", "Drazice", "Kospel",
    "Wolf", "De Dietrich", "Immergas", "Ferroli", "Kiturami", "Rinnai", "Hotpoint", "Whirlpool", "Liebherr",
    "Atlant", "Атлант", "Gree", "Panasonic", "Toshiba", "Hitachi", "Aquaphor", "Аквафор", "Джилекс", "Вихрь",
)
