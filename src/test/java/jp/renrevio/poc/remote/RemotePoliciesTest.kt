/*
 * Tests the small remote-control policies with boundary values: name cleanup and reordering,
 * display demand, the input ticket gate, gesture classification, coordinate mapping, capture
 * cadence, standby back-off, screen-off handling and frame error filtering. InputFocusGate is the
 * only one that keeps state between calls, so its test depends on the order of select, ticket and
 * invalidate.
 */
package jp.renrevio.poc.remote

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RemotePoliciesTest {
    @Test
    fun deviceNamesAreCollapsedAndBounded() {
        // Runs of whitespace, including the full-width space and the newline, collapse to one
        // ASCII space and are trimmed. 32 characters pass, 33 give null, and whitespace alone
        // gives null.
        assertEquals("居間 タブレット", ManagedDeviceListPolicy.normalizeName("  居間　 タブレット \n"))
        assertEquals("a".repeat(32), ManagedDeviceListPolicy.normalizeName("a".repeat(32)))
        assertNull(ManagedDeviceListPolicy.normalizeName("a".repeat(33)))
        assertNull(ManagedDeviceListPolicy.normalizeName(" 　"))
    }

    @Test
    fun swapExchangesTwoKnownIds() {
        val order = listOf("a", "b", "c")
        // The ids' positions are exchanged. An unknown id, or the same id twice, returns the very
        // same list.
        assertEquals(listOf("c", "b", "a"), ManagedDeviceListPolicy.swap(order, "a", "c"))
        assertSame(order, ManagedDeviceListPolicy.swap(order, "a", "x"))
        assertSame(order, ManagedDeviceListPolicy.swap(order, "b", "b"))
    }

    @Test
    fun displayDemandFollowsForegroundSelectionAndPreviews() {
        val previews = setOf("a", "b")
        // ACTIVE needs the app in the foreground, the device selected and the third argument true.
        // A previewed device is otherwise PREVIEW, any other device is HIDDEN, and a background
        // app hides everything.
        assertEquals(DisplayDemand.ACTIVE, DisplayDemandPolicy.demand(true, "a", true, previews, "a"))
        assertEquals(DisplayDemand.PREVIEW, DisplayDemandPolicy.demand(true, "a", false, previews, "a"))
        assertEquals(DisplayDemand.PREVIEW, DisplayDemandPolicy.demand(true, "a", true, previews, "b"))
        assertEquals(DisplayDemand.HIDDEN, DisplayDemandPolicy.demand(true, "a", true, previews, "c"))
        assertEquals(DisplayDemand.HIDDEN, DisplayDemandPolicy.demand(false, "a", true, previews, "a"))
    }

    @Test
    fun inputTicketsHoldOnlyForTheSelectedDeviceUntilVoided() {
        // A ticket is valid only for the currently selected id while the app is in the foreground
        // and connected.
        val gate = InputFocusGate()
        gate.select("a")
        val ticket = gate.ticket("a")
        assertTrue(gate.allows(ticket, foreground = true, connected = true))
        assertFalse(gate.allows(ticket, foreground = false, connected = true))
        assertFalse(gate.allows(ticket, foreground = true, connected = false))
        assertFalse(gate.allows(gate.ticket("b"), foreground = true, connected = true))
        // Selecting again, even the same id, voids tickets issued before. invalidate voids the
        // newest one too.
        gate.select("a")
        assertFalse(gate.allows(ticket, foreground = true, connected = true))
        val next = gate.ticket("a")
        gate.invalidate()
        assertFalse(gate.allows(next, foreground = true, connected = true))
    }

    @Test
    fun gesturesAreToldApartAndScrollsTimed() {
        // The first argument must reach the second, so 500 of 500 passes and 499 fails. An offset
        // of (3, 4) has length 5 and does not count as a press when the limit is 5. Zero against
        // zero is refused.
        assertTrue(RemoteGesturePolicy.isLongPress(500L, 500L, 1f, 1f, 8f))
        assertFalse(RemoteGesturePolicy.isLongPress(499L, 500L, 1f, 1f, 8f))
        assertFalse(RemoteGesturePolicy.isLongPress(900L, 500L, 3f, 4f, 5f))
        assertFalse(RemoteGesturePolicy.isLongPress(0L, 0L, 0f, 0f, 8f))
        // A move counts as a scroll once its length reaches the limit: 5 of 5 passes, while (3,
        // 3), about 4.24, fails. A negative limit or a NaN offset never counts.
        assertTrue(RemoteGesturePolicy.isScroll(3f, 4f, 5f))
        assertFalse(RemoteGesturePolicy.isScroll(3f, 3f, 5f))
        assertTrue(RemoteGesturePolicy.isScroll(1f, 0f, 0.1f))
        assertFalse(RemoteGesturePolicy.isScroll(9f, 9f, -1f))
        assertFalse(RemoteGesturePolicy.isScroll(Float.NaN, 9f, 1f))
        // Durations are clamped to 120..650 ms, so 10 becomes 120 and 5,000 becomes 650.
        assertEquals(120L, RemoteGesturePolicy.scrollDuration(10L))
        assertEquals(280L, RemoteGesturePolicy.scrollDuration(280L))
        assertEquals(650L, RemoteGesturePolicy.scrollDuration(5_000L))
    }

    @Test
    fun pointsAreNormalizedToTheShownRectAndMappedToPixels() {
        // (150 − 100) / 200 = 0.25 and (300 − 200) / 200 = 0.5. A point at the right edge (x =
        // 300) gives null unless clamp is set.
        assertEquals(0.25f to 0.5f, ScreenCoordinateMapper.normalize(150f, 300f, 100f, 200f, 200f, 200f))
        assertNull(ScreenCoordinateMapper.normalize(300f, 300f, 100f, 200f, 200f, 200f))
        // With clamp, (300 − 100) / 200 = 1 and (100 − 200) / 200 = −0.5 becomes 0. A zero width
        // or a NaN coordinate still gives null.
        assertEquals(1f to 0f, ScreenCoordinateMapper.normalize(300f, 100f, 100f, 200f, 200f, 200f, clamp = true))
        assertNull(ScreenCoordinateMapper.normalize(150f, 300f, 100f, 200f, 0f, 200f, clamp = true))
        assertNull(ScreenCoordinateMapper.normalize(Float.NaN, 300f, 100f, 200f, 200f, 200f, clamp = true))
        val geometry = ScreenGeometry(1080, 2400, 0)
        // point scales by the pixel size and clamps to 0..size − 1, so 0.5 gives 540, −1 gives 0,
        // and 1 or 2 give the last pixel.
        assertEquals(540f to 0f, geometry.point(0.5f, -1f))
        assertEquals(1079f to 2399f, geometry.point(1f, 2f))
        // A zero width and a rotation of 4 are rejected by the constructor.
        assertThrows(IllegalArgumentException::class.java) { ScreenGeometry(0, 2400, 0) }
        assertThrows(IllegalArgumentException::class.java) { ScreenGeometry(1080, 2400, 4) }
    }

    @Test
    fun captureCadenceKeepsTheFloorOfTheApiLevel() {
        // Each expected interval depends on both the preset's interval and the API level, so
        // changing either moves these numbers.
        assertEquals(400L, ScreenCaptureCadencePolicy.effectiveIntervalMillis(ScreenRefreshRate.RESPONSIVE.intervalMillis, 31))
        assertEquals(1_000L, ScreenCaptureCadencePolicy.effectiveIntervalMillis(ScreenRefreshRate.STABLE.intervalMillis, 34))
        assertEquals(1_100L, ScreenCaptureCadencePolicy.effectiveIntervalMillis(ScreenRefreshRate.STANDARD.intervalMillis, 30))
    }

    @Test
    fun standbyFailuresBackOffUpToAMinute() {
        // A negative count is treated like zero (2,000 ms). Four failures double that to 2,000 ×
        // 2⁴ = 32,000 ms. Five would give 64,000 ms and are capped at 60,000 ms, and Int.MAX_VALUE
        // must not overflow past the cap.
        assertEquals(2_000L, RelayReconnectTiming.standbyFailureDelayMillis(-3))
        assertEquals(32_000L, RelayReconnectTiming.standbyFailureDelayMillis(4))
        assertEquals(60_000L, RelayReconnectTiming.standbyFailureDelayMillis(5))
        assertEquals(60_000L, RelayReconnectTiming.standbyFailureDelayMillis(Int.MAX_VALUE))
    }

    @Test
    fun screenOffHandshakesAndTheBatteryPrompt() {
        assertTrue(ScreenOffConnectionPolicy.shouldAcquireHandshakeWakeLock(isInteractive = false))
        assertFalse(ScreenOffConnectionPolicy.shouldAcquireHandshakeWakeLock(isInteractive = true))
        // The prompt is asked for only when the first two flags are true and the last two are
        // false; flipping any one of them suppresses it.
        assertTrue(ScreenOffConnectionPolicy.shouldRequestBatteryOptimizationExemption(true, true, false, false))
        assertFalse(ScreenOffConnectionPolicy.shouldRequestBatteryOptimizationExemption(false, true, false, false))
        assertFalse(ScreenOffConnectionPolicy.shouldRequestBatteryOptimizationExemption(true, false, false, false))
        assertFalse(ScreenOffConnectionPolicy.shouldRequestBatteryOptimizationExemption(true, true, true, false))
        assertFalse(ScreenOffConnectionPolicy.shouldRequestBatteryOptimizationExemption(true, true, false, true))
    }

    @Test
    fun onlyFrameErrorsOtherThanThrottlingAreSurfaced() {
        // Only the throttling message is kept from the user; any other text is surfaced.
        assertFalse(ScreenFrameErrorPolicy.shouldSurface(ScreenFrameErrorPolicy.CAPTURE_THROTTLED_MESSAGE))
        assertTrue(ScreenFrameErrorPolicy.shouldSurface("画面を取得できません"))
    }
}
