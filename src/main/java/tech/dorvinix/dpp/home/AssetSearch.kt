package tech.dorvinix.dpp.home

import tech.dorvinix.dpp.api.model.AssetRow
import java.util.Locale

/**
 * The asset rows whose fields contain every word of [query].
 *
 * Case and `ё`/`е` are folded on both sides, the query is split on whitespace, and each token has
 * to occur somewhere in the asset's title, kind title or place. Token order is ignored.
 */
fun filterAssets(
    rows: List<AssetRow>,
    query: String,
): List<AssetRow> {
    // A leading space makes split yield an empty token, which every field contains. Empty tokens
    // are dropped, so a blank query keeps all rows.
    val tokens = query.fold().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (tokens.isEmpty()) return rows
    return rows.filter { row ->
        val fields = listOfNotNull(row.title, row.kindTitle, row.place).map { it.fold() }
        tokens.all { token -> fields.any { it.contains(token) } }
    }
}

/** Lowercase and `ё`→`е`, so `ё` and `е` count as the same letter. */
private fun String.fold(): String = lowercase(Locale.ROOT).replace('ё', 'е')
