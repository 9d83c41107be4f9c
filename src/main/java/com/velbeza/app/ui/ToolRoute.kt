/*
 * Lists the fourteen tool destinations, from Grid first to About last.
 */
package com.velbeza.app.ui

enum class ToolRoute {
  Grid, Speed, Ping, Dns, WifiSignal, DataUsage, Schedule, Wifi, Line, Reboot, MacFilter, DnsConfig, Dhcp, About
}
