package org.tallatia.app

// Default per-item lambda of the lazy list: yields no value for any item
val WatchItemDefaultContentType = { _: Any? -> null }
