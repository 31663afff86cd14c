/*
 * Tells dialogs whether to take their larger TV layout: true on a TV device (isTv).
 */
package org.tallatia.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

@Composable
internal fun tvPopupDevice(): Boolean = isTv(LocalContext.current)
