/*
 * Picks the button text from two state flags. A ready file takes priority, so the button shows
 * Install update even while downloading is true.
 */
package org.tallatia.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.io.File

@Composable
internal fun RowScope.DownloadButtonLabel(ready: MutableState<File?>, downloading: MutableState<Boolean>) = Text(
    when {
        ready.value != null -> "Install update"
        downloading.value -> "Downloading…"
        else -> "Download update"
    },
)
