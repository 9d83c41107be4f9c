// Stand-in for the router device's feature pages (Wi-Fi, DSL line, reboot, MAC filter, DNS, DHCP), written from the app's WlanSync, LineSync and FeatureSync calls.
package com.velbeza.stub

class StubAp(
    val id: String,
    val alias: String,
    var essid: String,
    var enable: Boolean,
    var hide: Boolean,
    var maxUsers: Int,
    val band: String,
    var password: String,
    /** MAC filter policy of this network: what the app last sent ("Disabled", "Deny" or "Allow"). */
    var macPolicy: String = "Disabled",
)

class StubMacRule(val id: String, val name: String, val mac: String)

class StubBinding(val id: String, var name: String, var mac: String, var ip: String)

/**
 * Scripts (?_type=menuData&_tag=...): GET answers XML objects, POST takes a form with an Action.
 * Each needs a live session, else <Error>SessionTimeout</Error>. DHCP hosts are the devices the
 * router stand-in lists, each with the lease time left.
 */
class RouterFeaturesStub(private val router: RouterStub) {
    val aps = mutableListOf(
        StubAp("AP.1", "SSID1", "Home", true, false, 32, "2.4GHz", "home-pass-24"),
        StubAp("AP.2", "SSID5", "Home-5G", true, false, 32, "5GHz", "home-pass-5g"),
        StubAp("AP.3", "Guest", "Guest", false, false, 8, "2.4GHz", "guest-pass"),
    )
    val dsl = linkedMapOf(
        "Status" to "Up", "CurrentProfile" to "17a", "tLinkEncapsulationUsed" to "G.993.2_Annex_K_PTM",
        "Downstream_current_rate" to "40960", "Upstream_current_rate" to "10240",
        "Downstream_max_rate" to "61440", "Upstream_max_rate" to "20480",
        "Downstream_noise_margin" to "95", "Upstream_noise_margin" to "80",
        "Downstream_attenuation" to "120", "Upstream_attenuation" to "70",
        "Fec_errors" to "0", "DownCrc_errors" to "3", "UpCrc_errors" to "0", "Link_retrain" to "1",
    )
    val wanInstances = mutableListOf(
        linkedMapOf("_InstID" to "WAN.1", "Name" to "Internet", "ConnectionStatus" to "Connected", "Username" to "user@isp", "Password" to "wan-secret"),
    )
    val macRules = mutableListOf<StubMacRule>()
    val dhcp = linkedMapOf(
        "ServerEnable" to "1", "MinAddress" to "192.168.1.2", "MaxAddress" to "192.168.1.254", "LeaseTime" to "86400",
        "DNSServer1" to "192.168.1.1", "DNSServer2" to "", "DNSSource" to "Router",
    )
    val bindings = mutableListOf<StubBinding>()
    var reboots = 0
    private var nextId = 1

    fun handle(req: StubRequest): String? {
        if (req.query["_type"] != "menuData") return null
        val tag = req.query["_tag"]
        if (tag !in TAGS) return null
        if (!req.loggedIn) return RouterStub.TIMEOUT
        val f = req.form
        if (req.method != "POST") return when (tag) {
            "wlan_basic_lua.lua" -> apsObject()
            "wlan_psk_lua.lua" -> stubObject("OBJ_WLANPSK_ID", aps.map { mapOf("_InstID" to "${it.id}.PSK", "ApInstID" to it.id, "KeyPassphrase" to it.password) })
            "dsl_line_lua.lua" -> stubObject("OBJ_DSLINTERFACE_ID", listOf(dsl)) + stubObject("OBJ_WANCONN_ID", wanInstances)
            "wlan_macfilter_lua.lua" -> macObjects()
            "lan_dhcp_lua.lua" -> lanObjects()
            else -> null
        }
        return when (tag to f["Action"]) {
            "wlan_basic_lua.lua" to "edit" -> aps.find { it.id == f["_InstID"] }?.let { ap ->
                val max = f["MaxUserNum"]?.toIntOrNull()
                if (f["ESSID"].isNullOrBlank() || max == null || max !in 1..64) return BAD
                ap.essid = f.getValue("ESSID"); ap.maxUsers = max
                ap.hide = f["ESSIDHideEnable"] == "1"; ap.enable = f["Enable"] == "1"
                RouterStub.OK
            } ?: NOT_FOUND
            "wlan_psk_lua.lua" to "edit" -> aps.find { "${it.id}.PSK" == f["_InstID"] }?.let { ap ->
                val key = f["KeyPassphrase"].orEmpty()
                if (key.length !in 8..63) return BAD
                ap.password = key
                RouterStub.OK
            } ?: NOT_FOUND
            "device_reboot_lua.lua" to "reboot" -> { reboots++; router.endSessions(); RouterStub.OK }
            "wlan_macfilter_lua.lua" to "policy" -> aps.find { it.id == f["_InstID"] }?.let { it.macPolicy = f["MacFilterPolicy"].orEmpty(); RouterStub.OK } ?: NOT_FOUND
            "wlan_macfilter_lua.lua" to "add" -> {
                val mac = f["MACAddress"].orEmpty()
                if (!MAC.matches(mac)) return BAD
                macRules += StubMacRule("MACF.${nextId++}", f["Name"].orEmpty(), mac)
                RouterStub.OK
            }
            "wlan_macfilter_lua.lua" to "delete" -> if (macRules.removeAll { it.id == f["_InstID"] }) RouterStub.OK else NOT_FOUND
            "lan_dhcp_lua.lua" to "dns" -> {
                val s1 = f["DNSServer1"].orEmpty()
                val s2 = f["DNSServer2"].orEmpty()
                if (!ipv4(s1) || (s2.isNotEmpty() && !ipv4(s2))) return BAD
                dhcp["DNSServer1"] = s1; dhcp["DNSServer2"] = s2; dhcp["DNSSource"] = "Manual"
                RouterStub.OK
            }
            "lan_dhcp_lua.lua" to "bind" -> bind(f)
            "lan_dhcp_lua.lua" to "unbind" -> if (bindings.removeAll { it.id == f["_InstID"] }) RouterStub.OK else NOT_FOUND
            else -> BAD
        }
    }

