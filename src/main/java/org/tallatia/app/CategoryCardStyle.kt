/*
 * A category card's style and how a category name maps to one. The hero is the badge text (a
 * language's own script, empty for genres), icon an icon name and accent an ARGB colour. Language
 * names go through aliases to a label table, while other names are matched by substring against
 * ordered genre rules. Both routes end in a colour name looked up in categoryColors.
 */
package org.tallatia.app

internal data class CategoryCardStyle(
    val hero: String,
    val icon: String,
    val accent: Long
)

/** One genre rule: any of keys found in a category name gives that icon and colour name. */
private data class GenreCardRule(val keys: List<String>, val icon: String, val color: String)

/**
 * Each pair holds two ARGB values: the first is used when light is false, the second when it is
 * true. Lookup uses getValue, so every color name in the tables below must be a key here.
 */
private val categoryColors = mapOf(
    "green" to (0xFF4ADE80L to 0xFF176B3AL),
    "orange" to (0xFFFFAE56L to 0xFF9D4700L),
    "gold" to (0xFFEABF62L to 0xFF775109L),
    "blue" to (0xFF80BAFFL to 0xFF19569CL),
    "purple" to (0xFFE6A1FFL to 0xFF783A9BL),
    "pink" to (0xFFF998CEL to 0xFF9B326BL),
    "red" to (0xFFFF8585L to 0xFFA52E39L),
    "teal" to (0xFF6DDCCFL to 0xFF126D64L),
    "indigo" to (0xFFAAB5FFL to 0xFF4353A3L),
    "coral" to (0xFFFF9774L to 0xFFA53D20L)
)
private val languageCardLabels = mapOf(
    "malayalam" to ("മലയാളം" to "green"),
    "tamil" to ("தமிழ்" to "orange"),
    "hindi" to ("हिन्दी" to "gold"),
    "english" to ("ABC" to "blue"),
    "telugu" to ("తెలుగు" to "purple"),
    "kannada" to ("ಕನ್ನಡ" to "gold"),
    "bengali" to ("বাংলা" to "red"),
    "gujarati" to ("ગુજરાતી" to "teal"),
    "marathi" to ("मराठी" to "coral"),
    "punjabi" to ("ਪੰਜਾਬੀ" to "indigo"),
    "international" to ("World" to "blue"),
    "urdu" to ("اردو" to "green"),
    "bhojpuri" to ("भोजपुरी" to "orange"),
    "odia" to ("\u0b13\u0b21\u0b3c\u0b3f\u0b06" to "teal"),
    "assamese" to ("\u0985\u09b8\u09ae\u09c0\u09af\u09bc\u09be" to "purple"),
    "rajasthani" to ("राजस्थानी" to "gold")
)
/**
 * Applied before the label lookup, so "Oriya" reaches the odia entry.
 */
private val languageAliases = mapOf("oriya" to "odia", "odisha" to "odia", "bangla" to "bengali", "world" to "international", "global" to "international")
/**
 * Checked in order and matched by substring, so the first hit wins: "sports news" hits sport
 * before news.
 */
private val genreCardRules = listOf(
    GenreCardRule(listOf("infotainment", "knowledge", "education", "learning"), "bulb", "teal"),
    GenreCardRule(listOf("documentary", "documentaries"), "globe", "blue"),
    GenreCardRule(listOf("entertainment", "comedy"), "tv", "coral"),
    GenreCardRule(listOf("movie", "cinema", "film"), "film", "purple"),
    GenreCardRule(listOf("sport"), "trophy", "green"),
    GenreCardRule(listOf("music", "radio"), "music", "pink"),
    GenreCardRule(listOf("news"), "news", "red"),
    GenreCardRule(listOf("kid", "children", "cartoon"), "kids", "gold"),
    GenreCardRule(listOf("devotion", "religio", "spiritual"), "flower", "orange"),
    GenreCardRule(listOf("lifestyle", "fashion", "health"), "heart", "indigo"),
    GenreCardRule(listOf("food", "cook"), "food", "orange"),
    GenreCardRule(listOf("travel"), "travel", "blue"),
    GenreCardRule(listOf("business", "finance"), "business", "green"),
    GenreCardRule(listOf("shopping"), "shopping", "pink")
)

/**
 * When language is true, only the language tables are consulted and the icon is always globe. When
 * it is false, only genre rules are consulted and the badge is left empty. A miss falls back to
 * blue for languages, or to orange with the grid icon for genres.
 */
internal fun categoryCardStyle(name: String, language: Boolean, light: Boolean): CategoryCardStyle {
    val key = name.trim().lowercase()
    val languageMatch = if (language) languageCardLabels[languageAliases[key] ?: key] else null
    val genreMatch = if (!language) genreCardRules.firstOrNull { rule -> rule.keys.any { key.contains(it) } } else null
    val colorName = languageMatch?.second ?: genreMatch?.color ?: if (language) "blue" else "orange"
    val colors = categoryColors.getValue(colorName)
    return CategoryCardStyle(
        hero = languageMatch?.first.orEmpty(),
        icon = if (language) "globe" else genreMatch?.icon ?: "grid",
        accent = if (light) colors.second else colors.first
    )
}
