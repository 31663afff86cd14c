/*
 * Lists four orientation choices: KEEP, PORTRAIT, USER and LANDSCAPE.
 */
package org.tallatia.app

enum class PhoneOrientation { KEEP, PORTRAIT, USER, LANDSCAPE }
