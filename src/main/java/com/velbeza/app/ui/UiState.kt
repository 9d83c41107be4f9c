/*
 * Holds one immutable snapshot of the app's screen state, covering connection and message flags,
 * router lists, settings, PIN lock, theme and per-tool results. Each tool pairs its own result,
 * which defaults to null, with its own loading flag.
 */
package com.velbeza.app.ui

import com.velbeza.app.data.DhcpFetch
import com.velbeza.app.data.DnsFetch
import com.velbeza.app.data.LineInfo
import com.velbeza.app.data.MacFetch
import com.velbeza.app.data.ParentalRule
import com.velbeza.app.data.RouterDevice
import com.velbeza.app.data.RouterSettings
import com.velbeza.app.data.RuleSchedule
import com.velbeza.app.data.UpdateInfo
import com.velbeza.app.data.WlanAp

/**
 * Every field has a default, so UiState() starts disconnected and unloaded with the "system"
 * theme, and copy can change one field at a time.
 */
data class UiState(
  val loading: Boolean = false,
  val connected: Boolean = false,
  val message: String? = null,
  val rules: List<ParentalRule> = emptyList(),
  val devices: List<RouterDevice> = emptyList(),
  val schedules: List<RuleSchedule> = emptyList(),
  val settings: RouterSettings = RouterSettings(),
  val pinSet: Boolean = false,
  val pinUnlocked: Boolean = false,
  val themeMode: String = "system",
  val wlanAps: List<WlanAp> = emptyList(),
  val wlanLoading: Boolean = false,
  val wifiPassword: String = "",
  val currentWifiPassword: String? = null,
  val lineInfo: LineInfo? = null,
  val lineLoading: Boolean = false,
  val rebooting: Boolean = false,
  val macFetch: MacFetch? = null,
  val macLoading: Boolean = false,
  val dnsFetch: DnsFetch? = null,
  val dnsLoading: Boolean = false,
  val dhcpFetch: DhcpFetch? = null,
  val dhcpLoading: Boolean = false,
  val updateAvailable: UpdateInfo? = null,
)
