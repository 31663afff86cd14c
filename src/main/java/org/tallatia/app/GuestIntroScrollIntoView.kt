/*
 * Scrolls the error element into view through its requester, except on the compact TV guest
 * layout, where it returns at once.
 */
package org.tallatia.app

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.CoroutineScope

internal class GuestIntroScrollIntoView(
    private val compactTvGuest: Boolean,
    private val errorRequester: BringIntoViewRequester
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        if (compactTvGuest) return
        errorRequester.bringIntoView()
    }
}
