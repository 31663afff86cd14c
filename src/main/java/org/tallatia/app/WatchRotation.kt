/*
 * Three rotation modes: automatic, fullscreen, and returning to portrait.
 */
package org.tallatia.app

enum class WatchRotation {
    AUTO,
    FULLSCREEN,
    RETURN_PORTRAIT,
}
