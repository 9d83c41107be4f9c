/*
 * Orders devices alphabetically by name, ignoring case by lowercasing both names under the US
 * locale.
 */
package com.velbeza.app.data

import java.util.Locale

internal class RouterClientFetchAnonymousDevicesComparator : Comparator<RouterDevice> {
    override fun compare(a: RouterDevice, b: RouterDevice): Int = compareValues(a.name.lowercase(Locale.US), b.name.lowercase(Locale.US))
}
