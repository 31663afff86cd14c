/*
 * Holds a titled policy document as ordered blocks, each text or heading.
 */
package org.tallatia.app

internal data class Policy(val id: String, val title: String, val blocks: List<PolicyBlock>)

internal data class PolicyBlock(val text: String, val heading: Boolean)

/**
 * Reads a policy document shipped in assets/policies/<id>.txt: the first paragraph is the title, a
 * paragraph starting "## " is a heading, every other paragraph is text.
 */
internal fun loadPolicy(context: android.content.Context, id: String): Policy {
    val text = context.assets.open("policies/$id.txt").bufferedReader().use { it.readText() }
    // A heading line may be followed directly by its text, which then starts a paragraph of its own.
    val paragraphs = text.trim().replace(Regex("(?m)^(## .*)\\n"), "$1\n\n").split(Regex("\\n\\s*\\n")).map { it.trim() }
    return Policy(id, paragraphs.first(), paragraphs.drop(1).map { PolicyBlock(it.removePrefix("## "), it.startsWith("## ")) })
}
