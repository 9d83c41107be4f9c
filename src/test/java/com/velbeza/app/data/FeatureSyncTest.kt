/*
 * Checks FeatureSync's pure helpers (MAC normalizing, IPv4 checking, policy grouping and choosing
 * the main policy) and how its reads and writes recover when a local RouterStub drops or times out
 * sessions. Each test clears the client session and starts a new stub, so the login counts
 * asserted below count only that test's logins. The retry tests use the stub's endSessions and
 * sessionIdleMillis to force the timeout path.
 */
package com.velbeza.app.data

import com.velbeza.stub.RouterStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The rules the feature jobs rest on, and their retries against the router stand-in. */
class FeatureSyncTest {
    private lateinit var stub: RouterStub
    private lateinit var settings: RouterSettings
    /**
     * RouterClient's session is cleared through the class in setUp, not through this instance, so
     * a session left by an earlier test can't leak into this one.
     */
    private val client = RouterClient()

    @Before
    fun setUp() {
        RouterClient.endSession()
        // The stub is built with 0 and its port is read back through stub.port, so the settings
        // below point wherever it listens.
        stub = RouterStub(0).start()
        settings = RouterSettings(host = "127.0.0.1:${stub.port}", username = "admin", password = stub.password)
    }

    @After
    fun tearDown() = stub.stop()

    @Test
    fun normalizeMacTakesCommonSpellingsAndBlanksTheRest() {
        // Colon, dash, dotted-group and space-padded spellings all give the upper-case colon form.
        for (raw in listOf("aa:bb:cc:dd:ee:0f", "AA-BB-CC-DD-EE-0F", "aabb.ccdd.ee0f", " aabbccddee0f ")) {
            assertEquals(raw, "AA:BB:CC:DD:EE:0F", FeatureSync.normalizeMac(raw))
        }
        // Too few groups, a non-hex digit, too many groups or a name give an empty string, not
        // null.
        for (raw in listOf("", "aa:bb:cc:dd:ee", "aa:bb:cc:dd:ee:0g", "aa:bb:cc:dd:ee:0f:11", "phone")) {
            assertEquals(raw, "", FeatureSync.normalizeMac(raw))
        }
    }

    @Test
    fun isIpv4TakesFourNumbersUpTo255() {
        for (ip in listOf("1.1.1.1", "192.168.1.254", "0.0.0.0", "255.255.255.255")) assertTrue(ip, FeatureSync.isIpv4(ip))
        // A leading space is rejected here, unlike in normalizeMac, as are 256, a negative octet,
        // an empty octet and a four-digit octet.
        for (ip in listOf("", "1.1.1", "1.1.1.1.1", "256.1.1.1", "1.1.1.-1", "a.b.c.d", "1..1.1", " 1.1.1.1", "1.1.1.1234")) {
            assertFalse(ip, FeatureSync.isIpv4(ip))
        }
    }

    @Test
    fun policyGroupsAndMainPolicy() {
        assertEquals("Deny", FeatureSync.policyGroup("Deny"))
        assertEquals("Deny", FeatureSync.policyGroup("blacklist"))
        assertEquals("Allow", FeatureSync.policyGroup("ALLOW"))
        assertEquals("Allow", FeatureSync.policyGroup("WhiteList"))
        assertEquals("Disabled", FeatureSync.policyGroup("Disabled"))
        assertEquals("Disabled", FeatureSync.policyGroup(""))
        // Both spellings fall in the same group and get the same label.
        assertEquals(FeatureSync.policyLabel("Deny"), FeatureSync.policyLabel("blacklist"))
        // With no policies there is no main one.
        assertNull(FeatureSync.mainPolicy(MacFetch()))
        val main = MacPolicy("AP.1", "Home", "Allow")
        // With two policies, the first one listed is returned here.
        assertEquals(main, FeatureSync.mainPolicy(MacFetch(policies = listOf(main, MacPolicy("AP.2", "Guest", "Deny")))))
    }

    @Test
    fun aWriteThatTimedOutIsRepeatedOnceAfterAForcedLogin() = runBlocking {
        assertTrue(FeatureSync.applyDns(client, settings, "9.9.9.9", "").result is RouterResult.Success)
        assertEquals(1, stub.logins)
        // The client still holds its session; the router has dropped it.
        stub.endSessions()
        // The router rejects the dropped session, so the write logs in again and is repeated,
        // which takes the login count from 1 to 2.
        val applied = FeatureSync.applyDns(client, settings, "1.1.1.3", "1.0.0.3")
        assertTrue(applied.result is RouterResult.Success)
        assertEquals(2, stub.logins)
        assertEquals("1.1.1.3", stub.features.dhcp["DNSServer1"])
        // The result also carries the DNS values read back after the write.
        assertEquals("1.1.1.3", applied.dns?.info?.server1)

        // A failure that is no timeout is not repeated.
        val missing = FeatureSync.deleteDhcpBinding(client, settings, DhcpBinding("BIND.9", "", "", ""))
        // The stub's NotFound answer gives a failure with both the message and the raw body, and
        // it triggers no new login.
        assertEquals(RouterResult.Failure("الروتر مأكدش التغيير: NotFound", "<Error>NotFound</Error>"), missing.result)
        assertFalse(FeatureSync.lastWriteTimedOut)
        assertEquals(2, stub.logins)

        // A router that times every session out gets one forced login and one repeat, no more.
        stub.sessionIdleMillis = -1
        val failed = FeatureSync.deleteDhcpBinding(client, settings, DhcpBinding("BIND.9", "", "", ""))
        assertTrue(failed.result is RouterResult.Failure)
        assertTrue(FeatureSync.lastWriteTimedOut)
        // One forced login only: the count goes from 2 to 3, and the repeat fails.
        assertEquals(3, stub.logins)
    }

    @Test
    fun fetchesLogInAgainOnceOnSessionTimeout() = runBlocking {
        val fetches = listOf<suspend () -> String?>(
            { FeatureSync.fetchMac(client, settings).error },
            { FeatureSync.fetchDns(client, settings).error },
            { FeatureSync.fetchDhcp(client, settings).error },
            { LineSync.fetchLineInfo(client, settings).error },
            { WlanSync.fetchWlan(client, settings, "").error },
        )
        // Before each fetch the stub drops its sessions, so every fetch must log in once more and
        // still return no error: after fetch i there are i + 1 logins.
        for ((i, fetch) in fetches.withIndex()) {
            stub.endSessions()
            assertNull(fetch())
            assertEquals(i + 1, stub.logins)
        }
        stub.sessionIdleMillis = -1
        // Once every session times out, fetchMac gives up with SESSION_TIMEOUT after one extra
        // login, making 5 + 1 = 6 logins.
        assertEquals(FeatureSync.SESSION_TIMEOUT, FeatureSync.fetchMac(client, settings).error)
        assertEquals(fetches.size + 1, stub.logins)
    }
}
