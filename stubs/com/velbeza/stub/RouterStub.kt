// Stand-in for the router device: an HTTP server on 127.0.0.1 keeping a router's state in memory, written from the app's RouterClient and ParentalSync calls.
package com.velbeza.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

/** One request as the handlers see it; loggedIn tells whether its SID cookie names a live session. */
class StubRequest(val method: String, val path: String, val query: Map<String, String>, val form: Map<String, String>, val loggedIn: Boolean)

class StubDevice(val name: String, val mac: String, val ip: String)

class StubSession(val token: String, var lastUse: Long)

/** A parental rule; enabled means its MAC is blocked. Times are "HH:MM". */
class StubRule(
    val id: String,
    var name: String,
    var mac: String,
    var enabled: Boolean,
    var everyday: Boolean,
    var start: String,
    var end: String,
    var action: String,
)

/**
 * Login posts Username and Password and gets a SID cookie and a Token; every other path needs a
 * live session (else <Error>SessionTimeout</Error>) and every write carries the Token as
 * _sessionTOKEN. Menu pages (?_type=menuView) name the scripts, paths and token; scripts
 * (?_type=menuData&_tag=...) answer XML objects of Instance elements.
 */
class RouterStub(private val requestedPort: Int = 0) {
    var username = "admin"
    var password = "admin"
    /** A session unused for longer than this has expired. */
    var sessionIdleMillis = 10 * 60_000L
    /** Live sessions by SID cookie. */
    val sessions = mutableMapOf<String, StubSession>()
    /** Accepted logins so far. */
    var logins = 0
    val wlanDevices = mutableListOf<StubDevice>()
    val lanDevices = mutableListOf<StubDevice>()
    val rules = mutableListOf<StubRule>()
    private var nextRule = 1
    val features = RouterFeaturesStub(this)

    private var server: HttpServer? = null
    val port: Int get() = server?.address?.port ?: requestedPort

    fun start(): RouterStub {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0)
        s.createContext("/") { serve(it) }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    @Synchronized
    fun endSessions() = sessions.clear()

