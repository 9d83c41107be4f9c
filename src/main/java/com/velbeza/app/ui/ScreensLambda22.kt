/*
 * Wraps the home page's shared state holders and view model as a receiver function on
 * LazyListScope, so a lazy list can run it. Every argument is forwarded unchanged to
 * Screens.homePageContent.
 */
package com.velbeza.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Builds the home page list; the item content is defined in Screens.
internal class ScreensLambda22(
    private val onToggleTheme: () -> Unit,
    private val state: State<UiState>,
    private val dark: MutableState<Boolean>,
    private val sheet: MutableState<String?>,
    private val pin: MutableState<Int?>,
    private val host: MutableState<String>,
    private val tab: MutableState<Int>,
    private val model: RouterViewModel
) : Function1<LazyListScope, Unit> {
    /**
     * The holders are passed as themselves rather than their current values, so homePageContent
     * sees whatever they hold when the list runs.
     */
    override fun invoke(scope: LazyListScope) {
        Screens.homePageContent(onToggleTheme, state, dark, sheet, pin, host, tab, model, scope)
    }
}
