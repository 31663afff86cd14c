/*
 * Decides which bottom-bar item is highlighted for the current route.
 */
package org.tallatia.app

val PHONE_NAV_ITEMS = listOf("Home", "Live", "Category", "Saved", "Profile")

/**
 * Child routes highlight their parent tab, so "Premium" highlights Live, and a null route
 * highlights nothing.
 */
fun phoneNavSelected(route: String?, item: String): Boolean = when {
    route == item -> true
    route == "Account" && item == "Profile" -> true
    route in listOf("Channels", "Free", "Premium") && item == "Live" -> true
    route == "Latest" && item == "Home" -> true
    else -> false
}
