/*
 * Exposes loginLocked to callers, passing the force flag through unchanged.
 */
package com.velbeza.app.data

internal suspend fun RouterClient.loginForced(settings: RouterSettings, force: Boolean): RouterResult =
    loginLocked(settings, force)
