/*
 * Provides D-pad friendly building blocks: a focus-ring modifier and a text entry that edits its
 * value in a dialog. TvTextEntry shows a summary on an outlined button, and clicking it sets
 * `editing`, which brings the dialog into composition. The dialog edits a private draft; only
 * saving passes the draft to onValueChange, while cancelling or dismissing discards it. The entry
 * button and both dialog buttons use tvAccountFocus, which keeps its own focus state for each
 * element it decorates.
 */
package org.tallatia.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Ring colour for light surfaces, shared by the modifier and the entry button's border so both
 * pick the same contrast.
 */
private val TvGlowDark = Color(0xFF161616)

/**
 * Focus ring for TV navigation: draws a border while the element is focused
 * (white on dark surfaces, dark on light ones) and, when [relocate] is set,
 * brings the element into view as it gains focus. Does nothing unless [tv].
 */
fun Modifier.tvAccountFocus(
    tv: Boolean,
    radius: Int = 12,
    relocate: Boolean = true,
): Modifier {
    // Returns the receiver untouched, so callers that pass false get no extra state, effect or
    // border.
    if (!tv) return this
    // composed gives each decorated element its own remembered focus flag, requester and effect,
    // and lets it read MaterialTheme at composition time.
    return composed {
        val focused = remember { mutableStateOf(false) }
        val requester = remember { BringIntoViewRequester() }
        // A surface luminance below 0.5 counts as dark; a near-black surface (about 0.0) gets a
        // white ring, while a white surface (1.0) gets TvGlowDark.
        val glow = if (MaterialTheme.colorScheme.surface.luminance() < 0.5f) Color.White else TvGlowDark
        // A radius of exactly 50 means a pill shape at 50 percent of the size; any other value is
        // taken as dp.
        val shape = if (radius == 50) {
            RoundedCornerShape(percent = 50)
        } else {
            RoundedCornerShape(radius.dp)
        }
        // Keyed on the focus flag, so the effect restarts on every change but scrolls only when
        // focus is gained and relocation is enabled.
        LaunchedEffect(focused.value) {
            if (relocate && focused.value) {
                requester.bringIntoView()
            }
        }
        bringIntoViewRequester(requester)
            .onFocusChanged { focused.value = it.isFocused }
            .border(
                width = if (focused.value) 3.dp else 0.dp,
                color = if (focused.value) glow else Color.Transparent,
                shape = shape,
            )
    }
}

/**
 * D-pad friendly text entry.
 *
 * Shows the label and current value on a focusable button; pressing it opens
 * a dialog where the value is edited and then saved or discarded.
 * Password values are shown masked.
 */
@Composable
fun TvTextEntry(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    enabled: Boolean = true,
    password: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    modifier: Modifier = Modifier,
) {
    // `editing` decides whether the dialog exists at all; `focused` mirrors the button's focus to
    // drive its own border below.
    var editing by remember { mutableStateOf(false) }
    var focused by remember { mutableStateOf(false) }
    val colors = MaterialTheme.colorScheme
    // Masking caps the dot count at 32, so a 40-character password shows 32 dots and longer values
    // never lengthen the label.
    val valueText = if (password) "•".repeat(value.length.coerceAtMost(32)) else value
    // With label "Host", an empty value shows just "Host", and "a" shows "Host: a".
    val shown = if (value.isEmpty()) label else "$label: $valueText"

    OutlinedButton(
        onClick = { editing = true },
        enabled = enabled,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .tvAccountFocus(tv = true, radius = 14)
            .onFocusChanged { focused = it.isFocused },
        shape = RoundedCornerShape(14.dp),
        border = BorderStroke(
            width = if (focused) 3.dp else 1.dp,
            color = if (focused) {
                if (colors.surface.luminance() < 0.5f) Color.White else TvGlowDark
            } else {
                colors.outline
            },
        ),
    ) {
        Text(
            text = shown,
            modifier = Modifier.weight(1f),
            color = colors.onSurface,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }

    if (editing) {
        // Remembered inside the if, so the draft is reseeded from the current value each time the
        // dialog opens and is dropped when it closes.
        var draft by remember { mutableStateOf(value) }
        val focusRequester = remember { FocusRequester() }
        val keyboard = LocalSoftwareKeyboardController.current
        // Commits the draft first, then hides the keyboard and closes the dialog; cancel does the
        // last two steps without the commit.
        val save = {
            onValueChange(draft)
            keyboard?.hide()
            editing = false
        }
        val cancel = {
            keyboard?.hide()
            editing = false
        }

        AdaptivePopupAlert(
            onDismissRequest = cancel,
            title = { Text(label) },
            text = {
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    label = { Text(label) },
                    singleLine = true,
                    visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
                    keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { save() }),
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusRequester),
                )
                LaunchedEffect(Unit) {
                    focusRequester.requestFocus()
                }
            },
            confirmButton = {
                Button(onClick = save, modifier = Modifier.tvAccountFocus(tv = true, radius = 50)) {
                    Text("OK")
                }
            },
            dismissButton = {
                TextButton(onClick = cancel, modifier = Modifier.tvAccountFocus(tv = true, radius = 50)) {
                    Text("Cancel")
                }
            },
        )
    }
}
