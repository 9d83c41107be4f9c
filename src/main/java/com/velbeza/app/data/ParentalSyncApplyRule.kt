/*
 * Runs applyRuleLocked with the block flag while holding routerMutex, serializing it against
 * other calls taking that lock.
 */
package com.velbeza.app.data

import kotlinx.coroutines.sync.withLock

internal suspend fun ParentalSync.applyRule(
    client: RouterClient,
    settings: RouterSettings,
    rule: ParentalRule,
    block: Boolean,
): RouterResult = routerMutex.withLock { applyRuleLocked(client, settings, rule, block) }
