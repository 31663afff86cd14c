/*
 * Captures a name and a mode and passes both to choose each time it is invoked.
 */
package org.tallatia.app

internal class CategoryBrowserChooseAction(
    private val choose: (String, Boolean) -> Unit,
    private val name: String,
    private val languageMode: Boolean,
) : () -> Unit {
    override fun invoke() {
                            choose(name, languageMode)
    }
}
