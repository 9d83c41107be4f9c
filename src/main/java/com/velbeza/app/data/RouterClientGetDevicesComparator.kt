/*
 * Orders devices by name case-insensitively; getDevicesFetch uses it to sort its merged device
 * list.
 */
package com.velbeza.app.data

import java.util.Locale

internal class RouterClientGetDevicesComparator : Comparator<RouterDevice> {
    override fun compare(a: RouterDevice, b: RouterDevice): Int = compareValues(a.name.lowercase(Locale.US), b.name.lowercase(Locale.US))
}
