/*
 * Renders a policy as a legal-support row; clicking writes its id into the shared selected state.
 */
package org.tallatia.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PolicyRowContent(
    private val policy: Policy,
    private val selected: MutableState<String>,
) {
    @Composable
    operator fun invoke() = LegalSupportRow(
        policy.id,
        policy.title,
        remember(selected, policy) {
            {
                selected.value = policy.id
            }
        },
    )
}
