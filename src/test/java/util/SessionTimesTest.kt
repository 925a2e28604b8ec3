package util

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionTimesTest {
    @Test
    fun onlyAReadablePastTimeIsExpired() {
        assertTrue(SessionTimes.isExpired("2020-01-01T00:00:00Z"))
        assertFalse(SessionTimes.isExpired("9999-12-31T23:59:59Z"))
        // A session handed over without an expiry, or with one that can't be read, goes on.
        assertFalse(SessionTimes.isExpired(""))
        assertFalse(SessionTimes.isExpired("tomorrow"))
    }
}
