package com.velbeza.app.data

import android.app.Application
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.velbeza.app.ui.RouterViewModel
import com.velbeza.stub.RouterStub
import com.velbeza.stub.StubRule
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

/** ScheduleWorker run by WorkManager as the app enqueues it, against the router stand-in. */
@RunWith(RobolectricTestRunner::class)
class ScheduleWorkerTest {
    private val ctx: Application get() = ApplicationProvider.getApplicationContext()
    private val stub = RouterStub(0)
    private val store get() = SettingsStore(ctx)

    @Before
    fun setUp() {
        // The sandbox keeps WorkManager from an earlier test of this JVM; the first one sets it up.
        try {
            WorkManager.initialize(ctx, Configuration.Builder().build())
        } catch (_: IllegalStateException) {
        }
        // Work queued by earlier tests (the periodic run kept by KEEP) would stand in for ours.
        WorkManager.getInstance(ctx).cancelAllWork().result.get()
        RouterClient.endSession()
        stub.start()
        stub.rules += StubRule("RULE.1", "Kid", "02:00:00:00:00:01", false, true, "00:00", "23:59", "Ban Internet Access")
        stub.rules += StubRule("RULE.2", "Tv", "02:00:00:00:00:02", true, true, "00:00", "23:59", "Ban Internet Access")
    }

    @After
    fun tearDown() {
        stub.stop()
        // Leaves no schedule or queued run behind for later tests of this JVM.
        WorkManager.getInstance(ctx).cancelAllWork().result.get()
        runBlocking { ctx.dataStore.edit { it.clear() } }
    }

    private fun model(schedules: List<RuleSchedule>): RouterViewModel {
        runBlocking {
            ctx.dataStore.edit { it.clear() }
            store.saveSettings(RouterSettings(host = "127.0.0.1:${stub.port}", username = "admin", password = "admin"))
            store.saveRules(listOf(
                ParentalRule("Kid", "02:00:00:00:00:01", false, instanceId = "RULE.1"),
                ParentalRule("Tv", "02:00:00:00:00:02", true, instanceId = "RULE.2"),
            ))
            store.saveSchedules(schedules)
        }
        return ViewModelProvider(ViewModelStore(), ViewModelProvider.AndroidViewModelFactory.getInstance(ctx))[RouterViewModel::class.java]
    }

    private fun routerState() = synchronized(stub) { stub.rules.associate { it.name to it.enabled } }
    private fun storedState() = runBlocking { store.loadRules().associate { it.name to it.enabled } }

    private fun await(what: String, done: () -> Boolean) {
        // Counted, not timed: the sandbox's clock only moves with the looper.
        repeat(750) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out: $what; router ${routerState()}")
    }

    @Test
    fun periodicRunBlocksInsideTheWindowAndOpensOutside() {
        val now = Calendar.getInstance().run { get(Calendar.HOUR_OF_DAY) * 60 + get(Calendar.MINUTE) }
        // Kid: an hour either side of now (may cross midnight); Tv: a window that starts in an hour.
        model(listOf(
            RuleSchedule("Kid", true, (now + 1380) % 1440, (now + 60) % 1440, 0b1111111),
            RuleSchedule("Tv", true, (now + 60) % 1440, (now + 120) % 1440, 0b1111111),
        ))
        val expected = mapOf("Kid" to true, "Tv" to false)
        await("schedules applied") { routerState() == expected && storedState() == expected }
    }

    @Test
    fun openForMinutesIsBlockedAgainByTheTimer() {
        val vm = model(emptyList())
        await("rules loaded") { vm.state.value.rules.size == 2 }
        vm.openTemporarily(vm.state.value.rules.first { it.name == "Tv" }, 1)
        await("opened") { vm.state.value.message?.contains("1 دقيقة") == true }
        assertEquals(false, routerState()["Tv"])
        // The timer waits the minutes in real time (WorkManager's clock is the wall clock), so its
        // delay is read back and the same timer is then queued with no delay.
        val timer = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("timer_Tv").get().single()
        assertEquals(60_000L, timer.initialDelayMillis)
        assertEquals(WorkInfo.State.ENQUEUED, timer.state)
        ScheduleWorker.enqueueTimer(ctx, "Tv", 0)
        await("blocked again") { routerState()["Tv"] == true && storedState()["Tv"] == true }
    }
}
