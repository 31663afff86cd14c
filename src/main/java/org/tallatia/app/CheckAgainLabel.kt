/*
 * Shows Checking… while the checking flag is true and Check again otherwise.
 */
package org.tallatia.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.CheckAgainLabel(checking: MutableState<Boolean>) = Text(if (checking.value) "Checking…" else "Check again")
