/*
 * Draws a premium paywall card that fills the height of its BoxWithConstraints parent. The class
 * takes colours, account flags, a premium count, a focus requester, two callbacks and one shared
 * MutableState, and only reads them. Content uses maxHeight to choose compact or full sizing, then
 * builds a scrollable, centred column holding one card with an information column and an action
 * column side by side. The main button only sets mobileNotice to true, so the caller that owns
 * that state decides what happens next. The focus requester is attached only to that button, so
 * focus requests through it work only once this content is composed.
 */
package org.tallatia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every field is read-only during composition, and the constructor is the only way values get in.
 * mobileNotice is the one value the card changes, and only the Unlock button changes it.
 * premiumCount may be null and is passed on unchanged.
 */
internal class PremiumLockedBoxContent(
    private val scheme: ColorScheme,
    private val shape: RoundedCornerShape,
    private val gold: Color,
    private val orange: Color,
    private val signedIn: Boolean,
    private val accountUnknown: Boolean,
    private val premiumCount: Int?,
    private val requester: FocusRequester,
    private val activationEnabled: Boolean,
    private val onActivate: () -> Unit,
    private val onSignIn: () -> Unit,
    private val mobileNotice: MutableState<Boolean>,
    private val dark: Boolean,
) {
    /**
     * This is an extension on BoxWithConstraintsScope, so it can only be called inside
     * BoxWithConstraints, which supplies maxHeight. For example, a maxHeight of 240dp makes
     * compact true, so the card uses 10dp vertical padding, a 42dp lock tile and a 20sp title.
     */
    @Composable
    fun BoxWithConstraintsScope.Content() {
        // Short screens get a denser layout
        val compact = maxHeight < 260.dp
        // heightIn(min = maxHeight) after verticalScroll makes the column at least as tall as the
        // viewport. Because of this, Arrangement.Center centres a short card, while a taller card
        // can still scroll. The padding is applied after the minimum height, so it sits inside it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .heightIn(min = maxHeight)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The card is capped at 760dp wide. The solid surface is painted first and the faint
            // gold-to-orange gradient on top, both clipped to the same shape, with the border
            // drawn last.
            Row(
                modifier = Modifier
                    .widthIn(max = 760.dp)
                    .fillMaxWidth()
                    .background(scheme.surface, shape)
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                gold.copy(alpha = .10f),
                                Color.Transparent,
                                orange.copy(alpha = .035f),
                            ),
                        ),
                        shape,
                    )
                    .border(1.dp, gold.copy(alpha = .44f), shape)
                    .padding(horizontal = 18.dp, vertical = if (compact) 10.dp else 18.dp),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both columns use weight(1f), so they split the space that remains equally. For
                // example, a full 760dp card minus 36dp of horizontal padding and the 20dp gap
                // leaves 704dp, which gives each column 352dp.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        modifier = Modifier
                            .size(if (compact) 42.dp else 56.dp)
                            .background(
                                Brush.verticalGradient(
                                    listOf(
                                        Color(0xFFFFE59B),
                                        Color(0xFFE6A735),
                                    ),
                                ),
                                RoundedCornerShape(14.dp),
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The icon has a null content description because it is decorative, and
                        // the texts below carry the meaning.
                        Icon(
                            Icons.Rounded.Lock,
                            null,
                            Modifier.size(if (compact) 26.dp else 34.dp),
                            tint = Color(0xFF3C2907),
                        )
                    }
                    Text(
                        "★  BHOOM TV PREMIUM",
                        color = gold,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        "Unlock Premium",
                        color = scheme.onSurface,
                        fontSize = if (compact) 20.sp else 24.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                    // The branches are checked in order, so a signed-out user sees the subscribe
                    // text even when accountUnknown is true. accountUnknown only matters once
                    // signedIn is true.
                    val description = when {
                        !signedIn -> "Subscribe to unlock the complete premium channel list."
                        accountUnknown -> "Open your account to verify your premium membership."
                        else -> "Activate or renew your subscription to view premium channels."
                    }
                    Text(
                        description,
                        color = scheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                    )
                    // premiumCount goes through as given, including null, together with the
                    // colours and a literal true.
                    PremiumCountBox(premiumCount, gold, orange, true)
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        "Up to 3 devices  •  Monthly plan",
                        color = gold,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                    )
                    // The Unlock button does not call a callback. It writes true to mobileNotice,
                    // which recomposes whatever reads that state. It holds the focus requester and
                    // is given tvAccountFocus(true, 12).
                    Button(
                        onClick = { mobileNotice.value = true },
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(requester)
                            .tvAccountFocus(true, 12)
                            .heightIn(min = 44.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = orange,
                            contentColor = Color(0xFF17100A),
                        ),
                    ) {
                        UnlockButtonContent()
                    }
                    // When activationEnabled is false, the button is left out of composition
                    // entirely rather than disabled, so it takes no space and cannot receive
                    // focus.
                    if (activationEnabled) {
                        OutlinedButton(
                            onClick = onActivate,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 44.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.outlinedButtonColors(
                                contentColor = gold,
                            ),
                            border = androidx.compose.foundation.BorderStroke(1.dp, gold),
                        ) { OutlinedButtonContent() }
                    }
                    // The sign-in link is composed only for signed-out users, and its label
                    // receives the dark flag.
                    if (!signedIn) {
                        TextButton(
                            onClick = onSignIn,
                            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp),
                            content = tvAlreadySubscribedLabel(dark),
                        )
                    }
                }
            }
        }
    }

}
