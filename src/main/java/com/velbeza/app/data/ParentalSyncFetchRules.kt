/*
 * Returns fetchRulesLocked's FetchedRules, holding routerMutex until it completes, even if it
 * throws.
 */
package com.velbeza.app.data

import kotlinx.coroutines.sync.withLock

internal suspend fun ParentalSync.fetchRules(client: RouterClient, settings: RouterSettings): ParentalSync.FetchedRules =
    routerMutex.withLock { fetchRulesLocked(client, settings) }
