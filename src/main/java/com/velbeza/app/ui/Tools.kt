/*
 * Formats byte counts in decimal units: 1,500,000 bytes yields "1.5 MB".
 */
package com.velbeza.app.ui

private fun fmtBytes(bytes: Long): String {
  val gb = bytes / 1_000_000_000.0
  val mb = bytes / 1_000_000.0
  return when {
    gb >= 1 -> "%.2f GB".format(gb)
    mb >= 1 -> "%.1f MB".format(mb)
    else    -> "%.0f KB".format(bytes / 1_000.0)
  }
}
