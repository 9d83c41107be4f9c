/*
 * Shows the router summary card, with a tap that refreshes everything.
 */
package com.velbeza.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.HomePageHostCard(vm: RouterViewModel, state: State<UiState>) {
    // Reading state.value once takes every count from the same snapshot.
    val ui = state.value
    RouterHeroCard(
        "ZTE H288A",
        ui.settings.host,
        ui.rules.count { it.enabled },
        ui.rules.size,
        ui.connected,
        ui.devices.size
    ) { vm.refreshAll() }
}
