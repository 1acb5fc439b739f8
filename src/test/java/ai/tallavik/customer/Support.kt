package ai.tallavik.customer

import ai.tallavik.customer.stubs.PortalServer
import android.os.Looper
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Runs the main looper in step with real time, as the device does, until [done] holds. */
fun until(done: () -> Boolean) {
    repeat(200) {
        if (done()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(50)
    }
    fail("timed out")
}

/** The server answers [path] with [response], and every other request as the portal. */
fun PortalServer.answer(path: String, response: () -> MockResponse) {
    server.dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) =
            if (request.requestUrl!!.encodedPath == path) response() else this@answer.dispatch(request)
    }
}
