/*
 * Resets the plans list to the top, only in the compact mobile layout.
 */
package org.tallatia.app

suspend fun subscriptionDialogPlansScroll(
    compactMobilePlans: Boolean,
    plansScroll: androidx.compose.foundation.ScrollState,
) {
    if (compactMobilePlans) plansScroll.scrollTo(0)
}
