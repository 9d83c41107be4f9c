package com.velbeza.app.ui

import androidx.compose.runtime.MutableState

/**
 * Saves the entered PIN through the view model, then clears the field and shows a confirmation
 * message.
 */
suspend fun savePin(vm: RouterViewModel, pin: MutableState<String>) {
    val value = pin.value
    vm.setPin(value)
    // Clearing runs only after setPin returns, so if setPin throws, the field keeps its text.
    pin.value = ""
    vm.setMessage("\u062a\u0645 \u062a\u063a\u064a\u064a\u0631 \u0627\u0644\u0631\u0642\u0645 \u0627\u0644\u0633\u0631\u064a")
}
