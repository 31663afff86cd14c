/*
 * Helpers that filter catalog rows by id, dropping ids whose duplicates disagree on premium, and
 * read a Reader's text under a character cap.
 */
package org.tallatia.app

import java.io.IOException
import java.io.Reader

// Keeps the first row per positive id; ids whose rows disagree on premium are dropped entirely.
fun <T> uniqueCatalogRows(
    rows: List<T>,
    id: (T) -> Int,
    premium: (T) -> Boolean,
): List<T> {
    val kept = LinkedHashMap<Int, T>()
    val conflicts = HashSet<Int>()
    for (item in rows) {
        val videoId = id(item)
        // Skipping conflicted ids stops a third matching row from re-adding the id.
        if (videoId <= 0 || conflicts.contains(videoId)) continue
        val previous = kept[videoId]
        if (previous == null) {
            kept[videoId] = item
        } else if (premium(previous) != premium(item)) {
            kept.remove(videoId)
            conflicts.add(videoId)
        }
    }
    return kept.values.toList()
}

@Throws(IOException::class)
fun Reader.readBoundedText(maxChars: Int = 8 * 1024 * 1024): String {
    require(maxChars > 0)
    val buffer = CharArray(8192)
    val output = StringBuilder()
    while (true) {
        val count = read(buffer)
        if (count < 0) break
        // Checked before appending: with maxChars 10000 and 8192 chars stored, a read of more than
        // 1808 chars throws IllegalStateException.
        check(count <= maxChars - output.length) { "Server response too large" }
        output.append(buffer, 0, count)
    }
    return output.toString()
}
