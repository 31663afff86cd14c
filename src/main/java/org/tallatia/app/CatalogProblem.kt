/*
 * Turns a catalog load failure into one of a fixed set of user-facing problems, each with a title
 * and a description. The offline flag wins first. Otherwise the error and its causes are checked
 * by exception type, then the outer message is matched by prefix, and anything left over becomes
 * SERVER.
 */
package org.tallatia.app

enum class CatalogProblem(val title: String, val description: String) {
    OFFLINE("No internet connection", "Please check your Wi-Fi or mobile data and try again."),
    SECURITY("Secure connection unavailable", "Please check your device date and time, or try another network. If the issue continues, contact support."),
    CONNECTION("Unable to connect", "Please check your internet connection and try again."),
    TIMEOUT("Connection timed out", "The server took too long to respond. Please try again."),
    ACCESS("Channel access unavailable", "Please update the app or contact support."),
    RATE_LIMIT("Please try again shortly", "Too many requests. Wait a moment and try again."),
    SERVER("Unable to load channels", "The service is temporarily unavailable. Please try again later.")
}

fun classifyCatalogFailure(error: Throwable, offline: Boolean): CatalogProblem {
    if (offline) return CatalogProblem.OFFLINE
    // Follows the cause chain for at most 16 entries and stops at a cause that points to itself,
    // so a looping chain cannot run forever.
    val chain = generateSequence(error) { current ->
        current.cause?.takeIf { it !== current }
    }.take(16).toList()
    // The order of these checks sets precedence: a TLS error wrapped inside a timeout still
    // reports SECURITY.
    if (chain.any { it is javax.net.ssl.SSLException || it is java.security.cert.CertificateException || it is java.security.cert.CertPathValidatorException }) return CatalogProblem.SECURITY
    if (chain.any { it is java.net.SocketTimeoutException }) return CatalogProblem.TIMEOUT
    if (chain.any { it is java.net.UnknownHostException || it is java.net.ConnectException }) return CatalogProblem.CONNECTION
    // Only the outermost message is checked. These prefixes match the errors thrown by
    // CatalogSecurity.issue, whose "Catalog authorization unavailable" message matches none of
    // them and becomes SERVER.
    val message = error.message.orEmpty()
    if (message.startsWith("Too many requests")) return CatalogProblem.RATE_LIMIT
    if (message.startsWith("Channel API authorization") || message.startsWith("This installation is blocked") || message.startsWith("Catalog authorization failed")) return CatalogProblem.ACCESS
    return CatalogProblem.SERVER
}
