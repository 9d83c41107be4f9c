/*
 * Runs the system ping binary off the main thread and pulls per-reply round-trip times out of its
 * merged output.
 */
package com.velbeza.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Pings a host 4 times and returns a list of RTT values (ms).
 * Returns an empty list if ping fails or times out.
 */
suspend fun runPing(host: String): List<Double> = withContext(Dispatchers.IO) {
    try {
        val process = ProcessBuilder("/system/bin/ping", "-c", "4", "-W", "2", host)
            .redirectErrorStream(true)
            .start()
        // The output is read to the end before waitFor, so the child cannot stall on a full pipe.
        val output = process.inputStream.bufferedReader().readText()
        process.waitFor()
        // Parse lines like: "time=12.3 ms" or "time<1 ms"
        val pattern = Regex("""time[=<]([\d.]+)\s*ms""")
        // A "time<1 ms" reply yields 1.0.
        pattern.findAll(output).mapNotNull { it.groupValues[1].toDoubleOrNull() }.toList()
    } catch (e: Exception) {
        emptyList()
    }
}
