/*
 * Animates the hero pager to the given page, suspending until the animation finishes.
 */
package org.tallatia.app

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollHeroToPage(pager: PagerState, page: Int) {
    pager.animateScrollToPage(page)
}
