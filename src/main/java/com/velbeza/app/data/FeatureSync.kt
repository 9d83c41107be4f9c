/*
 * The router's extra features: MAC filter, DNS, DHCP and reboot. Reads GET a script
 * (?_type=menuData&_tag=...) and parse its XML objects; writes post a form with an Action to the
 * same script and expect <Result>OK</Result>. The *Internal reads and *Locked writes do one pass;
 * the FeatureSync extensions beside this file log in and retry once. A write that failed because
 * the session (or the connection) timed out sets lastWriteTimedOut, which those wrappers read to
 * log in anew and repeat. Every write reads its state back into the FeatureApply it returns.
 */
package com.velbeza.app.data

import java.util.Locale

object FeatureSync {
    /** True when the last write failed on a timeout; each write resets it when it starts. */
    @Volatile var lastWriteTimedOut = false

    internal const val SESSION_TIMEOUT = "الروتر قفل الجلسة (SessionTimeout)"
    private const val MAC_TAG = "wlan_macfilter_lua.lua"
    private const val LAN_TAG = "lan_dhcp_lua.lua"
    private const val REBOOT_TAG = "device_reboot_lua.lua"

    /** Any common spelling ("aa-bb-cc-dd-ee-ff", "aabb.ccdd.eeff", ...) as AA:BB:CC:DD:EE:FF; blank when it is no MAC. */
    fun normalizeMac(raw: String): String {
        val hex = raw.trim().replace(Regex("[:\\-. ]"), "")
        if (hex.length != 12 || !hex.all { it in '0'..'9' || it.lowercaseChar() in 'a'..'f' }) return ""
        return hex.uppercase(Locale.US).chunked(2).joinToString(":")
    }

    /** Four dot-separated decimal numbers 0..255, nothing else. */
    fun isIpv4(text: String): Boolean {
        val parts = text.split(".")
        return parts.size == 4 && parts.all { p -> p.length in 1..3 && p.all { it in '0'..'9' } && p.toInt() <= 255 }
    }

    /** The policy of the main (first) wireless network, or null when the router listed none. */
    fun mainPolicy(fetch: MacFetch): MacPolicy? = fetch.policies.firstOrNull()

    /** The raw policy as one of "Disabled", "Deny" or "Allow", whatever the router's spelling. */
    fun policyGroup(policy: String): String {
        val p = policy.lowercase(Locale.US)
        return when {
            "deny" in p || "black" in p || "block" in p -> "Deny"
            "allow" in p || "white" in p || "permit" in p -> "Allow"
            else -> "Disabled"
        }
    }

    fun policyLabel(policy: String): String = when (policyGroup(policy)) {
        "Deny" -> "حظر القائمة شغال"
        "Allow" -> "سماح للقائمة فقط شغال"
        else -> "حظر MAC مقفول"
    }

    // -------- reads --------

    internal suspend fun fetchMacInternal(client: RouterClient, settings: RouterSettings): MacFetch {
        val (error, body) = read(client, settings, MAC_TAG)
        if (error != null) return MacFetch(error = error)
        val policies = client.parseInstances(body, "OBJ_MACFILTER_POLICY_ID").map {
            MacPolicy(it["_InstID"].orEmpty(), it["Alias"].orEmpty(), it["MacFilterPolicy"].orEmpty())
        }
        val rules = client.parseInstances(body, "OBJ_MACFILTER_RULE_ID").map {
            MacRule(it["_InstID"].orEmpty(), it["Name"].orEmpty(), it["MACAddress"].orEmpty(), it["HostName"].orEmpty())
        }
        return MacFetch(rules, policies)
    }

    /** The DNS servers the router's DHCP server hands out, with where they come from. */
    internal suspend fun fetchDnsInternal(client: RouterClient, settings: RouterSettings): DnsFetch {
        val (error, body) = read(client, settings, LAN_TAG)
        if (error != null) return DnsFetch(error = error)
        val f = client.parseInstances(body, "OBJ_DHCPSERVER_ID").firstOrNull()
            ?: return DnsFetch(error = "الروتر مرجعش إعدادات DNS")
        return DnsFetch(DnsInfo(f["DNSServer1"].orEmpty(), f["DNSServer2"].orEmpty(), f["DNSSource"].orEmpty(), f))
    }

