package ai.tallavik.customer

import ai.tallavik.customer.stubs.Device
import ai.tallavik.customer.stubs.PortalServer
import java.net.SocketTimeoutException
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

// Instrumented, so that ErrorReporter's clock is Robolectric's and the test can move it.
@Config(instrumentedPackages = ["ai.tallavik.customer"])
@RunWith(RobolectricTestRunner::class)
class ErrorReporterTest {
    private val portal = PortalServer().start()

    @After
    fun stop() = portal.server.shutdown()

    private fun shipped() = portal.diagnostics.poll(5, TimeUnit.SECONDS)?.getString("message")
    private fun nothingShipped() = assertNull(portal.diagnostics.poll(500, TimeUnit.MILLISECONDS))

    @Test
    fun errorIsShippedOnceAndItsRepeatsAreCounted() {
        Device.signIn()
        ErrorReporter.report("Ticket load", IllegalStateException("boom"))
        assertEquals("AppCustomer: Ticket load — IllegalStateException: boom", shipped())
        assertTrue(portal.server.takeRequest().getHeader("Cookie")!!.startsWith(PortalServer.SESSION_COOKIE))

        ErrorReporter.report("Ticket load", IllegalStateException("again"))
        ErrorReporter.report("Ticket load", IllegalStateException("and again"))
        ErrorReporter.report("Ticket load", SocketTimeoutException())
        nothingShipped()

        ShadowSystemClock.advanceBy(Duration.ofMinutes(31))
        ErrorReporter.message("Ticket load", "still failing")
        assertEquals("AppCustomer: Ticket load — still failing", shipped())
        ErrorReporter.report("Ticket load", IllegalStateException("later"))
        assertEquals(
            "AppCustomer: Ticket load — IllegalStateException: later (repeated 2 more times in the previous 30 minutes)",
            shipped(),
        )
    }

    @Test
    fun failedShipmentsWaitForFlushUnlessRefused() {
        for ((code, kept) in listOf(500 to true, 400 to false)) {
            portal.answer("/api/diagnostics/client") { MockResponse().setResponseCode(code) }
            val requests = portal.server.requestCount
            ErrorReporter.report("Upload $code", IllegalStateException("answered"))
            until { portal.server.requestCount == requests + 1 }
            portal.server.dispatcher = portal
            ErrorReporter.flush()
            if (kept) assertEquals("AppCustomer: Upload 500 — IllegalStateException: answered", shipped()) else nothingShipped()
        }
    }

    @Test
    fun crashLeftByThePreviousRunIsShippedAtStart() {
        portal.server.shutdown()
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("crash"))
        val next = PortalServer().start()
        (RuntimeEnvironment.getApplication() as CustomerApp).onCreate()
        assertEquals(
            "AppCustomer: Unhandled exception (${Thread.currentThread().name}) — IllegalStateException: crash",
            next.diagnostics.poll(5, TimeUnit.SECONDS)?.getString("message"),
        )
        next.server.shutdown()
    }
}