    private fun serve(ex: HttpExchange) {
        val (status, body) = try {
            val query = decode(ex.requestURI.rawQuery)
            val form = if (ex.requestMethod == "POST") decode(ex.requestBody.readBytes().toString(Charsets.UTF_8)) else emptyMap()
            val sid = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }.map { it.trim() }
                .firstOrNull { it.startsWith("SID=") }?.removePrefix("SID=")
            synchronized(this) { route(ex, sid, query, form) }
        } catch (e: Exception) {
            500 to "<Error>${xml(e.toString())}</Error>"
        }
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", if (body.startsWith("<html")) "text/html; charset=utf-8" else "text/xml; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange, sid: String?, query: Map<String, String>, form: Map<String, String>): Pair<Int, String> {
        val session = sid?.let { sessions[it] }?.takeIf { System.currentTimeMillis() - it.lastUse <= sessionIdleMillis }
        if (session == null) sid?.let { sessions.remove(it) } else session.lastUse = System.currentTimeMillis()
        val req = StubRequest(ex.requestMethod, ex.requestURI.path, query, form, session != null)
        val type = query["_type"]
        val tag = query["_tag"].orEmpty()
        if (type == "loginData" && tag == "login_entry" && req.method == "POST") return 200 to login(ex, form)
        if (session != null && req.method == "POST" && form["_sessionTOKEN"] != session.token) return 200 to "<Error>BadToken</Error>"
        val own = when {
            type == "loginData" && tag == "logout_entry" -> { sessions.remove(sid); OK }
            type == "menuView" && tag == "localNetStatus" -> page(session, listOf("accessdev_ssiddev_lua.lua", "accessdev_landevs_lua.lua"), listOf("/?_type=menuData&_tag=wlan_client_stat_lua.lua"))
            type == "menuView" && tag == "parentCtrl" -> page(session, listOf("parent_rules_lua.lua"), emptyList())
            type == "menuData" && tag == "accessdev_ssiddev_lua.lua" -> devices("OBJ_ACCESSDEV_ID", wlanDevices)
            type == "menuData" && tag == "accessdev_landevs_lua.lua" -> devices("OBJ_ACCESSDEV_ID", lanDevices)
            type == "menuData" && tag == "wlan_client_stat_lua.lua" -> devices("OBJ_WLAN_AD_ID", wlanDevices)
            type == "menuData" && tag == "parent_rules_lua.lua" -> if (req.method == "POST") writeRule(form) else rulesObject()
            else -> null
        }
        if (own != null) return 200 to (if (session == null) TIMEOUT else own)
        return features.handle(req)?.let { 200 to it } ?: (404 to "<Error>NotFound</Error>")
    }

    private fun login(ex: HttpExchange, form: Map<String, String>): String {
        if (form["Username"] != username || form["Password"] != password) return "<Error>BadCredentials</Error>"
        logins++
        val sid = UUID.randomUUID().toString().replace("-", "")
        val token = UUID.randomUUID().toString().replace("-", "")
        sessions[sid] = StubSession(token, System.currentTimeMillis())
        ex.responseHeaders.add("Set-Cookie", "SID=$sid; Path=/; HttpOnly")
        return "<Login><Result>OK</Result><Token>$token</Token></Login>"
    }

    /** A menu page: the page token, the scripts it loads and the paths it reads. */
    private fun page(session: StubSession?, scripts: List<String>, paths: List<String>): String = buildString {
        append("<html><head><script>\nvar _sessionTOKEN = \"${session?.token.orEmpty()}\";\n")
        scripts.forEach { append("loadScript(\"$it\");\n") }
        paths.forEach { append("loadPath(\"$it\");\n") }
        append("</script></head><body></body></html>")
    }

    private fun devices(objId: String, list: List<StubDevice>): String =
        stubObject(objId, list.mapIndexed { i, d -> mapOf("_InstID" to "DEV.${i + 1}", "HostName" to d.name, "MACAddress" to d.mac, "IPAddress" to d.ip) })

    private fun rulesObject(): String = stubObject("OBJ_PARENTAL_RULE_ID", rules.map {
        mapOf(
            "_InstID" to it.id, "Name" to it.name, "MACAddress" to it.mac, "Enable" to flag(it.enabled),
            "Everyday" to flag(it.everyday), "StartTime" to it.start, "EndTime" to it.end, "RuleAction" to it.action,
        )
    })

    /** Action=add makes a rule from the form; Action=edit switches the rule _InstID on or off. */
    private fun writeRule(form: Map<String, String>): String = when (form["Action"]) {
        "add" -> {
            val name = form["Name"].orEmpty()
            val mac = form["MACAddress"].orEmpty()
            if (name.isBlank() || mac.isBlank()) "<Error>BadRequest</Error>"
            else {
                val rule = StubRule(
                    "RULE.${nextRule++}", name, mac, form["Enable"] == "1", form["Everyday"] != "0",
                    form["StartTime"] ?: "00:00", form["EndTime"] ?: "23:59", form["RuleAction"].orEmpty(),
                )
                rules += rule
                "<Result>OK</Result><_InstID>${rule.id}</_InstID>"
            }
        }
        "edit" -> rules.find { it.id == form["_InstID"] }?.let { rule ->
            form["Enable"]?.let { rule.enabled = it == "1" }
            OK
        } ?: "<Error>NotFound</Error>"
        else -> "<Error>BadRequest</Error>"
    }

    private fun flag(on: Boolean) = if (on) "1" else "0"

    private fun decode(text: String?): Map<String, String> =
        text.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore("=")
            val v = it.substringAfter("=", "")
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    companion object {
        const val OK = "<Result>OK</Result>"
        const val TIMEOUT = "<Error>SessionTimeout</Error>"
    }
}

/** An object reply: one Instance element per map, one child element per field. */
fun stubObject(objId: String, instances: List<Map<String, String>>): String = buildString {
    append("<$objId>")
    instances.forEach { inst ->
        append("<Instance>")
        inst.forEach { (k, v) -> append("<$k>${xml(v)}</$k>") }
        append("</Instance>")
    }
    append("</$objId>")
}

fun xml(text: String): String =
    text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;")

/** Serves on 127.0.0.1 at the port args[0] (user admin, password admin) until killed. */
fun main(args: Array<String>) {
    val stub = RouterStub(args.firstOrNull()?.toIntOrNull() ?: 8080)
    stub.wlanDevices += StubDevice("Phone", "02:00:00:00:00:01", "192.168.1.20")
    stub.lanDevices += StubDevice("Desktop", "02:00:00:00:00:02", "192.168.1.30")
    stub.start()
    println("router stand-in on 127.0.0.1:${stub.port}")
}