    internal suspend fun fetchDhcpInternal(client: RouterClient, settings: RouterSettings): DhcpFetch {
        val (error, body) = read(client, settings, LAN_TAG)
        if (error != null) return DhcpFetch(error = error)
        val bindings = client.parseInstances(body, "OBJ_DHCPBIND_ID").map {
            DhcpBinding(it["_InstID"].orEmpty(), it["Name"].orEmpty(), it["MACAddress"].orEmpty(), it["IPAddress"].orEmpty())
        }
        val bound = bindings.map { normalizeMac(it.mac) }.toSet()
        val hosts = client.parseInstances(body, "OBJ_DHCPHOST_ID").map {
            val mac = it["MACAddress"].orEmpty()
            DhcpHost(it["HostName"].orEmpty(), it["IPAddress"].orEmpty(), mac, it["Port"].orEmpty(), it["ExpiredTime"].orEmpty(), normalizeMac(mac) in bound)
        }
        return DhcpFetch(hosts, bindings, client.parseInstances(body, "OBJ_DHCPSERVER_ID").firstOrNull().orEmpty())
    }

    // -------- writes --------

    /**
     * Adds the rule. Under a deny list a protected (A24) MAC is refused; under an allow list the
     * protected MACs missing from it are added too, so those devices keep their access.
     */
    internal suspend fun addMacRuleLocked(
        client: RouterClient,
        settings: RouterSettings,
        name: String,
        macRaw: String,
        protectedMacs: Set<String>,
    ): FeatureApply {
        val mac = normalizeMac(macRaw)
        if (mac.isBlank()) return FeatureApply(RouterResult.Failure("عنوان MAC مش صحيح: $macRaw"))
        val cur = macBeforeWrite(client, settings)
        if (cur.error != null) return failedRead(cur.error)
        val group = policyGroup(mainPolicy(cur)?.policy.orEmpty())
        if (group == "Deny" && mac in protectedMacs) {
            return FeatureApply(RouterResult.Failure("الجهاز ده من أجهزة A24 المحمية — مينفعش يتحظر"), cur)
        }
        var result = write(client, settings, MAC_TAG, mapOf("Action" to "add", "Name" to name, "MACAddress" to mac), "اتضاف $mac لقائمة حظر MAC")
        if (result is RouterResult.Success && group == "Allow") result = protect(client, settings, cur, group, protectedMacs - mac) ?: result
        return FeatureApply(result, mac = fetchMacInternal(client, settings))
    }

    /**
     * Sets mode on every wireless network. Before an allow list starts, the protected (A24) MACs
     * are added to it; before a deny list starts, they are taken off it.
     */
    internal suspend fun applyMacPolicyLocked(
        client: RouterClient,
        settings: RouterSettings,
        mode: String,
        protectedMacs: Set<String>,
    ): FeatureApply {
        val cur = macBeforeWrite(client, settings)
        if (cur.error != null) return failedRead(cur.error)
        if (cur.policies.isEmpty()) return FeatureApply(RouterResult.Failure("الروتر مرجعش إعدادات حظر MAC"), cur)
        protect(client, settings, cur, policyGroup(mode), protectedMacs)?.let { return FeatureApply(it, mac = fetchMacInternal(client, settings)) }
        val done = "اتغيرت سياسة حظر MAC — ${policyLabel(mode)}"
        var result: RouterResult = RouterResult.Success(done)
        for (p in cur.policies) {
            result = write(client, settings, MAC_TAG, mapOf("Action" to "policy", "_InstID" to p.instId, "MacFilterPolicy" to mode), done)
            if (result is RouterResult.Failure) break
        }
        return FeatureApply(result, mac = fetchMacInternal(client, settings))
    }

    internal suspend fun deleteMacRuleLocked(client: RouterClient, settings: RouterSettings, rule: MacRule): FeatureApply {
        lastWriteTimedOut = false
        val login = client.login(settings)
        if (login is RouterResult.Failure) return FeatureApply(login)
        val result = write(client, settings, MAC_TAG, mapOf("Action" to "delete", "_InstID" to rule.instId), "اتمسح ${rule.name.ifBlank { rule.mac }} من قائمة حظر MAC")
        return FeatureApply(result, mac = fetchMacInternal(client, settings))
    }

    internal suspend fun applyDnsLocked(client: RouterClient, settings: RouterSettings, server1: String, server2: String): FeatureApply {
        lastWriteTimedOut = false
        val login = client.login(settings)
        if (login is RouterResult.Failure) return FeatureApply(login)
        val result = write(client, settings, LAN_TAG, mapOf("Action" to "dns", "DNSServer1" to server1, "DNSServer2" to server2), "اتغير الـ DNS لـ $server1")
        return FeatureApply(result, dns = fetchDnsInternal(client, settings))
    }

