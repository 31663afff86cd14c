/*
 * Plain value holder for a release's code, name, minimum, url, hash and notes.
 */
package org.tallatia.app

internal data class Release(
    val code: Long,
    val name: String,
    val minimum: Long,
    val url: String,
    val hash: String,
    val notes: String,
)
