/*
 * Orders a channel list for a screen. Premium users with a filter on Live or Channels see premium
 * items first. Live otherwise sorts by descending ID, and other screens keep their order.
 */
@file:JvmName("CatalogOrderKt")

package org.tallatia.app

fun <T> List<T>.orderLanguageGenreChannels(
    screen: String,
    language: String,
    category: String,
    premium: Boolean,
    isPremium: (T) -> Boolean,
    channelId: (T) -> Int,
): List<T> {
    // "All" in both language and category means no filter is active.
    val activeFilter = language != "All" || category != "All"
    // With a language or genre filter active, premium channels lead, then higher ids.
    if (premium && activeFilter && (screen == "Live" || screen == "Channels")) {
        return sortedWith(compareByDescending<T> { isPremium(it) }.thenByDescending(channelId))
    }
    // With ids [3, 7, 5] and no filter, Live gives [7, 5, 3] while any other screen returns the
    // list unchanged.
    if (screen != "Live") return this
    return sortedByDescending(channelId)
}