    /** A MAC that already has a binding gets its binding changed rather than a second one. */
    internal suspend fun addDhcpBindingLocked(
        client: RouterClient,
        settings: RouterSettings,
        name: String,
        macRaw: String,
        ip: String,
    ): FeatureApply {
        lastWriteTimedOut = false
        val mac = normalizeMac(macRaw)
        if (mac.isBlank()) return FeatureApply(RouterResult.Failure("عنوان MAC مش صحيح: $macRaw"))
        val login = client.login(settings)
        if (login is RouterResult.Failure) return FeatureApply(login)
        val cur = fetchDhcpInternal(client, settings)
        if (cur.error != null) return failedRead(cur.error)
        val existing = cur.bindings.firstOrNull { normalizeMac(it.mac) == mac }
        val form = mapOf("Action" to "bind", "_InstID" to existing?.instId.orEmpty(), "Name" to name, "MACAddress" to mac, "IPAddress" to ip)
        val result = write(client, settings, LAN_TAG, form, "اتثبت $ip لـ ${name.ifBlank { mac }}")
        return FeatureApply(result, dhcp = fetchDhcpInternal(client, settings))
    }

    internal suspend fun deleteDhcpBindingLocked(client: RouterClient, settings: RouterSettings, binding: DhcpBinding): FeatureApply {
        lastWriteTimedOut = false
        val login = client.login(settings)
        if (login is RouterResult.Failure) return FeatureApply(login)
        val result = write(client, settings, LAN_TAG, mapOf("Action" to "unbind", "_InstID" to binding.instId), "اتمسح تثبيت ${binding.ip}")
        return FeatureApply(result, dhcp = fetchDhcpInternal(client, settings))
    }

    internal suspend fun rebootLocked(client: RouterClient, settings: RouterSettings): RouterResult {
        lastWriteTimedOut = false
        val login = client.login(settings)
        if (login is RouterResult.Failure) return login
        return write(client, settings, REBOOT_TAG, mapOf("Action" to "reboot"), "الراوتر بيعيد التشغيل — استنى دقيقتين")
    }

    // -------- helpers --------

    /** (error, body) of a script read; the error names SessionTimeout when the session is gone. */
    internal suspend fun read(client: RouterClient, settings: RouterSettings, tag: String): Pair<String?, String> {
        val (code, body) = client.rawGet(settings, "?_type=menuData&_tag=$tag&_=${System.currentTimeMillis()}")
        return when {
            code == 0 -> "مش قادر أوصل للراوتر: $body" to body
            body.contains("SessionTimeout") -> SESSION_TIMEOUT to body
            code != 200 -> "الروتر رد بـ HTTP $code" to body
            else -> null to body
        }
    }

    /** Posts form to the script; a SessionTimeout reply or a connection timeout sets lastWriteTimedOut. */
    internal suspend fun write(client: RouterClient, settings: RouterSettings, tag: String, form: Map<String, String>, done: String): RouterResult {
        val (code, body) = client.rawPost(form, settings, "?_type=menuData&_tag=$tag")
        if (client.tagValue(body, "Result") == "OK") return RouterResult.Success(done)
        if (body.contains("SessionTimeout") || (code == 0 && body.contains("timeout", true))) lastWriteTimedOut = true
        val why = if (code == 0) body else client.tagValue(body, "Error") ?: body.take(120)
        return RouterResult.Failure("الروتر مأكدش التغيير: $why", body)
    }

    /** Resets lastWriteTimedOut, logs in and reads the MAC filter; a failed login becomes the error. */
    private suspend fun macBeforeWrite(client: RouterClient, settings: RouterSettings): MacFetch {
        lastWriteTimedOut = false
        val login = client.login(settings)
        if (login is RouterResult.Failure) return MacFetch(error = login.message)
        return fetchMacInternal(client, settings)
    }

    /** A write stopped by a failed read; a SessionTimeout there counts as the write timing out. */
    private fun failedRead(error: String): FeatureApply {
        if (error.contains("SessionTimeout")) lastWriteTimedOut = true
        return FeatureApply(RouterResult.Failure(error, error))
    }

    /** Allow: adds the protected MACs missing from the list. Deny: deletes their rules. Null when all went well. */
    private suspend fun protect(client: RouterClient, settings: RouterSettings, cur: MacFetch, group: String, protectedMacs: Set<String>): RouterResult? {
        val listed = cur.rules.map { normalizeMac(it.mac) }
        val writes = when (group) {
            "Allow" -> protectedMacs.filter { it !in listed }.map { mapOf("Action" to "add", "Name" to "A24", "MACAddress" to it) }
            "Deny" -> cur.rules.filter { normalizeMac(it.mac) in protectedMacs }.map { mapOf("Action" to "delete", "_InstID" to it.instId) }
            else -> emptyList()
        }
        for (form in writes) {
            val r = write(client, settings, MAC_TAG, form, "")
            if (r is RouterResult.Failure) return r
        }
        return null
    }
}
