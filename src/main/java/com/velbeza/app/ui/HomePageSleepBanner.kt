/*
 * Shows the sleep mode banner, whose action calls blockAll.
 */
package com.velbeza.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.HomePageSleepBanner(vm: RouterViewModel) {
    SleepModeBanner { vm.blockAll() }
}
