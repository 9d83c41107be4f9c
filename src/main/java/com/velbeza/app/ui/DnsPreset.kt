package com.velbeza.app.ui

// ── فلاتر DNS جاهزة ──────────────────────────────────────────────────────────

data class DnsPreset(
    val name: String,
    val server1: String,
    val server2: String,
    val blocks: String   // وصف مختصر
)
