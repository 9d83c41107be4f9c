/*
 * Reads the DSL line: one script answers the line's status, rates, margins and counters as one
 * OBJ_DSLINTERFACE_ID instance and the WAN connections as OBJ_WANCONN_ID instances (each with its
 * _InstID). Logs in first and, when the session has timed out, logs in again once and repeats.
 */
package com.velbeza.app.data

object LineSync {
    private const val LINE_TAG = "dsl_line_lua.lua"

    suspend fun fetchLineInfo(client: RouterClient, settings: RouterSettings): LineFetch {
        val login = client.login(settings)
        if (login is RouterResult.Failure) return LineFetch(error = login.message)
        val first = readLine(client, settings)
        if (first.error?.contains("SessionTimeout") != true) return first
        if (client.login(settings, true) !is RouterResult.Success) return first
        return readLine(client, settings)
    }

    private suspend fun readLine(client: RouterClient, settings: RouterSettings): LineFetch {
        val (error, body) = FeatureSync.read(client, settings, LINE_TAG)
        if (error != null) return LineFetch(error = error)
        val dsl = client.parseInstances(body, "OBJ_DSLINTERFACE_ID").firstOrNull()
            ?: return LineFetch(error = "الروتر مرجعش بيانات خط DSL")
        return LineFetch(LineInfo(dsl, client.parseInstances(body, "OBJ_WANCONN_ID")))
    }
}
