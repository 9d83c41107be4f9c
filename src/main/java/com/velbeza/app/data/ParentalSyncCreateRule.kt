/*
 * Holds routerMutex around createRuleLocked, so creation never interleaves with fetchRules or
 * applyRule.
 */
package com.velbeza.app.data

import kotlinx.coroutines.sync.withLock

internal suspend fun ParentalSync.createRule(
    client: RouterClient,
    settings: RouterSettings,
    rule: ParentalRule,
): RouterResult = routerMutex.withLock { createRuleLocked(client, settings, rule) }
