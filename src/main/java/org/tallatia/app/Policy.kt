/*
 * Holds a titled policy document as ordered blocks, each text or heading.
 */
package org.tallatia.app

private data class Policy(val id: String, val title: String, val blocks: List<PolicyBlock>)

private data class PolicyBlock(val text: String, val heading: Boolean)
