package org.tallatia.app

// Default per-item lambda of the lazy list: yields no value for any item
val WatchItemDefaultKey = { _: Any? -> null }