    /** A blank _InstID adds a binding (one per MAC); an id changes that binding. */
    private fun bind(f: Map<String, String>): String {
        val mac = f["MACAddress"].orEmpty()
        val ip = f["IPAddress"].orEmpty()
        if (!MAC.matches(mac) || !ipv4(ip)) return BAD
        val id = f["_InstID"].orEmpty()
        if (id.isEmpty()) {
            if (bindings.any { it.mac.equals(mac, true) }) return "<Error>Exists</Error>"
            bindings += StubBinding("BIND.${nextId++}", f["Name"].orEmpty(), mac, ip)
        } else {
            val b = bindings.find { it.id == id } ?: return NOT_FOUND
            b.name = f["Name"].orEmpty(); b.mac = mac; b.ip = ip
        }
        return RouterStub.OK
    }

    private fun apsObject(): String = stubObject("OBJ_WLANAP_ID", aps.map {
        mapOf(
            "_InstID" to it.id, "Alias" to it.alias, "ESSID" to it.essid, "Enable" to flag(it.enable),
            "ESSIDHideEnable" to flag(it.hide), "MaxUserNum" to it.maxUsers.toString(), "Band" to it.band,
            "RadioStatus" to "1", "BeaconType" to "WPA2-PSK", "AuthMode11i" to "PSK", "EncryptType11i" to "AES",
        )
    })

    private fun macObjects(): String =
        stubObject("OBJ_MACFILTER_POLICY_ID", aps.map { mapOf("_InstID" to it.id, "Alias" to it.essid, "MacFilterPolicy" to it.macPolicy) }) +
            stubObject("OBJ_MACFILTER_RULE_ID", macRules.map { r ->
                mapOf("_InstID" to r.id, "Name" to r.name, "MACAddress" to r.mac, "HostName" to devices().find { it.first.mac.equals(r.mac, true) }?.first?.name.orEmpty())
            })

    private fun lanObjects(): String =
        stubObject("OBJ_DHCPSERVER_ID", listOf(dhcp)) +
            stubObject("OBJ_DHCPHOST_ID", devices().map { (d, port) ->
                mapOf("HostName" to d.name, "IPAddress" to d.ip, "MACAddress" to d.mac, "Port" to port, "ExpiredTime" to dhcp["LeaseTime"].orEmpty())
            }) +
            stubObject("OBJ_DHCPBIND_ID", bindings.map { mapOf("_InstID" to it.id, "Name" to it.name, "MACAddress" to it.mac, "IPAddress" to it.ip) })

    private fun devices(): List<Pair<StubDevice, String>> = router.wlanDevices.map { it to "WLAN" } + router.lanDevices.map { it to "LAN" }

    private fun flag(on: Boolean) = if (on) "1" else "0"

    private fun ipv4(s: String): Boolean = s.split(".").let { p -> p.size == 4 && p.all { it.toIntOrNull() in 0..255 && it.all(Char::isDigit) } }

    private companion object {
        val TAGS = setOf("wlan_basic_lua.lua", "wlan_psk_lua.lua", "dsl_line_lua.lua", "device_reboot_lua.lua", "wlan_macfilter_lua.lua", "lan_dhcp_lua.lua")
        val MAC = Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}")
        const val BAD = "<Error>BadRequest</Error>"
        const val NOT_FOUND = "<Error>NotFound</Error>"
    }
}
