/*
 * Turns the CSV text of a price sheet into a list of PriceItem. parseItems splits the text with
 * parseCsv and treats the first row as headers. It finds the name, price and description columns
 * with findColumn, using fallbacks when no header matches. It then walks the data rows in order. A
 * row with a name but no positive price sets the current section, and each priced row after it
 * becomes an item tagged with that section and a category from classify.
 */
package com.example.chaikaenergy

/** Чистый парсер прайса из таблицы Google Sheets (формат gviz/tq?tqx=out:csv). */
object PriceParser {

    /** Парсер CSV: поддержка кавычек, запятых и переносов строк внутри ячейки. */
    fun parseCsv(text: String): List<List<String>> {
        // Character-by-character state machine. While inQuotes is set, commas and newlines are
        // kept as cell text.
        val rows = mutableListOf<MutableList<String>>()
        var row = mutableListOf<String>()
        val cell = StringBuilder()
        var inQuotes = false
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                inQuotes -> when {
                    // A doubled quote inside a quoted cell stands for one literal quote. The extra
                    // i++ skips the second quote.
                    c == '"' && i + 1 < text.length && text[i + 1] == '"' -> { cell.append('"'); i++ }
                    c == '"' -> inQuotes = false
                    else -> cell.append(c)
                }
                // A quote outside quoting is never stored; it only switches quoting on, even in
                // the middle of a cell.
                c == '"' -> inQuotes = true
                c == ',' -> { row.add(cell.toString()); cell.setLength(0) }
                c == '\n' -> { row.add(cell.toString()); rows.add(row); row = mutableListOf(); cell.setLength(0) }
                // A bare \r is dropped, so CRLF line endings parse like LF. Inside quotes it is
                // kept by the branch above.
                c == '\r' -> Unit
                else -> cell.append(c)
            }
            i++
        }
        // Flushes a last row that has no trailing newline. After a final "\n" both buffers are
        // empty, so no row is added.
        if (cell.isNotEmpty() || row.isNotEmpty()) { row.add(cell.toString()); rows.add(row) }
        // Drops rows whose cells are all blank, such as ",,".
        return rows.filter { r -> r.any { it.trim().isNotEmpty() } }
    }

    /** Разбор цены: уберёт «руб», «₽», пробелы; поймёт и «12 345», и «8330,67», и «8,330.67». */
    fun parsePrice(raw: String?): Double? {
        if (raw == null) return null
        // Keeps only digits, dots and commas, so "12 345 руб" becomes "12345".
        var s = raw.trim().replace(Regex("[^\\d.,]"), "")
        if (s.isEmpty()) return null
        // When both separators appear, commas are thousands separators: "8,330.67" becomes
        // "8330.67".
        if (',' in s && '.' in s) s = s.replace(",", "")
        else if (',' in s) {
            val parts = s.split(',')
            // One comma followed by at most two digits is a decimal mark: "8330,67" becomes
            // 8330.67. Otherwise commas are removed: "12,345" becomes 12345.
            s = if (parts.size == 2 && parts[1].length <= 2) "${parts[0]}.${parts[1]}" else s.replace(",", "")
        }
        return s.toDoubleOrNull()
    }

    /**
     * Returns the first header, by position, that matches any pattern after lowercasing, or -1 if
     * none matches.
     */
    private fun findColumn(headers: List<String>, patterns: List<Regex>): Int {
        headers.forEachIndexed { i, h ->
            val low = h.lowercase()
            if (patterns.any { it.containsMatchIn(low) }) return i
        }
        return -1
    }

    /** Категория позиции. Сначала ищем в заголовке раздела, потом в имени и описании. */
    fun classify(section: String, name: String, description: String): PriceCategory {
        val s = section.lowercase()
        // The section heading takes priority. Name patterns are checked only when the section
        // names no category.
        when {
            "аккумулятор" in s || "акб" in s || "батаре" in s -> return PriceCategory.BATTERY
            "инвертор" in s -> return PriceCategory.INVERTER
            "панел" in s || "солнечн" in s -> return PriceCategory.PANEL
        }
        val nm = name.lowercase()
        if (Regex("инвертор|\\bsun-\\d+k|pv18|inverter").containsMatchIn(nm)) return PriceCategory.INVERTER
        if (Regex("аккумулятор|\\bакб\\b|батаре|lfp|vektor|vector energy|lifepo").containsMatchIn(nm)) return PriceCategory.BATTERY
        // Also matches wattage tokens such as "550w" or "550 w".
        if (Regex("панел|hi-mo|longi|\\b\\d{3,4}\\s?w\\b").containsMatchIn(nm)) return PriceCategory.PANEL
        // Only the first 180 characters of the description are searched.
        val d = description.lowercase().take(180)
        if ("инвертор" in d) return PriceCategory.INVERTER
        if ("аккумулятор" in d) return PriceCategory.BATTERY
        if ("панел" in d) return PriceCategory.PANEL
        return PriceCategory.OTHER
    }

    /** Имя раздела в заголовке листа: убираем эмодзи/спецсимволы. */
    fun cleanSection(raw: String): String =
        raw.replace(Regex("[^\\p{L}\\p{N} \\-]"), " ").replace(Regex("\\s+"), " ").trim()

    /** Полный разбор CSV в список позиций. */
    fun parseItems(csv: String): List<PriceItem> {
        val rows = parseCsv(csv)
        if (rows.isEmpty()) return emptyList()
        val headers = rows[0].map { it.trim() }
        val dataRows = rows.drop(1)

        var nameCol = findColumn(headers, listOf(
            Regex("наимен"), Regex("назв"), Regex("товар"), Regex("модель"), Regex("позици")))
        if (nameCol == -1) nameCol = 0

        var priceCol = findColumn(headers, listOf(Regex("цена"), Regex("стоимост"), Regex("руб"), Regex("price")))
        if (priceCol == -1) {
            // запасной вариант: столбец, где чаще всего встречается число-цена
            var best = -1; var bestCount = -1
            for (i in headers.indices) {
                if (i == nameCol) continue
                val c = dataRows.count { parsePrice(it.getOrNull(i)) != null }
                // The strict > keeps the leftmost column on ties. A column with zero parseable
                // prices can still win when it is the only candidate.
                if (c > bestCount) { bestCount = c; best = i }
            }
            priceCol = best
        }
        if (priceCol == -1) return emptyList()

        var descCol = findColumn(headers, listOf(
            Regex("описан"), Regex("descr"), Regex("примеч"), Regex("характер")))
        if (descCol == -1) {
            // With headers name, price, X, the description falls back to X; it is -1 if no third
            // column exists.
            descCol = headers.indices.firstOrNull { it != nameCol && it != priceCol } ?: -1
        }

        val items = ArrayList<PriceItem>()
        var section = ""
        for (r in dataRows) {
            val name = r.getOrNull(nameCol)?.trim().orEmpty()
            if (name.isEmpty()) continue
            val priceVal = parsePrice(r.getOrNull(priceCol))
            // Unparseable, zero or negative prices mark a heading row, which renames the section
            // for all following rows.
            if (priceVal == null || priceVal <= 0) {
                // строка без цены = заголовок раздела
                section = cleanSection(name)
                continue
            }
            val desc = if (descCol >= 0) r.getOrNull(descCol)?.trim().orEmpty() else ""
            items.add(PriceItem(
                id = name,
                name = name,
                price = Math.round(priceVal),
                category = classify(section, name, desc),
                description = desc,
                section = section
            ))
        }
        return items
    }
}
