package org.tallatia.app

/** The currencies an amount can be priced in. */
enum class PricingCurrency { INR, USD }
